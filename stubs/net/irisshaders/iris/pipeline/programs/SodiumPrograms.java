// Stand-in for Iris' SodiumPrograms (net.irisshaders.iris.pipeline.programs): one Sodium terrain program per render pass.
package net.irisshaders.iris.pipeline.programs;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;

public class SodiumPrograms {
    private static final AtomicInteger NAMES = new AtomicInteger();
    private final EnumMap<Pass, GlProgram<Object>> shaders = new EnumMap<>(Pass.class);

    public SodiumPrograms() {
        for (Pass pass : Pass.values()) {
            // The names come from a counter and no shader is compiled or linked, unlike Iris,
            // which builds real GL programs from the shader pack.
            shaders.put(pass, new GlProgram<>(NAMES.incrementAndGet()));
        }
    }

    public enum Pass {
        SHADOW, SHADOW_CUTOUT, TERRAIN, TERRAIN_CUTOUT, TRANSLUCENT
    }
}
