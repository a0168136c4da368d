/*
 * Runs after each living conversion, at lowest priority, and only on server levels. It acts when a
 * vanilla mob became the entity type in the "shiny" namespace named "shiny_" plus the same path.
 * It then discards the new entity if the original is dead, removed, or no longer the entity the
 * level returns for its UUID.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

@DiagnosticsInstrumented
@EventBusSubscriber(modid = "mobilenetworksiot")
public final class ShinyConversionProtection {
    private ShinyConversionProtection() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void converted(LivingConversionEvent.Post event) {
        var original = event.getEntity();
        if (!(original.level() instanceof ServerLevel level)) {
            return;
        }

        var source = BuiltInRegistries.ENTITY_TYPE.getKey(original.getType());
        var outcome = event.getOutcome();
        var target = BuiltInRegistries.ENTITY_TYPE.getKey(outcome.getType());
        // For example, minecraft:zombie to shiny:shiny_zombie matches. minecraft:zombie to
        // shiny:shiny_husk does not, and neither does any non-vanilla source.
        var shiny = source.getNamespace().equals("minecraft")
                && target.getNamespace().equals("shiny")
                && target.getPath().equals("shiny_" + source.getPath());
        if (!shiny) {
            return;
        }

        // Drop the shiny copy when the original is no longer a live entity of this level.
        if (!original.isAlive() || original.isRemoved() || level.getEntity(original.getUUID()) != original) {
            outcome.discard();
        }
    }
}
