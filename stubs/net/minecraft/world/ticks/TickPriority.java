// Stand-in for Minecraft's TickPriority: ordering of scheduled ticks due on the same game tick.
package net.minecraft.world.ticks;

public enum TickPriority {
    EXTREMELY_HIGH(-3), VERY_HIGH(-2), HIGH(-1), NORMAL(0), LOW(1), VERY_LOW(2), EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) { this.value = value; }

    public int getValue() { return value; }

    public static TickPriority byValue(int value) {
        for (TickPriority p : values()) if (p.value == value) return p;
        return value < EXTREMELY_HIGH.value ? EXTREMELY_HIGH : EXTREMELY_LOW;
    }
}
