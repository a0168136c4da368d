// Stand-in for Mekanism's ITileComponent (mekanism.common.tile.component): a part of a machine saved under its own NBT key.
package mekanism.common.tile.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface ITileComponent {
    String getComponentKey();

    void read(CompoundTag componentTag, HolderLookup.Provider provider);

    /** The compound to save under getComponentKey(), or null when there is nothing to save. */
    CompoundTag write(HolderLookup.Provider provider);
}
