/*
 * Stores a drive's items as long counts keyed by item plus component patch, with the total held
 * under a fixed positive capacity. insert and extract are the only methods that change the
 * entries, and each adjusts the private running total used by the same amount, so used stays equal
 * to the sum of all entry counts. Each entry keeps a one-item template stack, and entries() hands
 * out copies of those templates. save writes the capacity, an optional mounted id and one row per
 * entry; load rebuilds the drive by replaying each row through insert. Every method calls
 * IoTDiagnostics.hit on entry and passes any throwable to IoTDiagnostics.unexpected before
 * rethrowing it unchanged.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class DriveData {

    /**
     * Identity of a stored variant: two stacks fall under one key when both their item and their
     * component patch are equal, whatever their stack sizes.
     */
    @DiagnosticsInstrumented
    public record Key(Item item, DataComponentPatch components) {
        public Key(Item item, DataComponentPatch components) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#<init>(Lnet/minecraft/world/item/Item;Lnet/minecraft/core/component/DataComponentPatch;)V");
            try {
                this.item = item;
                this.components = components;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#<init>(Lnet/minecraft/world/item/Item;Lnet/minecraft/core/component/DataComponentPatch;)V", thrown, null);
                throw thrown;
            }
        }

        /**
         * The stack's count is not part of the key, so a stack of 1 and a stack of 64 of the same
         * item with the same patch resolve to the same entry.
         */
        public static Key of(ItemStack stack) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#of(Lnet/minecraft/world/item/ItemStack;)Ldev/peltatec/mobilenetworksiot/rack/DriveData$Key;");
            try {
                return new Key(stack.getItem(), stack.getComponentsPatch());
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#of(Lnet/minecraft/world/item/ItemStack;)Ldev/peltatec/mobilenetworksiot/rack/DriveData$Key;", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#toString()Ljava/lang/String;");
            try {
                return "Key[item=" + item + ", components=" + components + "]";
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#toString()Ljava/lang/String;", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#hashCode()I");
            try {
                // Built from the same two fields that equals compares, so equal keys hash alike,
                // and Objects.hashCode treats a null field as 0 instead of throwing.
                return 31 * Objects.hashCode(item) + Objects.hashCode(components);
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#hashCode()I", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final boolean equals(Object o) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#equals(Ljava/lang/Object;)Z");
            try {
                return o instanceof Key other && Objects.equals(item, other.item) && Objects.equals(components, other.components);
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#equals(Ljava/lang/Object;)Z", thrown, null);
                throw thrown;
            }
        }

        public Item item() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#item()Lnet/minecraft/world/item/Item;");
            try {
                return item;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#item()Lnet/minecraft/world/item/Item;", thrown, null);
                throw thrown;
            }
        }

        public DataComponentPatch components() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#components()Lnet/minecraft/core/component/DataComponentPatch;");
            try {
                return components;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Key#components()Lnet/minecraft/core/component/DataComponentPatch;", thrown, null);
                throw thrown;
            }
        }
    }

    /**
     * stack serves only as a template for the variant, while count carries the real amount as a
     * long, so a single entry can hold far more than one stack's size limit.
     */
    @DiagnosticsInstrumented
    public record Entry(ItemStack stack, long count) {
        public Entry(ItemStack stack, long count) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#<init>(Lnet/minecraft/world/item/ItemStack;J)V");
            try {
                this.stack = stack;
                this.count = count;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#<init>(Lnet/minecraft/world/item/ItemStack;J)V", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#toString()Ljava/lang/String;");
            try {
                return "Entry[stack=" + stack + ", count=" + count + "]";
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#toString()Ljava/lang/String;", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#hashCode()I");
            try {
                return 31 * Objects.hashCode(stack) + Long.hashCode(count);
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#hashCode()I", thrown, null);
                throw thrown;
            }
        }

        @Override
        public final boolean equals(Object o) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#equals(Ljava/lang/Object;)Z");
            try {
                return o instanceof Entry other && Objects.equals(stack, other.stack) && count == other.count;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#equals(Ljava/lang/Object;)Z", thrown, null);
                throw thrown;
            }
        }

        public ItemStack stack() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#stack()Lnet/minecraft/world/item/ItemStack;");
            try {
                return stack;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#stack()Lnet/minecraft/world/item/ItemStack;", thrown, null);
                throw thrown;
            }
        }

        public long count() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#count()J");
            try {
                return count;
            } catch (Throwable thrown) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData$Entry#count()J", thrown, null);
                throw thrown;
            }
        }
    }

    /**
     * LinkedHashMap keeps first-insertion order, which sets the order of entries() and of saved
     * rows. Replacing the value for an existing key keeps its place, but a variant that is fully
     * extracted and later inserted again moves to the end.
     */
    private final Map<Key, Entry> entries = new LinkedHashMap<>();
    public final long capacity;
    /**
     * Running total of all entry counts, kept between 0 and capacity by the clamps in insert and
     * extract.
     */
    private long used;
    /**
     * Public and freely assignable; save writes it only when it is non-null.
     */
    public UUID mounted;

    public DriveData(long capacity) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#<init>(J)V");
        try {
            // A zero or negative capacity is rejected. load also passes through here, so a tag
            // with no "capacity" value reads as 0 and throws.
            if (capacity <= 0) throw new IllegalArgumentException();
            this.capacity = capacity;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#<init>(J)V", thrown, null);
            throw thrown;
        }
    }

    public long used() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#used()J");
        try {
            return used;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#used()J", thrown, null);
            throw thrown;
        }
    }

    public long count(ItemStack variant) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#count(Lnet/minecraft/world/item/ItemStack;)J");
        try {
            // The lookup ignores the count of variant, and a variant with no entry reports 0.
            var entry = entries.get(Key.of(variant));
            return entry == null ? 0 : entry.count;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#count(Lnet/minecraft/world/item/ItemStack;)J", thrown, null);
            throw thrown;
        }
    }

    public List<Entry> entries() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#entries()Ljava/util/List;");
        try {
            // Each template is copied, so callers cannot change the stored stacks; the list
            // returned by toList cannot be modified.
            return entries.values().stream().map(e -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#lambda$entries$0(Ldev/peltatec/mobilenetworksiot/rack/DriveData$Entry;)Ldev/peltatec/mobilenetworksiot/rack/DriveData$Entry;");
                try {
                    return new Entry(e.stack.copy(), e.count);
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#lambda$entries$0(Ldev/peltatec/mobilenetworksiot/rack/DriveData$Entry;)Ldev/peltatec/mobilenetworksiot/rack/DriveData$Entry;", thrown, null);
                    throw thrown;
                }
            }).toList();
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#entries()Ljava/util/List;", thrown, null);
            throw thrown;
        }
    }

    public long insert(ItemStack variant, long maximum) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#insert(Lnet/minecraft/world/item/ItemStack;J)J");
        try {
            // Empty stacks are never stored, which also keeps an empty key out of the map.
            if (variant.isEmpty() || maximum <= 0) return 0;
            // The amount is clamped to the free space. For example, with capacity 1000, used 990
            // and maximum 64, n is 10, and on a full drive n is 0 and nothing changes.
            var n = Math.min(maximum, capacity - used());
            if (n <= 0) return 0;
            var key = Key.of(variant);
            var old = entries.get(key);
            // A new variant stores a one-item copy as its template, so later changes to the
            // caller's stack do not reach the drive; an existing entry keeps its first template.
            // The new count cannot overflow, because old.count is at most used and n is at most
            // capacity minus used.
            entries.put(key, new Entry(old == null ? variant.copyWithCount(1) : old.stack, n + (old == null ? 0 : old.count)));
            used += n;
            return n;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#insert(Lnet/minecraft/world/item/ItemStack;J)J", thrown, null);
            throw thrown;
        }
    }

    public long extract(ItemStack variant, long maximum) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#extract(Lnet/minecraft/world/item/ItemStack;J)J");
        try {
            // Unlike insert, an empty variant is not checked here; it simply finds no entry, since
            // insert never stores one.
            if (maximum <= 0) return 0;
            var key = Key.of(variant);
            var e = entries.get(key);
            if (e == null) return 0;
            // Never takes more than the entry holds, so counts and used cannot go negative.
            var n = Math.min(maximum, e.count);
            // A fully drained entry is removed, so it disappears from entries() and save. For
            // example, with count 5, a maximum of 8 takes 5 and removes the entry, while a maximum
            // of 3 leaves a count of 2.
            if (n == e.count) entries.remove(key); else entries.put(key, new Entry(e.stack, e.count - n));
            used -= n;
            return n;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#extract(Lnet/minecraft/world/item/ItemStack;J)J", thrown, null);
            throw thrown;
        }
    }

    /**
     * Produces the tag that load reads back: capacity, an optional mounted id, and an "entries"
     * list.
     */
    public CompoundTag save(HolderLookup.Provider lookup) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#save(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;");
        try {
            var tag = new CompoundTag();
            tag.putLong("capacity", capacity);
            // When mounted is null the key is omitted, and load then leaves the field null.
            if (mounted != null) tag.putUUID("mounted", mounted);
            var list = new ListTag();
            for (var e : entries.values()) {
                var row = new CompoundTag();
                // The template is saved with count 1, and the real amount goes beside it as a
                // separate long, so amounts above a stack's size limit survive.
                row.put("stack", e.stack.save(lookup));
                row.putLong("count", e.count);
                list.add(row);
            }
            tag.put("entries", list);
            return tag;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#save(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", thrown, null);
            throw thrown;
        }
    }

    public static DriveData load(CompoundTag tag, HolderLookup.Provider lookup) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.rack.DriveData#load(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Ldev/peltatec/mobilenetworksiot/rack/DriveData;");
        try {
            // The drive is created with its capacity before any rows are read, so the inserts
            // below are clamped to it.
            var data = new DriveData(tag.getLong("capacity"));
            if (tag.hasUUID("mounted")) data.mounted = tag.getUUID("mounted");
            // Only compound rows are read, which makes the cast below hold.
            for (var t : tag.getList("entries", Tag.TAG_COMPOUND)) {
                var row = (CompoundTag) t;
                // Rows go through insert rather than straight into the map, so used is recomputed.
                // Rows with duplicate variants merge, rows with a count of 0 or less or a stack
                // that parses as empty are skipped, and any amount beyond the capacity is cut off.
                data.insert(ItemStack.parseOptional(lookup, row.getCompound("stack")), row.getLong("count"));
            }
            return data;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.rack.DriveData#load(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Ldev/peltatec/mobilenetworksiot/rack/DriveData;", thrown, null);
            throw thrown;
        }
    }
}
