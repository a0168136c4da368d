/*
 * Reads the private shaders EnumMap of Iris's SodiumPrograms. Its key and value types are
 * wildcards, so callers receive untyped entries.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.EnumMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.SodiumPrograms", remap = false)
@DiagnosticsInstrumented
public interface IrisSodiumProgramsAccess {
    @Accessor("shaders")
    EnumMap<?, ?> iot$shaders();
}
