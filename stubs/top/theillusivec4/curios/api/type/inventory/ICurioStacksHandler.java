// Stand-in for Curios' ICurioStacksHandler (top.theillusivec4.curios.api.type.inventory): the slots of one curio slot type.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    default int getSlots() {
        return getStacks().getSlots();
    }

    boolean isSlotActive(int index);

    void setSlotActive(int index, boolean active);
}
