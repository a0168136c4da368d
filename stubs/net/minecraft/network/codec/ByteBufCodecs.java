// Stand-in for Minecraft's ByteBufCodecs (net.minecraft.network.codec): stream codecs of basic values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeVarInt(v), b -> new FriendlyByteBuf(b).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeVarLong(v), b -> new FriendlyByteBuf(b).readVarLong());
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeByteArray(v), b -> new FriendlyByteBuf(b).readByteArray());
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeNbt(v), b -> new FriendlyByteBuf(b).readNbt());

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeUtf(v, maxLength), b -> new FriendlyByteBuf(b).readUtf(maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<? super B, V> element) {
        return StreamCodec.of((b, values) -> {
            new FriendlyByteBuf(b).writeVarInt(values.size());
            for (V v : values) element.encode(b, v);
        }, b -> {
            int size = new FriendlyByteBuf(b).readVarInt();
            List<V> out = new ArrayList<>(size);
            for (int i = 0; i < size; i++) out.add(element.decode(b));
            return out;
        });
    }
}
