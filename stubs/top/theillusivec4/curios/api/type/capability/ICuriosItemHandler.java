// Stand-in for Curios' ICuriosItemHandler (top.theillusivec4.curios.api.type.capability): an entity's curio slots by slot type.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    default boolean isSlotActive(String identifier, int index) {
        ICurioStacksHandler handler = getCurios().get(identifier);
        return handler != null && handler.isSlotActive(index);
    }
}
