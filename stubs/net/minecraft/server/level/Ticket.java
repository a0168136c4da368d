// Stand-in for Minecraft's Ticket: one chunk ticket (type, radius in chunks, key) and the tick it was (re)added.
package net.minecraft.server.level;

import java.util.Objects;

public final class Ticket<T> {
    private final TicketType<T> type;
    private final int radius;
    private final T key;
    private long createdTick;

    Ticket(TicketType<T> type, int radius, T key) {
        this.type = type;
        this.radius = radius;
        this.key = key;
    }

    public TicketType<T> getType() { return type; }

    /** Chunk distance around the ticket's centre that it keeps loaded. */
    public int getRadius() { return radius; }

    public T getKey() { return key; }

    void setCreatedTick(long tick) { createdTick = tick; }

    boolean timedOut(long now) { return type.timeout() != 0 && now - createdTick > type.timeout(); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Ticket<?> t && type == t.type && radius == t.radius && Objects.equals(key, t.key);
    }

    @Override
    public int hashCode() { return Objects.hash(type, radius, key); }

    @Override
    public String toString() { return "Ticket[" + type + " " + radius + "] with " + key; }
}
