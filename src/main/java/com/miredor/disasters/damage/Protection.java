package com.miredor.disasters.damage;

import com.miredor.disasters.config.DDConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which blocks are off-limits for destruction.
 *
 * <p>Single blocks are addressed by identifier (or {@code #tag}) and sit in
 * lists with strict precedence:
 * <ol>
 *   <li>{@code alwaysBreakableBlocks} — always breakable, overriding every
 *       protector;</li>
 *   <li>{@code protectedBlocks} — always protected;</li>
 *   <li>blocks carrying a block entity — protected when
 *       {@code protectBlockEntities} is on, or when the entity is a
 *       container and {@code protectContainers} is on;</li>
 *   <li>valuable materials and player-placed blocks.</li>
 * </ol>
 *
 * <p>{@link #areaProtected} answers whether a position lies within the
 * {@code protectSpawnRadius} of the respawn point (horizontally), inside a
 * {@code protectedAreas} box or (cached) near a village.
 */
public final class Protection {

    private Protection() {}

    /** A config entry is an exact registry id ({@code "mod:block"}) or a tag ({@code "#mod:tag"}). */
    private static boolean matches(BlockState state, List<? extends String> entries) {
        for (String e : entries) {
            // Blank entries are ignored rather than parsed.
            if (e.isEmpty()) continue;
            if (e.startsWith("#")) {
                // tryParse yields null for a malformed id, and that entry is skipped.
                Identifier id = Identifier.tryParse(e.substring(1));
                if (id != null && state.is(TagKey.create(Registries.BLOCK, id))) return true;
            } else {
                Identifier id = Identifier.tryParse(e);
                if (id != null && BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(id)) return true;
            }
        }
        return false;
    }

    /** Materials the {@code protectValuableBlocks} flag preserves. */
    public static boolean valuable(BlockState state) {
        Block b = state.getBlock();
        return state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES) // every ore, modded too
            || state.is(BlockTags.BEACON_BASE_BLOCKS)                    // blocks of iron/gold/diamond/...
            || b == Blocks.BEACON
            || b == Blocks.ENCHANTING_TABLE
            || b == Blocks.CONDUIT
            || b == Blocks.RESPAWN_ANCHOR || b == Blocks.LODESTONE
            || b == Blocks.AMETHYST_BLOCK || b == Blocks.BUDDING_AMETHYST
            || b == Blocks.SPAWNER;
    }

    public static boolean protectedBlock(ServerLevel level, BlockPos pos, BlockState state) {
        DDConfig.Server cfg = DDConfig.SERVER;
        // Always-breakable outranks every block protector (area protection
        // is checked separately by areaProtected()).
        if (matches(state, cfg.alwaysBreakableBlocks.get())) return false;
        // Checked after alwaysBreakableBlocks, so a block in both lists stays breakable.
        if (matches(state, cfg.protectedBlocks.get())) return true;
        if (state.hasBlockEntity()) {
            if (cfg.protectBlockEntities.get()) return true;
            // The block entity is only looked up when the state declares one.
            if (cfg.protectContainers.get()
                    && level.getBlockEntity(pos) instanceof Container) return true;
        }
        if (cfg.protectValuableBlocks.get() && valuable(state)) return true;
        if (cfg.protectPlayerBuilds.get() && PlacedBlocks.isPlayerPlaced(level, pos)) return true;
        return false;
    }

    // ---------------------------------------------------------------------
    // Protected areas
    // ---------------------------------------------------------------------

    /**
     * Is this position inside protected space at all?
     */
    public static boolean areaProtected(ServerLevel level, BlockPos pos) {
        DDConfig.Server cfg = DDConfig.SERVER;
        // Spawn radius around the respawn point, measured horizontally.
        int spawnR = cfg.protectSpawnRadius.get();
        if (spawnR > 0) {
            BlockPos spawn = level.getRespawnData().pos();
            // The spawn's own Y is used, so only horizontal distance counts; the bound is strict.
            // The double cast keeps a large radius from overflowing int.
            if (spawn.distSqr(new BlockPos(pos.getX(), spawn.getY(), pos.getZ()))
                    < (double) spawnR * spawnR) return true;
        }
        // Protected boxes: "dimension x1 z1 x2 z2" (Y ignored —
        // columns). Malformed lines are skipped, never crash.
        String dim = level.dimension().identifier().toString();
        for (String area : cfg.protectedAreas.get()) {
            String[] p = area.trim().split("\\s+");
            // Entries need exactly five whitespace-separated tokens, and the first must equal the
            // full dimension id.
            if (p.length != 5 || !p[0].equals(dim)) continue;
            try {
                int x1 = Integer.parseInt(p[1]), z1 = Integer.parseInt(p[2]);
                int x2 = Integer.parseInt(p[3]), z2 = Integer.parseInt(p[4]);
                // Corners may be given in either order; both bounds are inclusive, and Y is not
                // checked.
                if (pos.getX() >= Math.min(x1, x2) && pos.getX() <= Math.max(x1, x2)
                        && pos.getZ() >= Math.min(z1, z2) && pos.getZ() <= Math.max(z1, z2)) return true;
            } catch (NumberFormatException ignored) {}
        }
        // Villages: a POI lookup per block would melt the tick, so it is
        // answered per CHUNK, once per 60 s, from a flat cache.
        if (cfg.protectVillages.get()) {
            // Chunk X goes in the high 32 bits; chunk Z is masked to the low 32 so a negative Z
            // does not sign-extend over X.
            long cKey = ((long) (pos.getX() >> 4)) << 32 | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
            // Each dimension keeps its own chunk cache.
            it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap village =
                    villageByDim.computeIfAbsent(dim, k -> new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap());
            long now = level.getGameTime();
            long cached = village.getOrDefault(cKey, Long.MIN_VALUE);
            boolean v;
            // The sign records whether a village was found, and the absolute value is the expiry
            // tick; Long.MIN_VALUE marks no entry.
            if (cached != Long.MIN_VALUE && Math.abs(cached) > now) {
                v = cached > 0;
            } else {
                // The 64-block search is centred on the queried block, but its answer is stored
                // for the whole chunk for 1200 ticks.
                v = level.getPoiManager()
                        .findClosest(h -> h.is(PoiTypes.MEETING), pos, 64,
                                net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.ANY)
                        .isPresent();
                // The stored value is the expiry tick, negated when no
                // village was found.
                village.put(cKey, v ? now + 1200 : -(now + 1200));
                // Past 20,000 chunks the whole cache is dropped, so every chunk queries again.
                if (village.size() > 20_000) village.clear();
            }
            if (v) return true;
        }
        return false;
    }

    /** (chunk → village-nearby, gametime expiry) answers, one map per dimension id. */
    private static final java.util.Map<String, it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap> villageByDim =
            new java.util.HashMap<>();

    /**
     * Player-placed block marks, stored in a chunk data attachment.
     */
    public static final class PlacedBlocks {
        private PlacedBlocks() {}

        /**
         * Is this block marked as player-placed?
         */
        public static boolean isPlayerPlaced(ServerLevel level, BlockPos pos) {
            // Never pull chunks for a query.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
            // Querying must never MATERIALIZE an empty set on the chunk.
            net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk.hasData(com.miredor.disasters.registry.DDRegistries.PLACED_BLOCKS)
                    && chunk.getData(com.miredor.disasters.registry.DDRegistries.PLACED_BLOCKS).contains(pos.asLong());
        }

        /**
         * Sets or clears one block's mark; the chunk is marked unsaved
         * only when the mark actually changed.
         */
        public static void mark(ServerLevel level, BlockPos pos, boolean placed) {
            // Unlike isPlayerPlaced, there is no hasChunk check here.
            net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkAt(pos);
            // Clearing a mark never creates an empty set on a chunk that has none.
            if (!placed && !chunk.hasData(com.miredor.disasters.registry.DDRegistries.PLACED_BLOCKS)) return;
            it.unimi.dsi.fastutil.longs.LongOpenHashSet set =
                    chunk.getData(com.miredor.disasters.registry.DDRegistries.PLACED_BLOCKS);
            // add and remove return whether the set changed; only then is the chunk marked
            // unsaved.
            if (placed ? set.add(pos.asLong()) : set.remove(pos.asLong())) chunk.markUnsaved();
        }
    }
}
