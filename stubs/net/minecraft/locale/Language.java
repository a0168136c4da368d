// Stand-in for Minecraft's Language (net.minecraft.locale): translation lookup; the default has no entries (keys render as themselves) unless a language is injected (e.g. by the client stand-in) or en_us entries are loaded from the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

    /** Stand-in: reads assets/<namespace>/lang/en_us.json of the given namespaces from the classpath. */
    public static Language loadDefault(String... namespaces) {
        Map<String, String> entries = new HashMap<>();
        for (String namespace : namespaces) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                throw new IllegalStateException("Could not read language file of " + namespace, e);
            }
        }
        return fromMap(entries);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
