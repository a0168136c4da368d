/*
 * Checks that the resources the host reads to load the mod match the code. One test compares the
 * mixin config's "mixins" and "client" arrays with the mixin source files. The other boots
 * TestHost and collects every translation key the mod needs but lacks in en_us.json: quoted keys
 * in the Java sources, then keys for the mod's registered blocks and items.
 */
package dev.peltatec.mobilenetworksiot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import org.junit.jupiter.api.Test;

// What the host reads to load the mod: the mixin config and the language file.
class ResourcesTest {
    /**
     * A relative path, so it resolves against the working directory, which must be the project
     * root.
     */
    private static final Path SOURCES = Path.of("src/main/java/dev/peltatec/mobilenetworksiot");

    private static String resource(String name) throws IOException {
        try (var in = ResourcesTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void mixinConfigListsEveryMixinClassAndOnlyThose() throws IOException {
        JsonObject config = JsonParser.parseString(resource("mobilenetworksiot.mixins.json")).getAsJsonObject();
        var listed = new TreeSet<String>();
        // add returns false for a name already listed in either array, so a duplicate fails with
        // that name as the message.
        for (String side : List.of("mixins", "client")) config.getAsJsonArray(side).forEach(e -> assertTrue(listed.add(e.getAsString()), e.getAsString()));
        var present = new TreeSet<String>();
        try (Stream<Path> files = Files.list(SOURCES.resolve("mixin"))) {
            // Only direct children of the mixin folder are read, and only files containing
            // "@Mixin(" count, named by their file name without ".java".
            for (Path file : files.toList()) if (Files.readString(file).contains("@Mixin(")) present.add(file.getFileName().toString().replace(".java", ""));
        }
        assertEquals(present, listed);
    }

    @Test
    void everyKeyTheCodeNamesHasAnEnglishText() throws IOException {
        // Registers the mod's blocks and items, so the registry checks below see them.
        TestHost.boot();
        JsonObject lang;
        try (var in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("assets/mobilenetworksiot/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        var missing = new ArrayList<String>();
        // The key must end in a letter, digit or underscore before the quote, so a quoted prefix
        // such as "iot.crop." is skipped.
        Pattern key = Pattern.compile("\"(iot\\.[a-z0-9_.]*[a-z0-9_])\"");
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList())
                key.matcher(Files.readString(file)).results().map(m -> m.group(1)).filter(k -> !lang.has(k)).forEach(missing::add);
        }
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals(IoTAddon.ID))
                .map(id -> "block." + IoTAddon.ID + "." + id.getPath()).filter(k -> !lang.has(k)).forEach(missing::add);
        // BlockItems are skipped because they use the block.* key checked above.
        BuiltInRegistries.ITEM.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(IoTAddon.ID) && !(e.getValue() instanceof BlockItem))
                .map(e -> "item." + IoTAddon.ID + "." + e.getKey().location().getPath()).filter(k -> !lang.has(k)).forEach(missing::add);
        // Comparing with an empty list makes the failure message list every missing key.
        assertEquals(List.of(), missing);
    }
}
