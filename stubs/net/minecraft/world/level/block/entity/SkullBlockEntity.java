// Stand-in for Minecraft's SkullBlockEntity (net.minecraft.world.level.block.entity): a mob head, keeping an optional note block sound and custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    private String noteBlockSound;

    public SkullBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SKULL, pos, state); }

    protected SkullBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only the note block sound is kept, while Minecraft's skull also saves its owner profile
        // and custom name.
        noteBlockSound = tag.contains("note_block_sound", 8) ? tag.getString("note_block_sound") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (noteBlockSound != null) tag.putString("note_block_sound", noteBlockSound);
    }
}
