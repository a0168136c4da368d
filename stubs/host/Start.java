// The host's part of the start, standing in for the NeoForge loader: it makes the mod's bus and ModContainer,
// constructs IoTAddon as the loader would, and prints what happens. The base mod's jar is read from
// -Dfml.modFile.mobilenetworks=<path> when one is given; IoTAddon.verifyBase decides.
package host;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.GameData;

public final class Start {
    public static void main(String[] args) {
        Bootstrap.bootStrap();
        ModList.get().add("mobilenetworks");
        ModContainer container = ModList.get().add(new ModContainer(IoTAddon.ID, "1.0.0"));
        try {
            new IoTAddon(container.getEventBus(), container);
        } catch (IllegalStateException refused) {
            System.out.println(IoTAddon.ID + " refused to load: " + refused.getMessage()
                    + (refused.getCause() == null ? "" : " (" + refused.getCause() + ")"));
            System.exit(1);
        }
        GameData.postRegisterEvents(container.getEventBus());
        System.out.println(IoTAddon.ID + " loaded: " + BuiltInRegistries.BLOCK.keySet().stream()
                .filter(id -> id.getNamespace().equals(IoTAddon.ID)).count() + " blocks registered");
    }
}
