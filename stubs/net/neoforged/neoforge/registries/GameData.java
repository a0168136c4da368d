// Stand-in for NeoForge's GameData (net.neoforged.neoforge.registries): the host's way to run registration. Posts one
// RegisterEvent per built-in registry on a mod bus, data component types, blocks and items first
// (what later entries are built from), then the others in registry order.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;

public final class GameData {
    private GameData() {
    }

    public static void postRegisterEvents(IEventBus... modBuses) {
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) registries.add(registry);
        registries.sort(Comparator.comparingInt(GameData::order));
        for (Registry<?> registry : registries) {
            for (IEventBus bus : modBuses) bus.post(new RegisterEvent(registry.key(), registry));
        }
    }

    private static int order(Registry<?> registry) {
        if (registry.key().equals(Registries.DATA_COMPONENT_TYPE)) return 0;
        if (registry.key().equals(Registries.BLOCK)) return 1;
        if (registry.key().equals(Registries.ITEM)) return 2;
        return 3;
    }
}
