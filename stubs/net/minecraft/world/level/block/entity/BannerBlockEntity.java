// Stand-in for Minecraft's BannerBlockEntity: a banner's base colour, pattern layers and custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    private Component name;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, state.getBlock() instanceof AbstractBannerBlock banner ? banner.getColor() : DyeColor.WHITE);
    }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.BANNER, pos, state);
        this.baseColor = color;
    }

    public Component getCustomName() { return name; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Minecraft reads CustomName as a JSON text component, but this stub takes the raw string
        // as literal text. Save writes back only the plain string, so any styling is lost.
        name = tag.contains("CustomName", 8) ? Component.literal(tag.getString("CustomName")) : null;
        patterns = tag.contains("patterns")
                ? BannerPatternLayers.CODEC.parse(NbtOps.INSTANCE, tag.get("patterns")).result().orElse(BannerPatternLayers.EMPTY)
                : BannerPatternLayers.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!patterns.equals(BannerPatternLayers.EMPTY)) BannerPatternLayers.CODEC.encodeStart(NbtOps.INSTANCE, patterns).result().ifPresent(t -> tag.put("patterns", t));
        if (name != null) tag.putString("CustomName", name.getString());
    }

    @Override
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        super.saveToItem(stack, registries);
        if (!patterns.layers().isEmpty()) stack.set(DataComponents.BANNER_PATTERNS, patterns);
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, name);
    }
}
