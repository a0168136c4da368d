/*
 * Works out how a schematic block state should be placed and what it costs to build.
 * placementState starts from GlassentialOtherMaterials' result, then resets growth ages, fill
 * levels, hatch progress and lit/powered flags. cost maps a state to a main item and count, extra
 * stacks, stacks handed back, and the rule for matching extras, all packed into a Cost. Neither
 * method keeps state in this class.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

@DiagnosticsInstrumented
final class SchematicStateMaterials {
    SchematicStateMaterials() {
    }

    /**
     * The instanceof checks below test the block of the state GlassentialOtherMaterials returned,
     * not exactState. The block is read once, because setValue changes only property values and
     * never the block.
     */
    static BlockState placementState(final BlockState exactState) {
        BlockState blockState = GlassentialOtherMaterials.placementState(exactState);
        Block block = blockState.getBlock();
        // Growing plants are placed at their youngest age.
        if (block instanceof BonemealableBlock || block instanceof NetherWartBlock
                || block instanceof CactusBlock || block instanceof SugarCaneBlock
                || block instanceof ChorusFlowerBlock) {
            // Only an integer property named "age" is touched. It gets the smallest of its
            // possible values, not a literal 0, so a range of 0..7 resets to 0.
            for (Property<?> property : blockState.getProperties()) {
                if (property instanceof IntegerProperty integerProperty
                        && property.getName().equals("age")) {
                    blockState = blockState.setValue(integerProperty,
                            Collections.min(integerProperty.getPossibleValues()));
                }
            }
        }
        // Fill levels, hatch progress and powered/lit flags are reset for placement.
        if (block instanceof BeehiveBlock) {
            blockState = blockState.setValue(BeehiveBlock.HONEY_LEVEL, 0);
        }
        if (block instanceof ComposterBlock) {
            blockState = blockState.setValue(ComposterBlock.LEVEL, 0);
        }
        if (block instanceof TurtleEggBlock) {
            blockState = blockState.setValue(TurtleEggBlock.HATCH, 0);
        }
        if (block instanceof AbstractFurnaceBlock) {
            blockState = blockState.setValue(AbstractFurnaceBlock.LIT, false);
        }
        // This is an identity check, so it matches only the vanilla comparator block, unlike the
        // instanceof tests above.
        if (block == Blocks.COMPARATOR) {
            blockState = blockState.setValue(ComparatorBlock.POWERED, false);
        }
        return blockState;
    }

    /**
     * Later rules override the count set by earlier ones. For example, a double slab is 2, but a
     * state with a candles value of 3 ends at 3.
     */
    static Cost cost(final BlockState state) {
        Item item = state.getBlock().asItem();
        int count = 1;
        // Secondary parts recognised by other material classes cost none of the main item, but
        // later rules can still raise the count or add extras.
        if (ChippedWorkbenchMaterials.secondary(state)
                || BumblezoneCandleMaterials.secondary(state)) {
            count = 0;
        }
        List<ItemStack> extras = new ArrayList<>();
        List<ItemStack> returns = new ArrayList<>();
        // Extras must match exactly unless the candle-cake branch switches this to ITEM_KIND.
        NbtMaterials.PaymentRule extraRule = NbtMaterials.PaymentRule.EXACT;
        // The exact class check excludes subclasses. The block's codec is encoded to NBT to read
        // its "candle" id. It is accepted only if that candle's cake is this same block and the
        // candle's item places that candle. Then the cost becomes one cake plus one candle. If the
        // check fails, the item stays AIR.
        if (state.getBlock().getClass() == CandleCakeBlock.class) {
            item = Items.AIR;
            Tag definitionTag = CandleCakeBlock.CODEC.codec()
                    .encodeStart(NbtOps.INSTANCE, (CandleCakeBlock) state.getBlock())
                    .result().orElse(null);
            if (definitionTag instanceof CompoundTag definition) {
                ResourceLocation candleId = ResourceLocation.tryParse(definition.getString("candle"));
                if (candleId != null
                        && BuiltInRegistries.BLOCK.get(candleId) instanceof CandleBlock candle
                        && CandleCakeBlock.byCandle(candle).getBlock() == state.getBlock()
                        && candle.asItem() instanceof BlockItem candleItem
                        && candleItem.getBlock() == candle) {
                    item = Items.CAKE;
                    extras.add(new ItemStack(candleItem));
                    extraRule = NbtMaterials.PaymentRule.ITEM_KIND;
                }
            }
        }
        // The upper half of a two-block-tall block costs nothing, so the pair is paid for once
        // through its lower half.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            count = 0;
        }
        // Likewise, a bed's head costs nothing and the foot carries the price.
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) {
            count = 0;
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            count = 2;
        }
        // The count is set by whichever of these properties the state has, so 4 sea pickles cost 4
        // and 8 snow layers cost 8.
        for (IntegerProperty property : List.of(BlockStateProperties.CANDLES, BlockStateProperties.EGGS,
                BlockStateProperties.PICKLES, BlockStateProperties.LAYERS,
                BlockStateProperties.FLOWER_AMOUNT)) {
            if (state.hasProperty(property)) {
                count = state.getValue(property);
            }
        }
        // Each stored charge is paid for with one glowstone as an extra, so a charge of 3 adds a
        // stack of 3.
        if (state.is(Blocks.RESPAWN_ANCHOR)) {
            int charges = state.getValue(RespawnAnchorBlock.CHARGE);
            if (charges > 0) {
                extras.add(new ItemStack(Items.GLOWSTONE, charges));
            }
        }
        // Fluids and powder snow are paid for as filled buckets. The bucket check further down
        // then returns the empty bucket.
        if (state.is(Blocks.WATER)) {
            item = Items.WATER_BUCKET;
        } else if (state.is(Blocks.LAVA)) {
            item = Items.LAVA_BUCKET;
        } else if (state.is(Blocks.POWDER_SNOW)) {
            item = Items.POWDER_SNOW_BUCKET;
        } else if (state.getBlock().getClass().getName()
                .equals("net.allthemods.alltheores.content.fluids.MoltenBlock")
                && state.getFluidState().getType() instanceof FlowingFluid flowingFluid) {
            Fluid source = flowingFluid.getSource();
            Item bucket = source.getBucket();
            if (source.defaultFluidState().createLegacyBlock().getBlock() == state.getBlock()
                    && bucket.getClass() == BucketItem.class
                    && bucket.hasCraftingRemainingItem()
                    && bucket.getCraftingRemainingItem() == Items.BUCKET) {
                item = bucket;
                returns.add(new ItemStack(bucket.getCraftingRemainingItem()));
            }
        } else if (state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) {
            item = Items.DIRT;
        } else if (state.is(Blocks.WATER_CAULDRON) || state.is(Blocks.LAVA_CAULDRON)
                || state.is(Blocks.POWDER_SNOW_CAULDRON)) {
            item = Items.CAULDRON;
            extras.add(new ItemStack(state.is(Blocks.WATER_CAULDRON) ? Items.WATER_BUCKET
                    : state.is(Blocks.LAVA_CAULDRON) ? Items.LAVA_BUCKET
                    : Items.POWDER_SNOW_BUCKET));
            returns.add(new ItemStack(Items.BUCKET));
        }
        // A vanilla fluid bucket that is the main item returns one empty bucket.
        if (item == Items.WATER_BUCKET || item == Items.LAVA_BUCKET || item == Items.POWDER_SNOW_BUCKET) {
            returns.add(new ItemStack(Items.BUCKET));
        }
        // Waterlogging adds to any other extras. Waterlogged pickles ×4 cost 4 pickles plus a
        // water bucket, with one bucket returned.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) {
            extras.add(new ItemStack(Items.WATER_BUCKET));
            returns.add(new ItemStack(Items.BUCKET));
        }
        // List.copyOf makes the extras and returns lists unmodifiable for holders of the Cost.
        return new Cost(item, count, List.copyOf(extras), List.copyOf(returns), extraRule);
    }

    /**
     * The main item is charged count times. Extras are paid separately and matched using
     * extraRule, and returns are stacks given back after payment.
     */
    @DiagnosticsInstrumented
    record Cost(Item item, int count, List<ItemStack> extras, List<ItemStack> returns,
            NbtMaterials.PaymentRule extraRule) {
    }
}
