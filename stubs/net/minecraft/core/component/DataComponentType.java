// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component): a kind of item data component with its optional codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    default boolean isTransient() {
        return codec() == null;
    }

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Supplier<Codec<T>> codec = () -> null;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = () -> codec;
            return this;
        }

        /** Stand-in: a codec read when first used, so component types can name codecs of classes initialised later. */
        public Builder<T> persistentLazy(Supplier<Codec<T>> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            // Nothing in this builder sets streamCodec, so streamCodec() gives null for every type
            // built here. Minecraft's builder instead derives a network codec from the persistent
            // codec when none is set.
            return new Simple<>(codec, streamCodec);
        }
    }

    class Simple<T> implements DataComponentType<T> {
        private final Supplier<Codec<T>> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(Supplier<Codec<T>> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        @Override public Codec<T> codec() {
            return codec.get();
        }

        @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            return streamCodec;
        }

        @Override public String toString() {
            return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
        }
    }
}
