/*
 * Starts fire whirls from large, intense wildfire systems, then drives each live one: a rolling
 * fuel estimate, ground ignition, downwind spot fires, and burning and swirling of living entities
 * inside the funnel. Each fire block it places goes into one shared queue, which sets how many
 * more it may light and is pruned as fires go out or unload. Genesis runs at tick 50 of every 100.
 * Fuel is sampled every 10 ticks per whirl. Burning happens only near players, while phase is
 * below 3 and burn is above 0.05.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.TornadoLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

/**
 * Firenados: spawned from large, intense wildfires; they measure the fuel around them, set
 * fires and ignite and swirl nearby entities.
 */
public final class FireWhirls {

    private FireWhirls() {}

    /** Fire blocks this feature lit; counted against the fire cap. */
    private static final ArrayDeque<Long> OURS = new ArrayDeque<>();

    /**
     * Called every tick by the effects dispatcher, before any of the per-tornado work in the loop
     * below.
     */
    static void tick(ServerLevel level, WeatherManager wm) {
        long gt = level.getGameTime();
        if (gt % 100L == 50L) genesis(level, wm);

        boolean active = false;
        for (TornadoState t : wm.tornadoes()) if (t.isFirenado()) { active = true; break; }
        // With no firenado alive the tracked set is emptied, so the cap starts from zero for the
        // next whirl; fires already placed stay in the world.
        if (!active) { OURS.clear(); return; }

        if (gt % 10L == 0L) { // prune the tracked set to fires that still exist
            Iterator<Long> it = OURS.iterator();
            while (it.hasNext()) {
                BlockPos p = BlockPos.of(it.next());
                // Positions in unloaded chunks are dropped as well, so the cap counts only fires
                // that can be checked as still burning.
                if (!level.isLoaded(p) || !level.getBlockState(p).is(BlockTags.FIRE)) it.remove();
            }
        }

        RandomSource rng = wm.random();
        for (TornadoState t : wm.tornadoes()) {
            if (!t.isFirenado()) continue;
            // Adding the id staggers sampling across whirls; for example, id 3 samples when the
            // game time ends in 7.
            if ((gt + t.id) % 10L == 0L) measureFuel(level, t, rng);
            // Beyond 200 blocks horizontally from every player, a whirl still has its fuel
            // measured but lights nothing and moves no entities.
            if (!nearPlayer(level, t.x, t.z, 200)) continue;
            if (t.phase >= 3 || !(t.burn > 0.05f)) continue;
            burnGround(level, wm, t, rng, gt);
            if ((gt + t.id) % 4L == 0L) entities(level, t, rng);
        }
    }

    // ---- genesis -------------------------------------------------------------------------------

    private static void genesis(ServerLevel level, WeatherManager wm) {
        // At most one firenado starts per call: the first wildfire that qualifies, wins its roll
        // and yields a burning spot gets it, and the method returns.
        DDConfig.Server c = DDConfig.SERVER;
        double chance = c.firenadoChance.get();
        if (chance <= 0 || !c.tornadoes.get() || !c.wildfires.enabled.get()) return;
        if (wm.tornadoes().size() >= c.maxSimultaneousTornadoes.get()) return;

        RandomSource rng = wm.random();
        for (SystemState sys : wm.systems()) {
            // A wildfire qualifies only with intensity of at least 0.45, radius of at least 30 and
            // no tornado already tied to it.
            if (sys.kind != SystemKind.WILDFIRE || sys.intensity < 0.45f || sys.radius < 30f) continue;
            if (wm.tornadoCount(sys.id) > 0) continue;
            if (!nearPlayer(level, sys.x, sys.z, sys.radius + 200)) continue;

            double bgSpeed = Math.hypot(wm.backgroundU(sys.x, sys.z), wm.backgroundV(sys.x, sys.z));
            double size = Math.min(1.0, sys.radius / 120.0);
            // With background wind 5, shear = 0.6 + 0.4 × 0.5 = 0.8; at 10 or more it stays at 1.
            double shear = 0.6 + 0.4 * Math.min(1.0, bgSpeed / 10.0); // stronger wind, more likely
            // Per-minute chance -> per-100-tick roll.
            double p = chance * (1.0 / 12.0) * (double) sys.intensity * size * shear;
            // Example: chance 1.0, intensity 0.6, radius 60 (size 0.5) and shear 0.8 give p = 1/12
            // × 0.6 × 0.5 × 0.8 = 0.02 per roll.
            if (rng.nextDouble() >= p) continue;

            BlockPos spot = burningSpot(level, sys, rng);
            if (spot == null) continue;
            TornadoLogic.createFirenado(wm, spot.getX() + 0.5, spot.getZ() + 0.5, sys, rng, null);
            return;
        }
    }

    /** A burning block near the fire's edge, roughly along its heading, or null if none is found. */
    private static BlockPos burningSpot(ServerLevel level, SystemState sys, RandomSource rng) {
        // Up to 24 random probes in a 252-degree arc centred on the fire's heading, at 55% to 105%
        // of its radius; probes in unloaded chunks are skipped rather than loaded.
        for (int t = 0; t < 24; t++) {
            double a = atan2(sys.dirZ, sys.dirX) + (rng.nextDouble() - 0.5) * PI * 1.4;
            double rr = sys.radius * (0.55 + rng.nextDouble() * 0.5);
            int x = (int) Math.floor(sys.x + cos(a) * rr);
            int z = (int) Math.floor(sys.z + sin(a) * rr);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            // Fire may sit at the heightmap top or up to two blocks below it, so three heights are
            // tried.
            for (int dy = 0; dy >= -2; dy--) {
                if (level.getBlockState(top.above(dy)).is(BlockTags.FIRE)) return top.above(dy);
            }
        }
        return null;
    }
    // ---- fuel ----------------------------------------------------------------------------------

    /** Smoothed 0..1 fuel estimate sampled around the core. */
    private static void measureFuel(ServerLevel level, TornadoState t, RandomSource rng) {
        int bx = (int) Math.floor(t.x), bz = (int) Math.floor(t.z);
        // When the core's chunk is not loaded, the estimate decays by 2% instead of being sampled.
        if (!level.hasChunk(bx >> 4, bz >> 4)) { t.p_fuel *= 0.98f; return; }
        double reach = t.coreRadius * 2.5 + 6;
        double score = 0; int samples = 14;
        for (int i = 0; i < samples; i++) {
            // Taking the square root of the uniform draw spreads samples evenly over the disc's
            // area instead of bunching them at the centre.
            double rr = sqrt(rng.nextDouble()) * reach;
            double a = rng.nextDouble() * PI * 2;
            int x = (int) Math.floor(t.x + cos(a) * rr), z = (int) Math.floor(t.z + sin(a) * rr);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            BlockState at = level.getBlockState(top), floor = level.getBlockState(top.below());
            if (at.is(BlockTags.FIRE) || floor.is(BlockTags.FIRE) || floor.is(Blocks.LAVA) || floor.is(Blocks.MAGMA_BLOCK)) {
                score += 1.0; continue; // existing fire = peak fuel
            }
            // A flammable block under the open top scores 0.6; otherwise flammable cover at the
            // top itself scores 0.45.
            if (flammable(level, top.below(), floor)) score += 0.6;
            else if (!at.isAir() && flammable(level, top, at)) score += 0.45; // flammable cover on the surface
        }
        // Dividing by half the sample count (7) means half the samples reading as fire already
        // saturate the target; seven samples at 0.6 give 4.2 / 7 = 0.6.
        double target = Math.min(1.0, score / (samples * 0.5));
        // Moves 30% of the way toward the target on each sample; from 0.2 toward 0.6 it becomes
        // 0.32.
        t.p_fuel += (float) (((target) - t.p_fuel) * 0.3);
    }

    private static boolean flammable(ServerLevel level, BlockPos pos, BlockState state) {
        // Leaves count as fuel even when the block reports no flammability for that face.
        return !state.isAir() && (state.isFlammable(level, pos, Direction.UP) || state.is(BlockTags.LEAVES));
    }

    // ---- burn model ----------------------------------------------------------------------------

    private static boolean mayBurnBlocks(ServerLevel level) {
        DDConfig.Server c = DDConfig.SERVER;
        return c.wildfires.enabled.get() && c.wildfires.damage.get();
    }

    private static int cap() {
        // Half the configured fire-block limit, but never below 24; a limit of 100 gives 50, and a
        // limit of 30 gives 24.
        return Math.max(24, DDConfig.SERVER.maxFireBlocks.get() / 2);
    }

    private static void burnGround(ServerLevel level, WeatherManager wm, TornadoState t, RandomSource rng, long gt) {
        if (!mayBurnBlocks(level)) return;

        // 1) Ignite the ground under and around the core.
        if ((gt + t.id) % 3L == 0) {
            // One to four tries, scaling with burn: at burn 0.5, round(1.5) = 2 plus 1 gives 3.
            // The loop stops early once the tracked set reaches the cap.
            int tries = 1 + Math.round(3 * t.burn);
            for (int i = 0; i < tries && OURS.size() < cap(); i++) {
                // Points fall within 1.3 core radii plus 1.5. Only those inside 0.7 radii plus 1
                // may consume the floor block, with chance 0.35 × burn.
                double rr = sqrt(rng.nextDouble()) * (t.coreRadius * 1.3 + 1.5);
                double a = rng.nextDouble() * PI * 2;
                boolean core = rr < t.coreRadius * 0.7 + 1;
                ignite(level, wm, t, t.x + cos(a) * rr, t.z + sin(a) * rr,
                        core && rng.nextFloat() < 0.35f * t.burn, false);
            }
        }

        // 2) Spot fires: embers thrown downwind, or in a random direction when calm.
        int every = Math.max(6, Math.round(22 - 14 * t.burn));
        // The interval shrinks from 22 ticks at burn 0 to 8 at burn 1 and never goes under 6; the
        // id × 7 offset staggers whirls.
        if ((gt + t.id * 7L) % every == 0 && OURS.size() < cap()) {
            double u = wm.backgroundU(t.x, t.z), v = wm.backgroundV(t.x, t.z);
            double dir = atan2(v, u) + (rng.nextDouble() - 0.5) * toRadians(70);
            if (Math.hypot(u, v) < 1.5) dir = rng.nextDouble() * PI * 2;
            // Embers land beyond the core, 8 to 30 blocks out at burn 0 and up to 75 at burn 1.
            double dist = t.coreRadius + 8 + rng.nextDouble() * (22 + 45f * t.burn);
            ignite(level, wm, t, t.x + cos(dir) * dist, t.z + sin(dir) * dist, false, true);
        }
    }

    private static void ignite(ServerLevel level, WeatherManager wm, TornadoState t,
                               double x, double z, boolean consume, boolean ember) {
        // Each check below returns before any block is read or changed: unloaded chunk, rain,
        // height far from the tornado's ground, the game's fire-spread rule, protected area.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) return;
        if (Fields.precip(wm, x, z) > 0.15) return; // no ignition under rain
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(bx, 0, bz));
        if (abs(top.getY() - t.groundY) > 24) return; // skip spots far above or below the tornado's ground
        if (!level.canSpreadFireAround(top)) return;
        if (Protection.areaProtected(level, top)) return;

        BlockState at = level.getBlockState(top);
        BlockPos below = top.below();
        BlockState floor = level.getBlockState(below);
        if (ember) level.sendParticles(ParticleTypes.LAVA, x, top.getY() + 0.3, z, 2, 0.3, 0.1, 0.3, 0);

        // A replaceable, flammable surface block is overwritten by fire in place and counts as
        // both burned and started.
        if (!at.isAir() && at.canBeReplaced() && at.isFlammable(level, top, Direction.UP)
                && !Protection.protectedBlock(level, top, at)) {
            if (placeFire(level, top)) {
                t.p_blocksBurned++;
                t.p_firesStarted++;
            }
        } else if (at.isAir() && flammable(level, below, floor)
                && !Protection.protectedBlock(level, below, floor)) {
            // Consuming removes a floor block with flammability of 30 or more and lights its
            // space; block-entity holders and TNT are never removed and get fire on top instead.
            if (consume && !floor.hasBlockEntity() && !floor.is(Blocks.TNT)
                    && floor.getFlammability(level, below, Direction.UP) >= 30) {
                level.removeBlock(below, false);
                t.p_blocksBurned++;
                if (placeFire(level, below)) t.p_firesStarted++;
            } else if (placeFire(level, top)) t.p_firesStarted++;
        }
    }

    private static boolean placeFire(ServerLevel level, BlockPos pos) {
        BlockState fire = BaseFireBlock.getState(level, pos);
        if (!fire.canSurvive(level, pos)) return false;
        // Flags 11 combine neighbour updates, client sync and immediate re-render.
        if (level.setBlock(pos, fire, 11)) {
            // Only fires that were actually placed are tracked, so the cap counts real blocks.
            OURS.add(pos.asLong());
            return true;
        }
        return false;
    }

    // ---- entities in the funnel ----------------------------------------------------------------

    private static void entities(ServerLevel level, TornadoState t, RandomSource rng) {
        double reach = t.coreRadius * 1.6 + 2.5;
        // The box reaches 1.6 core radii plus 2.5 sideways. Vertically it runs from 3 below ground
        // up to half the ground-to-cloud gap, at least 4 and at most 40 blocks.
        double top = t.groundY + Math.min(40, Math.max(8, t.cloudBaseY - t.groundY) * 0.5);
        AABB box = new AABB(t.x - reach, t.groundY - 3, t.z - reach, t.x + reach, top, t.z + reach);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (e.isSpectator()) continue;
            if (e instanceof ServerPlayer sp && sp.isCreative()) continue;
            double dx = t.x - e.getX(), dz = t.z - e.getZ();
            double d = sqrt(dx * dx + dz * dz) + 0.001;
            // The box corners lie outside the circular reach, so those entities are skipped.
            if (d > reach) continue;
            // k falls linearly to 0 at the reach edge and scales with burn: at half reach it is
            // 0.5 with burn 1 and 0.125 with burn 0.
            double k = (1 - d / reach) * (0.25 + 0.75 * t.burn);

            // Ignition chance runs from 0.4 at the edge up to 1.0 where k is 1; entities that are
            // fire-immune, wet or in rain never ignite.
            if (!e.fireImmune() && !e.isInWaterOrRain() && rng.nextFloat() < 0.4f + 0.6f * (float) k) {
                e.igniteForSeconds(3.0f + 5.0f * t.burn);
            }
            // Pull toward the center, swirl with the rotation and lift a little.
            if (d > 0.8) {
                // The inward pull is 0.05k per call, plus a sideways swirl of 0.6 times that in
                // the rotSign direction and a lift of 0.03k.
                double pull = 0.05 * k;
                Vec3 mv = e.getDeltaMovement();
                e.setDeltaMovement(mv.x + (dx / d) * pull - (dz / d) * pull * 0.6 * t.rotSign,
                        mv.y + 0.03 * k,
                        mv.z + (dz / d) * pull + (dx / d) * pull * 0.6 * t.rotSign);
                // Marks the changed motion to be sent to clients.
                e.needsSync = true;
            }
        }
    }

    /**
     * Compares squared horizontal distances, so no square root is taken and height is ignored.
     */
    private static boolean nearPlayer(ServerLevel level, double x, double z, double dist) {
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            if (dx * dx + dz * dz < dist * dist) return true;
        }
        return false;
    }
}
