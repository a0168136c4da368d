// Stand-in for Curios' CuriosApi (top.theillusivec4.curios.api): per-entity curio inventories.
// Players get an inventory with the preset slot types on first lookup; other entities have none.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.CurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class CuriosApi {
    private static final Map<String, Integer> PLAYER_SLOTS = new LinkedHashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    static {
        // This slot set is fixed; in Curios, slot types and counts come from data packs and mods.
        for (String id : new String[] {"head", "necklace", "back", "body", "belt", "bracelet", "hands", "charm", "curio"}) {
            PLAYER_SLOTS.put(id, 1);
        }
        PLAYER_SLOTS.put("ring", 2);
    }

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        synchronized (INVENTORIES) {
            ICuriosItemHandler inventory = INVENTORIES.get(entity);
            // Only players get an inventory here; Curios can also give one to other entity types
            // that data packs set up.
            if (inventory == null && entity instanceof Player) {
                inventory = new Inventory();
                INVENTORIES.put(entity, inventory);
            }
            return Optional.ofNullable(inventory);
        }
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory() {
            PLAYER_SLOTS.forEach((id, size) -> curios.put(id, new CurioStacksHandler(id, size)));
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return curios;
        }
    }
}
