package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Splits large JSON string fields into chunks so they stay below NBT's per-string limit. */
@DiagnosticsInstrumented
public final class LargeJsonStorage {
    private static final String KEY = "iot_large_json";
    public LargeJsonStorage() {}

    public static void pack(CompoundTag tag) {
        CompoundTag large = new CompoundTag();
        for (String key : List.of("billing", "store", "speedtests")) {
            // A missing key or a key of another type is skipped.
            if (!tag.contains(key, Tag.TAG_STRING)) continue;
            String value = tag.getString(key); int bytes = 0;
            // Modified UTF-8 length: NUL takes two bytes
            for (int i = 0; i < value.length() && bytes <= 60000; i++) {
                char c = value.charAt(i); bytes += c >= 0x01 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
            }
            if (bytes <= 60000) continue;
            ListTag chunks = new ListTag();
            // 16000 chars at most 3 bytes each is at most 48000 bytes per chunk, which is below
            // the limit.
            for (int start = 0; start < value.length(); start += 16000) {
                chunks.add(StringTag.valueOf(value.substring(start, Math.min(value.length(), start + 16000))));
            }
            // The "{}" placeholder keeps the field valid JSON until unpack replaces it.
            large.put(key, chunks); tag.putString(key, "{}");
        }
        // Removes any leftover KEY when no field needed splitting.
        if (!large.isEmpty()) tag.put(KEY, large); else tag.remove(KEY);
    }

    public static void unpack(CompoundTag tag) {
        CompoundTag large = tag.getCompound(KEY);
        for (String key : List.of("billing", "store", "speedtests")) {
            // Fields that were never split keep their value.
            if (!large.contains(key, Tag.TAG_LIST)) continue;
            StringBuilder builder = new StringBuilder();
            for (Tag chunk : large.getList(key, Tag.TAG_STRING)) builder.append(chunk.getAsString());
            tag.putString(key, builder.toString());
        }
        tag.remove(KEY);
    }
}
