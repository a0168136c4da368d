// Stand-in for Minecraft's EntityTypeTest: a typed filter/cast for entity queries.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) { return type.isInstance(value) ? type.cast(value) : null; }
        };
    }

    T tryCast(B value);
}
