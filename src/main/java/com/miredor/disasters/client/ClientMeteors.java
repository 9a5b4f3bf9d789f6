package com.miredor.disasters.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.net.DDPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-only registry of meteors.
 *
 * <p>Lifecycle: {@link #tick} spawns (natural spawns gated on {@link #visibility} — nothing
 * happens in daylight) and reaps. {@link #active} + {@link #write}
 * pack the live set into the std140 uniform buffer the shader reads.
 *
 * <p>Layout in the buffer: a 48-byte prefix — vec4 {@code (count, 0, 0, 0)}, vec4
 * {@code .xyz = fireball glow direction, .w unused}, and vec4 {@code .rgb = glow tint of
 * the single brightest fireball, .a unused} — then {@link #VEC4_PER_METEOR} vec4s per
 * live meteor, at most {@code MAX}.
 *
 * <ul>
 *   <li>{@code A = (p0.x, p0.y, p0.z, headAngle)}</li>
 *   <li>{@code B = (t.x, t.y, t.z, trailSpan)} — {@code t} is the unit fall tangent</li>
 *   <li>{@code C = (head.rgb, width)} — colour premultiplied by the time envelope</li>
 *   <li>{@code D = (trail.rgb, headSize)} — colour premultiplied by the time envelope</li>
 *   <li>{@code E = (omega, age, trainAmp, trainTau)}</li>
 *   <li>{@code F = (totalTurn, seed, reach, glow)} — {@code reach} the cull radius;
 *       {@code glow} the halo strength</li>
 * </ul>
 */
public final class ClientMeteors {

    public static final int MAX = 16;
    /** vec4s per meteor in the std140 buffer — see the layout in the class docs. */
    public static final int VEC4_PER_METEOR = 6;
    /** Total bytes of the uniform buffer: three header vec4s plus {@code MAX} meteors. */
    public static final int UBO_BYTES = (3 + MAX * VEC4_PER_METEOR) * 16;

    private enum Kind { METEOR, FIREBALL, FRAGMENT }

    /** A live streak. Kind-specific fields are zero-initialised for the others. */
    private static final class Meteor {
        final Vector3f p0 = new Vector3f();   // unit direction at spawn
        final Vector3f t = new Vector3f();    // unit fall tangent
        Kind kind = Kind.METEOR;
        float omega, duration;                // angular rate (rad/s) and flight time (s)
        double born;                          // game seconds

        // brightness: peak multiplier and optional late flare
        float peak;
        float flare;

        float width, headSize, glow;          // streak width, head size, halo strength

        float hr, hg, hb, tr, tg, tb;         // head / trail colours, scaled by brightness in `write`
        float trailTime;                      // trail length in seconds of flight
        float trainAmp, trainTau, seed;       // persistent train: strength, decay time; per-meteor phase

        /**
         * The default of 2 also keeps the fireball envelope from dimming: light uses min(1,
         * breakAt), so an unbroken fireball brightens over the whole flight.
         */
        float breakAt = 2f;                   // breakup point as a fraction of duration; > 1 = never
        int pieces;
        // lifetime in seconds, including the train's fade
        double end() { return duration + (trainAmp > 0f ? trainTau * 3.0 : 0.25); }
    }

    private static final List<Meteor> METEORS = new ArrayList<>();
    private static final SplittableRandom RNG = new SplittableRandom();
    private static float visibility;
    // visibility dimmed by moonlight
    private static float brightness;
    private static long showerStart = Long.MIN_VALUE;
    private static long showerEnd = Long.MIN_VALUE;
    private static final Vector3f commandRadiant = new Vector3f(0, 1, 0);
    private static final Vector3f nightRadiant = new Vector3f(0, 1, 0);
    private static int commandTint;
    private static boolean fireballRequested;
    private static float lastShower;

    private ClientMeteors() {}

    /** Per client tick: reap, update visibility and shower strength, spawn. */
    public static void tick(ClientLevel level) {
        double now = level.getGameTime() / 20.0;
        boolean enabled = DDConfig.CLIENT_SPEC.isLoaded() && DDConfig.CLIENT.shootingStars.get();
        if (!enabled) {
            METEORS.clear();
            visibility = 0f;
            brightness = 0f;
            fireballRequested = false;
            return;
        }

        // Reap, and break up: a fireball splits into fragments that fly on from where it fractured.
        for (int i = METEORS.size() - 1; i >= 0; i--) {
            Meteor m = METEORS.get(i);
            double age = now - m.born;
            if (age > m.end() || age < -1.0) { // -1 s tolerates clock jumps backward
                METEORS.remove(i);
            } else if (m.pieces > 0 && age >= m.breakAt * m.duration) {
                breakUp(m, age);
            }
        }

        Minecraft mc = Minecraft.getInstance();
        // Environment values as seen from the camera.
        EnvironmentAttributeProbe probe = mc.gameRenderer.mainCamera().attributeProbe();
        float starB = probe.getValue(EnvironmentAttributes.STAR_BRIGHTNESS, 1f);
        // Smoothstep over star brightness 0..0.5: 0.25 gives d = 0.5 and visibility 0.5; anything
        // at or above 0.5 is fully visible.
        float d = clamp(starB / 0.5f);
        visibility = d * d * (3f - 2f * d);

        // Moonlight dims meteors: a full moon high in the sky washes them out most.
        float moonUp = (float) Math.cos(
                probe.getValue(EnvironmentAttributes.MOON_ANGLE, 1f) * (Math.PI / 180.0));
        MoonPhase phase = probe.getValue(EnvironmentAttributes.MOON_PHASE, 1f);
        // Phase index runs 0..7; index 2 or 6 gives 0.5.
        float fullness = Math.abs(4 - phase.index()) / 4f; // 1 full, 0 new
        float moonGlare = fullness * smooth(-0.05f, 0.25f, moonUp);
        // A full moon well above the horizon leaves 55% of the brightness.
        brightness = visibility * (1f - 0.45f * moonGlare);

        float shower = showerStrength(level);
        lastShower = shower;

        // A forced fireball ignores the visibility gate and is aimed where the player looks.
        if (fireballRequested) {
            fireballRequested = false;
            // Handled before the daylight return, so a requested fireball spawns even in daylight,
            // though write still draws nothing while brightness is at or below 0.01.
            spawnFireball(now, mc.player == null ? null : mc.player.getViewVector(1f));
        }

        if (visibility < 0.05f) return; // daylight: nothing natural happens

        float dt = 0.05f; // seconds per client tick
        // Per-second rate; multiplied by dt it is a per-tick chance, e.g. 1/35 · 0.05 ≈ 0.0014 in
        // a clear, moonless sky.
        float sporadic = visibility * (1f - 0.40f * moonGlare) / 35f; // ~one shower-free streak / ~35 s, clear + dark
        if (RNG.nextDouble() < sporadic * dt) spawnSporadic(now);

        if (shower > 0f && RNG.nextDouble() < shower * 0.55f * visibility * dt) {
            // A commanded shower takes precedence over tonight's natural one.
            spawnShower(now, commandActive(level) ? commandRadiant : nightRadiant,
                    commandActive(level) ? commandTint : nightTint(level));
        }

        // Fireballs: about one per 15 minutes of clear dark sky, more often during a shower.
        float fire = visibility * (1f / 900f + shower / 240f);
        if (RNG.nextDouble() < fire * dt) spawnFireball(now, null);
    }

    /** Drop every meteor. */
    public static void clear() {
        METEORS.clear();
        visibility = 0f;
        brightness = 0f;
    }

    /** Drop everything AND end any commanded shower and pending fireball. */
    public static void reset() {
        clear();
        showerStart = Long.MIN_VALUE;
        showerEnd = Long.MIN_VALUE;
        fireballRequested = false;
    }

    /**
     * A sub-command: 0 stops the commanded shower, 1 starts one for the given minutes (at
     * least 0.25) with a random radiant and tint, 2 requests a fireball.
     */
    public static void onCommand(DDPayloads.MeteorCommand p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        switch (p.action()) {
            case 0 -> {
                showerStart = Long.MIN_VALUE;
                showerEnd = Long.MIN_VALUE;
            }
            case 1 -> {
                showerStart = now;
                // 1200 ticks per minute at 20 ticks/s; the 0.25 minimum gives 300 ticks, which is
                // shorter than the two 400-tick ramps, so such a shower peaks near 150/400 ·
                // 150/400 ≈ 0.14.
                showerEnd = now + (long) (Math.max(0.25f, p.minutes()) * 1200f);
                randomRadiant(RNG.nextLong(), commandRadiant);
                commandTint = RNG.nextInt(3);
            }
            case 2 -> fireballRequested = true;
            default -> {}
        }
    }

    private static boolean commandActive(ClientLevel level) {
        long now = level.getGameTime();
        return now >= showerStart && now < showerEnd;
    }

    /**
     * 0..1 shower intensity: a commanded shower ramps in and out over 400 ticks at its edges;
     * a natural shower night contributes its own bell curve.
     */
    private static float showerStrength(ClientLevel level) {
        float s = 0f;
        long now = level.getGameTime();
        if (now >= showerStart && now < showerEnd) {
            // Product of a ramp-in and a ramp-out, each reaching 1 after 400 ticks; a shower of
            // 800 ticks or less never reaches full strength.
            s = clamp((now - showerStart) / 400f) * clamp((showerEnd - now) / 400f);
        }

        // Natural showers: about 3.5% of nights, chosen by hashing the day number.
        long clock = level.getOverworldClockTime();
        // floorDiv/floorMod keep a negative clock in the correct day with a time of day in
        // 0..23999.
        long day = Math.floorDiv(clock, 24000L);
        long tod = Math.floorMod(clock, 24000L);
        if (showerNight(day) && tod > 12500 && tod < 23500) {
            float p = (tod - 12500) / 11000f; // 0 at dusk, 1 at dawn
            // The 1.35 exponent skews the bell late: it peaks where p^1.35 = 0.5, at p ≈ 0.60,
            // about clock time 19080.
            float bell = (float) Math.pow(Math.sin(Math.PI * Math.pow(p, 1.35)), 0.8);
            s = Math.max(s, 0.85f * bell);
            // Recomputed every tick of the window but deterministic, so the radiant does not move;
            // outside a shower window nightRadiant keeps its last value.
            randomRadiant(hash(day * 31 + 7), nightRadiant); // one radiant per shower, stable across its night
        }
        return s;
    }

    // splitmix-style hash over the day counter: every client derives the identical schedule
    // with no packet and no held state, which is what lets the sky agree across players.
    private static boolean showerNight(long day) { return unit(hash(day)) < 0.035; }
    private static int nightTint(ClientLevel level) {
        long day = Math.floorDiv(level.getOverworldClockTime(), 24000L);
        // Different multiplier and offset from showerNight and the radiant seed, so tint, radiant
        // and schedule do not move together; the result is 0, 1 or 2.
        return (int) (unit(hash(day * 13 + 3)) * 3);
    }

    /** A seeded random direction: elevation 35–62°, any azimuth. */
    private static void randomRadiant(long seed, Vector3f out) {
        SplittableRandom r = new SplittableRandom(seed);
        double el = Math.toRadians(35.0 + 27.0 * r.nextDouble());
        double az = r.nextDouble() * Math.PI * 2.0;
        out.set((float) (Math.cos(el) * Math.sin(az)), (float) Math.sin(el),
                (float) (Math.cos(el) * Math.cos(az)));
    }

    private static long hash(long x) {
        // Every client must hash identically for skies to agree, so changing any constant here
        // changes the schedule for everyone using the new code.
        long h = x * 0x9e3779b97f4a7c15L;
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        h *= 0x94d049bb133111ebL;
        return h ^ (h >>> 32);
    }
    /**
     * Top 53 bits scaled by 2^-53 give a double in [0, 1).
     */
    private static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }

    // ------------------------------------------------------------ spawners

    private static Meteor add(double now) {
        // Callers must check for null: at the cap nothing is added.
        if (METEORS.size() >= MAX) return null; // the cap
        Meteor m = new Meteor();
        m.born = now;
        m.seed = (float) (RNG.nextDouble() * 100.0);
        METEORS.add(m);
        return m;
    }

    /** A uniform point in the sky band [minDeg, maxDeg] above the horizon (area-uniform). */
    private static void skyPoint(float minDeg, float maxDeg, Vector3f out) {
        // Uniform in sin(elevation) gives an equal-area distribution over the band instead of
        // crowding near the zenith.
        double s = Math.sin(Math.toRadians(minDeg))
                + (Math.sin(Math.toRadians(maxDeg)) - Math.sin(Math.toRadians(minDeg))) * RNG.nextDouble();
        double el = Math.asin(s);
        double az = RNG.nextDouble() * Math.PI * 2.0;
        out.set((float) (Math.cos(el) * Math.sin(az)), (float) s, (float) (Math.cos(el) * Math.cos(az)));
    }

    /**
     * A unit tangent at {@code p} heading mostly downward: 80% of the time deflected from
     * straight down by a gaussian angle (capped at ~83°), otherwise in any direction.
     */
    private static void fallingTangent(Vector3f p, Vector3f out) {
        // World up with its component along p removed: the local "up" in the sky tangent plane at
        // p.
        Vector3f up = new Vector3f(0, 1, 0).sub(new Vector3f(p).mul(p.y));
        if (up.lengthSquared() < 1e-6f) up.set(1, 0, 0); // p at the pole
        up.normalize();
        Vector3f side = new Vector3f(p).cross(up).normalize();
        double phi;
        if (RNG.nextDouble() < 0.80) {
            // 1.45 rad ≈ 83°, so the gaussian branch never heads upward.
            phi = Math.max(-1.45, Math.min(1.45, gauss() * 0.65)); // sigma ~37°
        } else {
            phi = RNG.nextDouble() * Math.PI * 2.0; // any direction
        }
        // phi = 0 is straight down along -up; phi = π/2 is purely sideways.
        out.set(up).mul((float) -Math.cos(phi)).add(side.mul((float) Math.sin(phi))).normalize();
    }

    private static double gauss() {
        // The floor keeps log away from zero; this is one Box–Muller normal deviate.
        double u = Math.max(1e-9, RNG.nextDouble());
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * RNG.nextDouble());
    }

    /** Mostly white, sometimes sodium yellow, rarely blue-white; a given tint wins 70% of the time. */
    private static void meteorColour(Meteor m, int tint) {
        double r = RNG.nextDouble();
        // A negative tint means no preferred colour; r is drawn either way, so the random sequence
        // does not depend on tint.
        int c = tint >= 0 && RNG.nextDouble() < 0.70 ? tint
                : (r < 0.60 ? 0 : r < 0.85 ? 1 : 2);
        switch (c) {
            case 1 -> setHead(m, 1.0f, 0.90f, 0.68f); // sodium yellow
            case 2 -> setHead(m, 0.78f, 0.90f, 1.0f); // blue-white
            default -> setHead(m, 1.0f, 0.97f, 0.92f); // white-hot
        }
        m.tr = m.hr;
        m.tg = m.hg * 0.93f;
        m.tb = m.hb * 0.85f;
    }

    private static void setHead(Meteor m, float r, float g, float b) { m.hr = r; m.hg = g; m.hb = b; }

    /** Brightness, size and duration driven by ONE power-law deviate: faint streaks are brief and thin. */
    private static void meteorBody(Meteor m, float lengthScale, float minDeg, float maxDeg) {
        // Cubing a uniform skews toward faint: the median mag is 0.125.
        float mag = (float) Math.pow(RNG.nextDouble(), 3.0);
        m.kind = Kind.METEOR;
        m.peak = 1.4f + 2.2f * mag;
        m.duration = 0.20f + 0.80f * clamp(0.6f * mag + 0.4f * (float) RNG.nextDouble());
        // Total arc swept is omega · duration; lengthScale shortens it without slowing the flight.
        m.omega = (float) Math.toRadians(minDeg + (maxDeg - minDeg) * RNG.nextDouble()) * lengthScale;
        m.width = 0.0006f + 0.0008f * mag;         // a streak, not a bar
        m.headSize = 0.0011f + 0.0012f * mag;
        m.glow = 0.08f + 0.12f * mag;
        m.trailTime = 0.15f + 0.25f * mag;
        m.flare = mag > 0.35f && RNG.nextDouble() < 0.5 ? 0.6f + 0.6f * (float) RNG.nextDouble() : 0f;
    }

    /** A sporadic streak starting 15–80° above the horizon. */
    private static void spawnSporadic(double now) {
        Meteor m = add(now);
        if (m == null) return;
        skyPoint(15f, 80f, m.p0);
        fallingTangent(m.p0, m.t);
        meteorBody(m, 1f, 12f, 34f);
        meteorColour(m, -1);
    }

    /**
     * A streak radiating away from {@code radiant}, starting 8–60° from it. Tracks nearer
     * the radiant are shortened by foreshortening (scaled by sinδ / sin60°).
     */
    private static void spawnShower(double now, Vector3f radiant, int tint) {
        Vector3f p = new Vector3f();
        float delta = 0f;
        boolean found = false;
        // Crossing with world up degenerates when the radiant is nearly vertical, hence the
        // fallback axis.
        Vector3f a = Math.abs(radiant.y) < 0.9f ? new Vector3f(0, 1, 0).cross(radiant).normalize()
                : new Vector3f(1, 0, 0);
        Vector3f b = new Vector3f(radiant).cross(a).normalize();
        for (int tries = 0; tries < 6 && !found; tries++) {
            delta = (float) Math.toRadians(8.0 + 52.0 * RNG.nextDouble()); // 8..60° from the radiant
            double th = RNG.nextDouble() * Math.PI * 2.0;
            // p = cos(delta)·radiant + sin(delta)·(cos th·a + sin th·b): a point at angle delta
            // from the radiant.
            p.set(a).mul((float) Math.cos(th)).add(new Vector3f(b).mul((float) Math.sin(th)))
                    .mul((float) Math.sin(delta)).add(new Vector3f(radiant).mul((float) Math.cos(delta)))
                    .normalize();
            // 0.14 is about 8° of elevation.
            found = p.y > 0.14f; // start above the horizon
        }
        if (!found) return; // no visible start point near this radiant

        Meteor m = add(now);
        if (m == null) return;
        m.p0.set(p);
        // The component of -radiant perpendicular to p, so the streak moves along the great circle
        // away from the radiant.
        m.t.set(p).mul(p.dot(radiant)).sub(radiant).normalize(); // pointing away from the radiant
        // delta 8° gives 0.3 + 0.7 · 0.161 ≈ 0.41; delta 60° gives 1.0.
        float foreshortening = 0.3f + 0.7f * (float) (Math.sin(delta) / Math.sin(Math.toRadians(60)));
        meteorBody(m, foreshortening, 20f, 40f);
        meteorColour(m, tint);
    }

    /**
     * A long, slow, bright fireball. With {@code look} given it crosses the view direction
     * (raised to at least 35° above the horizon); otherwise it starts 25–70° up. Most
     * fireballs break up into fragments.
     */
    private static void spawnFireball(double now, Vec3 look) {
        Meteor m = add(now);
        if (m == null) return;
        boolean reduce = reduceFlashes();
        m.kind = Kind.FIREBALL;
        m.duration = 2.4f + 1.8f * (float) RNG.nextDouble();
        m.omega = (float) Math.toRadians(6.0 + 5.0 * RNG.nextDouble());

        if (look != null) {
            Vector3f mid = new Vector3f((float) look.x, (float) look.y, (float) look.z).normalize();
            float minY = (float) Math.sin(Math.toRadians(35)); // at least 35° up
            if (mid.y < minY) { // raise to 35°, keeping the azimuth
                // The floor avoids dividing by zero when looking straight up or down.
                float h = (float) Math.sqrt(Math.max(1e-4, mid.x * mid.x + mid.z * mid.z));
                float c = (float) Math.cos(Math.toRadians(35));
                mid.set(mid.x / h * c, minY, mid.z / h * c);
            }
            Vector3f t = new Vector3f();
            fallingTangent(mid, t);
            // Centres the flight on the view point: the head starts half the arc before {@code
            // mid} and passes through it at half the duration, since the head sits at {@code
            // p0·cos(a) + t·sin(a)} and at {@code a = half} that reduces to {@code mid}.
            float half = m.omega * m.duration * 0.5f;
            m.p0.set(mid).mul((float) Math.cos(half)).sub(new Vector3f(t).mul((float) Math.sin(half))).normalize();
            m.t.set(t).mul((float) Math.cos(half)).add(new Vector3f(mid).mul((float) Math.sin(half))).normalize();
        } else {
            skyPoint(25f, 70f, m.p0);
            fallingTangent(m.p0, m.t);
        }

        if (RNG.nextBoolean()) setHead(m, 0.5f, 1.0f, 0.55f); // green fireball
        else setHead(m, 1.0f, 0.6f, 0.26f);
        m.tr = 1.0f; m.tg = 0.72f; m.tb = 0.38f; // warm trail
        m.peak = reduce ? 1.8f : 5.0f;
        m.width = 0.0016f; m.headSize = 0.0030f; m.glow = reduce ? 0.20f : 0.35f;
        m.trailTime = 0.45f;
        // Persistent train; photosensitive mode keeps it but dims it.
        m.trainAmp = reduce ? 0.5f : 0.8f;
        m.trainTau = 3.5f + 2.0f * (float) RNG.nextDouble();
        // 65% break up 62–84% of the way through their flight.
        if (RNG.nextDouble() < 0.65) {
            m.breakAt = 0.62f + 0.22f * (float) RNG.nextDouble();
            m.pieces = 2 + RNG.nextInt(3);
        }
    }

    /**
     * Splits {@code parent} at its current place into fragments fanning within ±3.5° of its
     * heading, each flying at 75–100% of the parent's angular rate.
     */
    private static void breakUp(Meteor parent, double age) {
        int n = parent.pieces;
        // Zeroed before spawning so the same fireball cannot break up again on later ticks, even
        // if some fragments were refused by the cap.
        parent.pieces = 0; // one breakup per fireball
        // Position and heading of the parent at this moment on its great circle.
        float ang = parent.omega * (float) age;
        Vector3f here = new Vector3f(parent.p0).mul((float) Math.cos(ang))
                .add(new Vector3f(parent.t).mul((float) Math.sin(ang))).normalize();
        Vector3f dir = new Vector3f(parent.t).mul((float) Math.cos(ang))
                .sub(new Vector3f(parent.p0).mul((float) Math.sin(ang))).normalize();
        Vector3f side = new Vector3f(here).cross(dir).normalize();
        for (int i = 0; i < n; i++) {
            // Fragments are born at the current time, so their own flight starts at the fracture
            // point; once the cap is hit the remaining pieces are dropped.
            Meteor m = add(parent.born + age);
            if (m == null) return;
            float spread = (float) Math.toRadians((RNG.nextDouble() * 2.0 - 1.0) * 3.5);
            m.kind = Kind.FRAGMENT;
            m.p0.set(here);
            m.t.set(dir).mul((float) Math.cos(spread)).add(new Vector3f(side).mul((float) Math.sin(spread))).normalize();
            m.omega = parent.omega * (0.75f + 0.25f * (float) RNG.nextDouble());
            m.duration = 0.4f + 1.0f * (float) RNG.nextDouble();
            m.peak = parent.peak * (0.25f + 0.25f * (float) RNG.nextDouble());
            m.width = 0.0010f; m.headSize = 0.0018f; m.glow = 0.12f;
            setHead(m, 1.0f, 0.68f + 0.2f * (float) RNG.nextDouble(), 0.32f); // orange
            m.tr = 1.0f; m.tg = 0.6f; m.tb = 0.3f;
            m.trailTime = 0.25f;
            m.trainAmp = parent.trainAmp * 0.25f;
            m.trainTau = parent.trainTau * 0.6f;
        }
    }

    // ---------------------------------------------------------- intensity

    /**
     * The brightness envelope at {@code x} (progress along the flight, 0 outside (0, 1)).
     * Streaks rise and fade, with an optional flare near 80%; fireballs rise, flicker and
     * flash when they break up; fragments fade out. Flicker and flashes are skipped in
     * reduced-flash mode.
     */
    private static float light(Meteor m, float x, float age, boolean reduce) {
        // Before birth and after the flight there is no light; the train is drawn from E even when
        // this is zero.
        if (x <= 0f || x >= 1f) return 0f;
        switch (m.kind) {
            case FRAGMENT -> {
                float l = 1f - smooth(0.15f, 1f, x);
                if (!reduce) l *= 1f + 0.25f * (float) Math.sin(age * 33.0 + m.seed);
                return l * smooth(0f, 0.05f, x);
            }
            case FIREBALL -> {
                float rise = smooth(0f, reduce ? 0.30f : 0.15f, x);
                float l = rise * (0.6f + 0.4f * Math.min(1f, x / Math.min(1f, m.breakAt)));
                // After breakup: dim and fade, with a short flash at the moment it breaks.
                if (x > m.breakAt) {
                    l *= 0.45f * (1f - smooth(m.breakAt, 1f, x));
                    if (!reduce) {
                        // The flash is a gaussian about 3% of the flight wide, centred on the
                        // breakup.
                        float d = (x - m.breakAt) / 0.03f;
                        l += 0.8f * (float) Math.exp(-d * d);
                    }
                } else {
                    // Unbroken fireballs fade over the last 20% of the flight.
                    l *= (1f - smooth(0.8f, 1f, x));
                }
                // Flicker: two incommensurate waves read as burning gas, not a strobe.
                if (!reduce) l *= 1f + 0.18f * (float) (
                        Math.sin(age * 41.0 + m.seed) * Math.sin(age * 17.3 + m.seed * 3.0));
                return l;
            }
            default -> {
                float l = smooth(0f, 0.20f, x) * (1f - smooth(0.65f, 1f, x)) * (0.80f + 0.20f * x);
                if (m.flare > 0f && !reduce) {
                    float d = (x - 0.8f) / 0.05f;
                    l += m.flare * (float) Math.exp(-d * d);
                }
                return l;
            }
        }
    }

    // ------------------------------------------------------------- output

    /** True if there is anything to draw. */
    public static boolean active() {
        return !METEORS.isEmpty() && brightness > 0.01f;
    }

    /** Pack the std140 meteor block. Must mirror the GLSL layout exactly. */
    public static void write(Std140Builder s, double seconds) {
        boolean reduce = reduceFlashes();
        // When too dim, the header count is 0 and no meteor data is written.
        int n = brightness > 0.01f ? Math.min(METEORS.size(), MAX) : 0;

        // Only the brightest fireball drives the screen glow.
        float bestGlow = 0f;
        Vector3f glowDir = new Vector3f(0, 1, 0);
        float gr = 0f, gg = 0f, gb = 0f;
        Vector3f head = new Vector3f();

        float[] data = new float[n * VEC4_PER_METEOR * 4];
        for (int i = 0; i < n; i++) {
            Meteor m = METEORS.get(i);
            float age = (float) (seconds - m.born);
            // Age runs past duration while the train fades; the head stays where the traverse
            // ended.
            float flying = Math.max(0f, Math.min(age, m.duration)); // frozen once the traverse ends

            float headAng = m.omega * flying;
            float headI = light(m, age / m.duration, age, reduce) * m.peak * brightness;
            // Trail brightness is sampled slightly behind the head.
            float lag = Math.min(0.12f, m.trailTime * 0.5f);
            float trailI = light(m, (age - lag) / m.duration, age - lag, reduce) * m.peak * brightness
                    * (m.kind == Kind.METEOR ? 0.55f : 0.7f);

            float trailLen = m.omega * m.trailTime;
            // Cull radius for the shader: wider for glowing heads and for trains.
            float reach = Math.max(m.width * 6f,
                    m.headSize * (m.glow > 0f ? 36f : 6f)) + (m.trainAmp > 0f ? 0.11f : 0f);

            // 24 floats per meteor, in the order of the layout A..F.
            int o = i * VEC4_PER_METEOR * 4;
            put(data, o,      m.p0.x, m.p0.y, m.p0.z, headAng);
            put(data, o + 4,  m.t.x,  m.t.y,  m.t.z,  trailLen);
            put(data, o + 8,  m.hr * headI, m.hg * headI, m.hb * headI, m.width);
            put(data, o + 12, m.tr * trailI, m.tg * trailI, m.tb * trailI, m.headSize);
            put(data, o + 16, m.omega, age, m.trainAmp * brightness, m.trainTau);
            put(data, o + 20, m.omega * m.duration, m.seed, reach, m.glow);

            if (m.kind == Kind.FIREBALL && !reduce && headI > bestGlow) {
                bestGlow = headI;
                head.set(m.p0).mul((float) Math.cos(headAng)).add(new Vector3f(m.t).mul((float) Math.sin(headAng)));
                glowDir.set(head).normalize();
                // Coupling tuned so a full bolide is a faint warmth, not a spotlight.
                gr = m.hr * headI * 0.006f; gg = m.hg * headI * 0.006f; gb = m.hb * headI * 0.006f;
            }
        }

        // Header first, then meteors; this order is the buffer layout and must not change.
        s.putVec4(n, 0f, 0f, 0f);
        s.putVec4(glowDir.x, glowDir.y, glowDir.z, 0f);
        s.putVec4(gr, gg, gb, 0f);
        for (int i = 0; i < data.length; i += 4) s.putVec4(data[i], data[i + 1], data[i + 2], data[i + 3]);
    }

    private static void put(float[] d, int o, float x, float y, float z, float w) {
        d[o] = x; d[o + 1] = y; d[o + 2] = z; d[o + 3] = w;
    }

    private static boolean reduceFlashes() {
        return DDConfig.CLIENT_SPEC.isLoaded() && DDConfig.CLIENT.reduceFlashes.get();
    }
    private static float clamp(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }
    private static float smooth(float a, float b, float x) {
        float t = clamp((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    // --- inspection ---------------------------------------------------------

    public static int alive() { return METEORS.size(); }
    public static float visibility() { return visibility; }
    public static float showerStrength() { return lastShower; }
    /** The current radiant: the commanded shower's while one is running, else tonight's
     * natural one. Returns a copy. */
    public static Vector3f radiant() {
        Minecraft mc = Minecraft.getInstance();
        return new Vector3f(mc.level != null && commandActive(mc.level) ? commandRadiant : nightRadiant);
    }

    /**
     * How many bright streaks (between 30% and 85% of their flight, envelope above 0.2)
     * have their head within {@code degrees} of {@code look} at {@code seconds}.
     */
    public static int litNear(Vec3 look, double degrees, double seconds) {
        double cos = Math.cos(Math.toRadians(degrees));
        int count = 0;
        boolean reduce = reduceFlashes();
        for (Meteor m : METEORS) {
            float age = (float) (seconds - m.born);
            float x = age / m.duration;
            // Uses the unclamped progress, so heads that have finished their traverse are never
            // counted.
            if (x >= 0.30f && x <= 0.85f && light(m, x, age, reduce) > 0.2f) {
                float a = m.omega * Math.max(0f, Math.min(age, m.duration));
                Vector3f h = new Vector3f(m.p0).mul((float) Math.cos(a)).add(new Vector3f(m.t).mul((float) Math.sin(a)));
                // The comparison with cos assumes look has unit length.
                if (h.x * look.x + h.y * look.y + h.z * look.z > cos) count++;
            }
        }
        return count;
    }

    public static int fireballs() {
        int n = 0;
        for (Meteor m : METEORS) if (m.kind == Kind.FIREBALL) n++;
        return n;
    }
}
