// Stand-in for Minecraft's NbtUtils (net.minecraft.nbt): UUID and block state NBT forms.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.getAsArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        }
        int[] a = array.getAsArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                properties.putString(entry.getKey().getName(), valueName(entry.getKey(), entry.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            for (String key : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(key);
                if (property != null) state = setValue(state, property, properties.getString(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String name) {
        Optional<T> value = property.getValue(name);
        // An unparsable property value leaves the state unchanged without a log entry, while
        // Minecraft's NbtUtils also logs a warning.
        return value.isPresent() ? state.setValue(property, value.get()) : state;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : fallback;
    }
}
