// Stand-in for Minecraft's GameRules: boolean and integer rules by key, with vanilla defaults, savable as NBT.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class GameRules {
    private static final Map<Key<?>, Object> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Object> e : DEFAULTS.entrySet()) {
            rules.put(e.getKey(), e.getValue() instanceof Boolean b ? new BooleanValue(b) : new IntegerValue((Integer) e.getValue()));
        }
    }

    private static Key<BooleanValue> bool(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    private static Key<IntegerValue> integer(String id, int value) {
        Key<IntegerValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((k, v) -> tag.putString(k.getId(), v.serialize()));
        return tag;
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        protected abstract String serialize();

        protected abstract void deserialize(String value);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * Only stores the value; Minecraft's set also runs the rule's change callback with the
         * server.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override protected String serialize() { return Boolean.toString(value); }

        @Override protected void deserialize(String text) { value = Boolean.parseBoolean(text); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        /**
         * Stores without the change callback that Minecraft runs here.
         */
        public void set(int value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override protected String serialize() { return Integer.toString(value); }

        @Override protected void deserialize(String text) {
            try {
                // Bad text leaves the old value; Minecraft's integer rule parses it to 0 instead.
                value = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
