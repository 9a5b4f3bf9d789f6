package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Static gateway to the active weather so rain can ask
 * "how wet is it here right now?" without each disaster needing to be consulted.
 *
 * Server reads {@link WeatherManager} (authoritative); client reads whatever
 * {@link #clientViews} supplies. Returns 0 outside an active system.
 */
public final class WeatherAccess {
    private WeatherAccess() {}

    /**
     * Defaults to a function returning null, so on the client view() gives null and every query
     * here returns 0 or null until another function is assigned.
     */
    public static Function<Level, @Nullable WeatherView> clientViews = level -> null;

    /**
     * Volatile, so a read sees the latest write from any thread. It is compared against 0.2 in
     * localPrecipitation.
     */
    public static volatile float clientOverlayRain;

    public static final double RAIN_THRESHOLD = 0.06;

    public static @Nullable WeatherView view(Level level) {
        if (level instanceof ServerLevel server) {
            WeatherManager m = WeatherManager.get(server);
            return m.enabled() ? m : null;
        }
        // A non-server level that is not client-side has no weather view.
        return level.isClientSide() ? clientViews.apply(level) : null;
    }

    /**
     * Whether local weather is active in this level: the server config is loaded,
     * the option is on, the level can have weather and its dimension is listed.
     */
    public static boolean localWeather(Level level) {
        return DDConfig.SERVER_SPEC.isLoaded()
            && DDConfig.SERVER.localWeather.get()
            && level.canHaveWeather()
            && DDConfig.SERVER.dimensions.get().contains(level.dimension().identifier().toString());
    }

    /** 0..1 shared rainfall at a position (0 if no active system). */
    public static double precipitation(Level level, double x, double z) {
        WeatherView v = view(level);
        return v == null ? 0.0 : Fields.precip(v, x, z);
    }

    /**
     * The precipitation the local systems produce at this position, or null to
     * leave vanilla alone. NONE where it is too dry or the position is covered;
     * otherwise the biome's precipitation, with snow turned (partly) into rain
     * depending on the winter kind at the position.
     */
    public static Biome.@Nullable Precipitation localPrecipitation(Level level, BlockPos pos) {
        if (!localWeather(level)) return null;
        // vanilla rain already falling takes precedence
        if (level.isClientSide() ? clientOverlayRain > 0.2f : level.getRainLevel(1f) > 0.2f) return null;

        WeatherView v = view(level);
        if (v == null) return null;
        // The client cuts off at 0.015, below the server's 0.06. For precipitation between the
        // two, the client returns the biome's precipitation while the server returns NONE.
        if (Fields.precip(v, pos.getX() + 0.5, pos.getZ() + 0.5)
            < (level.isClientSide() ? 0.015 : RAIN_THRESHOLD)) return Biome.Precipitation.NONE;

        if (!level.canSeeSky(pos)) return Biome.Precipitation.NONE;

        // The heightmap gives the first free Y above the top blocking block. A leaf at y=70 over
        // pos y=64 yields 71 > 64, so the column is covered.
        if (level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY()
                > pos.getY()) return Biome.Precipitation.NONE;

        Biome biome = level.getBiome(pos).value();
        Biome.Precipitation fall = biome.getPrecipitationAt(pos, level.getSeaLevel());

        if (fall == Biome.Precipitation.SNOW) {
            switch (Fields.winterKind(v, pos.getX() + 0.5, pos.getZ() + 0.5)) {
                // mixed: a hashed half of the columns turns to rain
                case 1: return ((pos.getX() * 73428767 ^ pos.getZ() * 912931) >> 4 & 1) == 0
                    ? Biome.Precipitation.RAIN : Biome.Precipitation.SNOW;
                case 2: case 3: return Biome.Precipitation.RAIN;
                default: break;
            }
        }

        return fall;
    }
}
