// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source with region tickets (which keep chunks loaded).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel serverLevel;
    private final Map<Long, List<Ticket<?>>> tickets = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() { return serverLevel; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) { addTicket(type, pos, radius, key); }

    /**
     * The forceTicks flag is ignored in this stub. In Minecraft it also makes the covered chunks
     * tick their entities.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key, boolean forceTicks) { addTicket(type, pos, radius, key); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) { removeTicket(type, pos, radius, key); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key, boolean forceTicks) { removeTicket(type, pos, radius, key); }

    <T> void addTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        List<Ticket<?>> list = tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>());
        Ticket<T> ticket = new Ticket<>(type, radius, key);
        int index = list.indexOf(ticket);
        if (index >= 0) ticket = cast(list.get(index));
        else list.add(ticket);
        ticket.setCreatedTick(serverLevel.getGameTime());
    }

    @SuppressWarnings("unchecked")
    private static <T> Ticket<T> cast(Ticket<?> ticket) { return (Ticket<T>) ticket; }

    <T> void removeTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        List<Ticket<?>> list = tickets.get(pos.toLong());
        if (list == null) return;
        list.remove(new Ticket<>(type, radius, key));
        if (list.isEmpty()) tickets.remove(pos.toLong());
    }

    /** Whether any ticket's radius covers the chunk. */
    public boolean isHeldByTicket(int x, int z) {
        for (Map.Entry<Long, List<Ticket<?>>> e : tickets.entrySet()) {
            int cx = ChunkPos.getX(e.getKey());
            int cz = ChunkPos.getZ(e.getKey());
            int distance = Math.max(Math.abs(cx - x), Math.abs(cz - z));
            for (Ticket<?> t : e.getValue()) if (distance <= t.getRadius()) return true;
        }
        return false;
    }

    /** Drops tickets whose lifespan has run out. */
    public void tick() {
        long now = serverLevel.getGameTime();
        tickets.values().forEach(list -> list.removeIf(t -> t.timedOut(now)));
        tickets.values().removeIf(List::isEmpty);
    }

    /**
     * Empty in this stub. Minecraft queues the change for the block-update packets it sends to
     * nearby players.
     */
    public void blockChanged(BlockPos pos) {}

    /**
     * Saves nothing in this stub, unlike Minecraft, which writes the changed chunks.
     */
    public void save(boolean flush) {}
}
