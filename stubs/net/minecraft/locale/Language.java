// Stand-in for Minecraft's Language (net.minecraft.locale): translation lookup; the default has no entries (keys render as themselves) unless a language is injected (e.g. by the client stand-in) or en_us entries are loaded from the classpath.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public abstract class Language {
    private static volatile Language instance = fromMap(new HashMap<>());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** Stand-in: a language over a map key -> pattern. */
    public static Language fromMap(Map<String, String> entries) {
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) {
                return entries.getOrDefault(key, fallback);
            }

            @Override public boolean has(String key) {
                return entries.containsKey(key);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
