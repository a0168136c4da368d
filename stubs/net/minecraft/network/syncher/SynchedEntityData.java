// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher): per-entity values keyed by accessor id, with dirty flags.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private static final int MAX_ID_VALUE = 254;

    private final Entity entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Entity entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids continue from the nearest superclass that defined ids, as Minecraft does. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int parentCount = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    parentCount = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = parentCount;
        }
        if (id > MAX_ID_VALUE) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        }
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        // An undefined id throws IllegalArgumentException in this stub, while Minecraft indexes
        // its array directly and fails on use.
        if (item == null) {
            throw new IllegalArgumentException("Data value " + accessor.id() + " not defined for " + entity);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < items.length && items[accessor.id()] != null;
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    public static class Builder {
        private final Entity entity;
        private final DataItem<?>[] items = new DataItem<?>[MAX_ID_VALUE + 1];

        public Builder(Entity entity) {
            this.entity = entity;
        }

        /**
         * Only duplicates are checked here, while Minecraft's builder also rejects ids beyond its
         * class's count and unregistered serializers.
         */
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (items[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            items[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // Gaps are accepted here, while Minecraft throws IllegalStateException for any id that
            // was never defined.
            return new SynchedEntityData(entity, items.clone());
        }
    }
}
