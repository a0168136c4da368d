// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): a particle to spawn (particles do nothing here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
