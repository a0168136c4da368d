// Stand-in for Mekanism's ContainerType (mekanism.common.attachments.containers): a kind of machine container, with the NBT key
// a block entity saves it under and the id of the item data component it is attached as.
package mekanism.common.attachments.containers;

import net.minecraft.resources.ResourceLocation;

public class ContainerType<CONTAINER, ATTACHMENT, HANDLER> {
    public static final ContainerType<Object, Object, Object> ITEM = new ContainerType<>("Items", "attached_items");
    public static final ContainerType<Object, Object, Object> ENERGY = new ContainerType<>("EnergyContainers", "attached_energy");

    private final String tag;
    private final ResourceLocation componentName;

    private ContainerType(String tag, String component) {
        this.tag = tag;
        this.componentName = ResourceLocation.fromNamespaceAndPath("mekanism", component);
    }

    public String getTag() {
        return tag;
    }

    public ResourceLocation getComponentName() {
        return componentName;
    }
}
