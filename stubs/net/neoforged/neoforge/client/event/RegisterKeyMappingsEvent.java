// Stand-in for NeoForge's RegisterKeyMappingsEvent (net.neoforged.neoforge.client.event): mod-bus event adding key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        // The key stays in this private list and never reaches the options; NeoForge appends it to
        // the options' key mappings.
        registered.add(key);
    }
}
