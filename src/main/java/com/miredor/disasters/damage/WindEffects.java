package com.miredor.disasters.damage;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.entity.DebrisEntity;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.registry.DDRegistries;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the wind cause-and-effect chain.
 *
 * Uses {@link Fields.Wind} from the live simulation:
 *
 *  - Loose props and mobs near strong straight winds are steered toward the wind
 *    velocity by a drag blend.
 *  - {@link TornadoPull} models the tornado's catch: entities in reach are drawn
 *    around the eye, lifted in the updraft, and flung out, with a cooldown before
 *    they can be lifted again.
 *  - Exposed living entities close to a tornado core take flying-debris damage.
 *
 * Also ticks {@link DamageEngine} against the same {@link WeatherManager}.
 */
public final class WindEffects {
    private WindEffects() {}

    /**
     * Shared scratch objects for every call across all levels. Each value is only valid until the
     * next call, so these methods must not run concurrently.
     */
    private static final Fields.Wind TMP = new Fields.Wind();
    private static final TornadoPull.Result RESULT = new TornadoPull.Result();

    /** Per-entity grab/fling memory, keyed by entity id. */
    private static final Int2ObjectOpenHashMap<TornadoPull.State> STATES = new Int2ObjectOpenHashMap<>();

    /**
     * A view over the live simulation that reports NO tornadoes, so the straight-wind
     * push samples the wind with the tornado columns removed.
     */
    private record WithoutTornadoes(WeatherManager m) implements WeatherView {
        @Override public List<SystemState> systems() { return m.systems(); }
        @Override public List<TornadoState> tornadoes() { return List.of(); }
        @Override public double time() { return m.time(); }
        @Override public long seed() { return m.seed(); }
        @Override public double backgroundU(double x, double z) { return m.backgroundU(x, z); }
        @Override public double backgroundV(double x, double z) { return m.backgroundV(x, z); }
    }

    public static void tick(ServerLevel level, WeatherManager m) {
        // Runs before the entityForces check, so disasters still deal their damage with entity
        // forces turned off.
        DamageEngine.tick(level, m);

        DDConfig.Server cfg = DDConfig.SERVER;
        if (!cfg.entityForces.get()) {
            return;
        }

        long now = level.getGameTime();
        // Each entity is moved at most once per tick. The first tornado box that contains it
        // claims it, and the straight-wind pass skips it. One pull call covers every column,
        // because compute loops over them all.
        IntOpenHashSet done = new IntOpenHashSet();

        // 1) Funnels grab whatever they reach, around their own eye.
        for (TornadoState t : m.tornadoes()) {
            if (!t.onGround()) {
                continue;
            }
            double reach = TornadoPull.reach(t);
            if (reach <= 0.0) {
                continue;
            }
            // Candidates: within reach horizontally, from just below the ground up to
            // the cloud base.
            AABB box = new AABB(t.x - reach, t.groundY - 8.0f, t.z - reach,
                    t.x + reach, t.cloudBaseY, t.z + reach);
            // The box is centred on t.x and t.z. compute checks the exact distance to the moving
            // column.
            for (Entity e : level.getEntities((Entity) null, box, WindEffects::affected)) {
                if (done.add(e.getId())) {
                    pull(level, m, e, now);
                }
            }
        }

        // Tell players with the client channel about nearby tornadoes.
        sendPullInfo(level, m, now);

        // Drop trackers for entities that stopped appearing in range.
        if (now % 200L == 0L && !STATES.isEmpty()) {
            // States unused for 200 ticks are swept every 200 ticks, so a stale state can last up
            // to about 400 ticks. Only pull refreshes lastUsed, and only for entities it actually
            // computes.
            STATES.int2ObjectEntrySet().removeIf(en -> en.getValue().lastUsed < now - 200L);
        }

        // 2) Other strong winds push entities around nearby players, sampled with the
        //    tornado columns removed. Entities already handled by a tornado are skipped.
        if (now % 2L == 0L) {
            // Built lazily, at most once per tick, and only when some system is windy.
            WithoutTornadoes calm = null;
            for (SystemState s : m.systems()) {
                boolean windy = s.kind == SystemKind.DOWNBURST
                        || s.kind == SystemKind.TROPICAL_CYCLONE
                        || s.kind == SystemKind.BLIZZARD
                        || s.kind == SystemKind.SANDSTORM
                        || s.has(SystemState.FLAG_DERECHO)
                        || s.has(SystemState.FLAG_BOW_ECHO)
                        || (s.kind == SystemKind.STORM_CELL && s.precip > 0.6f && s.intensity > 0.7f);
                if (!windy) {
                    continue;
                }
                if (calm == null) {
                    calm = new WithoutTornadoes(m);
                }
                for (ServerPlayer p : level.players()) {
                    // Skip players too far from this system to feel it.
                    double reach = s.radius * 2.0f + s.length + 50.0f;
                    // Example: a radius of 100 and a length of 0 give a 250-block reach. It is
                    // compared squared to avoid a square root.
                    if (s.distSq(p.getX(), p.getZ()) > reach * reach) {
                        continue;
                    }
                    // Boxes around several players may overlap, and the done set keeps each entity
                    // to one push. This pass runs on even ticks only, so each push's drag blend
                    // lands every other tick.
                    AABB box = p.getBoundingBox().inflate(40.0, 20.0, 40.0);
                    for (Entity e : level.getEntities((Entity) null, box, WindEffects::affected)) {
                        if (done.add(e.getId())) {
                            push(level, calm, e);
                        }
                    }
                }
            }
        }
    }

    private static boolean affected(Entity e) {
        if (!e.isAlive() || e.isSpectator()) {
            return false;
        }
        if (e instanceof LightningBolt || e instanceof Marker || e instanceof DebrisEntity) {
            return false;
        }
        // Passengers are skipped; only the mount is moved.
        if (e.isPassenger()) {
            return false;
        }
        // Creative and flying players are left alone.
        if (e instanceof Player p && (p.isCreative() || p.getAbilities().flying)) {
            return false;
        }
        // Entities with no gravity are skipped, except projectiles.
        if (e.isNoGravity() && !(e instanceof Projectile)) {
            // Projectiles pass this check even without gravity.
            return false;
        }
        return e instanceof LivingEntity || e instanceof ItemEntity
                || e instanceof FallingBlockEntity || e instanceof Projectile
                || e instanceof VehicleEntity || e instanceof ArmorStand;
    }

    /** Drag per tick toward the wind — lower for heavier/larger things. */
    private static double drag(Entity e) {
        double k;
        if (e instanceof ItemEntity) {
            k = 0.22;
        } else if (e instanceof Projectile) {
            k = 0.12;
        } else if (e instanceof FallingBlockEntity) {
            k = 0.05;
        } else if (e instanceof VehicleEntity) {
            k = 0.03;
        } else if (e instanceof Player) {
            k = 0.075;
        } else {
            // The default drag scales with bounding-box volume. A 0.6 × 1.95 mob gets about 0.076,
            // close to the player's 0.075. Larger volumes get less, clamped to 0.015..0.16.
            double size = Math.max(0.15, e.getBbWidth() * e.getBbWidth() * e.getBbHeight());
            k = Math.max(0.015, Math.min(0.16, 0.08 * Math.pow(0.6 / size, 0.35)));
        }
        return k;
    }

    /** Mass factor (1 = player) the funnel's drive scales by. */
    public static double mass(Entity e) {
        // Larger values mean more easily moved. Items get 2.5 (2.93 before the cap), projectiles
        // 1.6, falling blocks about 0.67 and vehicles 0.4.
        return Math.max(0.2, Math.min(2.5, drag(e) / 0.075));
    }

    /** Whether a player's client has the PullInfo channel and moves itself. */
    private static boolean selfMoving(Entity e) {
        // The null check covers players without a live connection.
        return e instanceof ServerPlayer sp && sp.connection != null
                && sp.connection.hasChannel(DDPayloads.PullInfo.TYPE);
    }

    /**
     * Throttled, per-player (staggered) update of {@link DDPayloads.PullInfo}. Only
     * sent to players with the channel and only while near a grounded tornado.
     */
    private static void sendPullInfo(ServerLevel level, WeatherManager m, long now) {
        if (m.tornadoes().isEmpty()) {
            return;
        }
        for (ServerPlayer p : level.players()) {
            // Adding the id staggers players across the five-tick cycle, so their packets are
            // spread over different ticks.
            if ((now + p.getId()) % 5L != 0L || !selfMoving(p)) {
                continue;
            }
            double damp = heldFactorNear(level, m, p.getX(), p.getZ()); // -1 = not near any tornado → send nothing
            if (damp >= 0.0) {
                float exposure = Shelter.exposure(level, p);
                PacketDistributor.sendToPlayer(p, new DDPayloads.PullInfo(exposure,
                        (float) (damp * DDConfig.SERVER.entityForceScale.get())));
            }
        }
    }

    /** The largest held factor among grounded tornadoes within 1.3 × reach of (x, z); -1 with none. */
    private static double heldFactorNear(ServerLevel level, WeatherManager m, double x, double z) {
        double damp = -1.0;
        for (TornadoState t : m.tornadoes()) {
            double reach = TornadoPull.reach(t) * 1.3;
            if (reach > 0.0 && t.onGround() && t.distSq(x, z) < reach * reach) {
                damp = Math.max(damp, Deflectors.heldFactor(level, t));
            }
        }
        return damp;
    }

    private static void pull(ServerLevel level, WeatherManager m, Entity e, long now) {
        float exposure = Shelter.exposure(level, e);
        // A self-moving player's client applies the pull itself.
        boolean self = selfMoving(e);
        // Self-moving players, and entities at 0.02 exposure or less, get no server-side pull and
        // no state refresh. They can still take debris damage below.
        if (!self && exposure > 0.02f) {
            TornadoPull.State st = STATES.get(e.getId());
            if (st == null) {
                st = new TornadoPull.State();
                STATES.put(e.getId(), st);
            }
            st.lastUsed = now;

            // Held tornadoes weaken the pull by their held factor.
            // The factor of the tornadoes near the entity applies, as on the client channel; with
            // none that close, the pull is not weakened.
            double damp = heldFactorNear(level, m, e.getX(), e.getZ());
            if (damp < 0.0) {
                damp = 1.0;
            }
            double scale = DDConfig.SERVER.entityForceScale.get();
            boolean crouching = e instanceof Player p && p.isShiftKeyDown();
            // Sampled at the mid-height of the bounding box. The force scale and the held factor
            // enter through the mass argument, so they scale the drift linearly and the lift
            // height and speed through their mass terms.
            TornadoPull.compute(m, e.getX(), e.getY() + e.getBbHeight() * 0.5,
                    e.getZ(), e.onGround(), crouching, mass(e) * scale * damp, exposure, st, RESULT);

            if (RESULT.active) {
                Vec3 nv = TornadoPull.apply(e.getDeltaMovement(), RESULT, e.onGround());
                // No further upward motion more than 70 blocks above the ground.
                double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        e.getBlockX(), e.getBlockZ());
                // Only upward speed is zeroed here.
                if (e.getY() - ground > 70.0 && nv.y > 0.0) {
                    nv = new Vec3(nv.x, 0.0, nv.z);
                }
                e.setDeltaMovement(nv);
                // needsSync sends the new velocity to clients.
                e.needsSync = true;
            }
        }

        // Flying-debris damage for exposed living entities near the first qualifying
        // tornado core.
        if (e instanceof LivingEntity le && exposure > 0.3f) {
            // The damage radius is 1.8 core radii and at least 14.4 blocks. The break below ends
            // the loop at the first core in range, whether or not the roll hits.
            for (TornadoState t : m.tornadoes()) {
                if (!t.onGround()) {
                    continue;
                }
                // Held tornadoes deal no debris damage.
                if (Deflectors.isHeld(level, t)) {
                    continue;
                }
                double d2 = t.distSq(e.getX(), e.getZ());
                double r = Math.max(8f, t.coreRadius) * 1.8;
                if (d2 > r * r) {
                    continue;
                }
                // Damage chance and amount grow with the local wind above 45.
                double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        e.getBlockX(), e.getBlockZ());
                Fields.Wind w = Fields.wind(m, e.getX(), e.getY() + e.getBbHeight() * 0.5,
                        e.getZ(), ground, TMP);
                double v = w.horizontal();
                RandomSource random = level.getRandom();
                // Example: a wind of 87 at full exposure gives a 10% chance per tick, and a wind
                // of 88 deals 4 × debrisImpactDamage.
                if (v > 45.0 && random.nextDouble() < (v - 45.0) / 420.0 * exposure) {
                    float dmg = (float) ((v - 40.0) / 12.0
                            * DDConfig.SERVER.debrisImpactDamage.get());
                    le.hurtServer(level, level.damageSources().source(DDRegistries.FLYING_DEBRIS), dmg);
                }
                break;
            }
        }
    }

    /**
     * Steer an entity toward the wind velocity via a capped drag blend. Upward push
     * only in strong winds with a real updraft.
     */
    private static void push(ServerLevel level, WeatherView view, Entity e) {
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                e.getBlockX(), e.getBlockZ());
        Fields.Wind w = Fields.wind(view, e.getX(), e.getY() + e.getBbHeight() * 0.5,
                e.getZ(), ground, TMP);
        double v = w.horizontal();
        // This calm check uses the view passed in, which for the straight-wind pass has the
        // tornado columns removed.
        if (v < 14.0 && w.w < 6.0) {
            return; // calm — don't dampen normal motion
        }
        float exposure = Shelter.exposure(level, e);
        // Crouching players catch less wind.
        if (e instanceof Player p && p.isShiftKeyDown()) {
            exposure *= 0.55f;
        }
        if (exposure <= 0.02f) {
            return;
        }
        double scale = DDConfig.SERVER.entityForceScale.get();
        // Drag ramps in with wind speed: half at 32 and full from 52.
        double k = drag(e) * exposure * scale * Math.min(1.0, (v - 12.0) / 40.0);

        // A wind of 40 becomes 2 blocks per tick.
        Vec3 wind = new Vec3(w.u, w.w, w.v).scale(0.05); // wind units to blocks/tick
        Vec3 vel = e.getDeltaMovement();
        Vec3 rel = wind.subtract(vel);
        // Each call moves the velocity a fraction k of the way toward the wind, so it never
        // overshoots the wind while k stays at or below 1.
        double dx = rel.x * k;
        double dz = rel.z * k;
        double dy = 0.0;
        // on the ground, weaker winds push less
        if (e.onGround() && v < 34.0) {
            dx *= 0.35;
            dz *= 0.35;
        }
        // uplift only with a real updraft in strong wind
        if (w.w > 4.0 && v > 38.0) {
            // Eases the vertical speed toward the updraft. It also adds a small lift of up to 0.02
            // × exposure, growing from a wind of 38 to 78.
            dy = (w.w * 0.05 - vel.y) * k * 0.9
                    + 0.02 * exposure * Math.min(1.0, (v - 38.0) / 40.0);
        }

        Vec3 nv = new Vec3(vel.x + dx, vel.y + dy, vel.z + dz);
        // Cap horizontal speed.
        double hs = Math.sqrt(nv.x * nv.x + nv.z * nv.z);
        if (hs > 2.4) {
            nv = new Vec3(nv.x / hs * 2.4, nv.y, nv.z / hs * 2.4);
        }
        // No upward motion more than 70 blocks above the ground; vertical speed capped at 1.
        double aboveGround = e.getY() - ground;
        if (aboveGround > 70.0 && nv.y > 0.0) {
            nv = new Vec3(nv.x, 0.0, nv.z);
        }
        nv = new Vec3(nv.x, Math.min(1.0, nv.y), nv.z);
        e.setDeltaMovement(nv);
        e.needsSync = true;
    }
}
