// Stand-in of the host (Minecraft): the environment attributes of a level, as a default plus layers.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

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

    /** The system of a level: the host's dynamic layers (the day's sun, moon and its phase, stars and sky light), then the ones added to them. */
    public static EnvironmentAttributeSystem create(Level level) {
        Builder b = new Builder();
        addDynamicLayers(b, level);
        return new EnvironmentAttributeSystem(level, b.layers);
    }

    public static void addDynamicLayers(Builder builder, Level level) {
        // The sun is overhead at 6000 and the moon at 18000; day is how high the sun stands (-1..1).
        builder.addTimeBasedLayer(EnvironmentAttributes.SUN_ANGLE, (base, t) -> (t - 6000) / 24000f * 360f);
        builder.addTimeBasedLayer(EnvironmentAttributes.MOON_ANGLE, (base, t) -> (t - 18000) / 24000f * 360f);
        builder.addTimeBasedLayer(EnvironmentAttributes.STAR_BRIGHTNESS, (base, t) -> 0.5f * night(t));
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL, (base, t) -> 15f - 11f * night(t));
        // The moon goes through its eight phases, one a day, full on day 0.
        builder.addTimeBasedLayer(EnvironmentAttributes.MOON_PHASE,
                (base, t) -> level == null ? base : MoonPhase.values()[(int) Math.floorMod(level.getDayTime() / 24000L, 8L)]);
    }

    /** 0 by day, 1 by night, smooth through dusk and dawn. */
    private static float night(int dayTime) {
        double day = Math.cos((dayTime - 6000) / 24000.0 * Math.PI * 2);
        float n = (float) Math.max(0, Math.min(1, (0.25 - day) / 0.5));
        return n * n * (3 - 2 * n);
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
