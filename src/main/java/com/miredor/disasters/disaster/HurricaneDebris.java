/*
 * Strips weak blocks off the surface near players when hurricane-strength wind blows. Each call of
 * tick samples the wind at every non-spectator player and, if it is strong enough, probes a few
 * columns mostly up-wind of them. A probed block is sorted by kind(), must pass exposed(), and
 * must face a local gust above its kind's threshold. tear() then throws it as debris or breaks it
 * in place, and the player's sampling stops after one success. The scratch wind objects and the
 * per-player throw cooldown map are static and shared across calls.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.damage.Shelter;
import com.miredor.disasters.entity.DebrisEntity;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Hurricanes strip the weak materials off structures they cross (leaves, plants,
 * torches, panes, fences, signs, roofing). Some of the stripped blocks are thrown
 * as {@link DebrisEntity} projectiles, the rest break in place.
 */
public final class HurricaneDebris {

    /** Diagnostics. */
    public static int stripped, thrown;

    /**
     * Horizontal wind at the player, in m/s, below which nothing is probed; it is also the low
     * edge of the smoothstep that sets how many probes are made.
     */
    private static final double START = 18;          // m/s

    /**
     * Kind codes returned by kind() and used as indices into NEEDS and THROW, so both arrays must
     * keep this order; kinds with a zero THROW entry (plants, torches, signs) always break in
     * place.
     */
    private static final int LEAVES = 0, PLANT = 1, TORCH = 2, PANE = 3, FENCE = 4, SIGN = 5, ROOF = 6;
    /** Per-kind gust speed (m/s) needed before the block can be stripped. */
    private static final double[] NEEDS = {21, 19, 23, 25, 27, 26, 30};
    /** Chance that a stripped block is thrown as debris instead of breaking in place. */
    private static final float[] THROW = {0.12f, 0, 0, 0.45f, 0.6f, 0, 0.75f};

    /**
     * Scratch Wind instances handed to Fields.wind, TMP for the player sample and LOCAL for the
     * probed block, instead of allocating new ones per sample.
     */
    private static final Fields.Wind TMP = new Fields.Wind(), LOCAL = new Fields.Wind();
    /**
     * Game time, keyed by player entity id, before which no further block may be thrown near that
     * player; the whole map is cleared once it holds more than 64 entries.
     */
    private static final Int2LongOpenHashMap NEXT_THROW = new Int2LongOpenHashMap();

    private HurricaneDebris() {}

    static void tick(ServerLevel level, WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        if (!cfg.terrainDamage.get() || !cfg.hurricanes.get() || !cfg.hurricaneDebris.get()) return;

        var r = m.random();
        long now = level.getGameTime();
        if (NEXT_THROW.size() > 64) NEXT_THROW.clear();

        for (var p : level.players()) {
            if (p.isSpectator()) continue;
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX(), p.getBlockZ());
            // Samples one block above whichever is higher, the player or the motion-blocking
            // surface, so a player underground still reads surface-level wind.
            Fields.Wind w = Fields.wind(m, p.getX(), Math.max(p.getY(), ground) + 1, p.getZ(), ground, TMP);
            double v = w.horizontal();
            // Needs at least START and a wind whose source field equals 3; v >= 18 here also keeps
            // the division below from being by zero.
            if (v < START || w.source != 3) continue;

            double dx = w.u / v, dz = w.v / v;  // unit downwind
            // At v = 18 the smoothstep is 0, giving 2 attempts; once it reaches 1 (v around 32)
            // there are 6.
            int attempts = 2 + (int) (4 * Noise.smoothstep(START, 32, v));
            for (int i = 0; i < attempts; i++) {
                // probe mostly up-wind of the player with a random crosswind offset
                double back = r.nextDouble() * 40 - 10, side = (r.nextDouble() - 0.5) * 56;
                // back lies in [-10, 30), so probes reach up to 30 blocks up-wind or 10 downwind;
                // side moves up to 28 blocks either way along the crosswind (-dz, dx).
                int x = (int) Math.floor(p.getX() - dx * back - dz * side);
                int z = (int) Math.floor(p.getZ() - dz * back + dx * side);
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (Math.abs(top - p.getY()) > 40) continue;
                // The heightmap gives the first free y above the column, so top-1 is the surface
                // block; one draw in three picks 1 to 5 blocks below the top, otherwise top or
                // top-1.
                int y = r.nextInt(3) == 0 ? top - 1 - r.nextInt(5) : top - r.nextInt(2);
                var pos = new BlockPos(x, y, z);
                BlockState s = level.getBlockState(pos);
                int kind = kind(s);
                if (kind < 0 || !exposed(level, pos, kind, dx, dz)) continue;
                Fields.Wind lw = Fields.wind(m, x + 0.5, y + 0.5, z + 0.5, top, LOCAL);
                // The local speed is scaled by a random factor between 0.9 and 1.15.
                double gust = lw.horizontal() * (0.9 + 0.25 * r.nextDouble());
                double need = NEEDS[kind] * cfg.blockResistanceScale.get();
                if (gust < need) continue;
                // Even above the threshold the chance is half the smoothstep over need to 1.35
                // times need; for leaves at scale 1 that span is 21 to 28.35 m/s.
                if (r.nextDouble() > Noise.smoothstep(need, need * 1.35, gust) * 0.5) continue;
                if (Protection.areaProtected(level, pos) || Protection.protectedBlock(level, pos, s)) continue;
                tear(level, p, pos, s, kind, lw, r, now);
                // Only one block is torn per player per call.
                break;
            }
        }
    }

    /**
     * Air is rejected first; later tests are reached only when earlier tags did not match, double
     * slabs are not roofing, and anything unlisted returns -1.
     */
    private static int kind(BlockState s) {
        Block b = s.getBlock();
        if (s.isAir()) return -1;
        if (s.is(BlockTags.LEAVES)) return LEAVES;
        if (s.is(BlockTags.FLOWERS) || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS
                || b == Blocks.FERN || b == Blocks.LARGE_FERN || b == Blocks.DEAD_BUSH) return PLANT;
        if (b == Blocks.TORCH || b == Blocks.WALL_TORCH || b == Blocks.SOUL_TORCH
                || b == Blocks.SOUL_WALL_TORCH || b == Blocks.LANTERN || b == Blocks.SOUL_LANTERN) return TORCH;
        if (s.is(Tags.Blocks.GLASS_PANES)) return PANE;
        if (s.is(BlockTags.WOODEN_FENCES) || s.is(BlockTags.FENCE_GATES)) return FENCE;
        if (s.is(BlockTags.ALL_SIGNS)) return SIGN;
        if (s.is(BlockTags.STAIRS) || (s.is(BlockTags.SLABS)
                && s.getValue(BlockStateProperties.SLAB_TYPE) != SlabType.DOUBLE)) return ROOF;
        return -1;
    }

    /**
     * Leaves and roofing need open sky directly above (roofing also an open side);
     * everything else needs open sky or a clear run of air up-wind.
     */
    private static boolean exposed(ServerLevel level, BlockPos pos, int kind, double dx, double dz) {
        if (kind == LEAVES || kind == ROOF) {
            // Leaves and roofing need air directly above and that air must see the sky.
            if (!level.getBlockState(pos.above()).isAir() || !level.canSeeSky(pos.above())) return false;
            if (kind == ROOF) {  // needs at least one horizontal neighbour open to the air
                for (var dir : Direction.Plane.HORIZONTAL) {
                    if (level.getBlockState(pos.relative(dir)).isAir()) return true;
                }
                return false;
            }
            return true;
        }
        return level.canSeeSky(pos) || openUpwind(level, pos, dx, dz);
    }

    /**
     * Walks six steps up-wind at the same y, rounding each offset; for a downwind vector (0.6,
     * 0.8) the first step checks (-1, -1) relative to pos. Any non-air block ends the run.
     */
    private static boolean openUpwind(ServerLevel level, BlockPos pos, double dx, double dz) {
        var m = new BlockPos.MutableBlockPos();
        for (int step = 1; step <= 6; step++) {
            m.set(pos.getX() - (int) Math.round(dx * step), pos.getY(),
                    pos.getZ() - (int) Math.round(dz * step));
            if (!level.getBlockState(m).isAir()) return false;
        }
        return true;
    }

    private static void tear(ServerLevel level, ServerPlayer near, BlockPos pos, BlockState s,
                             int kind, Fields.Wind w, RandomSource r, long now) {
        DDConfig.Server cfg = DDConfig.SERVER;
        // The shelter cache for this position is invalidated before the block changes.
        Shelter.invalidate(pos);
        stripped++;
        // Throwing also needs room for more debris entities, the player's cooldown to have passed,
        // and a block that has no block entity and is not one half of a two-block structure.
        boolean throwIt = r.nextFloat() < THROW[kind] && DebrisEntity.canSpawnMore()
                && now >= NEXT_THROW.getOrDefault(near.getId(), 0L)
                && !s.hasBlockEntity() && !s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
        if (throwIt) {
            // The block is replaced with its fluid's legacy block, so a waterlogged block leaves
            // water; flag 3 updates neighbours and clients.
            level.setBlock(pos, s.getFluidState().createLegacyBlock(), 3);
            var vel = new Vec3(
                    w.u * 0.05 * 0.45, 0.2 + r.nextDouble() * 0.25, w.v * 0.05 * 0.45);
            DebrisEntity.spawn(level, pos, s, vel);
            // The next throw near this player is blocked for 20 to 49 ticks.
            NEXT_THROW.put(near.getId(), now + 20 + r.nextInt(30));
            thrown++;
        } else {  // break in place; leaves never drop, nothing drops in VANISH mode
            boolean drops = cfg.debrisMode.get() != DDConfig.DebrisMode.VANISH && kind != LEAVES;
            level.destroyBlock(pos, drops);
        }
    }
}
