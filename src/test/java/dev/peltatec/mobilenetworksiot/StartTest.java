/*
 * Starts the mod against a base jar that has the right name but other content and expects
 * IoTAddon's constructor to refuse it. The config registered before the check remains, while the
 * camera block and the smart_multitool item stay unregistered.
 */
package dev.peltatec.mobilenetworksiot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.GameData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J1: the host constructs IoTAddon; verifyBase refuses any base jar but the exact one, before anything is registered.
class StartTest {
    @Test
    void refusesABaseJarThatIsNotTheExactOneAndRegistersNothing(@TempDir Path dir) throws Exception {
        Bootstrap.bootStrap();
        ModList.get().add("mobilenetworks");
        // The expected file name with other bytes, so only a content check can refuse it.
        ModList.get().setModFile("mobilenetworks", Files.writeString(dir.resolve("MobileNetworks-4.0.3.jar"), "another jar"));
        ModContainer container = ModList.get().add(new ModContainer(IoTAddon.ID, "1.0.0"));
        var refused = assertThrows(IllegalStateException.class, () -> new IoTAddon(container.getEventBus(), container));
        assertEquals("Cannot verify the required MobileNetworks-4.0.3.jar", refused.getMessage());
        // One config is registered before the check throws.
        assertEquals(1, container.getConfigs().size());
        // Posting the register events after the refusal shows that none of the mod's entries were
        // wired to this bus.
        GameData.postRegisterEvents(container.getEventBus());
        assertFalse(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(IoTAddon.ID, "camera")));
        assertFalse(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath(IoTAddon.ID, "smart_multitool")));
    }
}
