// Stand-in for Minecraft's BlockPatternBuilder: builds a BlockPattern from aisles of characters and per-character predicates.
package net.minecraft.world.level.block.state.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BlockPatternBuilder {
    private final List<String[]> pattern = new ArrayList<>();
    private final Map<Character, Predicate<BlockInWorld>> lookup = new HashMap<>();
    private int height;
    private int width;

    private BlockPatternBuilder() { lookup.put(' ', block -> true); }

    public static BlockPatternBuilder start() { return new BlockPatternBuilder(); }

    public BlockPatternBuilder aisle(String... aisle) {
        if (aisle.length == 0 || aisle[0].isEmpty()) throw new IllegalArgumentException("Empty pattern for aisle");
        if (pattern.isEmpty()) {
            height = aisle.length;
            width = aisle[0].length();
        }
        if (aisle.length != height) throw new IllegalArgumentException("Expected aisle with height of " + height + ", but was given one with a height of " + aisle.length + ")");
        for (String row : aisle) {
            if (row.length() != width) throw new IllegalArgumentException("Not all rows in the given aisle are the correct width (expected " + width + ", found one with " + row.length() + ")");
            for (char c : row.toCharArray()) lookup.putIfAbsent(c, null);
        }
        pattern.add(aisle);
        return this;
    }

    public BlockPatternBuilder where(char symbol, Predicate<BlockInWorld> predicate) {
        lookup.put(symbol, predicate);
        return this;
    }

    @SuppressWarnings("unchecked")
    public BlockPattern build() {
        for (Map.Entry<Character, Predicate<BlockInWorld>> e : lookup.entrySet()) {
            // Throws at the first unmapped character, naming only it; Minecraft collects every
            // unmapped character into the message.
            if (e.getValue() == null) throw new IllegalStateException("Predicates for character(s) " + e.getKey() + " are missing");
        }
        Predicate<BlockInWorld>[][][] grid = (Predicate<BlockInWorld>[][][]) java.lang.reflect.Array.newInstance(Predicate.class, pattern.size(), height, width);
        for (int z = 0; z < pattern.size(); z++) for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            grid[z][y][x] = lookup.get(pattern.get(z)[y].charAt(x));
        }
        return new BlockPattern(grid);
    }
}
