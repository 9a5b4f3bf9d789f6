/*
 * Strikes lightning near players who are close to storm cells or tropical cyclones with a
 * lightning value of at least 0.03. For each such system and each player in reach, it checks a
 * per-player cooldown and then a random chance. It then tries up to four random columns near the
 * player that have enough of that system's precipitation and a loaded chunk. A spawned bolt is
 * also reported to Triggers.
 */
package com.miredor.disasters.sim;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.Triggers;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Real lightning inside thunderstorms, struck near players by reading the storm field locally. */
public final class Lightning {
    /**
     * Maps a player's UUID to the game time when that player may next be struck; it is static, so
     * the same map serves every level.
     */
    private static final Map<UUID, Long> NEXT_STRIKE = new HashMap<>();

    private Lightning() {}

    public static void tick(ServerLevel level, WeatherManager m) {
        if (!DDConfig.SERVER.lightning.get()) return;
        RandomSource r = m.random();
        for (SystemState s : m.systems()) {
            if (s.lightning < 0.03) continue;
            if (s.kind != SystemKind.STORM_CELL && s.kind != SystemKind.TROPICAL_CYCLONE) continue;
            for (ServerPlayer p : level.players()) {
                // A system of radius 500 and length 0 reaches 500*1.4+128 = 828 blocks.
                double reach = s.radius * 1.4 + s.length + 128;
                if (s.distSq(p.getX(), p.getZ()) > reach * reach) continue;
                long now = level.getGameTime();
                long next = NEXT_STRIKE.getOrDefault(p.getUUID(), 0L);
                if (next > now + 400L) next = 0L; // stale entry after a time rollback
                if (now < next) continue;
                // A lightning value of 1.0 gives a 0.22% chance per tick for each system in reach.
                if (r.nextDouble() > s.lightning * 0.0022) continue;
                if (NEXT_STRIKE.size() > 256) NEXT_STRIKE.clear(); // keep the map bounded
                // The cooldown is set before the column search, so a search that finds no rainy
                // column still uses up the recharge.
                NEXT_STRIKE.put(p.getUUID(), now + 80L + r.nextInt(120)); // ~4-10s recharge

                // strike near the player, but over a cell; 4 attempts to find a rainy column
                for (int tries = 0; tries < 4; tries++) {
                    // Candidates lie in a square 110 blocks either side of the player.
                    double x = p.getX() + (r.nextDouble() * 2 - 1) * 110;
                    double z = p.getZ() + (r.nextDouble() * 2 - 1) * 110;
                    if (Fields.precipOf(m, s, x, z) < 0.25) continue;
                    BlockPos pos = BlockPos.containing(x, 0, z);
                    // Columns in unloaded chunks are skipped, so heightmaps are read only from
                    // chunks that are already present.
                    if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
                    BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
                    BlockPos hit = level.findLightningTargetAround(top);
                    // a plain bolt, not a natural one
                    LightningBolt bolt = (LightningBolt) EntityTypes.LIGHTNING_BOLT.create(level,
                            EntitySpawnReason.EVENT);
                    if (bolt != null) {
                        bolt.snapTo(Vec3.atBottomCenterOf(hit));
                        level.addFreshEntity(bolt);
                        Triggers.onLightning(level, m, hit);
                    }
                    // The search stops at the first column that passes both checks, whether or not
                    // a bolt could be created.
                    break;
                }
            }
        }
    }
}
