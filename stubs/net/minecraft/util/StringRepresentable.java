// Stand-in for Minecraft's StringRepresentable (net.minecraft.util): values with a serialized name, and an enum codec by name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.datafixers.util.Pair;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values);
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Supplier<E[]> values;

        public EnumCodec(Supplier<E[]> values) {
            this.values = values;
        }

        public E byName(String name) {
            for (E e : values.get()) if (e.getSerializedName().equals(name)) return e;
            return null;
        }

        public E byName(String name, E fallback) {
            E e = byName(name);
            return e == null ? fallback : e;
        }

        /**
         * This always writes the serialized name. Minecraft's enum codec writes the ordinal
         * instead when the ops are compressed.
         */
        @Override public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return Codec.STRING.encode(input.getSerializedName(), ops, prefix);
        }

        @Override public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return Codec.STRING.decode(ops, input).flatMap(p -> {
                E e = byName(p.getFirst());
                return e == null ? DataResult.error(() -> "Unknown element name: " + p.getFirst()) : DataResult.success(Pair.of(e, p.getSecond()));
            });
        }
    }
}
