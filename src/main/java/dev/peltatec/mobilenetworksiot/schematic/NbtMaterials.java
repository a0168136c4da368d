package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.automation.MachineStorage;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.CreateSchematicMaterials;
import dev.peltatec.mobilenetworksiot.integration.MekanismSchematicMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

@DiagnosticsInstrumented
public final class NbtMaterials {
    public NbtMaterials() {
    }

    /**
     * Walks the tag tree depth-first. A compound that looks like an item stack is charged as one
     * stack and its own nested tags are not scanned, so items held inside it are not charged
     * again.
     */
    private static void collect(ServerLevel level, Tag tag, List<ItemStack> result) {
        if (tag instanceof CompoundTag compound) {
            // A compound with an item id and a count is treated as an item stack.
            if (compound.contains("id", Tag.TAG_STRING)
                    && (compound.contains("count", Tag.TAG_ANY_NUMERIC)
                            || compound.contains("Count", Tag.TAG_ANY_NUMERIC))) {
                ItemStack stack = ItemStack.parseOptional(level.registryAccess(), compound);
                if (stack.isEmpty()) {
                    // An id that parses to an empty stack aborts the whole scan rather than being
                    // skipped.
                    throw new IllegalArgumentException("iot.builder.unknown_item: " + compound.getString("id"));
                }
                result.add(stack.copy());
                return;
            }
            for (String key : compound.getAllKeys()) {
                collect(level, compound.get(key), result);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag value : list) {
                collect(level, value, result);
            }
        }
    }

    public static List<ItemStack> requirements(ServerLevel level, CompoundTag nbt) {
        ArrayList<ItemStack> result = new ArrayList<>();
        collect(level, nbt, result);
        return result;
    }

    /**
     * Returns null when any stack is short, after returning everything already taken. An unknown
     * item throws from requirements before anything is taken.
     */
    public static List<ItemStack> pay(ServerLevel level, DeviceRecord device, CompoundTag nbt) {
        ArrayList<ItemStack> paid = new ArrayList<>();
        for (ItemStack required : requirements(level, nbt)) {
            ItemStack taken = MachineStorage.takeExact(level, device, required, required.getCount());
            if (taken.isEmpty()) {
                refund(level, device, paid);
                return null;
            }
            paid.add(taken);
        }
        return paid;
    }

    public static void refund(ServerLevel level, DeviceRecord device, List<ItemStack> paid) {
        for (ItemStack stack : paid) {
            MachineStorage.deposit(level, device, stack);
            // Whatever is still in the stack after deposit is dropped at the device position, so
            // nothing paid is lost.
            if (!stack.isEmpty()) {
                Block.popResource(level, device.position, stack);
            }
        }
    }

    /** How a material is taken: EXACT that very stack, ITEM_KIND any stack of its item, DYE_COLOR any dye of its colour. */
    enum PaymentRule { EXACT, ITEM_KIND, DYE_COLOR }

    @DiagnosticsInstrumented
    record Material(ItemStack stack, PaymentRule rule) {}

    /** The tile to load for a block and what its data costs beyond the block's own item. */
    @DiagnosticsInstrumented
    public static final class BlockData {
        private final CompoundTag tile; private final List<Material> materials; private final List<Predicate<ItemStack>> reusable; private final List<ItemStack> surplus; private final FluidStack fluid;

        private BlockData(CompoundTag tile, List<Material> materials, List<Predicate<ItemStack>> reusable, List<ItemStack> surplus, FluidStack fluid) {
            this.tile = tile; this.materials = List.copyOf(materials); this.reusable = List.copyOf(reusable); this.surplus = List.copyOf(surplus); this.fluid = fluid;
        }

        public BlockData(CompoundTag tile, List<ItemStack> requirements) { this(tile, requirements, List.of(), PaymentRule.EXACT); }

        /** Reusable items, such as banner patterns, must be in storage but are never taken. */
        BlockData(CompoundTag tile, List<ItemStack> requirements, List<Predicate<ItemStack>> reusable, PaymentRule rule) {
            this(tile, materials(requirements, rule), reusable, List.of(), FluidStack.EMPTY);
        }

        /** Surplus is what the paid base brought beyond the block's needs; commit hands it back. */
        static BlockData balanced(CompoundTag tile, List<Material> materials, List<ItemStack> surplus) { return new BlockData(tile, materials, List.of(), surplus, FluidStack.EMPTY); }

        CompoundTag tile() { return tile; }

        BlockData withExtras(List<ItemStack> extras, PaymentRule rule) {
            ArrayList<Material> all = new ArrayList<>(materials); all.addAll(materials(extras, rule));
            return new BlockData(tile, all, reusable, surplus, fluid);
        }

        /** The fluid is drained from containers in storage, which commit hands back emptied. */
        BlockData withFluid(FluidStack fluid) { return new BlockData(tile, materials, reusable, surplus, fluid); }

        private static List<Material> materials(List<ItemStack> stacks, PaymentRule rule) { return stacks.stream().map(stack -> new Material(stack, rule)).toList(); }
    }

    /** Holds what beginBlock took; close() hands it all back, at most once, unless commit() came first. */
    @DiagnosticsInstrumented
    static final class BlockPayment implements AutoCloseable {
        private final ServerLevel level; private final DeviceRecord device; private final List<ItemStack> taken = new ArrayList<>(), returns; private boolean done;

        private BlockPayment(ServerLevel level, DeviceRecord device, List<ItemStack> surplus) { this.level = level; this.device = device; returns = new ArrayList<>(surplus); }

        /** Returns the base's surplus and the emptied fluid containers, for the caller to store. */
        List<ItemStack> commit() { done = true; return returns; }

        @Override
        public void close() { if (!done) refund(level, device, taken); done = true; }
    }

    /** The class that handles a block: the first whose check accepts it, PLAIN when none does. */
    private enum Kind { WEATHERING, GLASS_COLOR, GLASS_OTHER, CRYSTALIX, DAF, CREATE, MEKANISM, BANNER, POT, HEAD, CAMPFIRE, CONTAINER, PLAIN }

    /**
     * Create and Mekanism claim their own namespace only while that mod is loaded, Mekanism only
     * for blocks with an entity. Containers are every Container, sign, lectern, jukebox, bell,
     * comparator and Dyenamics bed, so a modded container is refused there instead of placed plain.
     */
    private static Kind kind(BlockState state) {
        Block block = state.getBlock(); String namespace = BuiltInRegistries.BLOCK.getKey(block).getNamespace();
        BlockEntity entity = block instanceof EntityBlock factory ? factory.newBlockEntity(BlockPos.ZERO, state) : null;
        if (WeatheringStationMaterials.supports(state)) return Kind.WEATHERING;
        if (GlassentialColorMaterials.supports(state)) return Kind.GLASS_COLOR;
        if (GlassentialOtherMaterials.supports(state)) return Kind.GLASS_OTHER;
        if (CrystalixMaterials.supports(state)) return Kind.CRYSTALIX;
        if (DafPublicBlockMaterials.supports(state)) return Kind.DAF;
        if (namespace.equals("create") && ModList.get().isLoaded("create")) return Kind.CREATE;
        if (entity != null && namespace.equals("mekanism") && ModList.get().isLoaded("mekanism")) return Kind.MEKANISM;
        if (block instanceof AbstractBannerBlock) return Kind.BANNER;
        if (block == Blocks.DECORATED_POT) return Kind.POT;
        if (entity instanceof SkullBlockEntity) return Kind.HEAD;
        if (block == Blocks.CAMPFIRE || block == Blocks.SOUL_CAMPFIRE) return Kind.CAMPFIRE;
        if (entity instanceof Container || entity instanceof SignBlockEntity || entity instanceof LecternBlockEntity || entity instanceof JukeboxBlockEntity
                || entity != null && (entity.getType() == BlockEntityType.BELL || entity.getType() == BlockEntityType.COMPARATOR || DyenamicsFormats.bed(state, entity))) return Kind.CONTAINER;
        return Kind.PLAIN;
    }

    /** Block entity data, stored items or banner patterns that an item carries from its block. */
    static boolean hasBaseContents(ItemStack stack) {
        return stack.has(DataComponents.BLOCK_ENTITY_DATA) || !stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).equals(ItemContainerContents.EMPTY)
                || !stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY).layers().isEmpty();
    }

    /**
     * Takes count of item that the block's class accepts as its base; a plain block takes any
     * stack of item. A stack with contents serves a container only when it packs exactly this tile.
     */
    static ItemStack takeBase(ServerLevel level, DeviceRecord device, BlockState state, CompoundTag tile, Item item, int count) {
        Predicate<ItemStack> accepts = switch (kind(state)) {
            case WEATHERING -> stack -> WeatheringStationMaterials.acceptsBase(level, state, tile, stack);
            case GLASS_COLOR -> stack -> GlassentialColorMaterials.acceptsBase(level, state, stack);
            case GLASS_OTHER -> stack -> GlassentialOtherMaterials.acceptsBase(level, state, stack);
            case CRYSTALIX -> stack -> CrystalixMaterials.acceptsBase(level, state, stack);
            case DAF -> stack -> DafPublicBlockMaterials.acceptsBase(state, stack);
            case BANNER -> stack -> VanillaBannerMaterials.acceptsBase(level, state, tile, stack);
            case POT -> stack -> VanillaPotMaterials.acceptsBase(level, stack);
            case HEAD -> stack -> VanillaHeadMaterials.acceptsBase(level, state, stack);
            case CAMPFIRE -> stack -> !hasBaseContents(stack);
            case CONTAINER -> stack -> !hasBaseContents(stack) || packed(level, state, tile, stack);
            case CREATE, MEKANISM, PLAIN -> stack -> true;
        };
        return MachineStorage.take(level, device, item, count, accepts);
    }

    private static boolean packed(ServerLevel level, BlockState state, CompoundTag tile, ItemStack stack) {
        try { return VanillaContainerMaterials.matchesPackedBase(level, state, VanillaContainerMaterials.prepare(level, state, tile).tile(), stack); }
        catch (IllegalArgumentException unsupported) { return false; }
    }

    /**
     * Chosen as in takeBase. A plain block is charged the item stacks in its tile. A container
     * paid with a packed base owes nothing more for its contents.
     */
    static BlockData prepareBlock(ServerLevel level, BlockState state, CompoundTag tile, ItemStack paid) {
        return switch (kind(state)) {
            case WEATHERING -> WeatheringStationMaterials.prepare(level, state, tile, paid);
            case GLASS_COLOR -> GlassentialColorMaterials.prepare(level, state, tile, paid);
            case GLASS_OTHER -> GlassentialOtherMaterials.prepare(level, state, tile, paid);
            case CRYSTALIX -> CrystalixMaterials.prepare(level, state, tile, paid);
            case DAF -> DafPublicBlockMaterials.prepare(level, state, tile, paid);
            case CREATE -> CreateSchematicMaterials.prepare(level, state, tile, paid);
            case MEKANISM -> MekanismSchematicMaterials.prepare(level, state, tile);
            case BANNER -> VanillaBannerMaterials.prepare(level, state, tile, paid);
            case POT -> VanillaPotMaterials.prepare(level, state, tile, paid);
            case HEAD -> VanillaHeadMaterials.prepare(level, state, tile, paid);
            case CAMPFIRE -> VanillaCampfireMaterials.prepare(level, state, tile, paid);
            case CONTAINER -> {
                BlockData data = VanillaContainerMaterials.prepare(level, state, tile);
                if (!hasBaseContents(paid)) yield data;
                if (!VanillaContainerMaterials.matchesPackedBase(level, state, data.tile(), paid)) throw new IllegalArgumentException("iot.builder.unsupported");
                yield new BlockData(data.tile(), List.of());
            }
            case PLAIN -> new BlockData(tile.copy(), requirements(level, tile));
        };
    }

    /**
     * Reusable items are only checked, then materials are taken and the fluid drained. Returns
     * null when anything is short, after handing back all it took.
     */
    static BlockPayment beginBlock(ServerLevel level, DeviceRecord device, BlockData data) {
        for (Predicate<ItemStack> reusable : data.reusable) if (!MachineStorage.anyExtractable(level, device, reusable)) return null;
        BlockPayment payment = new BlockPayment(level, device, data.surplus);
        for (Material material : data.materials) {
            ItemStack taken = take(level, device, material);
            if (taken.isEmpty()) { payment.close(); return null; }
            payment.taken.add(taken);
        }
        // A failed drain leaves its removed containers in taken, so close returns them full.
        if (!data.fluid.isEmpty() && !FluidItemPayment.take(level, device, data.fluid, payment.taken, payment.returns)) { payment.close(); return null; }
        return payment;
    }

    private static ItemStack take(ServerLevel level, DeviceRecord device, Material material) {
        ItemStack wanted = material.stack();
        return switch (material.rule()) {
            case EXACT -> MachineStorage.takeExact(level, device, wanted, wanted.getCount());
            case ITEM_KIND -> MachineStorage.take(level, device, wanted.getItem(), wanted.getCount());
            case DYE_COLOR -> MachineStorage.take(level, device, stack -> stack.getItem() instanceof DyeItem dye && wanted.getItem() instanceof DyeItem target && dye.getDyeColor() == target.getDyeColor(), wanted.getCount());
        };
    }

    /** Runs once the tile is loaded: clear fluid glass takes its shape, and a Mekanism machine gets the device owner. */
    static void finishBlock(ServerLevel level, DeviceRecord device, BlockPos pos) {
        GlassentialOtherMaterials.finish(level, pos);
        if (ModList.get().isLoaded("mekanism")) MekanismSchematicMaterials.assignOwner(level, pos, device.owner);
    }

    /**
     * SchematicTransform.state plus the block rules it lacks: one-way glass turns its opaque face,
     * and when the matrix mirrors the horizontal turn a Chipped workbench swaps MAIN and SIDE,
     * because its partner then lies counter-clockwise.
     */
    static BlockState transform(int[] matrix, BlockState original) {
        BlockState state = GlassentialOtherMaterials.transform(matrix, original, SchematicTransform.state(matrix, original));
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && SchematicTransform.direction(matrix, original.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise())
                != state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise() ? ChippedWorkbenchMaterials.reflected(state) : state;
    }
}
