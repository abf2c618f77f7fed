// Stand-in for Forge's config spec, on night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private CommentedConfig config;

    /**
     * Only checks each defined value's type and range, whereas Forge also removes entries that the
     * spec does not define.
     */
    public void correct(CommentedConfig target) {
        sectionComments.forEach(target::setComment);
        for (ConfigValue<?> value : values) {
            Object current = target.get(value.path);
            Object corrected = value.correct(current);
            if (corrected != current) target.set(value.path, corrected);
            if (value.comment != null) target.setComment(value.path, value.comment);
        }
    }

    public void acceptConfig(CommentedConfig data) {
        this.config = data;
        afterReload();
    }

    public void afterReload() {
        values.forEach(value -> value.cached = null);
    }

    public static class Builder {
        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (comment != null) spec.sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(defaultValue, null, null), path);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), path);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), path);
        }

        private <V extends ConfigValue<?>> V add(V value, String path) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(Arrays.asList(path.split("\\.")));
            value.spec = spec;
            value.path = List.copyOf(fullPath);
            value.comment = value.min == null ? comment : (comment == null ? "" : comment + "\n") + "Range: " + value.min + " ~ " + value.max;
            comment = null;
            spec.values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final T defaultValue;
        final Comparable<Object> min;
        final Comparable<Object> max;
        ForgeConfigSpec spec;
        List<String> path;
        String comment;
        T cached;

        @SuppressWarnings("unchecked")
        ConfigValue(T defaultValue, Comparable<?> min, Comparable<?> max) {
            this.defaultValue = defaultValue;
            this.min = (Comparable<Object>) min;
            this.max = (Comparable<Object>) max;
        }

        public T get() {
            // With no config loaded this returns the default, where Forge throws an
            // IllegalStateException.
            if (cached == null) cached = spec.config == null ? defaultValue : spec.config.getOrElse(path, defaultValue);
            return cached;
        }

        public void set(T value) {
            if (spec.config != null) spec.config.set(path, value);
            cached = value;
        }

        Object correct(Object value) {
            if (value instanceof Long number && defaultValue instanceof Integer) value = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number));
            if (value == null || !defaultValue.getClass().isInstance(value)) return defaultValue;
            if (min != null && min.compareTo(value) > 0) return min;
            if (max != null && max.compareTo(value) < 0) return max;
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, min, max);
        }
    }
}
