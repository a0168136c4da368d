// Stand-in for NeoForge's NeoForge class (net.neoforged.neoforge.common): holds the game event bus, which, like
// NeoForge's, refuses listeners for mod-bus events.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(eventType -> {
        if (IModBusEvent.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException(eventType.getName() + " is a mod-bus event; listen to it on the mod bus");
        }
    }).build();
}
