// Stand-in for Mekanism's TileComponentConfig (mekanism.common.tile.component): side configuration, kept as the compound it was loaded from.
package mekanism.common.tile.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class TileComponentConfig implements ITileComponent {
    private CompoundTag data = new CompoundTag();

    @Override
    public String getComponentKey() {
        return "componentConfig";
    }

    public CompoundTag getData() {
        return data.copy();
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider provider) {
        data = tag.copy();
    }

    @Override
    public CompoundTag write(HolderLookup.Provider provider) {
        return data.copy();
    }
}
