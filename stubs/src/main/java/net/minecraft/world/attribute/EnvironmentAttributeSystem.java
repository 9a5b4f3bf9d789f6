// Stand-in of the host (Minecraft): the environment attributes of a level, as a default plus layers.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

public final class EnvironmentAttributeSystem {

    /** A layer that changes an attribute's value, given the value below it and the time of day. */
    @FunctionalInterface
    public interface TimeBasedLayer<T> {
        T apply(T base, int dayTime);
    }

    private final Level level;
    private final Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers;

    private EnvironmentAttributeSystem(Level level, Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers) {
        this.level = level;
        this.layers = layers;
    }

    /** The system of a level: vanilla's dynamic layers (none here) then the ones added to them. */
    public static EnvironmentAttributeSystem create(Level level) {
        Builder b = new Builder();
        addDynamicLayers(b, level);
        return new EnvironmentAttributeSystem(level, b.layers);
    }

    public static void addDynamicLayers(Builder builder, Level level) {
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute) {
        T v = attribute.defaultValue();
        int time = level == null ? 0 : (int) (level.getDayTime() % 24000L);
        for (TimeBasedLayer<?> l : layers.getOrDefault(attribute, List.of())) v = ((TimeBasedLayer<T>) l).apply(v, time);
        return v;
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers = new HashMap<>();

        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBasedLayer<T> layer) {
            layers.computeIfAbsent(attribute, k -> new ArrayList<>()).add(layer);
            return this;
        }
    }
}
