/*
 * Builds a synthetic weather state for any world position from the terrain generator's biome and
 * height data plus the game clock. climate() resolves a biome-derived Climate once per 64-block
 * cell and keeps it in a size-capped least-recently-used map. sample() then layers seasonal,
 * day-night and seeded noise fields on top to fill a caller-supplied Sample. steerU and steerV
 * repeat the flow formula from sample(), and backgroundCloudiness runs a full sample internally.
 * The generator handles are fetched lazily on the first cache miss and reused after that.
 */
package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The atmosphere the simulation lives on, derived from vanilla biome + height data
 * (one BiomeResolver lookup per 64-block cell, cached). Provides temperature, humidity,
 * pressure, CAPE, shear, helicity and the environmental flow, all varying smoothly in
 * space and time.
 */
public final class Atmosphere {

    /**
     * One snapshot per cell, taken at the cell centre. height is the adjusted surface from
     * computeClimate, not the raw generator height.
     */
    public record Climate(float temperature, float downfall, boolean ocean, boolean deepOcean,
            boolean warmWater, boolean coldWater, boolean desert, boolean badlands, boolean snowy,
            boolean river, boolean beach, boolean mountain, boolean swamp, boolean jungle,
            boolean forest, int height) {
    }

    /** Mutable sample; callers may reuse one instance. */
    public static final class Sample {
        /**
         * Surface temperature after lapse, season, day-night and noise adjustments.
         */
        public double tempC;
        public double dewpointC;
        /**
         * sample() clamps this to 0.05..1, so it never reaches 0.
         */
        public double humidity; // 0..1
        public double pressure; // hPa
        /**
         * Clamped to 0..6000 in sample().
         */
        public double cape; // J/kg
        /**
         * Ranges from 6.4 (summer floor) to 38 (spring or winter ceiling) given the factors in
         * sample().
         */
        public double shear; // m/s 0-6 km bulk shear
        public double helicity; // 0-3 km SRH proxy
        public double steerU, steerV; // environmental flow m/s
        public double oceanFraction; // 0..1 around the point
        /**
         * Left at 0.0 whenever the cell is not ocean.
         */
        public double sst; // sea-surface temp °C if over water
        public int elevation;
        /**
         * 1 - 1.25 * humidity, clamped, so any humidity of 0.8 or more gives 0.
         */
        public double dryness; // 0..1
        public boolean overWater;
        public boolean cold;
        /**
         * Spread (tempC - dewpointC) times 12.5, never below 20. For example, a spread of 8 gives
         * 100.
         */
        public double lclHeight; // estimated cloud-base height above ground
        public Climate climate;
    }

    /**
     * Climate is looked up once per 64x64 cell, so values step at cell borders.
     */
    private static final int CELL = 64;
    private static final int CACHE_MAX = 24_000;

    private final ServerLevel level;
    private final long seed;
    /**
     * Access-ordered through getAndMoveToLast, so removeFirst drops the least recently used cell.
     */
    private final Long2ObjectLinkedOpenHashMap<Climate> cache = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * These three stay null until the first cache miss and are always set together.
     */
    private BiomeResolver resolver;
    private ChunkGenerator generator;
    private RandomState randomState;

    public Atmosphere(ServerLevel level) {
        this.level = level;
        // Derives the noise seed from the world seed, so the same world always gets the same
        // weather fields.
        this.seed = Noise.mix(level.getSeed() ^ 0xD15A57E5L);
    }

    public long seed() {
        return seed;
    }

    /**
     * The null check on resolver alone is enough because all three fields are assigned in the same
     * block.
     */
    private void ensureGenerator() {
        if (resolver == null) {
            generator = level.getChunkSource().getGenerator();
            randomState = level.getChunkSource().randomState();
            resolver = generator.getBiomeSource().createCachingResolver(randomState);
        }
    }

    public Climate climate(double x, double z) {
        // Floor, not truncation, keeps negative coordinates in the right cell: x = -1 gives cell
        // -1, not 0.
        int cx = (int) Math.floor(x / CELL);
        int cz = (int) Math.floor(z / CELL);
        // Packs cx into the high 32 bits. cz is masked so its sign extension cannot overwrite
        // them; for example, cx = -1 and cz = 2 give 0xFFFFFFFF00000002.
        long key = ((long) cx << 32) ^ (cz & 0xffffffffL);
        Climate c = cache.getAndMoveToLast(key);
        if (c != null) {
            return c;
        }
        // Samples the cell centre. Cell -1 maps to -64 + 32 = -32.
        c = computeClimate(cx * CELL + CELL / 2, cz * CELL + CELL / 2);
        cache.put(key, c);
        // Only one entry is added per miss, so evicting one keeps the map at CACHE_MAX at most.
        if (cache.size() > CACHE_MAX) {
            cache.removeFirst();
        }
        return c;
    }

    private Climate computeClimate(int x, int z) {
        ensureGenerator();
        int sea = level.getSeaLevel();
        Holder<Biome> biome;
        int height;
        try {
            // Noise biomes use quarter-block coordinates, hence >> 2; Y is fixed at sea level.
            biome = resolver.getNoiseBiome(x >> 2, sea >> 2, z >> 2);
            // Uses the worldgen heightmap from the generator, so the chunk does not need to be
            // loaded.
            height = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    level, randomState);
        } catch (RuntimeException e) {
            // Sampling failed — degrade to neutral defaults instead of crashing.
            biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .getOrThrow(Biomes.PLAINS);
            height = sea;
        }
        Biome b = biome.value();
        float temp = b.getBaseTemperature();
        float downfall = b.getModifiedClimateSettings().downfall();
        boolean ocean = biome.is(BiomeTags.IS_OCEAN);
        boolean deep = biome.is(BiomeTags.IS_DEEP_OCEAN);
        boolean warmWater = biome.is(Biomes.WARM_OCEAN)
                || biome.is(Biomes.LUKEWARM_OCEAN)
                || biome.is(Biomes.DEEP_LUKEWARM_OCEAN);
        boolean coldWater = biome.is(Biomes.COLD_OCEAN)
                || biome.is(Biomes.DEEP_COLD_OCEAN)
                || biome.is(Biomes.FROZEN_OCEAN)
                || biome.is(Biomes.DEEP_FROZEN_OCEAN);
        boolean desert = biome.is(Biomes.DESERT);
        boolean badlands = biome.is(BiomeTags.IS_BADLANDS);
        // Based on base temperature only, with no seasonal adjustment.
        boolean snowy = temp < 0.15f;
        boolean river = biome.is(BiomeTags.IS_RIVER);
        boolean beach = biome.is(BiomeTags.IS_BEACH);
        // A cell counts as mountain by tag, or by height alone when more than 60 above sea level.
        boolean mountain = biome.is(BiomeTags.IS_MOUNTAIN) || height > sea + 60;
        boolean swamp = biome.is(Biomes.SWAMP)
                || biome.is(Biomes.MANGROVE_SWAMP);
        boolean jungle = biome.is(BiomeTags.IS_JUNGLE);
        boolean forest = biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA);
        // Lake surface approximation — most non-ocean water sits near sea level.
        int surface = ocean ? sea : Math.max(height, sea - 30);
        return new Climate(temp, downfall, ocean, deep, warmWater, coldWater, desert,
                badlands, snowy, river, beach, mountain, swamp, jungle, forest, surface);
    }

    /** Fraction of a 3x3 neighbourhood (samples 6 cells apart) that is ocean. */
    public double oceanFraction(double x, double z) {
        // The loop always runs 9 times, so the result is a multiple of 1/9.
        int n = 0;
        int ocean = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                n++;
                // The offset is 6 * 64 = 384 blocks per step, so the samples span ±384 around the
                // point; each one goes through the cache.
                if (climate(x + i * CELL * 6, z + j * CELL * 6).ocean()) {
                    ocean++;
                }
            }
        }
        return (double) ocean / n;
    }

    /** 0 spring,1 summer,2 autumn,3 winter; -1 when disabled. */
    public int season() {
        int len = DDConfig.SERVER.seasonLengthDays.get();
        if (len <= 0) {
            return -1;
        }
        // Whole days from the overworld clock. With len = 10 and day 25, 25 / 10 = 2 gives autumn.
        long day = level.getOverworldClockTime() / 24000L;
        return (int) ((day / len) % 4);
    }

    public double seasonWarmth() {
        int len = DDConfig.SERVER.seasonLengthDays.get();
        if (len <= 0) {
            return 0.3; // no seasons: mild everywhere
        }
        // The year position is never wrapped; the sine's period of one year handles it.
        double yearPos = (level.getOverworldClockTime() / 24000.0) / (len * 4.0);
        // Ranges from -1 to 1. It peaks at yearPos 0.375 (mid-summer), bottoms out at 0.875
        // (mid-winter), and crosses 0 mid-spring and mid-autumn.
        return Math.sin((yearPos - 0.125) * Math.PI * 2.0);
    }

    /** Seasonal storm-vigour multiplier. */
    public double severeSeason() {
        return switch (season()) {
            case 0 -> 1.35; // spring
            case 1 -> 1.10;
            case 2 -> 0.80;
            case 3 -> 0.35;
            // Season -1 (disabled) falls through to this neutral 1.0.
            default -> 1.0;
        };
    }

    /** Tropical (TC-eligible) seasonal multiplier. */
    public double tropicalSeason() {
        return switch (season()) {
            case 0 -> 0.25;
            case 1 -> 1.20;
            case 2 -> 1.50;
            case 3 -> 0.10;
            default -> 1.0;
        };
    }

    /** Peaks at 0.38 of the day (tod ~9100), troughs half a day later. */
    public double diurnal() {
        // Uses day time from the overworld clock, while synoptic drift in sample() uses the tick
        // counter getGameTime.
        double tod = (level.getOverworldClockTime() % 24000L) / 24000.0;
        // Ranges from 0 to 1, with its trough at 0.88 of the day.
        return 0.5 + 0.5 * Math.cos((tod - 0.38) * Math.PI * 2.0);
    }

    public Sample sample(double x, double z, Sample out) {
        Climate c = climate(x, z);
        long t = level.getGameTime();
        double syn = t / 24000.0; // synoptic time in days
        int sea = level.getSeaLevel();
        // --- temperature °C with a lapse above sea level
        double bt = c.temperature();
        // Two linear pieces that meet at 24 °C when bt is 1. For example, bt 0.8 gives 18.8 °C and
        // bt 2.0 gives 36 °C.
        double tempC = bt < 1.0 ? (-2.0 + 26.0 * bt) : (24.0 + 12.0 * (bt - 1.0));
        // 0.03 °C per block above sea level; ground below sea level gets no warming.
        tempC -= Math.max(0, c.height() - sea) * 0.03; // ~3 °C / 100 m
        tempC += seasonWarmth() * (c.ocean() ? 4.0 : 8.0); // oceans buffer
        // Day-night swing: small over water, largest over desert.
        tempC += (diurnal() - 0.5) * (c.ocean() ? 2.0 : (c.desert() ? 14.0 : 8.0));
        // synoptic temperature weather
        double synTemp = Noise.fbm2(seed + 1, x / 3000.0 + syn * 0.6, z / 3000.0, 2);
        tempC += synTemp * 5.0;
        // --- humidity: downfall + ocean proximity + synoptic + desert dryness
        double ocean = oceanFraction(x, z);
        double moistSyn = Noise.fbm2(seed + 2, x / 2600.0 - syn * 0.45, z / 2600.0 + syn * 0.2, 2);
        // Example: downfall 0.8, ocean fraction 3/9 and moistSyn 0 give 0.22 + 0.40 + 0.083 =
        // 0.70.
        double rh = 0.22 + 0.50 * c.downfall() + 0.25 * ocean + 0.22 * moistSyn;
        if (c.desert() || c.badlands()) {
            rh -= 0.15;
        }
        rh = Noise.clamp(rh, 0.05, 1.0);
        double dew = dewpoint(tempC, rh);
        // --- instability (CAPE proxy): warm surface, moist boundary layer, afternoon heating
        double instSyn = Noise.fbm2(seed + 3, x / 2200.0 + syn * 0.7, z / 2200.0 - syn * 0.3, 2);
        // Example: dew 16 and temperature 25 give 10 * 230 + 7 * 70 = 2790 before the multipliers.
        double cape = Math.max(0, dew - 6.0) * 230.0 + Math.max(0, tempC - 18.0) * 70.0;
        // Factor 0.45..1.2, largest near the diurnal peak.
        cape *= (0.45 + 0.75 * diurnal());
        cape *= severeSeason();
        // Factor 0.7..1.42 from the instability field.
        cape *= 0.7 + 0.6 * Noise.clamp(instSyn + 0.5, 0.0, 1.2);
        if (c.ocean()) {
            cape *= 0.6; // marine environments cap convection
        }
        if (c.snowy()) {
            cape *= 0.15;
        }
        cape = Noise.clamp(cape, 0, 6000);
        // --- shear: synoptic jets; winter/spring amplified; nocturnal low-level jet
        double jet = Noise.fbm2(seed + 4, x / 4200.0 + syn * 0.9, z / 4200.0, 2);
        // Base shear 8..30.4 before the seasonal factor.
        double shear = 8.0 + 16.0 * Noise.clamp(jet + 0.4, 0.0, 1.4);
        switch (season()) {
            case 0, 3 -> shear *= 1.25;
            case 1 -> shear *= 0.8;
            default -> {
            }
        }
        // Ranges from 0.6 to 1.0 and reaches 1.0 at the diurnal trough.
        double llj = 0.6 + 0.4 * (1.0 - diurnal()); // shear surges at night
        // Grows with shear squared. Example: shear 20, llj 1 and a saturated instability term
        // (1.2) give 400 * 0.45 * 1.2 = 216.
        double helicity = shear * shear * 0.45 * llj * (0.6 + 0.6 * Noise.clamp(instSyn + 0.6, 0, 1));
        // --- environmental steering flow
        double ang = Noise.fbm2(seed + 5, x / 6000.0 + syn * 0.25, z / 6000.0, 2) * Math.PI * 1.1;
        // Speed ranges from 7 to 17.5.
        double spd = 7.0 + 7.0 * Noise.clamp(jet + 0.5, 0.0, 1.5);
        // The +3 is added to U only. steerU below must keep the same constant, seeds and scales.
        out.steerU = Math.cos(ang) * spd + 3.0; // mean westerlies
        out.steerV = Math.sin(ang) * spd;
        // --- pressure hPa with slow noisy waves + lapse
        double pressure = 1013.0
                + Noise.fbm2(seed + 6, x / 3500.0 - syn * 0.5, z / 3500.0, 2) * 14.0
                - Math.max(0, c.height() - sea) * 0.12;
        out.tempC = tempC;
        out.dewpointC = dew;
        out.humidity = rh;
        out.pressure = pressure;
        out.cape = cape;
        out.shear = shear;
        out.helicity = helicity;
        out.oceanFraction = ocean;
        out.overWater = c.ocean();
        // Bases are 29 for warm water, 9 for cold and 25 otherwise, then season ±2.5 and the
        // synoptic field.
        out.sst = c.ocean() ? (c.warmWater() ? 29.0 : c.coldWater() ? 9.0 : 25.0) + seasonWarmth() * 2.5 + synTemp * 1.5 : 0.0;
        out.elevation = c.height();
        out.dryness = Noise.clamp(1.0 - rh * 1.25, 0, 1);
        out.cold = tempC < 1.5;
        out.lclHeight = Math.max(20.0, (tempC - dew) * 125.0 / 10.0);
        out.climate = c;
        return out;
    }

    /** Magnus dewpoint. */
    public static double dewpoint(double tempC, double rh) {
        double a = 17.27, b = 237.7;
        double g = Math.log(Math.max(0.01, rh)) + a * tempC / (b + tempC);
        return b * g / (a - g);
    }

    /** Steering-flow accessor at a point. */
    public double steerU(double x, double z) {
        double syn = level.getGameTime() / 24000.0;
        double ang = Noise.fbm2(seed + 5, x / 6000.0 + syn * 0.25, z / 6000.0, 2) * Math.PI * 1.1;
        double jet = Noise.fbm2(seed + 4, x / 4200.0 + syn * 0.9, z / 4200.0, 2);
        return Math.cos(ang) * (7.0 + 7.0 * Noise.clamp(jet + 0.5, 0, 1.5)) + 3.0;
    }

    /**
     * Like steerU but without the +3 bias, matching steerV in sample().
     */
    public double steerV(double x, double z) {
        double syn = level.getGameTime() / 24000.0;
        double ang = Noise.fbm2(seed + 5, x / 6000.0 + syn * 0.25, z / 6000.0, 2) * Math.PI * 1.1;
        double jet = Noise.fbm2(seed + 4, x / 4200.0 + syn * 0.9, z / 4200.0, 2);
        return Math.sin(ang) * (7.0 + 7.0 * Noise.clamp(jet + 0.5, 0, 1.5));
    }

    /** Broad background cloudiness from humidity + a very slow field. */
    public double backgroundCloudiness(double x, double z) {
        // Allocates a new Sample and runs the full sample, including nine neighbourhood climate
        // lookups, on every call.
        Sample s = sample(x, z, new Sample());
        // Humidity below 0.35 gives no convective cloud. For example, rh 0.7 gives 0.49, scaled by
        // 0.4..1.0 over the day.
        double cu = Noise.clamp((s.humidity - 0.35) * 1.4, 0, 1) * (0.4 + 0.6 * diurnal());
        double syn = Noise.fbm2(seed + 9, x / 2000.0 - level.getGameTime() / 24000.0 * 0.5, z / 2000.0, 2);
        return Noise.clamp(cu * 0.7 + syn * 0.3, 0, 1);
    }
}
