// Stand-in for Curios' CuriosRendererRegistry (top.theillusivec4.curios.api.client): item -> curio renderer, built on first request.
package top.theillusivec4.curios.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new HashMap<>();
    private static final Map<Item, ICurioRenderer> CACHE = new HashMap<>();

    private CuriosRendererRegistry() {}

    /**
     * Only stores the supplier; Curios also offers a getRenderer lookup.
     */
    public static synchronized void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer);
        CACHE.remove(item);
    }
}
