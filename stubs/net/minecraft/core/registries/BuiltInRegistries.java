// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the built-in registries as writable maps (Registry.register adds).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "minecraft:air");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "minecraft:air");
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "minecraft:empty");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "minecraft:pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = simple(Registries.RECIPE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<BannerPattern> BANNER_PATTERN = simple(Registries.BANNER_PATTERN);
    // Data-driven in Minecraft (not fields of BuiltInRegistries there); here empty writable registries, so that
    // registryAccess().registryOrThrow(Registries.DIMENSION_TYPE / CONFIGURED_FEATURE) finds them and stand-ins can fill them.
    private static final Registry<DimensionType> DIMENSION_TYPE = simple(Registries.DIMENSION_TYPE);
    private static final Registry<ConfiguredFeature<?, ?>> CONFIGURED_FEATURE = simple(Registries.CONFIGURED_FEATURE);
    private static final RegistryAccess.Frozen ACCESS = RegistryAccess.fromRegistryOfRegistries(REGISTRY);

    static {
        // Vanilla content that registers itself without needing other content (safe to start from here, unlike
        // Blocks/Items: see net.minecraft.server.Bootstrap).
        bootstrap(net.minecraft.core.component.DataComponents.class);
        bootstrap(net.minecraft.core.particles.ParticleTypes.class);
        bootstrap(net.minecraft.sounds.SoundEvents.class);
    }

    private static void bootstrap(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> WritableRegistry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return add(new MappedRegistry<>(key));
    }

    private static <T> DefaultedMappedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        // Each defaulted registry here gets a null lifecycle and intrusive holders switched off.
        // Minecraft builds its block, item, fluid and entity type registries with intrusive
        // holders.
        return add(new DefaultedMappedRegistry<>(defaultKey, key, null, false));
    }

    @SuppressWarnings("unchecked")
    private static <R extends Registry<?>> R add(R registry) {
        ROOT.register((ResourceKey<Registry<?>>) (ResourceKey<?>) registry.key(), registry, RegistrationInfo.BUILT_IN);
        return registry;
    }

    /** Stand-in: the built-in registries as a HolderLookup.Provider / RegistryAccess (what levels hand to save/load code). */
    public static RegistryAccess.Frozen lookupProvider() {
        return ACCESS;
    }
}
