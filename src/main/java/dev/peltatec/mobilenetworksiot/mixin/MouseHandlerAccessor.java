/*
 * Generated setters write four MouseHandler fields directly, without running any MouseHandler
 * method; none carries @Mutable.
 */
package dev.peltatec.mobilenetworksiot.mixin;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the mouse handler's grab, position and first-move state directly. */
@Mixin(MouseHandler.class)
@DiagnosticsInstrumented
public interface MouseHandlerAccessor {
    /**
     * Changes only the recorded grab state; no cursor mode is set.
     */
    @Accessor("mouseGrabbed") void iot$grabbed(boolean value);
    @Accessor("xpos") void iot$x(double value);
    @Accessor("ypos") void iot$y(double value);
    @Accessor("ignoreFirstMove") void iot$ignoreFirstMove(boolean value);
}
