// Stand-in for Minecraft's Biome: a biome with its base temperature (generation is the host's).
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }
}
