package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.Tsunami;
import com.miredor.disasters.sim.WeatherAccess;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.flood.FloodField;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Flood and sea water from the weather simulation: surface heights, entity
 * fluid interaction, flow, swimming resistance, air loss and watertightness
 * checks.
 */
public final class FloodWater {
    private FloodWater() {}

    /** The server or client weather view for the level. */
    static @Nullable WeatherView view(Level level) {
        return level instanceof ServerLevel sl ? WeatherManager.get(sl) : WeatherAccess.clientViews.apply(level);
    }

    /**
     * Water surface height over the point: the highest active flood surface or
     * sea water level above {@code y}, or NaN when the point is not under water.
     */
    public static double surfaceOver(Level level, double x, double y, double z) {
        WeatherView view = view(level);
        if (view == null || !view.hasWater()) return Double.NaN;
        return surfaceAt(level, view, x, y, z);
    }

    /** Highest flood or sea surface above the point, skipping sealed columns. */
    private static double surfaceAt(Level level, WeatherView view, double x, double y, double z) {
        double best = Double.NaN;
        FloodField field = view.floodField();
        if (field != null) for (SystemState s : view.systems()) {
            if (s.kind != SystemKind.FLOOD) continue;
            double h = field.surface(s.id, x, z);
            if (Double.isNaN(h) || y >= h) continue;
            if (!Double.isNaN(best) && h <= best) continue;
            double floor = field.floor(s.id, x, z);
            // Points more than half a block below the flood floor are outside it.
            if (!Double.isNaN(floor) && y < floor - 0.5) continue;
            // Coarse flood cells: skip columns walled off from the water.
            if (field.cellSize(s.id) > 2 && sealed(level, BlockPos.containing(x, y, z), h)) continue;
            best = h;
        }
        // Sea water counts only below the sea level, above any flood surface found, and where the
        // column is not sealed.
        double sea = Fields.seaWaterLevel(view, x, z, level.getSeaLevel());
        if (!Double.isNaN(sea) && y < sea && (Double.isNaN(best) || sea > best)
                && !sealed(level, BlockPos.containing(x, y, z), sea)) best = sea;
        return best;
    }

    /**
     * Registers flood water on the entity's water tracker and applies the flood
     * current. Returns true when the entity is in flood or sea water.
     */
    public static boolean apply(EntityFluidInteraction fluids, Entity e) {
        Level level = e.level();
        WeatherView view = view(level);
        if (view == null || !view.hasWater()) return false;
        if (e.isSpectator()) return false;
        double feet = e.getBoundingBox().minY;
        double surface = surfaceAt(level, view, e.getX(), feet, e.getZ());
        if (Double.isNaN(surface)) return false;
        EntityFluidInteraction.Tracker water = fluids.getOrCreateTrackerFor(Fluids.WATER.builtInRegistryHolder());
        double depth = surface - feet;
        // Only ever raises the tracker, so a deeper value already recorded is kept. The eyesInside
        // flag is likewise only set, never cleared.
        if (depth > water.height) water.height = depth;
        if (e.getEyeY() <= surface) water.eyesInside = true;
        if (e.isPushedByFluid() && !(e instanceof Player pl && pl.getAbilities().flying)) {
            Vec3 flow = flowAt(view, e.getX(), e.getZ());
            carry(e, flow, depth);
            // Swimming resistance applies only to living entities whose feet and eye blocks hold
            // no vanilla fluid.
            if (e instanceof LivingEntity && floodOnly(level, e)) rough(view, e, depth, flow);
        }
        return true;
    }

    /** Pushes e along the flow direction until it moves at 0.8 (living) or 0.95 (others) of the flow speed. */
    private static void carry(Entity e, Vec3 flow, double depth) {
        double speed = Math.sqrt(flow.x * flow.x + flow.z * flow.z);
        if (speed < 1.0E-4) return;
        double dx = flow.x / speed;
        double dz = flow.z / speed;
        Vec3 v = e.getDeltaMovement();
        double along = v.x * dx + v.z * dz;
        double want = speed * (e instanceof LivingEntity ? 0.8 : 0.95);
        if (along >= want) return;
        // Gentle catch-up, scaled by depth up to one block.
        double push = Math.min(want - along, speed * 0.25 + 0.01) * 0.35 * Math.min(1.0, depth);
        e.addDeltaMovement(new Vec3(dx * push, 0, dz * push));
    }

    /** No vanilla fluid in the entity's feet or eye blocks. */
    public static boolean floodOnly(Level level, Entity e) {
        return level.getFluidState(e.blockPosition()).isEmpty()
                && level.getFluidState(BlockPos.containing(e.getX(), e.getEyeY(), e.getZ())).isEmpty();
    }

    /** Are the entity's eyes under flood water (and not in vanilla fluid)? */
    public static boolean eyesInFlood(Entity e) {
        Level level = e.level();
        return !Double.isNaN(surfaceOver(level, e.getX(), e.getEyeY(), e.getZ())) && floodOnly(level, e);
    }

    /** Is there a water surface over the point {@code above} blocks over the entity's position? */
    public static boolean submergedAt(Entity e, double above) {
        return !Double.isNaN(surfaceOver(e.level(), e.getX(), e.getY() + above, e.getZ()));
    }

    /**
     * Swimming resistance in flood water: damps the entity's flow-relative
     * velocity by the configured swim speed and adds noise cross-currents and a
     * slight downward pull, both growing with depth. A swim speed of 1.0
     * switches this off.
     */
    private static void rough(WeatherView view, Entity e, double depth, Vec3 flow) {
        // Falls back to 0.65 while the server config is not loaded.
        double speed = DDConfig.SERVER_SPEC.isLoaded() ? DDConfig.SERVER.floodSwimSpeed.get() : 0.65;
        if (speed >= 0.999) return;
        // Share of flow-relative velocity kept each tick. Speed 0.65 keeps 0.65 / 0.685 ≈ 0.95,
        // 1.0 keeps all of it, and 0 keeps none.
        double keep = speed / (0.1 + 0.9 * speed);
        Vec3 v = e.getDeltaMovement();
        double current = flow.length();
        double carried = 0.8;
        // Velocity relative to the carried part of the flow.
        double wx = v.x - flow.x * carried;
        double wz = v.z - flow.z * carried;
        double hard = 1.0 - speed;
        double deep = Noise.clamp((depth - 0.6) / 1.2, 0.0, 1.0); // none at the surface, full from 1.8 blocks deep
        double t = view.time() / 28.0;
        // Churn ranges from 0.012 to 0.062, scaled by hard and deep. The current term saturates at
        // a flow length of 0.25.
        double churn = (0.012 + 0.05 * Math.min(1.0, current * 4.0)) * hard * deep;
        double ex = Noise.value2(view.seed() + 31, e.getX() / 9.0 + t, e.getZ() / 9.0) * churn;
        double ez = Noise.value2(view.seed() + 47, e.getX() / 9.0, e.getZ() / 9.0 - t) * churn;
        double sink = -0.012 * hard * deep;
        e.setDeltaMovement(flow.x * carried + wx * keep + ex, v.y + sink,
                flow.z * carried + wz * keep + ez);
    }

    /**
     * Air loss with the eyes under flood water: the normal cost times the
     * configured multiplier (fractions spread over ticks), capped at the
     * remaining air supply.
     */
    public static int airCost(LivingEntity e, int normal) {
        if (normal <= 0 || e.getAirSupply() <= 0 || !eyesInFlood(e)) return normal;
        double mult = DDConfig.SERVER.floodAirLoss.get();
        int whole = (int) Math.floor(mult);
        double part = mult - whole;
        // Adds one extra unit on a fraction part of the ticks. For a multiplier of 1.5, every
        // other tick costs 2× and the rest 1×, averaging 1.5×.
        int extra = part > 0 && Math.floor((e.tickCount + 1) * part) > Math.floor(e.tickCount * part) ? 1 : 0;
        // Never takes more air than the entity has left.
        return Math.min(e.getAirSupply(), normal * (whole + extra));
    }

    /** Resets the boat's fall distance while it sits on water. */
    public static void floatBoat(AbstractBoat boat) {
        if (boat.fallDistance > 0 && !Double.isNaN(surfaceOver(boat.level(), boat.getX(), boat.getY() - 0.3, boat.getZ()))) boat.resetFallDistance();
    }

    /**
     * Flood or sea surface over the boat's bottom, or NaN when the bottom is not under water.
     */
    public static double boatWaterLevel(AbstractBoat boat) {
        return surfaceOver(boat.level(), boat.getX(), boat.getBoundingBox().minY, boat.getZ());
    }

    /** Per-thread scratch buffer for flood flow samples. */
    private static final ThreadLocal<double[]> FLOW_TMP = ThreadLocal.withInitial(() -> new double[2]);

    /** Horizontal water flow at the column from floods, tsunamis and tropical cyclones. */
    public static Vec3 flowAt(WeatherView view, double x, double z) {
        double fx = 0, fz = 0;
        FloodField field = null;
        double floodTop = Double.NEGATIVE_INFINITY; // only the highest flood surface's flow counts
        double floodFx = 0, floodFz = 0;
        for (SystemState s : view.systems()) {
            switch (s.kind) {
                case FLOOD, TSUNAMI, TROPICAL_CYCLONE -> {}
                default -> { continue; }
            }
            double dx = x - s.x, dz = z - s.z;
            // Distance is clamped to at least 1 to avoid dividing by zero at a system's centre.
            double d = Math.max(1, Math.sqrt(dx * dx + dz * dz));
            switch (s.kind) {
                case FLOOD -> {
                    // break leaves only the switch, so a level without a flood field just skips
                    // this system. The field is fetched once and reused.
                    if (field == null && (field = view.floodField()) == null) break;
                    double[] f = FLOW_TMP.get();
                    double surface = field.surface(s.id, x, z);
                    if (!Double.isNaN(surface) && surface > floodTop && field.flow(s.id, x, z, f)) {
                        // Flood flow replaces, rather than adds to, any earlier flood's flow, so
                        // only the highest surface's current applies.
                        floodTop = surface; floodFx = f[0] / 20; floodFz = f[1] / 20;
                    }
                }
                case TSUNAMI -> {
                    double k = Tsunami.current(s, view, d) * s.intensity;
                    // Tsunami current pushes radially away from the system's position.
                    fx += dx / d * k; fz += dz / d * k;
                }
                default -> {
                    double rmw = Math.max(20f, s.p1);
                    // Applies only when p3 exceeds 25 and the column lies within 5 × max(20, p1)
                    // of the centre. The push is outward plus along dirX/dirZ, each scaled by 0.08
                    // × intensity.
                    if (s.p3 > 25 && d < rmw * 5) {
                        double k = 0.08 * s.intensity;
                        fx += dx / d * k + s.dirX * k; fz += dz / d * k + s.dirZ * k;
                    }
                }
            }
        }
        return new Vec3(fx + floodFx, 0, fz + floodFz);
    }

    // Cache of sealed() results keyed by position and rounded-up surface; each
    // value packs its expiry tick (40 ticks ahead) and the result bit. Server results are kept per
    // level, so dimensions never read each other's entries.
    private static final Map<Level, Long2LongOpenHashMap> SEALED_SERVER = new WeakHashMap<>();
    /**
     * Client and server results are kept apart, so the two sides never read each other's entries.
     */
    private static final Long2LongOpenHashMap SEALED_CLIENT = new Long2LongOpenHashMap();

    /**
     * True when, in each of the 8 compass directions, a watertight column from
     * {@code pos} up to just below the surface lies within 16 blocks.
     */
    public static boolean sealed(Level level, BlockPos pos, double surface) {
        Long2LongOpenHashMap cache = level.isClientSide() ? SEALED_CLIENT
                : SEALED_SERVER.computeIfAbsent(level, l -> new Long2LongOpenHashMap());
        long gt = level.getGameTime();
        long key = pos.asLong() ^ ((long) Math.ceil(surface) << 52);
        long cached = cache.getOrDefault(key, -1L);
        // An entry is used until its expiry tick. One expiring more than 40 ticks ahead, as after
        // the game time moves backwards, is recomputed.
        if (cached >= 0 && (cached >> 1) > gt && (cached >> 1) <= gt + 40) return (cached & 1) == 1;
        // The whole cache is dropped once it passes 4096 entries.
        if (cache.size() > 4096) cache.clear();
        boolean result = true;
        int top = (int) Math.ceil(surface);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        ray:
        for (int dir = 0; dir < 8; dir++) {
            // Directions 0–3 are +x, −x, +z, −z, and 4–7 are the diagonals. Diagonal steps reach
            // about 22.6 blocks at t = 16.
            int dx = dir == 0 || dir == 4 || dir == 5 ? 1 : dir == 1 || dir == 6 || dir == 7 ? -1 : 0;
            int dz = dir == 2 || dir == 4 || dir == 6 ? 1 : dir == 3 || dir == 5 || dir == 7 ? -1 : 0;
            for (int t = 1; t <= 16; t++) {
                int x = pos.getX() + dx * t, z = pos.getZ() + dz * t;
                boolean wall = true;
                // Checks from pos up to ceil(surface) − 1. With surface 64.2 that is up to y 64.
                // When pos is at or above that top, the column is empty and counts as a wall.
                for (int y = pos.getY(); y < top; y++) {
                    probe.set(x, y, z);
                    if (!watertight(level, probe)) { wall = false; break; }
                }
                if (wall) continue ray;
            }
            // One open direction is enough to make the position unsealed.
            result = false;
            break;
        }
        cache.put(key, ((gt + 40) << 1) | (result ? 1 : 0));
        return result;
    }

    /** Water blocks placed by the simulation in this level. */
    public static LongSet pouredWater(ServerLevel level) {
        return Water.RealWater.get(level).placed;
    }

    /** Does the block at {@code pos} keep water out? */
    public static boolean watertight(Level level, BlockPos pos) { return watertight(level.getBlockState(pos), level, pos); }

    /**
     * Flood barriers, reinforced concrete and reinforced glass always seal;
     * shelter doors, storm shutters and doors seal when closed; leaves never
     * seal; other blocks seal when they hold no fluid and have a full collision
     * shape.
     */
    public static boolean watertight(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isAir()) return false;
        // Mod blocks are tested before the leaves and full-block rules, so their own rules take
        // precedence.
        if (state.is(DDBlocks.FLOOD_BARRIER.get()) || state.is(DDBlocks.REINFORCED_CONCRETE.get())
                || state.is(DDBlocks.REINFORCED_GLASS.get())) return true;
        // Shelter doors and storm shutters seal only when closed.
        if ((state.is(DDBlocks.SHELTER_DOOR.get()) || state.is(DDBlocks.STORM_SHUTTER.get())) && state.hasProperty(BlockStateProperties.OPEN))
            return !state.getValue(BlockStateProperties.OPEN);
        // Doors: closed seals, open breaches.
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(BlockStateProperties.OPEN))
            return !state.getValue(BlockStateProperties.OPEN);
        // Leaves never seal.
        if (state.is(BlockTags.LEAVES)) return false;
        // A block holding any fluid, such as a waterlogged one, never seals, even with a full
        // collision shape.
        return state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(level, pos);
    }
}
