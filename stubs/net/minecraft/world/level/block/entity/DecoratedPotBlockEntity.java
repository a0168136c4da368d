// Stand-in for Minecraft's DecoratedPotBlockEntity: a decorated pot's sherds and its single stored item.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DecoratedPotBlockEntity extends BlockEntity {
    private PotDecorations decorations = PotDecorations.EMPTY;
    private ItemStack item = ItemStack.EMPTY;

    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.DECORATED_POT, pos, state); }

    public ItemStack getTheItem() { return item; }

    public void setTheItem(ItemStack stack) {
        item = stack;
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Reads only sherds and item, while Minecraft's pot also reads and writes its loot table.
        decorations = tag.contains("sherds") ? PotDecorations.CODEC.parse(NbtOps.INSTANCE, tag.get("sherds")).result().orElse(PotDecorations.EMPTY) : PotDecorations.EMPTY;
        item = tag.contains("item", 10) ? ItemStack.parseOptional(registries, tag.getCompound("item")) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!decorations.equals(PotDecorations.EMPTY)) PotDecorations.CODEC.encodeStart(NbtOps.INSTANCE, decorations).result().ifPresent(t -> tag.put("sherds", t));
        if (!item.isEmpty()) tag.put("item", item.save(registries));
    }
}
