package com.miredor.disasters.client;

import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.net.DDPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector4f;

/**
 * Client mirror of the server sky-event schedule (broadcast via
 * {@code SkyEventSync}). Eclipse, blood moon and aurora factors are computed
 * with the pure {@link SkyEvents} functions and drive the sun and moon
 * scale and colour.
 */
public final class ClientSky {

    private static SkyEvents.Kind kind = SkyEvents.Kind.NONE;
    private static long start;
    private static long end;
    /** gameTime offset so event boundaries stay correct while the
     *  client's gameTime free-runs between syncs. */
    private static long offset;

    /** Signed eclipse slide: negative before the event's midpoint, positive
     *  after, scaled by how weak the eclipse is right now (0 at full eclipse). */
    private static float eclipseSlide;

    private ClientSky() {}

    public static void onSync(DDPayloads.SkyEventSync p) {
        // Clamps the synced index into VALUES, so an out-of-range kind maps to the first or last
        // kind instead of throwing.
        kind = SkyEvents.Kind.VALUES[Math.max(0, Math.min(SkyEvents.Kind.VALUES.length - 1, p.kind()))];
        start = p.start();
        end = p.end();
        Minecraft mc = Minecraft.getInstance();
        // Server minus client game time at sync; adding it to the local clock gives server time.
        // Zero when no level is loaded.
        offset = mc.level == null ? 0 : p.gameTime() - mc.level.getGameTime();
    }

    public static SkyEvents.Kind kind() {
        return kind;
    }

    public static void tick(ClientLevel level) {
        // Sky events are overworld-only.
        if (level.dimension() != Level.OVERWORLD) {
            SkyEvents.clientEclipse = 0;
            SkyEvents.clientBlood = 0;
            SkyEvents.clientAurora = 0;
            ClientMeteors.clear();   // meteors are overworld-only too
            return;
        }
        double now = level.getGameTime() + offset;
        SkyEvents.clientEclipse = SkyEvents.eclipseFactor(kind, start, end, now);
        // Fraction of the event elapsed; max(1, ...) keeps a zero-length window from dividing by
        // zero. With start 1000, end 3000 and now 1500 this is 0.25, so the slide is negative.
        double through = (now - start) / Math.max(1, end - start);
        eclipseSlide = (through < 0.5 ? -1 : 1) * (1 - SkyEvents.clientEclipse);
        // Blood moon: how deep into its night we are (0 outside).
        SkyEvents.clientBlood = SkyEvents.nightFactor(kind, SkyEvents.Kind.BLOOD_MOON, start, end, now);
        // Aurora: same night-gated form.
        SkyEvents.clientAurora = SkyEvents.nightFactor(kind, SkyEvents.Kind.AURORA, start, end, now);
        ClientMeteors.tick(level);
    }

    /** Current eclipse slide -1..+1 (see {@link #eclipseSlide}). */
    public static float eclipseSlide() {
        return eclipseSlide;
    }

    /** Moon disc scale: normal size, swelling up to +50% during a blood moon. */
    public static float moonScale() {
        return 1f + 0.5f * SkyEvents.clientBlood;
    }

    /** Moon tint: the vanilla colour blended toward blood-red as the blood
     *  moon deepens. Alpha passes through untouched. */
    public static Vector4f moonColour(Vector4f vanilla) {
        float b = SkyEvents.clientBlood;
        // A near-zero blend returns the caller's vector itself, without allocating.
        if (b <= 0.001f) return vanilla;
        // Red is kept while green and blue head for 0.10 and 0.06; at b = 1 the result is exactly
        // those values.
        return new Vector4f(
                vanilla.x,
                vanilla.y + (0.10f - vanilla.y) * b,
                vanilla.z + (0.06f - vanilla.z) * b,
                vanilla.w);
    }

    /** Sun tint: fades the sun disc out as the eclipse factor rises above 0.9. */
    public static Vector4f sunColour(Vector4f vanilla) {
        float e = SkyEvents.clientEclipse;
        if (e <= 0.9f) return vanilla;
        // Maps eclipse 0.9..0.99 onto 0..1: at 0.945, f = 0.5, smoothstep keeps 0.5 and alpha is
        // halved; from 0.99 up the disc is fully transparent.
        float f = Math.min(1f, (e - 0.9f) / 0.09f);
        f = f * f * (3 - 2 * f);   // smoothstep ease so it doesn't blink
        return new Vector4f(vanilla.x, vanilla.y, vanilla.z, vanilla.w * (1f - f));
    }

    /** Seconds since the event start, including the partial tick. */
    public static double seconds(ClientLevel level, float partial) {
        // 20 game ticks per second.
        return (level.getGameTime() + offset - start + partial) / 20.0;
    }

    public static void reset() {
        kind = SkyEvents.Kind.NONE;
        eclipseSlide = 0;
        SkyEvents.clientEclipse = 0;
        SkyEvents.clientBlood = 0;
        SkyEvents.clientAurora = 0;
        ClientMeteors.reset();
    }
}
