package com.miredor.disasters.client;

import com.miredor.disasters.damage.TornadoPull;
import com.miredor.disasters.net.DDPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Client replica of the suction force, run each client tick at the player's
 * own position. */
public final class ClientPull {

    private ClientPull() {}

    /**
     * Reused every tick instead of allocated; lastDrift and lifting read whatever the most recent
     * compute call left in RESULT.
     */
    private static final TornadoPull.State STATE = new TornadoPull.State();
    private static final TornadoPull.Result RESULT = new TornadoPull.Result();

    /** Smoothed exposure and damping factor, each easing toward the value the
     * server last sent. */
    private static float exposure;
    private static float damp = 1;
    private static float targetExposure;
    private static float targetDamp = 1;
    /** Game time at which the last server info arrived. */
    private static long infoAt = Long.MIN_VALUE;

    public static void onInfo(DDPayloads.PullInfo info) {
        Minecraft mc = Minecraft.getInstance();
        targetExposure = info.exposure();
        targetDamp = info.damp();
        infoAt = mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime();
    }

    // --- screen-shake telemetry ------------------------------------------

    /** The suction strength last felt at the player's position, exponentially
     * tracked so shake eases in and out rather than flickering each tick. */
    private static float shake;

    /** Current vortex-shake intensity. */
    public static float shake() {
        return shake;
    }

    /** Magnitude of the last horizontal drift (0 when inactive). */
    public static double lastDrift() {
        return RESULT.active ? Math.hypot(RESULT.driftX, RESULT.driftZ) : 0;
    }

    /** Smoothed exposure at the player. */
    public static float lastExposure() {
        return exposure;
    }

    /** Is the vortex lifting the player off the ground? */
    public static boolean lifting() {
        return RESULT.active && (RESULT.lift > 0 || RESULT.flinging);
    }

    public static void clear() {
        STATE.reset();
        exposure = 0;
        targetExposure = 0;
        shake = 0;
        infoAt = Long.MIN_VALUE;
    }

    public static void tick(LocalPlayer p) {
        Minecraft mc = Minecraft.getInstance();
        ClientWeather weather = ClientWeather.INSTANCE;
        if (mc.level == null || !weather.active() || weather.tornadoes().isEmpty() || mc.isPaused()) {
            // Decays by a fifth per tick: after 10 ticks about 0.11 of the value remains (0.8^10).
            shake *= 0.8F;
            exposure *= 0.8F;
            STATE.reset();
            return;
        }
        // More than 40 ticks without server info eases the exposure to 0.
        long now = mc.level.getGameTime();
        // infoAt is taken from the client's own game time, so the 40-tick (2 s) limit counts local
        // ticks since the last PullInfo.
        float want = now - infoAt > 40L ? 0F : targetExposure;
        // Each tick closes 30% of the gap: after 5 ticks about 83% of a step change has arrived.
        exposure += (want - exposure) * 0.3F;
        damp += (targetDamp - damp) * 0.3F;
        // No pull on creative, spectator, flying, riding, dead or sleeping players.
        if (p.isCreative() || p.isSpectator() || p.getAbilities().flying
                || p.isPassenger() || !p.isAlive() || p.isSleeping()) {
            shake *= 0.8F;
            return;
        }
        // Sampled at mid-height of the bounding box, not at the feet.
        TornadoPull.compute(weather, p.getX(), p.getY() + p.getBbHeight() * 0.5,
                p.getZ(), p.onGround(), p.isShiftKeyDown(), damp, exposure, STATE, RESULT);
        if (!RESULT.active) {
            shake *= 0.8F;
            return;
        }
        Vec3 nv = TornadoPull.apply(p.getDeltaMovement(), RESULT, p.onGround());
        p.setDeltaMovement(nv);
        // Smooth the live suction strength into the shake scalar.
        shake += ((float) RESULT.strength - shake) * 0.25F;
    }
}
