// Stand-in for Minecraft's LevelChunk: the live blocks, block entities and scheduled ticks of one chunk of a Level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    private LevelChunkSection sectionFor(int y) {
        int index = getSectionIndex(y);
        return index < 0 || index >= sections.length ? null : sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = sectionFor(pos.getY());
        return section == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the state and runs onRemove/onPlace and the block entity bookkeeping; returns the old state, or null if nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        LevelChunkSection section = sectionFor(pos.getY());
        if (section == null) return null;
        // Minecraft's LevelChunk also updates the chunk's heightmaps and the light engine's
        // section status at this point; this stub changes only the section's stored state.
        BlockState old = section.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return null;
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, movedByPiston);
        } else if (!sameBlock && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        // Compares the exact state, whereas Minecraft's LevelChunk only checks that the same block
        // is still there, so here an onRemove that changes just a property of the new block makes
        // this method return null and skip onPlace.
        if (section.getBlockState(pos.getX(), pos.getY(), pos.getZ()) != state) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity == null || !entity.getType().isValid(state)) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (entity != null) addAndRegisterBlockEntity(entity);
            } else {
                entity.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        // A removed entity is hidden but its entry stays in the map, whereas Minecraft's
        // LevelChunk also drops the stale entry from its block entity map.
        return entity != null && entity.isRemoved() ? null : entity;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() { return new java.util.LinkedHashSet<>(blockEntities.keySet()); }

    public void addAndRegisterBlockEntity(BlockEntity entity) {
        setBlockEntity(entity);
        entity.onLoad();
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), entity);
        if (old != null && old != entity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    public TickContainerAccess<Block> getBlockTicks() { return blockTicks; }

    public TickContainerAccess<Fluid> getFluidTicks() { return fluidTicks; }

    public LevelChunkTicks<Block> blockTicks() { return blockTicks; }

    public LevelChunkTicks<Fluid> fluidTicks() { return fluidTicks; }

    /** Client side: replaces the sections and block entities with the data of a chunk packet. */
    public void replaceWithPacketData(FriendlyByteBuf buffer, CompoundTag heightmaps, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        for (BlockEntity entity : this.blockEntities.values()) entity.setRemoved();
        this.blockEntities.clear();
        // The heightmaps argument is ignored here, while Minecraft's LevelChunk loads the
        // client-side heightmaps from that tag.
        for (LevelChunkSection section : sections) section.read(buffer);
        blockEntities.accept((pos, type, tag) -> {
            BlockEntity entity = getBlockEntity(pos);
            if (entity == null && getBlockState(pos).hasBlockEntity()) {
                entity = ((EntityBlock) getBlockState(pos).getBlock()).newBlockEntity(pos.immutable(), getBlockState(pos));
                if (entity != null) setBlockEntity(entity);
            }
            if (entity != null && tag != null && entity.getType() == type) entity.loadWithComponents(tag, level.registryAccess());
        });
    }

    /** Serializes this chunk's block entities in the saved-chunk layout ("block_entities" list with id and x/y/z). */
    public CompoundTag saveForStorage() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x);
        tag.putInt("zPos", chunkPos.z);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (BlockEntity entity : blockEntities.values()) {
            if (!entity.isRemoved()) list.add(entity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", list);
        return tag;
    }
}
