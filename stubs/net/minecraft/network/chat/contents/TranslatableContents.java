// Stand-in for Minecraft's TranslatableContents (net.minecraft.network.chat.contents): a translation key with arguments, rendered through Language (%s / %1$s / %% substitution); an unknown key renders as the key followed by its arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    /** The rendered text. */
    public String resolve() {
        Language language = Language.getInstance();
        String pattern = language.has(key) ? language.getOrDefault(key) : fallback;
        // With no translation and no fallback, this stub renders the key followed by its
        // space-separated arguments, unlike Minecraft, which uses the key itself as the format
        // pattern.
        if (pattern == null) {
            StringBuilder out = new StringBuilder(key);
            for (Object arg : args) out.append(' ').append(argText(arg));
            return out.toString();
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(next < args.length ? argText(args[next]) : "");
                next++;
                i++;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    // An index outside the arguments gives an empty string here, while Minecraft
                    // fails the format and shows the pattern as plain text.
                    out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
                    i = j + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(resolve());
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, resolve());
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents t && t.key.equals(key)
                && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
