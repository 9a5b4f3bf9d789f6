// Stand-in of the host (NeoForge): a config spec built by define calls, kept in a night-config file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {

    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private CommentedFileConfig file;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /** Every value by its dotted path, in definition order (the config screen lists them). */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Opens (or creates) the file, reads every value it holds and writes the corrected file back. */
    public void load(Path path) {
        try {
            java.nio.file.Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        file.load();
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            e.getValue().read(file.get(e.getKey()));
        }
        save();
    }

    public void unload() {
        if (file != null) file.close();
        file = null;
        for (ConfigValue<?> v : values.values()) v.cached = null;
    }

    public void save() {
        if (file == null) return;
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            file.set(e.getKey(), e.getValue().raw());
            String c = comments.get(e.getKey());
            if (c != null) file.setComment(e.getKey(), c);
        }
        file.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            if (comment != null) comments.put(key(name), comment);
            comment = null;
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean def) {
            return add(name, new BooleanValue(key(name), def));
        }

        public <T> ConfigValue<T> define(String name, T def) {
            return add(name, new ConfigValue<>(key(name), def, o -> o != null && def.getClass().isInstance(o)));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(name, new IntValue(key(name), def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(name, new DoubleValue(key(name), def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(name, new EnumValue<>(key(name), def));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def,
                Supplier<T> newElement, Predicate<Object> valid) {
            return add(name, new ConfigValue<>(key(name), def,
                    o -> o instanceof List<?> l && l.stream().allMatch(valid)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, comments);
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            if (comment != null) comments.put(key(name), comment);
            comment = null;
            values.put(key(name), value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T def;
        private final Predicate<Object> valid;
        T cached;

        ConfigValue(String path, T def, Predicate<Object> valid) {
            this.def = def;
            this.valid = valid;
        }

        @Override
        public T get() {
            // Before load, or after unload, this stub quietly gives the default; NeoForge's
            // ConfigValue.get throws IllegalStateException when its config is not loaded.
            return cached != null ? cached : def;
        }

        public T getDefault() {
            return def;
        }

        public void set(T value) {
            // Only the cached value changes, and this works even before load; NeoForge's set
            // writes the value into the loaded config and needs one to be present.
            cached = value;
        }

        void read(Object raw) {
            cached = raw == null ? null : accept(raw);
        }

        /** The value read from a file, or null where it breaks this value's rule (the default then stands). */
        @SuppressWarnings("unchecked")
        T accept(Object raw) {
            return valid.test(raw) ? (T) raw : null;
        }

        Object raw() {
            return get();
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue(String path, boolean def) {
            super(path, def, o -> o instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int def, int min, int max) {
            // A file value outside min..max is dropped, so the default stands; NeoForge's range
            // check clamps such a value to the nearest bound instead.
            super(path, def, o -> o instanceof Number n && n.intValue() >= min && n.intValue() <= max);
        }

        @Override
        Integer accept(Object raw) {
            return super.accept(raw) == null ? null : ((Number) raw).intValue();
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double def, double min, double max) {
            // As with IntValue, a value out of range gives the default here, where NeoForge clamps
            // it to min or max.
            super(path, def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double accept(Object raw) {
            return super.accept(raw) == null ? null : ((Number) raw).doubleValue();
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E def) {
            super(path, def, o -> o != null);
        }

        @Override
        E accept(Object raw) {
            for (E e : getDefault().getDeclaringClass().getEnumConstants()) if (e.name().equals(String.valueOf(raw))) return e;
            return null;
        }

        @Override
        Object raw() {
            return get().name();
        }
    }
}
