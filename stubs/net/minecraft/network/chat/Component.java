// Stand-in for Minecraft's Component (net.minecraft.network.chat): chat text made of contents, siblings and a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override default String getString() {
        return FormattedText.super.getString();
    }

    default String getString(int maxLength) {
        String text = getString();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    FormattedCharSequence getVisualOrderText();

    @Override default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        Style own = getStyle().applyTo(style);
        Optional<T> result = getContents().visit(consumer, own);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) out.add(literal(text).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableEscape(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    /** JSON text form (as in Minecraft: a string, or an object with text/translate/with/extra/color/bold ...). */
    class Serializer {
        private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

        private Serializer() {
        }

        public static String toJson(Component component, net.minecraft.core.HolderLookup.Provider registries) {
            return GSON.toJson(ComponentSerialization.toJsonElement(component));
        }

        public static com.google.gson.JsonElement serialize(Component component, net.minecraft.core.HolderLookup.Provider registries) {
            return ComponentSerialization.toJsonElement(component);
        }

        public static MutableComponent fromJson(String json, net.minecraft.core.HolderLookup.Provider registries) {
            if (json == null) return null;
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(json);
            return fromJson(element, registries);
        }

        public static MutableComponent fromJson(com.google.gson.JsonElement json, net.minecraft.core.HolderLookup.Provider registries) {
            if (json == null || json.isJsonNull()) return null;
            Component c = ComponentSerialization.fromJsonElement(json).getOrThrow(IllegalArgumentException::new);
            return c instanceof MutableComponent m ? m : c.copy();
        }

        public static MutableComponent fromJsonLenient(String json, net.minecraft.core.HolderLookup.Provider registries) {
            try {
                return fromJson(json, registries);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
