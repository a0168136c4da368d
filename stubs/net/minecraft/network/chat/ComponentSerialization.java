// Stand-in for Minecraft's ComponentSerialization (net.minecraft.network.chat): the component codecs. NBT form: a plain literal is a string; otherwise a compound {"text"|"translate"+"with"+"fallback", "color", "bold", "italic", "underlined", "extra": [...]}.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.nbt.NbtAccounter;

/**
 * Handles only plain-text and translatable contents, colour and the five format flags. Minecraft's
 * codec also carries score, selector, keybind and nbt contents, click and hover events, insertion
 * and font, and it encodes JSON directly rather than by way of NBT as here.
 */
public class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.ofTag(ComponentSerialization::toTag, ComponentSerialization::fromTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeNbt(toTag(c)),
            buf -> fromTag(buf.readNbt(NbtAccounter.create(2097152L))).getOrThrow());

    public static Tag toTag(Component component) {
        Style style = component.getStyle();
        if (component.getContents() instanceof PlainTextContents plain && component.getSiblings().isEmpty() && style.isEmpty()) {
            return StringTag.valueOf(plain.text());
        }
        CompoundTag tag = new CompoundTag();
        if (component.getContents() instanceof TranslatableContents t) {
            tag.putString("translate", t.getKey());
            if (t.getFallback() != null) tag.putString("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                ListTag with = new ListTag();
                for (Object arg : t.getArgs()) {
                    // Arguments that are not components become strings here. An Integer 5 is
                    // written as the text "5" and read back as the String "5", where Minecraft
                    // keeps numbers and booleans as primitive arguments.
                    Tag argTag = arg instanceof Component c ? toTag(c) : StringTag.valueOf(String.valueOf(arg));
                    if (argTag instanceof StringTag s) {
                        CompoundTag wrapped = new CompoundTag();
                        wrapped.putString("text", s.getAsString());
                        argTag = wrapped;
                    }
                    with.add(argTag);
                }
                tag.put("with", with);
            }
        } else if (component.getContents() instanceof PlainTextContents plain) {
            tag.putString("text", plain.text());
        } else {
            // Any other contents type is saved as the text its visit yields, so it reads back as a
            // plain literal. With the default ComponentContents.visit that text is empty.
            tag.putString("text", component.getContents().visit(text -> java.util.Optional.of(text)).orElse(""));
        }
        if (style.getColor() != null) tag.putString("color", style.getColor().serialize());
        if (style.isBold()) tag.putBoolean("bold", true);
        if (style.isItalic()) tag.putBoolean("italic", true);
        if (style.isUnderlined()) tag.putBoolean("underlined", true);
        if (style.isStrikethrough()) tag.putBoolean("strikethrough", true);
        if (style.isObfuscated()) tag.putBoolean("obfuscated", true);
        if (!component.getSiblings().isEmpty()) {
            ListTag extra = new ListTag();
            for (Component sibling : component.getSiblings()) {
                Tag s = toTag(sibling);
                if (s instanceof StringTag st) {
                    CompoundTag wrapped = new CompoundTag();
                    wrapped.putString("text", st.getAsString());
                    s = wrapped;
                }
                extra.add(s);
            }
            tag.put("extra", extra);
        }
        return tag;
    }

    public static DataResult<Component> fromTag(Tag tag) {
        if (tag instanceof StringTag s) return DataResult.success(Component.literal(s.getAsString()));
        if (!(tag instanceof CompoundTag c)) return DataResult.error(() -> "Not a text component: " + tag);
        MutableComponent out;
        if (c.contains("translate", Tag.TAG_STRING)) {
            ListTag with = c.getList("with", Tag.TAG_COMPOUND);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                DataResult<Component> arg = fromTag(with.get(i));
                if (arg.isError()) return arg;
                Component value = arg.getOrThrow();
                args[i] = value.getContents() instanceof PlainTextContents p && value.getSiblings().isEmpty() && value.getStyle().isEmpty() ? p.text() : value;
            }
            String fallback = c.contains("fallback", Tag.TAG_STRING) ? c.getString("fallback") : null;
            out = MutableComponent.create(new TranslatableContents(c.getString("translate"), fallback, args));
        } else {
            out = Component.literal(c.getString("text"));
        }
        Style style = Style.EMPTY;
        if (c.contains("color", Tag.TAG_STRING)) style = style.withColor(TextColor.parseColor(c.getString("color")));
        if (c.getBoolean("bold")) style = style.withBold(true);
        if (c.getBoolean("italic")) style = style.withItalic(true);
        if (c.getBoolean("underlined")) style = style.withUnderlined(true);
        if (c.getBoolean("strikethrough")) style = style.withStrikethrough(true);
        if (c.getBoolean("obfuscated")) style = style.withObfuscated(true);
        out.setStyle(style);
        for (Tag sibling : c.getList("extra", Tag.TAG_COMPOUND)) {
            DataResult<Component> s = fromTag(sibling);
            if (s.isError()) return s;
            out.append(s.getOrThrow());
        }
        return DataResult.success(out);
    }

    public static com.google.gson.JsonElement toJsonElement(Component component) {
        return tagToJson(toTag(component));
    }

    public static DataResult<Component> fromJsonElement(com.google.gson.JsonElement json) {
        try {
            return fromTag(jsonToTag(json));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a text component: " + json);
        }
    }

    private static com.google.gson.JsonElement tagToJson(Tag tag) {
        if (tag instanceof StringTag s) return new com.google.gson.JsonPrimitive(s.getAsString());
        if (tag instanceof net.minecraft.nbt.ByteTag b) return new com.google.gson.JsonPrimitive(b.getAsByte() != 0);
        if (tag instanceof net.minecraft.nbt.NumericTag n) return new com.google.gson.JsonPrimitive(n.getAsNumber());
        if (tag instanceof ListTag list) {
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            for (Tag t : list) array.add(tagToJson(t));
            return array;
        }
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        CompoundTag c = (CompoundTag) tag;
        // Keys come out in alphabetical order, not in the field order of Minecraft's codec.
        for (String key : new java.util.TreeSet<>(c.getAllKeys())) object.add(key, tagToJson(c.get(key)));
        return object;
    }

    private static Tag jsonToTag(com.google.gson.JsonElement json) {
        if (json.isJsonPrimitive()) {
            com.google.gson.JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return net.minecraft.nbt.ByteTag.valueOf(p.getAsBoolean());
            return StringTag.valueOf(p.getAsString());
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            for (com.google.gson.JsonElement e : json.getAsJsonArray()) {
                Tag t = jsonToTag(e);
                if (t instanceof StringTag || t instanceof net.minecraft.nbt.ByteTag) {
                    CompoundTag wrapped = new CompoundTag();
                    wrapped.putString("text", t.getAsString());
                    t = wrapped;
                }
                list.add(t);
            }
            return list;
        }
        if (json.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            for (var e : json.getAsJsonObject().entrySet()) c.put(e.getKey(), jsonToTag(e.getValue()));
            return c;
        }
        throw new IllegalArgumentException("Not a text component: " + json);
    }
}
