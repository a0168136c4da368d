// Stand-in for Minecraft's DataComponents (net.minecraft.core.component): the vanilla component types the mod and stand-ins use, registered into BuiltInRegistries.DATA_COMPONENT_TYPE as minecraft:<name>. Codecs of value classes are read lazily.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.PotDecorations;

public class DataComponents {
    private static final Codec<Unit> UNIT = Codec.ofTag(u -> new CompoundTag(), t -> com.mojang.serialization.DataResult.success(Unit.INSTANCE));
    /**
     * This is plain Codec.INT, so zero and negative values pass. Minecraft bounds max_stack_size
     * to 1..99 and max_damage to positive values.
     */
    private static final Codec<Integer> POSITIVE_INT = Codec.INT;

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", () -> CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", () -> POSITIVE_INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", () -> POSITIVE_INT);
    /**
     * Minecraft's damage codec rejects negative values; plain Codec.INT here accepts them.
     */
    public static final DataComponentType<Integer> DAMAGE = register("damage", () -> Codec.INT);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", () -> Unbreakable.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", () -> ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", () -> ComponentSerialization.CODEC);
    public static final DataComponentType<ItemLore> LORE = register("lore", () -> ItemLore.CODEC);
    public static final DataComponentType<Rarity> RARITY = register("rarity", () -> Rarity.CODEC);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", () -> CustomModelData.CODEC);
    public static final DataComponentType<Unit> HIDE_ADDITIONAL_TOOLTIP = register("hide_additional_tooltip", () -> UNIT);
    public static final DataComponentType<Unit> HIDE_TOOLTIP = register("hide_tooltip", () -> UNIT);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", () -> Codec.BOOL);
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", () -> UNIT);
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", () -> DyedItemColor.CODEC);
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", () -> CustomData.CODEC);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", () -> CustomData.CODEC);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", () -> ResolvableProfile.CODEC);
    public static final DataComponentType<ResourceLocation> NOTE_BLOCK_SOUND = register("note_block_sound", () -> ResourceLocation.CODEC);
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", () -> BannerPatternLayers.CODEC);
    public static final DataComponentType<PotDecorations> POT_DECORATIONS = register("pot_decorations", () -> PotDecorations.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", () -> ItemContainerContents.CODEC);

    private static <T> DataComponentType<T> register(String name, Supplier<Codec<T>> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistentLazy(codec).build());
    }
}
