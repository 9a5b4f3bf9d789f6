/*
 * Draws up to four tsunami wave fronts per frame with one draw call onto the main colour and depth
 * targets. render bails out after a pipeline failure or when no level or water-bearing weather is
 * active, then pick scans the weather systems of kind TSUNAMI and keeps the fronts whose ring lies
 * nearest the camera in reused parallel arrays. writeUniforms packs lighting, fog and those
 * per-wave values, positioned relative to the camera, into a lazily created ring buffer that is
 * rotated after each draw. CPU time is summed per frame until costReport reads and resets it, and
 * close releases the buffer.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.TsunamiVisuals;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The tsunami walls, several waves at once and written as one pass.
 *
 * <p>Each wave is a 384&times;24 displaced grid generated in the vertex
 * shader; the wave index comes from the vertex id, so up to
 * {@link #MAX_WAVES} waves go out in a single draw call.
 */
public final class TsunamiRenderer {
	public static final TsunamiRenderer INSTANCE = new TsunamiRenderer();

	/** Columns along the wall. */
	private static final int COLS = 384;

	/** Rows up the wall. */
	private static final int ROWS = 24;

	/** Waves per draw call. */
	private static final int MAX_WAVES = 4;

	/**
	 * Six vertices per grid cell, COLS cells across by ROWS - 1 bands up: 384 * 23 * 6 = 52,992
	 * vertices for each wave.
	 */
	private static final int VERTICES_PER_WAVE = COLS * (ROWS - 1) * 6;
	/**
	 * Seventeen vec4s, matching writeUniforms: five shared vec4s, then three blocks of MAX_WAVES
	 * vec4s each.
	 */
	private static final int UBO_SIZE = 16 * 17;

	/** Walls farther than this from the camera are not drawn. */
	private static final double REACH = 1900.0;
	/**
	 * pick skips fronts lower than this height or with a radius under MIN_FRONT, judged on the
	 * values before extrapolation.
	 */
	public static final double MIN_HEIGHT = 0.8;
	public static final double MIN_FRONT = 40.0;

	/**
	 * Created on the first drawn frame, rotated after each draw and released by close.
	 */
	private @Nullable MappableRingBuffer ubo;

	/** One-shot: a failed pipeline would otherwise log every frame. */
	private boolean failed;

	/* Reused every frame, so the renderer allocates nothing. */
	private final double[] fronts = new double[3];
	/**
	 * Sized for three surges per system, matching the surge search in pick; Tsunami.fronts returns
	 * how many entries it filled.
	 */
	private final double[] heights = new double[3];
	/**
	 * Parallel arrays sorted by ascending gap; only the first `found` entries are valid, and later
	 * slots keep stale values from earlier frames.
	 */
	private final double[] pickGap = new double[MAX_WAVES];
	private final SystemState[] pickSystem = new SystemState[MAX_WAVES];
	private final int[] pickSurge = new int[MAX_WAVES];
	private final double[] pickFront = new double[MAX_WAVES];
	private final double[] pickHeight = new double[MAX_WAVES];

	/** CPU cost, accumulated until the next {@link #costReport()}. */
	private long costNanos;
	/**
	 * Counts only frames that reached picking, so early returns before t0 add no time and no
	 * frame.
	 */
	private int costFrames;
	private int lastWaves;

	private TsunamiRenderer() {}

	public boolean failed() {
		return failed;
	}

	public int lastWaves() {
		return lastWaves;
	}

	/**
	 * Measured cost since the last call, in ms of CPU per frame. Reading it
	 * resets the count.
	 */
	public String costReport() {
		// With zero frames this reports 0 instead of dividing by zero; for example, 6,000,000 ns
		// over 4 frames gives 1.5 ms.
		double ms = costFrames == 0 ? 0 : costNanos / 1_000_000.0 / costFrames;
		String report = String.format(Locale.ROOT, "%.3f ms per frame on the CPU, %d waves drawn%s",
				ms, lastWaves, failed ? " (PIPELINE FAILED)" : "");
		costNanos = 0;
		costFrames = 0;
		return report;
	}

	public void render(LevelRenderState state, Matrix4fc viewRotation) {
		// Cleared first so a skipped frame reports zero waves.
		lastWaves = 0;

		ClientWeather weather = ClientWeather.INSTANCE;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// After a pipeline failure every later frame returns here, so the error below is logged
		// once.
		if (failed || level == null || !weather.active() || !weather.hasWater()) return;

		long t0 = System.nanoTime();
		CameraRenderState cam = state.cameraRenderState;
		Vec3 camPos = cam.pos;
		float partial = state.worldPartialTicks;

		int picked = pick(weather, level, camPos, partial);
		// With nothing to draw, the time is still recorded, but the pipeline, buffer and render
		// pass are not touched.
		if (picked == 0) {
			costNanos += System.nanoTime() - t0;
			costFrames++;
			return;
		}

		CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(DDPipelines.TSUNAMI_WAVE);
		if (pipeline == null) {
			failed = true;
			DynamicDisasters.LOG.error("Tsunami wave pipeline failed to compile; the simple wall is drawn instead");
			return;
		}

		if (ubo == null) ubo = new MappableRingBuffer(() -> "dd tsunami UBO", 130, UBO_SIZE);

		// Must follow the allocation above, since writeUniforms requires a non-null buffer and
		// fills its current slot.
		writeUniforms(state, level, camPos, picked);

		// Depth is attached as well as colour, so the walls depth-test against the world.
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		// Own render pass onto the main colour and depth targets.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "dd tsunami wave",
				Objects.requireNonNull(main.getColorTextureView()), Optional.empty(),
				main.getDepthTextureView(), OptionalDouble.empty())) {
			RenderSystem.bindDefaultUniforms(pass);
			pass.setPipeline(pipeline);
			// Rotation only; wave positions are sent relative to the camera.
			pass.setUniform("DynamicTransforms",
					RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(viewRotation)));
			pass.setUniform("DDTsunami", ubo.currentBuffer());
			// The vertex count grows with the number of picked waves; two waves give 105,984
			// vertices.
			pass.draw(VERTICES_PER_WAVE * picked, 1, 0, 0);
		}
		// Rotated after the draw, so the next frame maps a different slot from the one this draw
		// reads.
		ubo.rotate();

		lastWaves = picked;
		costNanos += System.nanoTime() - t0;
		costFrames++;
	}

	/**
	 * The waves worth drawing, nearest the camera first, capped at
	 * {@link #MAX_WAVES}.
	 */
	private int pick(ClientWeather weather, ClientLevel level, Vec3 camPos, float partial) {
		int found = 0;
		for (SystemState system : weather.systems()) {
			if (system.kind != SystemKind.TSUNAMI) continue;

			double dx = camPos.x - system.x;
			double dz = camPos.z - system.z;
			// Horizontal distance from the camera to the system centre; the fronts are treated as
			// rings around that centre.
			double dist = Math.sqrt(dx * dx + dz * dz);
			double age = Tsunami.age(system, weather);
			int count = Tsunami.fronts(system, weather, fronts, heights);
			for (int k = 0; k < count; k++) {
				// Recover which surge this front belongs to.
				int surge = 0;
				// The exact float match against each surge's own front picks the surge index; with
				// no match it stays 0, and with several matches the highest index wins.
				for (int i = 0; i < 3; i++) {
					if (Tsunami.front(system, age, i) == fronts[k]) surge = i;
				}
				// Extrapolate the front to this frame.
				double front = fronts[k] + system.p2 * partial;
				if (heights[k] < MIN_HEIGHT || fronts[k] < MIN_FRONT) continue;
				// How far the camera is from this ring, e.g. dist 500 and front 450 give a gap of
				// 50.
				double gap = Math.abs(dist - front);
				if (gap > REACH) continue;

				// Insertion into the list sorted by gap.
				int at = found;
				// Strict comparison, so a tie lands after the entries already present.
				while (at > 0 && pickGap[at - 1] > gap) {
					at--;
				}
				// A full list whose four gaps are all smaller or equal gives at = 4, and the front
				// is dropped.
				if (at >= MAX_WAVES) continue;
				// When the list is full, shifting starts at index 3, so the former last entry is
				// discarded.
				int last = Math.min(found, MAX_WAVES - 1);
				for (int j = last; j > at; j--) {
					pickGap[j] = pickGap[j - 1];
					pickSystem[j] = pickSystem[j - 1];
					pickSurge[j] = pickSurge[j - 1];
					pickFront[j] = pickFront[j - 1];
					pickHeight[j] = pickHeight[j - 1];
				}
				pickGap[at] = gap;
				pickSystem[at] = system;
				pickSurge[at] = surge;
				pickFront[at] = front;
				pickHeight[at] = heights[k];
				found = Math.min(MAX_WAVES, found + 1);
			}
		}
		return found;
	}

	private void writeUniforms(LevelRenderState state, ClientLevel level, Vec3 camPos, int count) {
		ClientWeather weather = ClientWeather.INSTANCE;
		double seconds = (level.getGameTime() + state.worldPartialTicks) / 20.0;
		float sunAngle = state.skyRenderState.sunAngle;
		float moonAngle = state.skyRenderState.moonAngle;
		Vector3f sunDir = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0).normalize();
		Vector3f moonDir = new Vector3f((float) -Math.sin(moonAngle), (float) Math.cos(moonAngle), 0).normalize();
		float day = (float) Noise.smoothstep(-0.12, 0.2, sunDir.y);
		float moon = (float) Noise.smoothstep(-0.05, 0.25, moonDir.y) * (1 - day);
		// The moon lights the waves only when daylight is below 0.02 and the moon term reaches
		// 0.02.
		boolean bySun = day > 0.02f || moon < 0.02f;
		Vector3f lightDir = bySun ? sunDir : moonDir;
		float eclipse = SkyEvents.clientEclipse;
		float darkness = Math.min(1f, weather.localDarkness);
		// Sunlight runs from 40% to 100% of day as the sun climbs; moonlight is capped at 16%.
		float strength = bySun
				? day * (0.4f + 0.6f * (float) Noise.smoothstep(0, 0.5, Math.max(0f, sunDir.y)))
				: moon * 0.16f;
		// A full eclipse cuts strength to 10% and full darkness to 40%; with both, strength 1
		// becomes 1 * 0.1 * 0.4 = 0.04.
		strength *= (1 - 0.9f * eclipse) * (1 - 0.6f * darkness);
		Vector3fc sky = state.skyRenderState.skyColor;
		FogData fog = state.cameraRenderState.fogData;
		try (
				GpuBufferSlice.MappedView view = Objects.requireNonNull(ubo).currentBuffer().map(false, true)
		) {
			Std140Builder builder = Std140Builder.intoBuffer(view.data());
			// Time is folded to 0..4096 so the float keeps its precision, and the wave count
			// travels as a float.
			builder.putVec4((float) (seconds % 4096.0), Math.max(day, moon * 0.25f), darkness, count);
			builder.putVec4(lightDir.x, lightDir.y, lightDir.z, strength);
			builder.putVec4(sky.x(), sky.y(), sky.z(), 0);
			builder.putVec4(fog.color.x, fog.color.y, fog.color.z, 1);
			builder.putVec4(fog.environmentalStart, fog.environmentalEnd, moon, eclipse);
			// Wave centres are sent relative to the camera in x and z, together with the front
			// radius and height.
			for (int i = 0; i < MAX_WAVES; i++) {
				if (i < count) {
					SystemState system = pickSystem[i];
					builder.putVec4((float) (system.x - camPos.x), (float) (system.z - camPos.z),
							(float) pickFront[i], (float) pickHeight[i]);
				} else
					builder.putVec4(0, 0, 1, 0); // zero height: nothing drawn
			}
			for (int i = 0; i < MAX_WAVES; i++) {
				if (i < count) {
					SystemState system = pickSystem[i];
					double sea = TsunamiVisuals.seaLevel(system, level);
					// The trough is 55% of the height, capped at 5, so height 6 gives 3.3 and
					// height 12 gives 5.
					float trough = (float) Math.min(pickHeight[i] * 0.55, 5.0);
					// Per-system scatter, offset per surge.
					float seed = (system.seed >>> 7 & 0x3FF) * 0.173f + pickSurge[i] * 13.7f;
					// The angle in radians, from -π to π, pointing from the system centre toward
					// the camera.
					float bearing = (float) Math.atan2(camPos.z - system.z, camPos.x - system.x);
					builder.putVec4((float) (sea - camPos.y), trough, seed, bearing);
				}
				else builder.putVec4(0, 0, 0, 0);
			}
			for (int i = 0; i < MAX_WAVES; i++) {
				// Unused slots repeat the last picked gap; count is at least 1 here because render
				// returns when nothing is picked.
				builder.putVec4((float) REACH, (float) pickGap[Math.min(i, count - 1)], 0, 0);
			}
		}
	}

	/**
	 * After closing, the next drawn frame allocates a fresh buffer.
	 */
	public void close() {
		if (ubo != null) {
			ubo.close();
			ubo = null;
		}
	}
}
