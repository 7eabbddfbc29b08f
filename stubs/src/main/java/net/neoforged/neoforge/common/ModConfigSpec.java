// Stand-in for the NeoForge API: a config specification built from typed values with defaults, ranges and
// validators, loaded from a night-config file (see the stand-in ConfigTracker) and saved back to it.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Config values;
    private final Config specs;
    private final List<ValueSpec> all;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig data;

    private ModConfigSpec(Config values, Config specs, List<ValueSpec> all, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.specs = specs;
        this.all = all;
        this.sectionComments = sectionComments;
    }

    public UnmodifiableConfig getValues() { return values; }

    public UnmodifiableConfig getSpec() { return specs; }

    public boolean isLoaded() { return data != null; }

    @Override
    public boolean isEmpty() { return all.isEmpty(); }

    @Override
    public void acceptConfig(CommentedConfig data) {
        for (ValueSpec spec : all) {
            Object raw = data.get(spec.path);
            if (!spec.test(raw)) data.set(spec.path, spec.correct(raw));
            if (spec.comment != null) data.setComment(spec.path, spec.comment);
        }
        sectionComments.forEach(data::setComment);
        this.data = data;
    }

    /** Whether every value in the config is present and valid for its spec. */
    public boolean isCorrect(CommentedConfig config) {
        return all.stream().allMatch(spec -> spec.test(config.get(spec.path)));
    }

    public void save() {
        if (data instanceof FileConfig file) file.save();
    }

    public enum RestartType { NONE, WORLD, GAME }

    public static class Builder {
        private final Config values = Config.inMemory();
        private final Config specs = Config.inMemory();
        private final List<ValueSpec> all = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new HashMap<>();
        private String comment;
        private RestartType restart = RestartType.NONE;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder worldRestart() {
            restart = RestartType.WORLD;
            return this;
        }

        public Builder push(String name) {
            section.addAll(Arrays.asList(name.split("\\.")));
            if (comment != null) sectionComments.put(List.copyOf(section), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            // NeoForge first checks count against the path depth and throws
            // IllegalArgumentException; here popping more sections than were pushed fails inside
            // List.remove with IndexOutOfBoundsException instead.
            for (int i = 0; i < count; i++) section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, spec(name, defaultValue, Boolean.class::isInstance, null)));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<T>(this, spec(name, defaultValue, validator, null)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            ValueSpec spec = spec(name, defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator), null);
            spec.listFilter = elementValidator;
            return add(new ConfigValue<List<? extends T>>(this, spec));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, spec(name, defaultValue, null, new Range<>(Integer.class, min, max))));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, spec(name, defaultValue, null, new Range<>(Double.class, min, max))));
        }

        private ValueSpec spec(String name, Object defaultValue, Predicate<Object> validator, Range<?> range) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            ValueSpec spec = new ValueSpec(List.copyOf(path), defaultValue, validator, range, comment, restart);
            comment = null;
            restart = RestartType.NONE;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.set(value.spec.path, value);
            specs.set(value.spec.path, value.spec);
            all.add(value.spec);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, specs, List.copyOf(all), Map.copyOf(sectionComments));
            for (ValueSpec value : all) value.owner = spec;
            return spec;
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> type;
        private final V min;
        private final V max;

        Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        boolean test(Object value) {
            if (!type.isInstance(value)) return false;
            V number = type.cast(value);
            return number.compareTo(min) >= 0 && number.compareTo(max) <= 0;
        }

        Object correct(Object value, Object fallback) {
            if (!type.isInstance(value)) return fallback;
            V number = type.cast(value);
            return number.compareTo(min) < 0 ? min : number.compareTo(max) > 0 ? max : number;
        }

        @Override
        public String toString() { return min + " ~ " + max; }
    }

    public static class ValueSpec {
        private final List<String> path;
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private final String comment;
        private final RestartType restartType;
        private Predicate<Object> listFilter;
        private ModConfigSpec owner;

        ValueSpec(List<String> path, Object defaultValue, Predicate<Object> validator, Range<?> range,
                String comment, RestartType restartType) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
            this.comment = comment;
            this.restartType = restartType;
        }

        public Object getDefault() { return defaultValue; }

        public String getComment() { return comment; }

        /**
         * Always null in this stub, whereas NeoForge returns the key given through the builder's
         * translation method.
         */
        public String getTranslationKey() { return null; }

        public Range<?> getRange() { return range; }

        public RestartType restartType() { return restartType; }

        public boolean test(Object value) {
            return value != null && (range != null ? range.test(value) : validator.test(value));
        }

        /** A valid value stays; a number is clamped into its range; a list keeps its valid elements; else the default. */
        public Object correct(Object value) {
            if (test(value)) return value;
            if (range != null) return range.correct(value, defaultValue);
            if (listFilter != null && value instanceof List<?> list) return list.stream().filter(listFilter).toList();
            return defaultValue;
        }
    }

    public static class ConfigValue<T> {
        final ValueSpec spec;

        ConfigValue(Builder builder, ValueSpec spec) { this.spec = spec; }

        public List<String> getPath() { return spec.path; }

        @SuppressWarnings("unchecked")
        public T get() {
            // Before acceptConfig has run this returns the default value, whereas NeoForge's
            // ConfigValue.get throws IllegalStateException because the config is not loaded yet.
            Object raw = spec.owner.data == null ? null : spec.owner.data.get(spec.path);
            return raw == null ? (T) spec.defaultValue : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        public void set(T value) {
            if (spec.owner.data == null) throw new IllegalStateException("Config not loaded: " + getPath());
            spec.owner.data.set(spec.path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, ValueSpec spec) { super(builder, spec); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, ValueSpec spec) { super(builder, spec); }

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, ValueSpec spec) { super(builder, spec); }

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
