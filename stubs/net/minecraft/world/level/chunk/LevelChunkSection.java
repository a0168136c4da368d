// Stand-in for Minecraft's LevelChunkSection: the block states of a 16x16x16 section, written to/read from a buffer by state id.
package net.minecraft.world.level.chunk;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {}

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(int x, int y, int z) { return getBlockState(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        if (states == null) {
            if (state.getBlock() == Blocks.AIR) return Blocks.AIR.defaultBlockState();
            states = new BlockState[4096];
        }
        BlockState old = states[i] == null ? Blocks.AIR.defaultBlockState() : states[i];
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        states[i] = state.isAir() && state.getBlock() == Blocks.AIR ? null : state;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    /**
     * Minecraft's LevelChunkSection writes paletted block and biome containers after the count,
     * even when the count is zero; this stub writes one varint per position (state id plus one, 0
     * for an unset slot) and nothing after a zero count.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        if (nonEmptyBlockCount == 0) return;
        for (int i = 0; i < 4096; i++) {
            BlockState state = states == null ? null : states[i];
            buffer.writeVarInt(state == null ? 0 : Block.getId(state) + 1);
        }
    }

    public void read(FriendlyByteBuf buffer) {
        int count = buffer.readShort();
        nonEmptyBlockCount = 0;
        states = null;
        if (count == 0) return;
        states = new BlockState[4096];
        for (int i = 0; i < states.length; i++) {
            int id = buffer.readVarInt();
            BlockState state = id == 0 ? Blocks.AIR.defaultBlockState() : Block.stateById(id - 1);
            states[i] = id == 0 ? null : state;
            if (!state.isAir()) nonEmptyBlockCount++;
        }
    }
}
