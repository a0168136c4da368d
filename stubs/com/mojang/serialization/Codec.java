// Stand-in for DataFixerUpper's Codec (com.mojang.serialization): encoder plus decoder; the stand-in codecs work through NBT.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = ofTag(StringTag::valueOf, t -> t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t));
    Codec<Integer> INT = ofTag(IntTag::valueOf, t -> t instanceof NumericTag n ? DataResult.success(n.getAsInt()) : DataResult.error(() -> "Not a number: " + t));
    Codec<Long> LONG = ofTag(LongTag::valueOf, t -> t instanceof NumericTag n ? DataResult.success(n.getAsLong()) : DataResult.error(() -> "Not a number: " + t));
    Codec<Boolean> BOOL = ofTag(ByteTag::valueOf, t -> t instanceof NumericTag n ? DataResult.success(n.getAsByte() != 0) : DataResult.error(() -> "Not a boolean: " + t));

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    /** Stand-in helper: a codec given by its NBT form (converted to and from other formats via DynamicOps.convertTo). */
    static <A> Codec<A> ofTag(Function<A, Tag> writer, Function<Tag, DataResult<A>> reader) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                try {
                    // The prefix is ignored here, so encoding into a non-empty prefix returns only
                    // the value; DataFixerUpper's primitive codecs merge the value into the
                    // prefix.
                    return DataResult.success(NbtOps.INSTANCE.convertTo(ops, writer.apply(input)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }

            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                try {
                    return reader.apply(ops.convertTo(NbtOps.INSTANCE, input)).map(a -> Pair.of(a, ops.empty()));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override @SuppressWarnings("unchecked") public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }
        };
    }
}
