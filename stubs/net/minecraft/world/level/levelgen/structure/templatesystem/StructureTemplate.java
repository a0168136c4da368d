// Stand-in for Minecraft's StructureTemplate: only its StructureBlockInfo record (a block state with optional NBT at a position).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
        @Override
        public String toString() { return String.format(java.util.Locale.ROOT, "<StructureBlockInfo | %s | %s | %s>", pos, state, nbt); }
    }
}
