// Stand-in for Mekanism's MekanismDataComponents (mekanism.common.registries): the data components the add-on names.
// They are registered into BuiltInRegistries.DATA_COMPONENT_TYPE when this class loads, so component maps can decode them.
// Side config and ejector data are kept as compounds (Mekanism has dedicated record types for them).
package mekanism.common.registries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;
import mekanism.api.security.SecurityMode;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class MekanismDataComponents {
    private static final Codec<CompoundTag> COMPOUND = Codec.ofTag(CompoundTag::copy,
            tag -> tag instanceof CompoundTag compound ? DataResult.success(compound.copy()) : DataResult.error(() -> "Not a compound: " + tag));
    private static final Codec<UUID> UUID_CODEC = Codec.ofTag(NbtUtils::createUUID, tag -> {
        try {
            return DataResult.success(NbtUtils.loadUUID(tag));
        } catch (RuntimeException invalid) {
            return DataResult.error(() -> "Not a UUID: " + tag);
        }
    });

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> OWNER = register("owner", UUID_CODEC);
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SecurityMode>> SECURITY = register("security", SecurityMode.CODEC);
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CompoundTag>> SIDE_CONFIG = register("side_config", COMPOUND);
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CompoundTag>> EJECTOR = register("ejector", COMPOUND);

    private MekanismDataComponents() {}

    private static <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> register(String name, Codec<T> codec) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mekanism", name);
        if (!BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id)) {
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, DataComponentType.<T>builder().persistent(codec).build());
        }
        return DeferredHolder.create(Registries.DATA_COMPONENT_TYPE, id);
    }
}
