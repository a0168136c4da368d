// Stand-in for Create's PartialSafeNBT (com.simibubi.create.api.schematic.nbt): a block entity that writes its schematic-safe NBT itself.
package com.simibubi.create.api.schematic.nbt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface PartialSafeNBT {
    void writeSafe(CompoundTag tag, HolderLookup.Provider registries);
}
