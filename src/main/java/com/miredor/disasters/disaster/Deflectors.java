package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/** Weather deflectors: registered deflector blocks pushing passing tornadoes off course. */
public final class Deflectors {

    private Deflectors() {}

    public static final double INNER = 0.7;      // fraction of the radius inside which the tornado is pushed straight out
    public static final double HELD_PULL = 0.3;  // factor applied while a tornado is being deflected

    /** A deflected vortex is left alone for this many ticks, then starts to weaken. */
    private static final int GRACE = 400;

    public record ClientEntry(BlockPos pos, boolean apex) {}

    private record Entry(BlockPos pos, boolean apex) {}

    private static final Map<Identifier, Map<Long, Entry>> BY_LEVEL = new HashMap<>();
    /** Level + tornado id -> number of consecutive ticks spent deflected. */
    private static final Long2IntOpenHashMap HELD = new Long2IntOpenHashMap();
    /** Warning throttle: last in-game tick a warning was sent for a deflector. */
    private static final Long2IntOpenHashMap WARNED = new Long2IntOpenHashMap();

    /** Client-side mirror of deflector positions. */
    private static final Map<Long, ClientEntry> CLIENT = new HashMap<>();

    /** Diagnostic: number of overwhelmed warnings issued. */
    public static int messagesSent;

    public static double radius(boolean apex) {
        return apex ? DDConfig.SERVER.apexDeflectorRadius.get() : DDConfig.SERVER.deflectorRadius.get();
    }

    // ---- lifecycle ----------------------------------------------------------------------------

    public static void register(ServerLevel level, BlockPos pos, boolean apex) {
        // Re-registering the same position replaces its entry. The immutable copy stops a mutable
        // position from later changing the stored one.
        BY_LEVEL.computeIfAbsent(level.dimension().identifier(), k -> new HashMap<>())
                .put(pos.asLong(), new Entry(pos.immutable(), apex));
    }

    public static void unregister(ServerLevel level, BlockPos pos) {
        Map<Long, Entry> map = BY_LEVEL.get(level.dimension().identifier());
        if (map != null) map.remove(pos.asLong());
    }

    /** Record a deflector on the client side. */
    public static void registerClient(BlockPos pos, boolean apex) {
        CLIENT.put(pos.asLong(), new ClientEntry(pos.immutable(), apex));
    }

    public static void unregisterClient(BlockPos pos) {
        CLIENT.remove(pos.asLong());
    }

    public static Collection<ClientEntry> clientEntries() {
        return CLIENT.values();
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /**
     * The client mirror is cleared separately by clearClient.
     */
    public static void clear() {
        BY_LEVEL.clear();
        HELD.clear();
        WARNED.clear();
    }

    // ---- the swerve ---------------------------------------------------------------------------

    private static long key(ServerLevel level, TornadoState t) {
        // The tornado id fills the low 32 bits and the dimension hash the high 32. The mask stops
        // a negative id from sign-extending over the high half: id -1 becomes 0xFFFFFFFF.
        return ((long) level.dimension().identifier().hashCode() << 32) | (t.id & 0xFFFFFFFFL);
    }

    /** Whether this tornado is currently being deflected. */
    public static boolean isHeld(ServerLevel level, TornadoState t) {
        return HELD.containsKey(key(level, t));
    }

    /** {@link #HELD_PULL} while the tornado is being deflected, otherwise 1. */
    public static double heldFactor(ServerLevel level, TornadoState t) {
        return isHeld(level, t) ? HELD_PULL : 1.0;
    }

    /** Positions of all deflectors registered in this level. */
    public static List<BlockPos> positions(ServerLevel level) {
        // This returns a fresh list each call, empty when the level has no deflectors.
        List<BlockPos> out = new ArrayList<>();
        Map<Long, Entry> map = BY_LEVEL.get(level.dimension().identifier());
        if (map != null) for (Entry e : map.values()) out.add(e.pos);
        return out;
    }

    /**
     * Steer a tornado around every deflector in reach. Regular deflectors cannot move a
     * legendary tornado; they only show strain. A tornado held for longer than {@link #GRACE}
     * ticks slowly weakens.
     */
    public static void apply(WeatherManager wm, TornadoState t) {
        ServerLevel level = wm.level();
        Map<Long, Entry> map = BY_LEVEL.get(level.dimension().identifier());
        long k = key(level, t);
        // With no deflectors in this level, or a tornado in phase 0 that is not yet on the ground,
        // the held count is cleared so the grace period starts over.
        if (map == null || map.isEmpty() || (t.phase == 0 && !t.onGround())) {
            HELD.remove(k);
            return;
        }
        boolean held = false;
        for (Entry e : map.values()) {
            double dx0 = e.pos.getX() + 0.5, dz0 = e.pos.getZ() + 0.5;
            double r = radius(e.apex);
            // horizontal distance only
            double dx = t.x - dx0, dz = t.z - dz0;
            // The 1e-6 keeps dist nonzero, so the unit vector below stays finite when the tornado
            // sits exactly on the block centre.
            double dist = Math.sqrt(dx * dx + dz * dz) + 1e-6;

            // This branch never sets held, so a legendary tornado near only regular deflectors
            // never builds up a held count.
            if (t.isLegendary() && !e.apex) {
                // a regular deflector cannot push a legendary tornado, it only strains
                if (dist - t.coreRadius <= r * 1.02) strain(level, e, t, r);
                continue;
            }

            // the reach grows with the core, but by at least 2 blocks
            double edge = Math.max(2.0, t.coreRadius);
            // The 2% margin counts a tornado as held slightly beyond outer.
            if (dist - edge > r * 1.02) continue;
            held = true;
            double ux = dx / dist, uz = dz / dist;

            double speed = Math.hypot(t.vx, t.vz);
            double inner = INNER * r + edge;
            double outer = r + edge;
            double s = Noise.smoothstep(outer, inner, dist);  // falloff between the outer edge and the inner radius

            double s1 = 0.0, s2 = 0.0;
            // cancel the part of the velocity heading toward the deflector
            double inward = -(t.vx * ux + t.vz * uz);
            if (inward > 0) {
                s1 += ux * inward * s;
                s2 += uz * inward * s;
            }
            // bend the track sideways, around the deflector
            double side = Math.signum(ux * t.vz - uz * t.vx);
            // For a dead-centre approach, id parity picks the side, so the same tornado always
            // turns the same way.
            if (side == 0) side = (t.id & 1) == 0 ? 1.0 : -1.0;
            // The 0.05 floor still slides a stalled tornado. At s = 1 and speed 0.2 the slide is
            // 0.12 per tick.
            double slide = Math.max(speed, 0.05) * 0.60 * s * s;
            s1 += -uz * side * slide;
            s2 += ux * side * slide;
            // inside the inner radius, push straight out
            if (dist < inner) {
                // Example: 2 blocks inside inner gives 0.7. The push starts at 0.2 just inside and
                // is capped at 1.6 from 5.6 blocks deep.
                double rep = Math.min(1.6, (inner - dist) * 0.25 + 0.2);
                s1 += ux * rep;
                s2 += uz * rep;
            }
            // Deflectors are applied one after another, so nearby ones stack and later ones see
            // the moved position.
            t.x += s1; t.z += s2;
            t.vx += s1; t.vz += s2; // velocity too, so the push carries on
        }
        if (!held) { HELD.remove(k); return; }
        // HELD returns 0 for a missing key, so the first deflected tick stores 1.
        int h = HELD.get(k) + 1;
        HELD.put(k, h);
        // After GRACE, each tick multiplies wind by 0.9993. After another 1000 ticks that is about
        // 0.9993^1000 ≈ 0.50, so wind roughly halves.
        if (h > GRACE) {
            // held too long: the tornado slowly weakens and ages
            t.maxWind *= 0.9993f;
            t.peakWind *= 0.9993f;
            t.lifetime--;
        }
    }

    /**
     * Sparks, smoke and a buzz while a legendary tornado overwhelms a regular deflector; nearby
     * players get a warning at most every 200 ticks per deflector.
     */
    private static void strain(ServerLevel level, Entry e, TornadoState t, double r) {
        long now = level.getGameTime();
        BlockPos p = e.pos;

        // Particles appear every 8 ticks and the sound every 40, while the tornado stays in range.
        if (now % 8L == 0L) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX() + .5, p.getY() + 1.3, p.getZ() + .5, 10, 0.5, 0.5, 0.5, 0.35);
            level.sendParticles(ParticleTypes.SMOKE, p.getX() + .5, p.getY() + 1, p.getZ() + .5, 2, 0.3, .3, .3, 0.01);
        }
        if (now % 40L == 0L) {
            level.playSound(null, p, DDSounds.DEFLECTOR_STRAIN.get(), SoundSource.BLOCKS,
                    1.6f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        }

        long wk = p.asLong();
        int last = WARNED.get(wk);
        // A stored 0 is read as never warned. The throttle is keyed by block position alone, not
        // by level.
        if (now - last < 200L && last != 0) return;
        WARNED.put(wk, (int) now);

        // This counts every throttle pass, even when no player is in range.
        messagesSent++;
        String name = t.legendName() == null ? "legendary" : t.legendName();
        for (ServerPlayer pl : level.players()) {
            // The squared distance is compared with 64 squared, which avoids a square root.
            if (pl.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5) < 64.0 * 64.0) {
                pl.sendOverlayMessage(Component.translatable("message.dynamic_disasters.deflector_overwhelmed", name));
            }
        }
    }
}
