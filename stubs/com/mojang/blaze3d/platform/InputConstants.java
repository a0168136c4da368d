// Stand-in for Minecraft's InputConstants (com.mojang.blaze3d.platform): key codes and key lookup; key state kept in memory instead of GLFW.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_SPACE = 32;
    public static final int KEY_1 = 49;
    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_D = 68;
    public static final int KEY_E = 69;
    public static final int KEY_H = 72;
    public static final int KEY_I = 73;
    public static final int KEY_O = 79;
    public static final int KEY_Q = 81;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int KEY_X = 88;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final Set<Integer> DOWN = new HashSet<>();

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Letters and digits show as themselves, other keys as their translation key. */
        public Component getDisplayName() {
            if (type == Type.KEYSYM && value > 32 && value < 97) {
                return Component.literal(String.valueOf((char) value));
            }
            return Component.translatable(getName());
        }

        public String getName() {
            return "key." + type.name().toLowerCase() + "." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** True while the key was reported down through setKeyDown. */
    public static boolean isKeyDown(long window, int key) {
        // This ignores the window handle and reads only the set filled by setKeyDown; Minecraft
        // asks GLFW for the key state.
        return DOWN.contains(key);
    }

    /** Stand-in hook for tests: the physical state of a key code. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }

    /**
     * This is empty here, so the cursor mode and position never change; Minecraft sets them
     * through GLFW.
     */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }
}
