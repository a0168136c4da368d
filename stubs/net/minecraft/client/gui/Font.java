// Stand-in for Minecraft's Font (net.minecraft.client.gui): text metrics plainly from string lengths (6 px per character, 9 px lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String text) {
        // Every code point counts, including § formatting codes, which Minecraft's Font skips when
        // it measures.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest prefix of text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps text into lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(sequence(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(sequence(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(sequence(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        // Nothing is drawn. The end x comes from the fixed character width. Minecraft renders the
        // glyphs into the buffers.
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return (int) x + width(text);
    }

    private static FormattedCharSequence sequence(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    /** The characters of a sequence as a plain string. */
    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
