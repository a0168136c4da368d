// Stand-in for Minecraft's CandleCakeBlock: a cake with one candle of a given kind, lit or not; CODEC names the candle block.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CandleCakeBlock extends Block {
    private static final Map<CandleBlock, CandleCakeBlock> BY_CANDLE = new HashMap<>();
    /**
     * Unlike the game's codec, which builds a new cake from the candle id and properties, this one
     * writes an empty properties compound and decodes only to a cake already built for that
     * candle.
     */
    public static final MapCodec<CandleCakeBlock> CODEC = MapCodec.assumeMapUnsafe(Codec.ofTag(CandleCakeBlock::write, CandleCakeBlock::read));
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private final CandleBlock candleBlock;

    public CandleCakeBlock(Block candle, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
        if (candle instanceof CandleBlock candleBlock) {
            this.candleBlock = candleBlock;
            BY_CANDLE.put(candleBlock, this);
        } else {
            throw new IllegalArgumentException("Expected block to be of " + CandleBlock.class + " was " + candle.getClass());
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

    public static BlockState byCandle(CandleBlock candle) { return BY_CANDLE.get(candle).defaultBlockState(); }

    private static Tag write(CandleCakeBlock block) {
        CompoundTag tag = new CompoundTag();
        tag.putString("candle", BuiltInRegistries.BLOCK.getKey(block.candleBlock).toString());
        tag.put("properties", new CompoundTag());
        return tag;
    }

    private static DataResult<CandleCakeBlock> read(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + tag);
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("candle"));
        Block candle = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        CandleCakeBlock cake = candle instanceof CandleBlock c ? BY_CANDLE.get(c) : null;
        return cake == null ? DataResult.error(() -> "No candle cake for " + compound.getString("candle")) : DataResult.success(cake);
    }
}
