// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components): a single-line text field with cursor, selection, filter, responder and clipboard keys.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            setValue(previous.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(text);
        }
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String filtered = filterText(text);
        if (room < filtered.length()) {
            filtered = filtered.substring(0, Math.max(0, room));
        }
        String next = new StringBuilder(value).replace(start, end, filtered).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + filtered.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int count) {
        if (!value.isEmpty()) {
            if (highlightPos != cursorPos) {
                insertText("");
            } else {
                deleteCharsToPos(getWordPosition(count));
            }
        }
    }

    public void deleteChars(int count) {
        // Counts in UTF-16 chars, so a character stored as a surrogate pair takes two presses to
        // delete and one press can split it. Minecraft's EditBox offsets the cursor by code points
        // instead.
        deleteCharsToPos(cursorPos + count);
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), pos));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start != end) {
            String next = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(start, false);
            }
        }
        onValueChange(value);
    }

    public int getWordPosition(int count) {
        int pos = cursorPos;
        boolean back = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (back) {
                while (pos > 0 && value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            } else {
                int index = value.indexOf(' ', pos);
                pos = index == -1 ? value.length() : index;
                while (pos < value.length() && value.charAt(pos) == ' ') {
                    pos++;
                }
            }
        }
        return pos;
    }

    public void moveCursor(int delta, boolean select) {
        // This also steps by chars rather than by code points as Minecraft's EditBox does, so one
        // arrow press can land between the two halves of a surrogate pair.
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) {
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) {
                insertText("");
            }
            return true;
        }
        switch (keyCode) {
            case 259 -> {
                if (isEditable) {
                    deleteText(-1);
                }
                return true;
            }
            case 261 -> {
                if (isEditable) {
                    deleteText(1);
                }
                return true;
            }
            case 262 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), Screen.hasShiftDown());
                } else {
                    moveCursor(1, Screen.hasShiftDown());
                }
                return true;
            }
            case 263 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), Screen.hasShiftDown());
                } else {
                    moveCursor(-1, Screen.hasShiftDown());
                }
                return true;
            }
            case 268 -> {
                moveCursorToStart(Screen.hasShiftDown());
                return true;
            }
            case 269 -> {
                moveCursorToEnd(Screen.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint != '\u00a7' && codePoint >= ' ' && codePoint != 127) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Measures the click from the first character of the value, because this stub never
        // scrolls its text. Minecraft's EditBox adds its scroll offset, so the resulting cursor
        // differs once the text is wider than the box.
        int offset = (int) mouseX - getX() - (bordered ? 4 : 0);
        moveCursorTo(font.plainSubstrByWidth(value, offset).length(), Screen.hasShiftDown());
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    /**
     * Draws nothing, so the border flag, text colours and hint have no visible effect in this
     * stub. Minecraft's EditBox draws the border, the visible text, the cursor, the selection and
     * the hint here.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
