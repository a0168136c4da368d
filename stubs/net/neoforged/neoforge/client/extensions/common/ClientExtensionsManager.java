// Stand-in for NeoForge's ClientExtensionsManager (net.neoforged.neoforge.client.extensions.common): the registered client item extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();

    private ClientExtensionsManager() {
    }
}
