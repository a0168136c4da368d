// Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): a styled character sequence (one line of laid-out text).
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                // A lone surrogate is passed on unchanged, unlike Minecraft's StringDecomposer,
                // which feeds U+FFFD in its place.
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) if (!part.accept(sink)) return false;
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) {
        return composite(List.of(a, b));
    }

    /** Stand-in helper: the plain text of a sequence. */
    static String plainText(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((pos, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }
}
