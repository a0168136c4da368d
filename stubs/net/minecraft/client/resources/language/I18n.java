// Stand-in for Minecraft's I18n (net.minecraft.client.resources.language): client translations from an in-memory table.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static Map<String, String> language = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = language.getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return language.containsKey(key);
    }
}
