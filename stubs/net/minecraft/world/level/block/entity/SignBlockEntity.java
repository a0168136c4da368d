// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text and wax flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SIGN, pos, state); }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public SignText getFrontText() { return frontText; }

    public SignText getBackText() { return backText; }

    public boolean isWaxed() { return isWaxed; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        frontText = tag.contains("front_text", 10) ? SignText.load(tag.getCompound("front_text")) : new SignText();
        backText = tag.contains("back_text", 10) ? SignText.load(tag.getCompound("back_text")) : new SignText();
        isWaxed = tag.getBoolean("is_waxed");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("front_text", frontText.save());
        tag.put("back_text", backText.save());
        tag.putBoolean("is_waxed", isWaxed);
    }
}
