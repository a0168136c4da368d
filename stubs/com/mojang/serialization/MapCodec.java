// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization): a codec for a record's fields; here backed by a whole-value codec.
package com.mojang.serialization;

public abstract class MapCodec<A> {
    public abstract Codec<A> codec();

    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override public Codec<A> codec() {
                return codec;
            }
        };
    }
}
