// Stand-in of the host (Minecraft): the game rules the mod reads, with their values.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {

    /** A rule and its default. */
    public record Key<T>(String id, T defaultValue) {
    }

    public static final Key<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = new Key<>("max_snow_accumulation_height", 1);
    public static final Key<Boolean> ADVANCE_TIME = new Key<>("advance_time", true);
    public static final Key<Boolean> ADVANCE_WEATHER = new Key<>("advance_weather", true);

    private final Map<Key<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) values.getOrDefault(key, key.defaultValue());
    }

    public <T> void set(Key<T> key, T value) {
        values.put(key, value);
    }
}
