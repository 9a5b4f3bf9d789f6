package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherAccess;
import com.miredor.disasters.sim.model.PrecipType;
import com.miredor.disasters.util.Noise;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything a precipitation type shows: falling streaks, curtains of rain,
 * surface splashes and bounces, leafy drips, and mist near the player. Drizzle
 * draws short specks, heavier types lengthen and fill out the streaks and the
 * splash rate, freezing types tint them ice-blue, and sleet draws pellets that
 * bounce.
 *
 * <p>Streaks are camera-facing quads stretched along the current fall velocity,
 * including the sideways lean from the wind. They are real geometry on the level
 * weather pass, each carrying the light of the rain column it falls in. Drop
 * properties are derived from hashes per frame instead of being stored, and the
 * wind comes from a coarse grid refreshed once per tick.
 */
public final class RainVisuals {
	private RainVisuals() {}

	/** Drop sprite kinds. */
	private static final int STREAK = 0;
	private static final int PELLET = 1;
	private static final int SPECK = 2;

	/** Streak tints: plain rain, freezing types and sleet. */
	private static final int RAIN_TINT = 0xE4ECF8;
	private static final int ICY = 0xCBE4FF;
	private static final int SLEET_TINT = 0xF0F5FF;

	/** How one precipitation type looks and sounds. */
	private record Look(
			int sprite, float density, float length, float width, float alpha, int tint,
			float splash, float ring, float mist, float curtain, float volume, float pitch
	) {}

	/**
	 * Also used for any type without its own entry.
	 */
	private static final Look DEFAULT = new Look(STREAK, 0.70f, 1.0f, 1.0f, 0.85f, RAIN_TINT,
			0.80f, 0.90f, 0.15f, 0.60f, 0.20f, 1.00f);

	/**
	 * Types not set in the static block stay null and fall back to DEFAULT through look().
	 */
	private static final Look[] LOOKS = new Look[PrecipType.VALUES.length];

	static {
		LOOKS[PrecipType.DRIZZLE.ordinal()] = new Look(SPECK, 0.50f, 0.50f, 0.80f, 0.60f, RAIN_TINT,
				0.00f, 0.35f, 0.00f, 0.00f, 0.035f, 1.60f);
		LOOKS[PrecipType.LIGHT_RAIN.ordinal()] = new Look(STREAK, 0.32f, 0.85f, 0.85f, 0.70f, RAIN_TINT,
				0.35f, 0.55f, 0.00f, 0.20f, 0.090f, 1.25f);
		LOOKS[PrecipType.RAIN.ordinal()] = DEFAULT;
		LOOKS[PrecipType.HEAVY_RAIN.ordinal()] = new Look(STREAK, 0.85f, 1.15f, 1.10f, 0.90f, RAIN_TINT,
				1.00f, 1.00f, 0.55f, 0.85f, 0.320f, 0.90f);
		LOOKS[PrecipType.DOWNPOUR.ordinal()] = new Look(STREAK, 1.00f, 1.30f, 1.20f, 0.92f, RAIN_TINT,
				1.30f, 1.20f, 1.00f, 1.00f, 0.450f, 0.80f);
		LOOKS[PrecipType.FREEZING_DRIZZLE.ordinal()] = new Look(SPECK, 0.50f, 0.50f, 0.80f, 0.65f, ICY,
				0.00f, 0.30f, 0.00f, 0.00f, 0.035f, 1.70f);
		LOOKS[PrecipType.FREEZING_RAIN.ordinal()] = new Look(STREAK, 0.50f, 0.90f, 0.90f, 0.85f, ICY,
				0.35f, 0.50f, 0.00f, 0.25f, 0.110f, 1.35f);
		LOOKS[PrecipType.SLEET.ordinal()] = new Look(PELLET, 0.60f, 0.70f, 1.50f, 0.95f, SLEET_TINT,
				0.70f, 0.40f, 0.00f, 0.30f, 0.100f, 1.90f);
		LOOKS[PrecipType.WINTRY_MIX.ordinal()] = new Look(STREAK, 0.40f, 0.80f, 0.85f, 0.75f, RAIN_TINT,
				0.30f, 0.40f, 0.00f, 0.20f, 0.070f, 1.30f);
	}

	private static final Identifier TEXTURE = DynamicDisasters.id("textures/environment/rain_fx.png");

	/** One texel of the 256-wide sprite sheet, in u/v. */
	private static final float PX = 1.0f / 256;

	/** Drops drawn at full density, strength and quality for a weather radius of 10. */
	private static final int MAX_DROPS = 2600;
	/** Fraction of the wind that slants the streaks. */
	private static final float DRIFT = 0.7f;

	// --- precipitation type + blend ----------------------------------------

	private static PrecipType type = PrecipType.NONE;
	private static PrecipType pending = PrecipType.NONE;
	private static int pendingTicks;
	/** Fade-in after a type change, from 0.2 up to 1. */
	private static float blend = 1f;
	/** Winter presentation of the current event (0 off, 1 mixed rain and snow, 2 and 3 rain). */
	private static int winter;
	/** True while this scheme owns local precipitation; otherwise vanilla draws its own. */
	private static boolean managed;

	/** Smoothed wind at the player. */
	private static float windX, windZ;
	private static final Fields.Wind WIND = new Fields.Wind();

	/** Sound throttle and overall splash vigor (heavier rain hits harder). */
	private static int soundTime;
	private static float strength = 1f;
	private static float precipNow;

	/**
	 * A 5x5 grid of wind samples around the player, refreshed once per client tick.
	 * The previous tick's values are kept so rendering can interpolate between them.
	 */
	private static final int WN = 5;
	private static final float[] WU = new float[WN * WN];
	private static final float[] WV = new float[WN * WN];
	private static final float[] WU0 = new float[WN * WN];
	private static final float[] WV0 = new float[WN * WN];
	/** Half-extent in blocks of the area covered by the grid. */
	private static float windSpan = 10f;
	private static boolean windReady;
	/** Accumulated wind displacement, so wrapped coordinates never jump. */
	private static double driftX, driftZ;
	/** Time in seconds of the previous frame, for the drift step. */
	private static double lastTime = Double.NaN;

	// --- per-frame scratch, filled by extract() ----------------------------

	/** Rain column bottom y per cell of a 32x32 area around the player; NO_RAIN where no rain falls. */
	private static final int NO_RAIN = Integer.MIN_VALUE;
	private static final int[] GROUND = new int[32 * 32];
	/** Light at the bottom of each rain column. */
	private static final int[] LIGHT = new int[32 * 32];
	/** 9x9 smoothed gustiness field over the rain area, refreshed once per frame. */
	private static final int GN = 9;
	private static final float[] GUST = new float[GN * GN];

	/**
	 * 5 floats per vertex, 4 vertices per quad: x, y, z relative to the camera,
	 * then u, v. Colors are kept per vertex and light per quad.
	 */
	private static float[] verts = new float[4096 * 20];
	private static int[] colors = new int[4096 * 4];
	/** The column light each rain quad carries, sampled where it was shaded. */
	private static int[] lights = new int[4096];
	private static int quads;

	/** Stands in for one column per emitted quad, so the vanilla pass draws the right count. */
	private static final WeatherEffectRenderer.ColumnInstance PLACEHOLDER =
			new WeatherEffectRenderer.ColumnInstance(0, 0, 0, 0, 0f, 0f, 0);

	/** Storm darkening applied to streak color. */
	private static float skyBright = 1f;
	/** Block light a nearby strike lends to the rain, in levels. */
	private static int flashBlock;
	/** Total shading time, for the debug line. */
	private static long costNanos;
	private static int costFrames;
	private static int lastDrops;
	private static int lastSplashQuads;

	// --- curtains ------------------------------------------------------------

	/** The wind grid at this frame's partial. */
	private static final float[] FRAME_U = new float[WN * WN];
	private static final float[] FRAME_V = new float[WN * WN];
	/** Reused {@link #sampleWind} output. */
	private static float sampleU, sampleV;

	private static final int MAX_CURTAINS = 40;
	/** World position of each curtain at spawn. */
	private static final double[] CURTAIN_X = new double[MAX_CURTAINS];
	private static final double[] CURTAIN_Z = new double[MAX_CURTAINS];
	private static final double[] CURTAIN_DRIFT_X = new double[MAX_CURTAINS];
	private static final double[] CURTAIN_DRIFT_Z = new double[MAX_CURTAINS];
	/** Game-time seconds at spawn. */
	private static final double[] CURTAIN_BIRTH = new double[MAX_CURTAINS];
	/** Seconds to live; zero means the slot is free. */
	private static final float[] CURTAIN_LIFE = new float[MAX_CURTAINS];
	private static final float[] CURTAIN_W = new float[MAX_CURTAINS];
	private static final float[] CURTAIN_H = new float[MAX_CURTAINS];
	private static final float[] CURTAIN_V = new float[MAX_CURTAINS];
	/** The floor the curtain falls to, captured at spawn so it never chases the ground. */
	private static final int[] CURTAIN_GROUND = new int[MAX_CURTAINS];
	private static final int[] CURTAIN_LIGHT = new int[MAX_CURTAINS];
	private static final RandomSource RANDOM = RandomSource.create();

	private static final int CROWN = 0;
	private static final int DROPLET = 1;
	private static final int RING = 2;
	private static final int MIST = 3;
	private static final int DRIP = 4;

	private static final int MAX_SPLASHES = 2200;
	private static final int MAX_MIST = 60;
	private static int splashCount;
	private static int mistCount;

	private static final byte[] S_KIND = new byte[MAX_SPLASHES];
	private static final double[] S_X = new double[MAX_SPLASHES], S_Y = new double[MAX_SPLASHES], S_Z = new double[MAX_SPLASHES];
	private static final double[] S_PX = new double[MAX_SPLASHES], S_PY = new double[MAX_SPLASHES], S_PZ = new double[MAX_SPLASHES];
	/** Surface y that droplets and drips fall to. */
	private static final double[] S_FLOOR = new double[MAX_SPLASHES];
	private static final float[] S_VX = new float[MAX_SPLASHES];
	private static final float[] S_VY = new float[MAX_SPLASHES];
	private static final float[] S_VZ = new float[MAX_SPLASHES];
	private static final float[] S_SIZE = new float[MAX_SPLASHES];
	private static final float[] S_ALPHA = new float[MAX_SPLASHES];
	private static final int[] S_AGE = new int[MAX_SPLASHES];
	private static final int[] S_LIFE = new int[MAX_SPLASHES];
	private static final int[] S_LIGHT = new int[MAX_SPLASHES];
	private static final int[] S_TINT = new int[MAX_SPLASHES];
	/** Bounces a droplet has left. */
	private static final byte[] S_BOUNCES = new byte[MAX_SPLASHES];

	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------

	public static PrecipType type() { return type; }

	public static float blend() { return blend; }

	/**
	 * Sideways fall per unit of fall from the wind at the player; zero with
	 * slanted rain turned off.
	 */
	public static double lean() {
		if (!DDConfig.CLIENT.slantedRain.get()) return 0;
		// The same ratio as slant(), but unclamped and on the wind's magnitude rather than per
		// axis.
		return Math.hypot(windX, windZ) * DRIFT / Math.max(1.5, type.fallSpeed);
	}

	/**
	 * Rain rate for effects on glass: 0 while no streaks are drawn, otherwise
	 * 0.15 to 1, reaching 1 at a heavy precipitation rate.
	 */
	public static float glassRate() {
		if (!active()) return 0;
		// Examples: p = 0.1 gives 0.5 and p = 0.4 gives 1. Any rate below 0.0009 is held at 0.15.
		return (float) Mth.clamp(Math.sqrt(Math.max(0, precipNow) / 0.4), 0.15, 1);
	}

	public static float slantX() { return slant(windX); }

	public static float slantZ() { return slant(windZ); }

	private static float slant(float wind) {
		if (!DDConfig.CLIENT.slantedRain.get()) return 0;
		return Mth.clamp(wind * DRIFT / (float) Math.max(1.5, type.fallSpeed), -2.5f, 2.5f);
	}

	/** Average rendering cost since the last call, for the debug line. */
	public static String costReport() {
		// Zero frames report 0 ms. The totals reset, so each report covers the time since the
		// previous call.
		double ms = costFrames == 0 ? 0 : costNanos / 1e6 / costFrames;
		costNanos = 0;
		costFrames = 0;
		return String.format(Locale.ROOT,
				"%.3f ms per frame, %d drops, %d splash/mist quads, %d live splashes, %d curtains",
				ms, lastDrops, lastSplashQuads, splashCount, liveCurtains());
	}

	public static void reset() {
		type = pending = PrecipType.NONE;
		managed = false;
		blend = 1f;
		splashCount = 0;
		mistCount = 0;
		Arrays.fill(CURTAIN_LIFE, 0f);
		windReady = false;
		lastTime = Double.NaN;
	}

	// -------------------------------------------------------------------------
	// Per-tick state update
	// -------------------------------------------------------------------------

	/** Runs for the local player's position: who is responsible here and how hard. */
	public static void tick(ClientLevel level, Vec3 cam) {
		ClientWeather w = ClientWeather.INSTANCE;
		managed = w.active() && WeatherAccess.localWeather(level);
		// Outside managed weather the type and all splashes are dropped at once.
		if (!managed) {
			type = pending = PrecipType.NONE;
			precipNow = 0;
			splashCount = 0;
			mistCount = 0;
			return;
		}

		BlockPos at = BlockPos.containing(cam);
		boolean cold = level.getBiome(at).value().coldEnoughToSnow(at, level.getSeaLevel());
		double p = w.localPrecip;
		// A visible overlay shower counts as at least light rain.
		if (w.overlayRain > 0.2f) p = Math.max(p, 0.2);
		// Below a rate of 0.015, cold weather shows no winter presentation.
		winter = cold && p >= 0.015 ? Fields.winterKind(w, cam.x, cam.z) : 0;
		PrecipType now = PrecipType.of(p, cold, winter);

		// Hysteresis: a new type has to persist for 16 ticks before it takes
		// over. Starting from NONE is immediate.
		if (now != pending) {
			pending = now;
			pendingTicks = 0;
		} else if (now != type && ++pendingTicks >= (type == PrecipType.NONE ? 1 : 16)) {
			type = now;
			// Restarting at 0.2 and gaining 0.04 per tick reaches full opacity after 20 ticks.
			blend = 0.2f;
		}

		// Ease in over about a second.
		blend = Math.min(1f, blend + 0.04f);
		// Heavier rain hits harder.
		strength = (float) Noise.clamp(0.55 + 0.9 * p, 0.55, 1.15);
		precipNow = (float) p;

		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
		Fields.wind(w, cam.x, cam.y, cam.z, surface, WIND);
		// Ease toward the sampled wind.
		windX += (float) ((WIND.u - windX) * 0.08);
		windZ += (float) ((WIND.v - windZ) * 0.08);

		if (active()) {
			tickWindGrid(level, w, cam);
			tickCurtains(level, cam);
		}
		tickSplashes(level);
	}

	/**
	 * Sample the wind at a 5x5 grid spanning the weather radius around the player,
	 * once a tick. Each node is eased toward its target so the field drifts instead
	 * of stepping, and rendering interpolates between the previous tick and this one.
	 * Nodes sit at least 2 blocks above the camera and 1.5 above the ground.
	 */
	private static void tickWindGrid(ClientLevel level, ClientWeather w, Vec3 cam) {
		// Matches the box used by extract(), so the grid's edge nodes sit at the edge of the drop
		// area.
		windSpan = Minecraft.getInstance().options.weatherRadius().get() + 0.5f;
		System.arraycopy(WU, 0, WU0, 0, WU.length);
		System.arraycopy(WV, 0, WV0, 0, WV.length);
		for (int j = 0; j < WN; j++) {
			for (int i = 0; i < WN; i++) {
				double x = cam.x + ((double) i / (WN - 1) * 2 - 1) * windSpan;
				double z = cam.z + ((double) j / (WN - 1) * 2 - 1) * windSpan;
				int bx = Mth.floor(x), bz = Mth.floor(z);
				// In an unloaded chunk the ground is put 2 below the camera, so the node height
				// becomes cam.y + 2.
				double ground = level.hasChunk(bx >> 4, bz >> 4)
						? level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz)
						: cam.y - 2;
				Fields.wind(w, x, Math.max(cam.y + 2, ground + 1.5), z, ground, WIND);
				int k = j * WN + i;
				if (!windReady) {
					WU[k] = (float) WIND.u;
					WV[k] = (float) WIND.v;
				} else {
					// Each node covers 35% of the remaining gap per tick.
					WU[k] += (float) ((WIND.u - WU[k]) * 0.35);
					WV[k] += (float) ((WIND.v - WV[k]) * 0.35);
				}
			}
		}
		// On the first fill the previous grid equals the current one, so the first frames do not
		// interpolate from zeros.
		if (!windReady) {
			System.arraycopy(WU, 0, WU0, 0, WU.length);
			System.arraycopy(WV, 0, WV0, 0, WV.length);
			windReady = true;
		}
	}

	private static Look look() {
		Look l = LOOKS[type.ordinal()];
		return l != null ? l : DEFAULT;
	}

	/** Streaks are drawn while this is true. */
	public static boolean active() {
		return managed && type.streaks;
	}

	/** Whether the hook should redirect the vanilla building blocks at all. */
	public static boolean drawing() {
		return active() || (managed && splashCount > 0);
	}

	public static @Nullable Identifier texture() {
		return drawing() ? TEXTURE : null;
	}

	/**
	 * Winter swaps the vanilla rain/snow decision for a seasonal one: outside
	 * managed weather it stays snow, a mix alternates rain and snow by column,
	 * and the rain kinds draw rain.
	 */
	public static Biome.Precipitation inCold(BlockPos pos) {
		if (!managed) return Biome.Precipitation.SNOW;
		return switch (winter) {
			// Depends only on the column, so a column keeps rain or snow from frame to frame.
			case 1 -> ((pos.getX() * 73428767 ^ pos.getZ() * 912931) >> 4 & 1) == 0
					? Biome.Precipitation.RAIN : Biome.Precipitation.SNOW;
			case 2, 3 -> Biome.Precipitation.RAIN;   // real streaks
			default -> Biome.Precipitation.SNOW;
		};
	}

	// -------------------------------------------------------------------------
	// Per-frame shading (extract phase). Emits camera-relative quads at partialTick.
	// -------------------------------------------------------------------------

	public static void extract(
			ClientLevel level, float partialTicks, Vec3 cam, WeatherRenderState state
	) {
		if (!drawing()) return;
		long start = System.nanoTime();

		int camBX = Mth.floor(cam.x);
		int camBZ = Mth.floor(cam.z);

		// Bottom and light of each rain column, from the vanilla rain columns.
		Arrays.fill(GROUND, NO_RAIN);
		for (WeatherEffectRenderer.ColumnInstance c : state.rainColumns) {
			// Maps a world column into the 32x32 window around the camera block: camBX - 16 goes
			// to index 0 and camBX + 15 to index 31. Columns outside that window are dropped and
			// stay NO_RAIN.
			int ix = c.x() - camBX + 16;
			int iz = c.z() - camBZ + 16;
			if (ix < 0 || ix >= 32 || iz < 0 || iz >= 32) continue;
			GROUND[iz * 32 + ix] = c.bottomY();
			LIGHT[iz * 32 + ix] = c.lightCoords();
		}
		// The list is refilled with one placeholder per emitted quad below.
		state.rainColumns.clear();
		quads = 0;

		int radius = Minecraft.getInstance().options.weatherRadius().get();
		double time = (level.getGameTime() + partialTicks) / 20.0;
		// The first frame and any backward jump in time give no drift. Pauses or hitches move the
		// drift by at most a quarter second.
		double dt = Double.isNaN(lastTime) ? 0 : Noise.clamp(time - lastTime, 0, 0.25);
		lastTime = time;

		// Nearby lightning lends block light to the falling rain on this frame.
		ClientWeather.INSTANCE.frameFlashes(partialTicks);
		frameLight(cam);

		// With slanted rain off, k = 0 makes streaks vertical and freezes the drift.
		float k = DDConfig.CLIENT.slantedRain.get() ? DRIFT : 0;
		frameWind(partialTicks);
		// Wind at the player, for the drift and the streak lean.
		sampleWind(0, 0);
		float cu = sampleU * k, cv = sampleV * k;
		driftX += cu * dt;
		driftZ += cv * dt;

		if (active()) {
			Look look = look();
			float box = radius + 0.5f;
			gustGrid(cam, time, box, cu, cv);

			// Curtains before the drops.
			curtains(look, cam, time, box, cu, cv, k, partialTicks);
			drops(look, cam, time, box, cu, cv, k, partialTicks);
		} else {
			lastDrops = 0;
		}

		int before = quads;
		splashQuads(cam, partialTicks);
		lastSplashQuads = quads - before;

		// One placeholder column per quad, so the builder is called for the right count.
		for (int i = 0; i < quads; i++) state.rainColumns.add(PLACEHOLDER);

		costNanos += System.nanoTime() - start;
		costFrames++;
	}

	/** Called from the builder redirect; copies every emitted quad. */
	public static void build(VertexConsumer builder, List<WeatherEffectRenderer.ColumnInstance> columns) {
		long start = System.nanoTime();
		int n = columns.size();
		// The vanilla pass calls this with the column list that extract() refilled, one entry per
		// quad, so n normally equals quads. Only the first min(n, quads) quads are copied; any
		// extra entries get degenerate quads below, so the vertex count always stays four per
		// column.
		int k = Math.min(n, quads);
		for (int q = 0; q < k; q++) {
			int light = lights[q];
			for (int v = 0; v < 4; v++) {
				int o = (q * 4 + v) * 5;
				builder.addVertex(verts[o], verts[o + 1], verts[o + 2])
						.setUv(verts[o + 3], verts[o + 4])
						.setColor(colors[q * 4 + v])
						.setLight(light);
			}
		}
		// Any extra columns get invisible degenerate quads far below.
		for (int q = k; q < n; q++) {
			for (int v = 0; v < 4; v++) {
				builder.addVertex(0, -1000, 0).setUv(0, 0).setColor(0).setLight(0);
			}
		}
		costNanos += System.nanoTime() - start;
	}

	/** Storm dimming for streaks, and a block-light boost right after a strike. */
	private static void frameLight(Vec3 cam) {
		ClientWeather w = ClientWeather.INSTANCE;
		// Full darkness dims streaks to 85%.
		skyBright = 1f - 0.15f * Mth.clamp(w.localDarkness, 0, 1);

		double flash = 0;
		Minecraft mc = Minecraft.getInstance();
		if (!mc.options.hideLightningFlash().get()) {
			for (double[] f : w.flashes) {
				if (!(f[4] > 0 && f[3] > 0)) continue;
				// Falloff in units of 1500 blocks: a flash 1500 blocks away counts half. Only
				// entries with f[3] and f[4] both positive contribute.
				double d = Math.hypot(f[0] - cam.x, f[2] - cam.z) / 1500;
				flash += f[3] / (1 + d * d);
			}
		}
		if (DDConfig.CLIENT.reduceFlashes.get()) flash *= 0.35;
		// Daylight washes the flash out.
		flash *= 1 - 0.75 * w.daylight;
		flash = Math.min(1, flash * 0.55);
		// Example: one unreduced flash with f[3] = 1 at the player at night gives 0.55 * 15, which
		// rounds to 8 block-light levels. The full 15 needs a summed flash of about 1.82.
		flashBlock = (int) Math.round(flash * 15);
	}

	/** The baked column light with the strike's flash mixed into its block channel. */
	private static int lit(int light) {
		if (flashBlock <= 0) return light;
		// Sky light is kept and block light is only ever raised, never lowered.
		return LightCoordsUtil.pack(Math.max(LightCoordsUtil.block(light), flashBlock),
				LightCoordsUtil.sky(light));
	}

	private static void frameWind(float partial) {
		for (int k = 0; k < WN * WN; k++) {
			FRAME_U[k] = windReady ? Mth.lerp(partial, WU0[k], WU[k]) : windX;
			FRAME_V[k] = windReady ? Mth.lerp(partial, WV0[k], WV[k]) : windZ;
		}
	}

	/**
	 * Bilinear read of this frame's wind grid at a position relative to the player.
	 * The grid only advances 20 times a second; interpolating to the frame's
	 * partial tick keeps the slant from stepping.
	 */
	private static void sampleWind(float rx, float rz) {
		// Clamping just below WN - 1 keeps ix + 1 and iz + 1 inside the grid at the far edge.
		float gx = Mth.clamp((rx / windSpan * 0.5f + 0.5f) * (WN - 1), 0, WN - 1.001f);
		float gz = Mth.clamp((rz / windSpan * 0.5f + 0.5f) * (WN - 1), 0, WN - 1.001f);
		int ix = (int) gx, iz = (int) gz;
		float fx = gx - ix, fz = gz - iz;
		int k = iz * WN + ix;
		sampleU = Mth.lerp(fz, Mth.lerp(fx, FRAME_U[k], FRAME_U[k + 1]),
				Mth.lerp(fx, FRAME_U[k + WN], FRAME_U[k + WN + 1]));
		sampleV = Mth.lerp(fz, Mth.lerp(fx, FRAME_V[k], FRAME_V[k + 1]),
				Mth.lerp(fx, FRAME_V[k + WN], FRAME_V[k + WN + 1]));
	}

	/**
	 * A 9x9 gustiness field over the rain area, from noise that drifts with the
	 * wind. Its axes follow the wind and it is stretched across it, so gust bands
	 * lie across the wind and roll through with it.
	 */
	private static void gustGrid(Vec3 cam, double time, float box, float cu, float cv) {
		float sp = (float) Math.sqrt(cu * cu + cv * cv);
		// Below a speed of 0.1 the direction is unreliable, so the axes fall back to x.
		float dx = sp > 0.1f ? cu / sp : 1, dz = sp > 0.1f ? cv / sp : 0;
		long seed = ClientWeather.INSTANCE.seed() ^ 0x6A57;
		for (int j = 0; j < GN; j++) {
			for (int i = 0; i < GN; i++) {
				double x = cam.x + ((double) i / (GN - 1) * 2 - 1) * box - driftX;
				double z = cam.z + ((double) j / (GN - 1) * 2 - 1) * box - driftZ;
				// A short scale along the wind and a long one across it make the bands lie across
				// the wind. Subtracting the drift moves the pattern with it.
				double along = (x * dx + z * dz) / 5;
				double across = (-x * dz + z * dx) / 14;
				double n = 0.5 + 0.5 * Noise.value3(seed, along, across, time * 0.35);
				GUST[j * GN + i] = (float) Noise.smoothstep(0.30, 0.78, n);
			}
		}
	}

	/** Bilinear read of the gust field at a player-relative position. */
	private static float gustAt(float rx, float rz, float box) {
		float gx = Mth.clamp((rx / box * 0.5f + 0.5f) * (GN - 1), 0, GN - 1.001f);
		float gz = Mth.clamp((rz / box * 0.5f + 0.5f) * (GN - 1), 0, GN - 1.001f);
		int ix = (int) gx, iz = (int) gz;
		float fx = gx - ix, fz = gz - iz;
		int k = iz * GN + ix;
		return Mth.lerp(fz, Mth.lerp(fx, GUST[k], GUST[k + 1]),
				Mth.lerp(fx, GUST[k + GN], GUST[k + GN + 1]));
	}

	/** 0 in light wind, rising to 1 as the wind strengthens. */
	private static float gustAmount(float cu, float cv) {
		// Dividing by DRIFT recovers the raw wind speed; with slanted rain off, cu and cv are zero
		// and this is 0. It is 0 up to speed 4 and 1 from 20, for example 0.5 at 12.
		return Mth.clamp((((float) Math.sqrt(cu * cu + cv * cv) / DRIFT) - 4f) / 16f, 0, 1);
	}

	/**
	 * A cheap integer hash with well-mixed bits, so every property of a drop is
	 * derived from its seed on demand instead of being stored.
	 */
	private static int hash(int a, int b) {
		// Two multiplicative mixes, then the xorshift-multiply finalizer of MurmurHash3 (fmix32).
		// The output depends only on a and b, so a drop keeps the same properties frame to frame.
		int h = a * 0x27D4EB2D ^ b * 0x165667B1;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0xC2B2AE35;
		h ^= h >>> 16;
		return h;
	}

	/**
	 * The top 24 bits fit a float mantissa exactly, so the result lies in [0, 1) and never reaches
	 * 1. The largest value is 16777215 / 16777216.
	 */
	private static float u01(int h) { return (h >>> 8) * (1f / (1 << 24)); }

	private static float smooth(float e0, float e1, float x) {
		float t = Mth.clamp((x - e0) / (e1 - e0), 0, 1);
		// With e0 > e1 this is a falling step: 1 up to e1 and 0 from e0 on. The fade-outs rely on
		// that order. e0 must differ from e1.
		return t * t * (3 - 2 * t);
	}

	private static double wrap(double v, double size) {
		// Maps v into [-size/2, size/2) around zero, so positions wrap around the player. With
		// size 21, v = 15 becomes 15 - 21 * floor(1.21) = -6.
		return v - size * Math.floor(v / size + 0.5);
	}

	/** Particle density clamped to 0.5..1.5, or 0.5 with particles turned off. */
	private static float quality() {
		DDConfig.Client c = DDConfig.CLIENT;
		return c.particles.get() ? (float) Noise.clamp(c.particleDensity.get(), 0.5, 1.5) : 0.5f;
	}

	private static void drops(
			Look look, Vec3 cam, double time, float box, float cu, float cv, float k, float partial
	) {
		float size = box * 2;
		// Drops always reach the ground: the cycle floor is the lowest shaded
		// surface near the player, minus a small margin.
		float bottom = Math.max(-box, lowestGround(cam) - 0.5f);
		float height = box * 1.6f + 2;
		float top = bottom + height;

		// Drop count scales with the look's density, intensity, quality and the box area.
		int count = (int) (MAX_DROPS * look.density * strength * quality() * (box * box) / (10.5f * 10.5f));
		float fall = (float) Math.max(1.5, type.fallSpeed);
		float gustAmp = gustAmount(cu, cv);

		// Camera fraction, to map drops onto the block columns.
		int camBX = Mth.floor(cam.x), camBZ = Mth.floor(cam.z);
		float fracX = (float) (cam.x - camBX), fracZ = (float) (cam.z - camBZ);

		// Sprite cell in rain_fx.png.
		float u0, spriteW, v1;
		switch (look.sprite) {
			case PELLET -> { u0 = 192 * PX; spriteW = 16 * PX; v1 = 48 * PX; }
			case SPECK -> { u0 = 208 * PX; spriteW = 16 * PX; v1 = 32 * PX; }
			default -> { u0 = 128 * PX; spriteW = 16 * PX; v1 = 128 * PX; }  // random column per drop
		}
		float minLen = look.sprite == STREAK ? 0.12f : 0.05f;

		int drawn = 0;
		for (int i = 0; i < count; i++) {
			int h0 = hash(i, 0x51ED27);
			float r1 = u01(h0);
			float r2 = u01(hash(h0, 1));
			// Fall speed per drop, so the sheet never reads as one moving wall.
			float vy = fall * (0.82f + 0.36f * r1);

			// Where along the fall cycle this drop is, and where that puts it.
			double ry = r2 * 4096 - time * vy;
			double rel = ry - (cam.y + bottom);
			double cycle = Math.floor(rel / height);
			float yIn = (float) (rel - cycle * height);   // height above the drop floor
			float y = bottom + yIn;

			// Horizontal position, new for every cycle and wrapped around the player.
			int h1 = hash(i, (int) (long) cycle ^ 0x2C1B3C6D);
			float x0 = (float) wrap(u01(h1) * size + driftX - cam.x, size);
			float z0 = (float) wrap(u01(hash(h1, 7)) * size + driftZ - cam.z, size);
			// Gustier spots push the local wind harder.
			float g = gustAt(x0, z0, box);
			float gm = 1 + gustAmp * 0.6f * (g - 0.4f);
			sampleWind(x0, z0);
			float ux = sampleU * k * gm, uz = sampleV * k * gm;

			// Carry the drop by its local wind relative to the overall drift, for at
			// most 1.5 seconds of its fall.
			float age = Math.min((height - yIn) / vy, 1.5f);
			float x = (float) wrap(x0 + (ux - cu) * age, size);
			float z = (float) wrap(z0 + (uz - cv) * age, size);
			float dh2 = x * x + z * z;
			if (dh2 > box * box) continue;
			// x and z are relative to the camera, not to its block, so the camera fraction is
			// added back before flooring. For example, cam.x = 10.7 gives camBX = 10 and fracX =
			// 0.7. A drop at x = -0.9 is at world 9.8, floor(-0.2) = -1, so ix = 15, which is
			// block 9.
			int ix = Mth.floor(x + fracX) + 16, iz = Mth.floor(z + fracZ) + 16;
			if (ix < 0 || ix >= 32 || iz < 0 || iz >= 32) continue;
			int col = iz * 32 + ix;
			if (GROUND[col] == NO_RAIN) continue;

			float groundY = (float) (GROUND[col] - cam.y);

			float d = (float) Math.sqrt(dh2 + y * y);
			float r3 = u01(hash(h0, 3)), r4 = u01(hash(h0, 4));
			// Fade at the edge of the box, near the top of the cycle, right at the
			// camera and with distance; gustiness varies it.
			float alpha = (look.alpha * blend * (0.7f + 0.3f * r4)
					* smooth(box, box * 0.7f, (float) Math.sqrt(dh2))
					* smooth(top, top - 3, y) * smooth(0.3f, 1.2f, d)
					* (1 - 0.3f * smooth(5, box, d))
					* (1 + gustAmp * (1.1f * g - 0.45f)));
			// Drops faded below 0.15 are skipped rather than drawn nearly invisible.
			if (alpha < 0.15f) continue;

			// Length grows with speed and close to the camera.
			float speed = (float) Math.sqrt(ux * ux + uz * uz + vy * vy);
			float len = speed * 0.075f * look.length * (0.6f + 0.8f * r3)
					* (1 + 0.6f * (1 - smooth(1, 6, d)));
			len = Mth.clamp(len, minLen, 2.4f);

			float hx = x, hy = y, hz = z;
			// The tail sits up and against the direction of motion, so the streak trails behind
			// the head. speed is never zero because vy is at least 1.5 * 0.82.
			float tx = x - ux / speed * len, ty = y + vy / speed * len, tz = z - uz / speed * len;
			// Ground hit: a streak fully below the surface is skipped, otherwise its
			// head is cut off at the surface.
			if (hy < groundY) {
				// f is the fraction of the way from tail to head where the segment meets the
				// surface. At that point the height is ty - (ty - groundY) = groundY, so the
				// clipped head lies exactly on the ground.
				if (ty <= groundY) continue;
				float f = (ty - groundY) / (ty - hy);
				hx = tx + (hx - tx) * f;
				hy = groundY;
				hz = tz + (hz - tz) * f;
			}

			// Farther streaks are wider so they stay visible.
			float halfW = 0.5f * look.width * (0.010f + 0.0028f * d) * (0.8f + 0.4f * u01(hash(h0, 5)));
			float bright = skyBright * (0.92f + 0.20f * u01(hash(h0, 6)));
			// Plain streaks pick one of four sprite columns at random.
			float su = look.sprite == STREAK ? u0 + ((h0 >>> 3) & 3) * spriteW : u0;
			streak(hx, hy, hz, tx, ty, tz, halfW,
					su + PX * 0.5f, 0, su + spriteW - PX * 0.5f, v1,
					color(Math.min(1f, alpha), look.tint, bright), lit(LIGHT[col]));
			drawn++;
		}
		lastDrops = drawn;
	}

	/** The lowest shaded surface anywhere near the player, for the drop-cycle floor. */
	private static float lowestGround(Vec3 cam) {
		int low = Integer.MAX_VALUE;
		for (int g : GROUND) if (g != NO_RAIN && g < low) low = g;
		return low == Integer.MAX_VALUE ? -1000 : (float) (low - cam.y);
	}

	/** Packs alpha and a brightened tint into ARGB. */
	private static int color(float alpha, int rgb, float bright) {
		// Tints brightened past 1 saturate at 255 per channel instead of spilling into the next
		// channel.
		int a = Mth.clamp((int) (alpha * 255f), 0, 255);
		int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * bright));
		int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * bright));
		int b = Math.min(255, (int) ((rgb & 0xFF) * bright));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	// -------------------------------------------------------------------------
	// Curtains
	// -------------------------------------------------------------------------

	/** Number of curtains alive. */
	private static int liveCurtains() {
		int n = 0;
		for (float l : CURTAIN_LIFE) if (l > 0) n++;
		return n;
	}

	private static void tickCurtains(ClientLevel level, Vec3 cam) {
		double time = level.getGameTime() / 20.0;
		Look look = look();
		// Only slots below want are refilled. Slots above it live out their time and then stay
		// free.
		int want = (int) (MAX_CURTAINS * look.curtain
				* Math.min(1f, strength) * Math.min(1f, quality()));
		float box = Minecraft.getInstance().options.weatherRadius().get() + 0.5f;
		for (int i = 0; i < MAX_CURTAINS; i++) {
			// A slot is also freed when time is before its birth, so a clock that moves backwards
			// cannot keep a curtain stuck.
			if (CURTAIN_LIFE[i] > 0 && time < CURTAIN_BIRTH[i] + CURTAIN_LIFE[i] && time >= CURTAIN_BIRTH[i]) continue;
			CURTAIN_LIFE[i] = 0;
			// One chance in three per free slot per tick spreads spawns out instead of filling
			// every slot in one tick.
			if (i >= want || RANDOM.nextInt(3) != 0) continue;

			// A random spot in a ring around the player, out past the drops.
			double a = RANDOM.nextDouble() * Math.PI * 2;
			// At box 10.5 the spawn distance runs from about 8.9 to 34.9 blocks.
			double d = box * 0.85 + RANDOM.nextDouble() * (box * 1.9 + 6);
			double x = cam.x + Math.cos(a) * d, z = cam.z + Math.sin(a) * d;
			int bx = Mth.floor(x), bz = Mth.floor(z);
			if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
			int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
			// Skip spots far above or below the player.
			if (ground > cam.y + 20 || ground < cam.y - 40) continue;
			// Only where it actually rains.
			BlockPos base = new BlockPos(bx, ground, bz);
			if (level.getPrecipitationAt(base) != Biome.Precipitation.RAIN) continue;

			// Remember the drift at spawn, so the curtain moves with it afterwards.
			CURTAIN_X[i] = x;
			CURTAIN_Z[i] = z;
			CURTAIN_DRIFT_X[i] = driftX;
			CURTAIN_DRIFT_Z[i] = driftZ;
			CURTAIN_GROUND[i] = ground;
			CURTAIN_LIGHT[i] = LightCoordsUtil.getLightCoords(level, base);
			CURTAIN_BIRTH[i] = time;
			CURTAIN_LIFE[i] = 4 + RANDOM.nextFloat() * 5;
			// The sign of the width mirrors the sheet, because it flips the direction of rx.
			CURTAIN_W[i] = (RANDOM.nextBoolean() ? 1 : -1) * (2.5f + RANDOM.nextFloat() * 3.5f);
			CURTAIN_H[i] = 6 + RANDOM.nextFloat() * 7;
			// Random texture offset, so curtains don't scroll in step.
			CURTAIN_V[i] = RANDOM.nextFloat();
		}
	}

	/**
	 * Slanted sheets of falling water around the edge of the drop area, drawn
	 * before the drops. Each faces the player, leans with the wind and fades out
	 * toward its top.
	 */
	private static void curtains(
			Look look, Vec3 cam, double time, float box, float cu, float cv, float k, float partial
	) {
		if (look.curtain <= 0) return;
		float fall = (float) Math.max(1.5, type.fallSpeed);
		float leanX = Mth.clamp(cu / fall, -4f, 4f);
		float leanZ = Mth.clamp(cv / fall, -4f, 4f);
		// Gusts thicken or thin the curtains.
		float gustAmp = gustAmount(cu, cv);
		long seed = ClientWeather.INSTANCE.seed() ^ 0x3C11;

		for (int i = 0; i < MAX_CURTAINS; i++) {
			float life = CURTAIN_LIFE[i];
			if (life <= 0) continue;
			float t = (float) ((time - CURTAIN_BIRTH[i]) / life);
			if (t < 0 || t > 1) continue;

			// Position relative to the camera, carried by the drift since spawn.
			float x = (float) ((CURTAIN_X[i] + (driftX - CURTAIN_DRIFT_X[i])) - cam.x);
			float z = (float) ((CURTAIN_Z[i] + (driftZ - CURTAIN_DRIFT_Z[i])) - cam.z);
			float dh = (float) Math.sqrt(x * x + z * z);
			// dh is a divisor below.
			if (dh < 0.5f) continue;

			// Life is a sine envelope: fades in and out. Curtains also fade close to
			// the player and far away, and the gust noise varies them.
			double gx = x + (cam.x) - driftX, gz = z + (cam.z) - driftZ;
			float g = (float) Noise.smoothstep(0.30, 0.78,
					0.5 + 0.5 * Noise.value3(seed, gx / 9.0, gz / 9.0, time * 0.35));
			// At box 10.5, curtains fade in between 6.3 and 11 blocks and fade out between 31.3
			// and 39.5 blocks.
			float alpha = look.curtain * 0.7f * blend * Mth.sin(t * Mth.PI)
					* smooth(box * 0.6f, box * 1.05f, dh)
					* (1 - smooth(box * 2.6f + 4, box * 3 + 8, dh))
					* (1 + gustAmp * (1.3f * g - 0.5f));
			if (alpha < 0.12f) continue;

			float gy = (float) (CURTAIN_GROUND[i] - cam.y);
			float h = CURTAIN_H[i];
			float w = CURTAIN_W[i] * 0.5f;

			// Width runs across the line of sight, so the sheet faces the player.
			float rx = z / dh * w, rz = -x / dh * w;
			float vs = 1 / 18f;
			// The texture scrolls down at the fall speed, keyed to the ground height.
			float vBottom = (float) ((-CURTAIN_GROUND[i] * vs - time * fall * vs + CURTAIN_V[i]) % 1);

			float mid = h * 0.6f;   // lower part solid, upper part fading out
			int col = color(Math.min(1, alpha), look.tint, skyBright * 0.95f);
			int clear = color(0, look.tint, skyBright * 0.95f);
			int light = lit(CURTAIN_LIGHT[i]);
			// Lower body at full alpha, then an upper part fading to clear, so the
			// curtain ends in the air.
			float ua = 2 * PX, ub = 126 * PX;
			quad(x - rx, gy, z - rz, ua, vBottom, x + rx, gy, z + rz, ub, vBottom,
					x + rx + leanX * mid, gy + mid, z + rz + leanZ * mid, ub, vBottom - mid * vs,
					x - rx + leanX * mid, gy + mid, z - rz + leanZ * mid, ua, vBottom - mid * vs,
					col, col, col, col, light);
			quad(x - rx + leanX * mid, gy + mid, z - rz + leanZ * mid, ua, vBottom - mid * vs,
					x + rx + leanX * mid, gy + mid, z + rz + leanZ * mid, ub, vBottom - mid * vs,
					x + rx + leanX * h, gy + h, z + rz + leanZ * h, ub, vBottom - h * vs,
					x - rx + leanX * h, gy + h, z - rz + leanZ * h, ua, vBottom - h * vs,
					col, col, clear, clear, light);
		}
	}

	// -------------------------------------------------------------------------
	// Quad primitive
	// -------------------------------------------------------------------------

	private static void ensure() {
		// All three arrays double together, so quad q always has its vertices, colors and light.
		// They never shrink.
		if (quads >= lights.length) {
			int n = lights.length * 2;
			verts = Arrays.copyOf(verts, n * 20);
			colors = Arrays.copyOf(colors, n * 4);
			lights = Arrays.copyOf(lights, n);
		}
	}

	/** One vertex of the quad currently being filled, in order v0..v3. */
	private static void vertex(int v, float x, float y, float z, float u, float tv, int color) {
		int o = (quads * 4 + v) * 5;
		verts[o] = x;
		verts[o + 1] = y;
		verts[o + 2] = z;
		verts[o + 3] = u;
		verts[o + 4] = tv;
		colors[quads * 4 + v] = color;
	}

	private static void quad(
			float x0, float y0, float z0, float u0, float v0,
			float x1, float y1, float z1, float u1, float v1,
			float x2, float y2, float z2, float u2, float v2,
			float x3, float y3, float z3, float u3, float v3,
			int c0, int c1, int c2, int c3, int light
	) {
		ensure();
		vertex(0, x0, y0, z0, u0, v0, c0);
		vertex(1, x1, y1, z1, u1, v1, c1);
		vertex(2, x2, y2, z2, u2, v2, c2);
		vertex(3, x3, y3, z3, u3, v3, c3);
		lights[quads] = light;
		quads++;
	}

	/**
	 * A camera-facing quad of the given half-width along a camera-relative segment,
	 * with its v axis running tail to head.
	 */
	private static void streak(
			float hx, float hy, float hz, float tx, float ty, float tz, float halfW,
			float u0, float v0, float u1, float v1, int color, int light
	) {
		float ax = hx - tx, ay = hy - ty, az = hz - tz;
		// Perpendicular to the segment and to the direction to the camera, which
		// sits at the origin of camera-relative space.
		float cx = -(hx + tx) * 0.5f, cy = -(hy + ty) * 0.5f, cz = -(hz + tz) * 0.5f;
		// Cross product of the segment with the direction to the camera, giving a width axis in
		// the plane that faces the viewer.
		float sx = ay * cz - az * cy, sy = az * cx - ax * cz, sz = ax * cy - ay * cx;
		float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
		if (sl < 1e-6f) {   // segment aimed at the camera: any perpendicular works
			sx = 0; sy = az; sz = -ay;
			sl = (float) Math.sqrt(sy * sy + sz * sz);
			if (sl < 1e-6f) { sx = 1; sy = 0; sz = 0; sl = 1; }
		}
		float k = halfW / sl;
		sx *= k; sy *= k; sz *= k;
		quad(tx - sx, ty - sy, tz - sz, u0, v0, tx + sx, ty + sy, tz + sz, u1, v0,
				hx + sx, hy + sy, hz + sz, u1, v1, hx - sx, hy - sy, hz - sz, u0, v1,
				color, color, color, color, light);
	}

	/**
	 * Camera-facing quad of the given width and height at a relative position:
	 * resting on it when anchored, centered on it otherwise.
	 */
	private static void billboard(
			float px, float py, float pz, float w, float h, boolean anchored,
			float u0, float v0, float u1, float v1, int color, int light
	) {
		float d = (float) Math.sqrt(px * px + py * py + pz * pz);
		if (d < 1e-4f) return;
		float nx = -px / d, ny = -py / d, nz = -pz / d;
		// Up axis: world up projected onto the plane facing the camera.
		float ux = -nx * ny, uy = 1 - ny * ny, uz = -nz * ny;
		float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		// Looking straight up or down leaves no projected up, so z is used instead.
		if (ul < 1e-3f) { ux = 0; uy = 0; uz = 1; } else { ux /= ul; uy /= ul; uz /= ul; }
		// Right axis completes the basis.
		float rx = uy * nz - uz * ny, ry = uz * nx - ux * nz, rz = ux * ny - uy * nx;
		float hw = w * 0.5f;
		float bx = px, by = py, bz = pz;
		if (!anchored) {
			bx -= ux * h * 0.5f; by -= uy * h * 0.5f; bz -= uz * h * 0.5f;
		}
		quad(bx - rx * hw, by - ry * hw, bz - rz * hw, u0, v1,
				bx + rx * hw, by + ry * hw, bz + rz * hw, u1, v1,
				bx + rx * hw + ux * h, by + ry * hw + uy * h, bz + rz * hw + uz * h, u1, v0,
				bx - rx * hw + ux * h, by - ry * hw + uy * h, bz - rz * hw + uz * h, u0, v0,
				color, color, color, color, light);
	}

	// -------------------------------------------------------------------------
	// Splashes, bounces, drips, mist
	// -------------------------------------------------------------------------

	/** Returns the slot used, or -1 if the pool is full. */
	private static int addSplash(
			int kind, double x, double y, double z, float vx, float vy, float vz,
			float size, float alpha, int life, int light, int tint
	) {
		// The pool holds at most 2200 entries, and mist takes at most 60 of them. A full pool
		// drops new effects silently.
		if (splashCount >= MAX_SPLASHES || (kind == MIST && mistCount >= MAX_MIST)) return -1;
		int i = splashCount++;
		if (kind == MIST) mistCount++;
		S_KIND[i] = (byte) kind;
		S_X[i] = S_PX[i] = x; S_Y[i] = S_PY[i] = y; S_Z[i] = S_PZ[i] = z;
		S_FLOOR[i] = y;
		S_VX[i] = vx; S_VY[i] = vy; S_VZ[i] = vz;
		S_SIZE[i] = size; S_ALPHA[i] = alpha;
		S_AGE[i] = 0; S_LIFE[i] = life;
		S_LIGHT[i] = light; S_TINT[i] = tint;
		S_BOUNCES[i] = 0;
		return i;
	}

	/**
	 * Swap-remove: the last slot moves into i, so order is not kept. The caller must revisit i
	 * rather than advance. mistCount is adjusted from the kind before it is overwritten.
	 */
	private static void removeSplash(int i) {
		if (S_KIND[i] == MIST) mistCount--;
		int last = --splashCount;
		if (i != last) {
			S_KIND[i] = S_KIND[last];
			S_X[i] = S_X[last]; S_Y[i] = S_Y[last]; S_Z[i] = S_Z[last];
			S_PX[i] = S_PX[last]; S_PY[i] = S_PY[last]; S_PZ[i] = S_PZ[last];
			S_FLOOR[i] = S_FLOOR[last];
			S_VX[i] = S_VX[last]; S_VY[i] = S_VY[last]; S_VZ[i] = S_VZ[last];
			S_SIZE[i] = S_SIZE[last]; S_ALPHA[i] = S_ALPHA[last];
			S_AGE[i] = S_AGE[last]; S_LIFE[i] = S_LIFE[last];
			S_LIGHT[i] = S_LIGHT[last]; S_TINT[i] = S_TINT[last];
			S_BOUNCES[i] = S_BOUNCES[last];
		}
	}

	private static void tickSplashes(ClientLevel level) {
		float wx = windX * 0.05f, wz = windZ * 0.05f;
		// No increment in the loop header, because removeSplash() fills slot i with another live
		// entry that still needs its tick.
		for (int i = 0; i < splashCount; ) {
			// Previous positions are saved before any movement, so splashQuads() can interpolate
			// between the last two ticks.
			S_PX[i] = S_X[i];
			S_PY[i] = S_Y[i];
			S_PZ[i] = S_Z[i];
			// Lives are counted in ticks. An entry is removed on the tick its age passes its life.
			if (++S_AGE[i] > S_LIFE[i]) { removeSplash(i); continue; }
			switch (S_KIND[i]) {
				case CROWN -> {    // stationary, nudged a touch by the wind
					S_X[i] += wx * 0.12f;
					S_Z[i] += wz * 0.12f;
				}
				case DROPLET -> {
					S_VY[i] -= 0.045f;   // per-tick gravity
					S_VX[i] += (wx * 0.7f - S_VX[i]) * 0.12f;
					S_VZ[i] += (wz * 0.7f - S_VZ[i]) * 0.12f;
					S_X[i] += S_VX[i];
					S_Y[i] += S_VY[i];
					S_Z[i] += S_VZ[i];
					if (S_Y[i] < S_FLOOR[i]) {
						if (S_BOUNCES[i] > 0) {
							S_BOUNCES[i]--;
							S_Y[i] = S_FLOOR[i];
							// Bounce keeps 35% of the vertical speed and 60% of the sideways
							// speed.
							S_VY[i] = -S_VY[i] * 0.35f;
							S_VX[i] *= 0.6f;
							S_VZ[i] *= 0.6f;
						} else {
							removeSplash(i);
							continue;
						}
					}
				}
				case MIST -> {
					S_X[i] += wx * 0.55f + S_VX[i];
					S_Z[i] += wz * 0.55f + S_VZ[i];
					S_Y[i] += S_VY[i];
					S_SIZE[i] = S_SIZE[i] * 1.012f;
				}
				case DRIP -> {
					// Drip fall speed is capped at 0.9 blocks per tick.
					S_VY[i] = Math.max(-0.9f, S_VY[i] - 0.05f);
					S_X[i] += wx * 0.15f;
					S_Z[i] += wz * 0.15f;
					S_Y[i] += S_VY[i];
					if (S_Y[i] <= S_FLOOR[i]) {
						// Fat leaf drops leave a small crown when they land.
						double fx = S_X[i], fy = S_FLOOR[i], fz = S_Z[i];
						int light = S_LIGHT[i], tint = S_TINT[i];
						removeSplash(i);
						addSplash(CROWN, fx, fy, fz, 0, 0, 0, 0.1f, 0.7f, 5, light, tint);
						continue;
					}
				}
				default -> {}
			}
			i++;
		}
	}

	/** Draws the splashes, interpolated to the frame's partial tick. */
	private static void splashQuads(Vec3 cam, float partial) {
		float t = partial;
		for (int i = 0; i < splashCount; i++) {
			float x = (float) (S_PX[i] + (S_X[i] - S_PX[i]) * t - cam.x);
			float y = (float) (S_PY[i] + (S_Y[i] - S_PY[i]) * t - cam.y);
			float z = (float) (S_PZ[i] + (S_Z[i] - S_PZ[i]) * t - cam.z);
			float d2 = x * x + y * y + z * z;
			// Entries beyond 30 blocks or within 0.2 blocks of the camera are not drawn.
			if (d2 > 30 * 30 || d2 < 0.04f) continue;

			// The lower bound of 1 keeps a zero life from dividing by zero.
			float age = (S_AGE[i] + t) / Math.max(1, S_LIFE[i]);
			float size = S_SIZE[i];
			int light = lit(S_LIGHT[i]);
			switch (S_KIND[i]) {
				case CROWN -> {
					// Four frames along u over its life, the last one fainter.
					int frame = Math.min(3, (int) (age * 4));
					float a = S_ALPHA[i] * (frame == 3 ? 0.75f : 1f);
					float u = (128 + 32 * frame) * PX;
					billboard(x, y, z, size, size, true,
							u + PX, 0.5f, u + 31 * PX, 0.625f,
							color(a, S_TINT[i], skyBright), light);
				}
				case RING -> {
					// Grows outward and fades as it spreads.
					float s = size * (0.25f + 0.75f * (float) Math.sqrt(age));
					// Example: starting alpha 0.95 at age 0.5 gives about 0.24. The ring stops
					// drawing once age passes about 0.68.
					float a = S_ALPHA[i] * (1 - age) * (1 - age);
					if (a < 0.1f) break;
					int c = color(a, S_TINT[i], skyBright);
					// Lifted slightly above the water surface so the ring does not z-fight with
					// it.
					float ry = y + 0.015f;
					quad(x - s, ry, z - s, 128 * PX, 160 * PX, x + s, ry, z - s, 192 * PX, 160 * PX,
							x + s, ry, z + s, 192 * PX, 224 * PX, x - s, ry, z + s, 128 * PX, 224 * PX,
							c, c, c, c, light);
				}
				case DROPLET, DRIP -> {
					// Fast ones are drawn as a streak along their last movement.
					float vx = (float) (S_X[i] - S_PX[i]) * 1.4f;
					float vy = (float) (S_Y[i] - S_PY[i]) * 1.4f;
					float vz = (float) (S_Z[i] - S_PZ[i]) * 1.4f;
					float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
					int c = color(S_ALPHA[i], S_TINT[i], skyBright);
					if (len < size * 1.5f) {
						billboard(x, y, z, size, size, false, 224 * PX, 0, 240 * PX, 16 * PX, c, light);
					} else {
						streak(x, y, z, x - vx, y - vy, z - vz, size * 0.5f,
								224 * PX, 0, 240 * PX, 16 * PX, c, light);
					}
				}
				case MIST -> {
					float a = S_ALPHA[i] * Mth.sin(age * Mth.PI);
					if (a < 0.1f) break;
					// Every other puff is mirrored.
					boolean flip = (i & 1) == 0;
					billboard(x, y, z, size, size * 0.7f, false,
							flip ? 256 * PX : 192 * PX, 160 * PX, flip ? 192 * PX : 256 * PX, 224 * PX,
							color(a, S_TINT[i], skyBright * 0.95f), light);
				}
				default -> {}
			}
		}
	}

	/**
	 * Per-tick surface effects and rain sound. Returns true when it handled the
	 * tick and vanilla should be skipped.
	 */
	public static boolean tickEffects(ClientLevel level) {
		if (!active()) return false;
		Minecraft mc = Minecraft.getInstance();
		Look look = look();

		ParticleStatus status = mc.options.particles().get();
		DDConfig.Client cfg = DDConfig.CLIENT;
		// Quality: the particle toggle is a real master switch, MINIMAL means
		// "draw no particles" exactly as vanilla reads it, and the quality
		// slider scales the per-tick spawn rates.
		float splashQ = cfg.particles.get() && status != ParticleStatus.MINIMAL
				? (float) Noise.clamp(cfg.particleDensity.get(), 0, 1.5)
						* (status == ParticleStatus.DECREASED ? 0.5f : 1) : 0;
		int radius = mc.options.weatherRadius().get();
		// Seeded from the game time, so every call within one tick draws the same sequence.
		RandomSource random = RandomSource.createThreadLocalInstance(level.getGameTime() * 312987231L);
		BlockPos cam = BlockPos.containing(mc.gameRenderer.mainCamera().position());

		// Splash attempts per tick scale with the look, intensity and weather radius.
		float rate = Math.max(look.splash, look.ring) * 46f * strength * blend * splashQ
				* Math.min(1f, (radius + 2) / 12f);
		int attempts = (int) rate + (random.nextFloat() < rate - (int) rate ? 1 : 0);
		// At least 8 probes even when no splash is attempted, so a landing spot for the sound is
		// usually found.
		int probes = Math.max(attempts, 8);   // a few probes always, to place the sound
		float reach = Math.min(radius + 3, 14);
		float wind = (float) Math.hypot(windX, windZ);

		BlockPos landed = null;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int i = 0; i < probes; i++) {
			// Splash attempts cluster near the player; the extra probes spread
			// evenly by area.
			double r = reach * (i < attempts ? random.nextDouble() : Math.sqrt(random.nextDouble()));
			double a = random.nextDouble() * Math.PI * 2;
			double px = cam.getX() + 0.5 + Math.cos(a) * r;
			double pz = cam.getZ() + 0.5 + Math.sin(a) * r;
			BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
					m.set(Mth.floor(px), 0, Mth.floor(pz)));
			if (top.getY() <= level.getMinY() || top.getY() > cam.getY() + 12 || top.getY() < cam.getY() - 12
					|| level.getPrecipitationAt(top) != Biome.Precipitation.RAIN) continue;
			// The heightmap position is the first free block above the surface, so the block that
			// was hit is the one below.
			BlockPos surface = top.below();
			landed = surface;
			if (i < attempts) splashAt(level, look, surface, top, px - Mth.floor(px), pz - Mth.floor(pz), random, wind);
		}

		// Mist: low puffs over rained-on ground near the player, more in wind.
		float mist = look.mist * strength * blend * splashQ * 1.2f * (1 + wind / 25f);
		// The first puff spawns with chance mist and the second with chance mist - 1, so two per
		// tick happen only once mist exceeds 1.
		for (int i = 0; i < 2 && random.nextFloat() < mist - i; i++) {
			double r = 2.5 + random.nextDouble() * 12;
			double a = random.nextDouble() * Math.PI * 2;
			BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
					m.set(Mth.floor(cam.getX() + Math.cos(a) * r), 0, Mth.floor(cam.getZ() + Math.sin(a) * r)));
			if (Math.abs(top.getY() - cam.getY()) > 10
					|| level.getPrecipitationAt(top) != Biome.Precipitation.RAIN) continue;
			addSplash(MIST,
					top.getX() + random.nextDouble(),
					top.getY() + 0.15 + random.nextDouble() * 0.5,
					top.getZ() + random.nextDouble(),
					(random.nextFloat() - 0.5f) * 0.020f,
					0.006f + random.nextFloat() * 0.010f,
					(random.nextFloat() - 0.5f) * 0.020f,
					1.1f + random.nextFloat() * 1.4f,
					0.30f + random.nextFloat() * 0.12f,
					40 + random.nextInt(50),
					LightCoordsUtil.getLightCoords(level, top),
					look.tint);
		}

		// soundTime counts ticks with a landing since the last sound. The old value 0 never plays,
		// 1 plays with chance 1/3, 2 with chance 2/3 and 3 always, so sounds come 2 to 4 such
		// ticks apart.
		if (landed != null && random.nextInt(3) < soundTime++) {
			soundTime = 0;
			float volume = look.volume * blend * DDConfig.CLIENT.weatherVolume.get().floatValue();
			if (DDConfig.CLIENT.limitIntenseSound.get()) volume = Math.min(volume, 0.25f);
			// Water over sky: when the listener is sheltered, muffle like vanilla's "above" sound.
			if (landed.getY() > cam.getY() + 1
					&& level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, cam).getY() > cam.getY()) {
				level.playLocalSound(landed, SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.WEATHER,
						volume * 0.5f, look.pitch * 0.5f, false);
			} else {
				level.playLocalSound(landed, SoundEvents.WEATHER_RAIN, SoundSource.WEATHER,
						volume, look.pitch, false);
			}
		}
		return true;
	}

	private static void splashAt(
			ClientLevel level, Look look, BlockPos landed, BlockPos above, double bx, double bz,
			RandomSource random, float wind
	) {
		BlockState block = level.getBlockState(landed);
		FluidState fluid = level.getFluidState(landed);
		// Splashes sit on the higher of the collision top at this exact point and the fluid
		// surface.
		double surface = Math.max(block.getCollisionShape(level, landed).max(Direction.Axis.Y, bx, bz),
				fluid.getHeight(level, landed));
		double x = landed.getX() + bx;
		double y = landed.getY() + surface;
		double z = landed.getZ() + bz;

		// Lava, magma and lit campfires smoke rather than splash.
		boolean hot = fluid.is(FluidTags.LAVA) || block.is(Blocks.MAGMA_BLOCK) || CampfireBlock.isLitCampfire(block);
		if (hot) {
			level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0);
			return;
		}

		int light = LightCoordsUtil.getLightCoords(level, above);
		float maxChance = Math.max(look.splash, look.ring);
		// Strong wind blows droplets sideways.
		float blow = Mth.clamp(wind / 30f, 0, 1);
		if (fluid.is(FluidTags.WATER)) {
			// Water shows rings.
			if (random.nextFloat() * maxChance < look.ring) {
				addSplash(RING, x, y, z, 0, 0, 0, 0.26f + random.nextFloat() * 0.26f,
						0.95f, 10 + random.nextInt(6), light, look.tint);
				// Now and then a droplet jumps out too.
				if (random.nextInt(4) == 0)
					droplet(x, y + 0.02, z, y, 0.06f + random.nextFloat() * 0.05f, 0.025f, 0, random, light, look.tint, blow);
			}
			return;
		}
		if (random.nextFloat() * maxChance >= look.splash) return;

		if (look.sprite == PELLET) {
			// Sleet pellets bounce clear.
			int n = 1 + random.nextInt(2);
			for (int j = 0; j < n; j++)
				droplet(x, y + 0.02, z, y, 0.12f + random.nextFloat() * 0.12f, 0.04f, 2, random, light, SLEET_TINT, blow);
			return;
		}

		if (block.is(BlockTags.LEAVES)) {
			// Leaves throw up a small droplet.
			droplet(x, y + 0.02, z, y, 0.05f + random.nextFloat() * 0.05f, 0.022f, 0, random, light, look.tint, blow);
			// Sometimes a fat drop finds a gap and falls on past the leaves.
			if (random.nextInt(3) == 0) drip(level, landed, x, z, light, look.tint);
			return;
		}

		// Ground, roofs, stone: a crown and a few droplets.
		float s = (0.24f + random.nextFloat() * 0.16f) * (0.8f + 0.25f * look.width);
		addSplash(CROWN, x, y, z, 0, 0, 0, s, 0.9f + random.nextFloat() * 0.1f,
				5 + random.nextInt(3), light, look.tint);
		int n = 1 + random.nextInt(3);
		for (int j = 0; j < n; j++)
			droplet(x, y + 0.03, z, y, 0.07f + random.nextFloat() * 0.09f, 0.04f + random.nextFloat() * 0.02f,
					1, random, light, look.tint, blow);
	}

	private static void droplet(
			double x, double y, double z, double floor, float up, float size, int bounces,
			RandomSource random, int light, int tint, float blow
	) {
		float spread = 0.035f;
		// Wind deflects the launch and flattens it.
		float vx = (random.nextFloat() - 0.5f) * 2 * spread + windX * 0.05f * 0.5f * blow;
		float vz = (random.nextFloat() - 0.5f) * 2 * spread + windZ * 0.05f * 0.5f * blow;
		// In full wind, droplets launch at half the upward speed.
		int i = addSplash(DROPLET, x, y, z, vx, up * (1 - 0.5f * blow), vz,
				size, 0.9f + random.nextFloat() * 0.1f, 14 + random.nextInt(8), light, tint);
		if (i >= 0) {
			// addSplash() sets the floor to the spawn height, while droplets start just above the
			// surface, so the floor is set here.
			S_FLOOR[i] = floor;
			S_BOUNCES[i] = (byte) bounces;
		}
	}

	/** A fat drop under leaves, released at the canopy bottom and falling to the surface below. */
	private static void drip(ClientLevel level, BlockPos leaves, double x, double z, int light, int tint) {
		// Hang it from the bottom of the canopy.
		BlockPos.MutableBlockPos p = leaves.mutable();
		int start = Integer.MIN_VALUE;
		// Walks down through at most 10 leaf blocks to the first air below the canopy. Any other
		// block aborts the drip.
		for (int k = 0; k < 10; k++) {
			p.move(Direction.DOWN);
			BlockState s = level.getBlockState(p);
			if (s.isAir()) { start = p.getY(); break; }
			if (!s.is(BlockTags.LEAVES)) return;
		}
		if (start == Integer.MIN_VALUE) return;

		// Searches at most 16 blocks below the canopy for a landing block. No drip is made if none
		// is found.
		for (int k = 0; k < 16; k++) {
			p.move(Direction.DOWN);
			BlockState s = level.getBlockState(p);
			if (s.isAir()) continue;
			// Land on the top of the collision shape, or on the fluid surface.
			double floor = p.getY() + Math.max(0, s.getCollisionShape(level, p).max(
					Direction.Axis.Y, x - p.getX(), z - p.getZ()));
			// A fluid surface overrides the collision top.
			if (!s.getFluidState().isEmpty()) floor = p.getY() + s.getFluidState().getHeight(level, p);
			int i = addSplash(DRIP, x, start + 0.98, z, 0, -0.05f, 0, 0.03f, 0.8f, 40, light, tint);
			if (i >= 0) S_FLOOR[i] = floor;
			return;
		}
	}
}
