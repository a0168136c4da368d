// Stand-in for Minecraft's KeyMapping (net.minecraft.client): a named key binding that counts presses for consumeClick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        // Appended on every construction, even for a repeated name, so click and set reach every
        // copy. Minecraft keys its registry by name.
        ALL.add(this);
    }

    /** A press or release of a key code, as the keyboard handler reports it to every mapping. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(pressed)) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key pressed, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(pressed)) {
                mapping.setDown(down);
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    /** A key going down counts one click, like Minecraft's keyboard handler does. */
    public void setDown(boolean down) {
        // Minecraft's setDown only stores the state. Here it also counts a click, so calling click
        // as well counts the press twice.
        if (down && !isDown) {
            clickCount++;
        }
        isDown = down;
    }

    public void release() {
        clickCount = 0;
        isDown = false;
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories sort alphabetically, then by raw name. Minecraft uses a fixed category order
        // and translated names.
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
