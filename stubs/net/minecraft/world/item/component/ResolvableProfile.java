// Stand-in for Minecraft's ResolvableProfile (net.minecraft.world.item.component): an optional name/id plus properties of a player profile.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, List<Property> properties) {
    public static final Codec<ResolvableProfile> CODEC = Codec.ofTag(ResolvableProfile::toTag, ResolvableProfile::fromTag);

    public ResolvableProfile(GameProfile profile) {
        // This stub drops the profile's properties, whereas Minecraft's constructor keeps them
        // along with the given profile itself.
        this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()), List.of());
    }

    public GameProfile gameProfile() {
        // This stub builds a new profile with no properties on each call, while Minecraft's record
        // returns a stored profile that carries the properties.
        return new GameProfile(id.orElse(new UUID(0L, 0L)), name.orElse(""));
    }

    public record Property(String name, String value, Optional<String> signature) {
    }

    private static Tag toTag(ResolvableProfile profile) {
        // This stub writes a name-only profile as a bare string, while Minecraft's codec always
        // writes a compound with a name field and accepts the bare string only when reading.
        if (profile.id.isEmpty() && profile.properties.isEmpty() && profile.name.isPresent()) {
            return StringTag.valueOf(profile.name.get());
        }
        CompoundTag tag = new CompoundTag();
        profile.name.ifPresent(n -> tag.putString("name", n));
        profile.id.ifPresent(i -> tag.putUUID("id", i));
        if (!profile.properties.isEmpty()) {
            ListTag list = new ListTag();
            for (Property property : profile.properties) {
                CompoundTag entry = new CompoundTag();
                entry.putString("name", property.name);
                entry.putString("value", property.value);
                property.signature.ifPresent(s -> entry.putString("signature", s));
                list.add(entry);
            }
            tag.put("properties", list);
        }
        return tag;
    }

    private static DataResult<ResolvableProfile> fromTag(Tag tag) {
        if (tag instanceof StringTag string) {
            String name = string.getAsString();
            return validName(name) ? DataResult.success(new ResolvableProfile(Optional.of(name), Optional.empty(), List.of()))
                    : DataResult.error(() -> "Invalid name: " + name);
        }
        if (!(tag instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a profile: " + tag);
        }
        Optional<String> name = Optional.empty();
        if (compound.contains("name")) {
            if (!compound.contains("name", 8) || !validName(compound.getString("name"))) {
                return DataResult.error(() -> "Invalid name");
            }
            name = Optional.of(compound.getString("name"));
        }
        Optional<UUID> id = Optional.empty();
        if (compound.contains("id")) {
            if (!compound.hasUUID("id")) {
                return DataResult.error(() -> "Invalid id");
            }
            id = Optional.of(compound.getUUID("id"));
        }
        List<Property> properties = new ArrayList<>();
        if (compound.contains("properties")) {
            if (!(compound.get("properties") instanceof ListTag list)) {
                return DataResult.error(() -> "Invalid properties");
            }
            for (Tag entry : list) {
                if (!(entry instanceof CompoundTag property) || !property.contains("name", 8) || !property.contains("value", 8)) {
                    return DataResult.error(() -> "Invalid property");
                }
                properties.add(new Property(property.getString("name"), property.getString("value"),
                        property.contains("signature", 8) ? Optional.of(property.getString("signature")) : Optional.empty()));
            }
        }
        return DataResult.success(new ResolvableProfile(name, id, List.copyOf(properties)));
    }

    private static boolean validName(String name) {
        if (name.length() > 16) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c <= 32 || c >= 127) {
                return false;
            }
        }
        return true;
    }
}
