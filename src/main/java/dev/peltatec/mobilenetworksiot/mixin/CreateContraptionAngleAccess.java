/*
 * Generated setter for prevAngle on a Create ControlledContraptionEntity. Callers cast the entity
 * to this interface to overwrite the previous angle it keeps.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.ControlledContraptionEntity", remap = false)
@DiagnosticsInstrumented
public interface CreateContraptionAngleAccess {
    @Accessor("prevAngle")
    void iot$previousAngle(float value);
}
