package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sets fire at the edge of active wildfire systems near players, where the ground is dry and has fuel.
 * Fire placed here is tracked so the total stays under the configured cap.
 */
final class Wildfires {
    private Wildfires() {}
    /**
     * Positions of fires placed here. They are held in memory only and not saved with the level.
     */
    private static final ArrayDeque<Long> OURS = new ArrayDeque<>();

    static void tick(ServerLevel level, WeatherManager m) {
        // Runs every fifth tick.
        if (level.getGameTime() % 5 != 0) return;
        // Forget tracked fires that went out or are no longer loaded.
        Iterator<Long> it = OURS.iterator();
        while (it.hasNext()) {
            BlockPos p = BlockPos.of(it.next());
            // Unloaded entries are dropped, so the cap counts only loaded tracked fires.
            if (!level.isLoaded(p) || !level.getBlockState(p).is(BlockTags.FIRE)) it.remove();
        }
        int cap = DDConfig.SERVER.maxFireBlocks.get();
        RandomSource r = m.random();
        for (SystemState s : m.systems()) {
            if (s.kind != SystemKind.WILDFIRE || s.intensity < 0.05) continue;
            boolean nearPlayer = false;
            // Only systems within radius + 160 blocks of some player ignite anything.
            for (ServerPlayer p : level.players()) if (s.distSq(p.getX(), p.getZ()) < Math.pow(s.radius + 160, 2)) { nearPlayer = true; break; }
            if (!nearPlayer) continue;
            // Dryness is floored at 0.3, which still admits leaves and flammable blocks as fuel.
            double dryness = Math.max(Hazards.drought(m, s.x, s.z), 0.3);
            // Gives at least 3 tries. For example, intensity 1 and dryness 0.5 give 7.
            int tries = (int) (3 + 8 * s.intensity * dryness);
            for (int i = 0; i < tries && OURS.size() < cap; i++) {
                // Ignite near the edge of the fire, biased toward the system's heading.
                double ang = Math.atan2(s.dirZ, s.dirX) + (r.nextDouble() - 0.5) * Math.PI * 1.4;
                // Ignition lands between 0.75 and 1.10 times the radius from the centre.
                double rr = s.radius * (0.75 + r.nextDouble() * 0.35);
                int x = (int) Math.floor(s.x + Math.cos(ang) * rr);
                int z = (int) Math.floor(s.z + Math.sin(ang) * rr);
                // Skips loaded-chunk checks failing and spots with precipitation above 0.15.
                if (!level.hasChunk(x >> 4, z >> 4) || Fields.precip(m, x, z) > 0.15) continue;
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
                BlockState below = level.getBlockState(top.below());
                BlockState at = level.getBlockState(top);
                // Needs flammable blocks or leaves below; grass only once dryness is high enough.
                boolean fuel = below.isFlammable(level, top.below(), Direction.UP)
                        || below.is(BlockTags.LEAVES)
                        || (below.is(Blocks.GRASS_BLOCK) && dryness > 0.45);
                if (!fuel || (!at.isAir() && !at.canBeReplaced()) || Protection.areaProtected(level, top)) continue;
                BlockState fire = BaseFireBlock.getState(level, top);
                // Only fire that survives there and was actually placed counts toward the cap.
                if (fire.canSurvive(level, top) && level.setBlock(top, fire, Block.UPDATE_ALL_IMMEDIATE)) { OURS.add(top.asLong()); }
            }
        }
    }
}
