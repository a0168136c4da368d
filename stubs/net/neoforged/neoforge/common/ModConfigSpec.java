// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): config values built by a Builder;
// each value answers its default until a value is loaded/set, clamped to its range.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, v -> v >= min && v <= max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), defaultValue, v -> v >= min && v <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, v -> v >= min && v <= max));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue, v -> v != null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }

        private String key(String name) {
            // This stub has no push or pop, unlike NeoForge's Builder, so the path stays empty and
            // every key is the bare name.
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = new String[0];
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<T> validator;
        String[] comment = new String[0];
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<T> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /**
         * This returns the default until set is called; NeoForge's get() throws while the config
         * is not loaded.
         */
        public T get() {
            return value == null ? defaultValue : value;
        }

        // Loads a value; one outside the spec's range or rule falls back to the default, like a corrected config.
        public void set(T newValue) {
            value = newValue != null && validator.test(newValue) ? newValue : null;
        }

        public String getPath() {
            return path;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, Predicate<Integer> validator) {
            super(path, defaultValue, validator);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, Predicate<Long> validator) {
            super(path, defaultValue, validator);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, Predicate<Double> validator) {
            super(path, defaultValue, validator);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, v -> v != null);
        }
    }
}
