// Stand-in for Minecraft's Component (net.minecraft.network.chat): chat text made of contents, siblings and a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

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

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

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

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    /** JSON text form (as in Minecraft: a string, or an object with text/translate/with/extra/color/bold ...). */
    class Serializer {
        private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

        private Serializer() {
        }

        /**
         * The registries argument is ignored here, while Minecraft encodes through the codec with
         * a registry-aware serialization context.
         */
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
            // A parse failure throws IllegalArgumentException here, where Minecraft throws
            // JsonParseException.
            Component c = ComponentSerialization.fromJsonElement(json).getOrThrow(IllegalArgumentException::new);
            return c instanceof MutableComponent m ? m : c.copy();
        }
    }
}
