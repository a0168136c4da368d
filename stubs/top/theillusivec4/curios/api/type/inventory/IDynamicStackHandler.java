// Stand-in for Curios' IDynamicStackHandler (top.theillusivec4.curios.api.type.inventory): the stacks of one slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
