package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Where rain trickles down exposed glass, worth scanning for.
///
/// The scan is kept cheap: only chunk sections whose palette may contain glass (via `LevelChunkSection#maybeHas`)
/// are walked block by block, and the results are cached per 16³ section. Sections are picked by scan age, two per
/// scheduling pass.
public final class GlassRain {
    /// Scan radius around the camera, in blocks.
    public static final int RANGE = 30;
    /// Sections scanned per scheduling pass.
    private static final int SCAN_PER_TICK = 2;

    /// Wetness ramps up much faster than it dries.
    private static final float WETTING = 0.0075f;
    private static final float DRYING = 0.0011f;

    /// What kind of surface this is.
    public static final int SIDE = 0;
    public static final int TOP = 1;
    public static final int PANE = 2;

    /// One rain-catching surface. A glass pane produces one face per orientation, covering both of its sides.
    public static final class Face {
        /// Block position plus the face: SIDE -> face normal (nx,nz) is one of the four flat directions.
        /// TOP -> normal points up. PANE -> (nx,nz) is (1,0) for a north/south pane or (0,1) for an east/west pane.
        public final int x, y, z, type;
        public final int nx, nz;
        /// Panes only: whether the side at +/-0.55 along the normal is sheltered from rain.
        public final boolean shelteredPlus, shelteredMinus;
        /// Horizontal span of the face (0..1), block and sky light (0..1) and a per-face seed.
        public final float lo, hi, block, sky, seed;

        Face(
                int x, int y, int z, int type,
                int nx, int nz,
                boolean shelteredPlus, boolean shelteredMinus,
                float lo, float hi,
                float block, float sky, float seed
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.nx = nx;
            this.nz = nz;
            this.shelteredPlus = shelteredPlus;
            this.shelteredMinus = shelteredMinus;
            this.lo = lo;
            this.hi = hi;
            this.block = block;
            this.sky = sky;
            this.seed = seed;
        }
    }

    /// One 16³ chunk section: its faces and its scan bookkeeping
    public static final class Section {
        final int sx, sy, sz;
        /**
         * Starts half of Long.MIN_VALUE so that `tick - scanned` cannot overflow. A section that
         * is created but not yet scanned still ranks as very old.
         */
        long scanned = Long.MIN_VALUE / 2;
        /**
         * Starts at -1, which never equals the global gen (0 or higher), so a fresh section always
         * counts as stale.
         */
        int gen = -1;
        boolean dirty;
        public Face[] faces = NONE;

        Section(
                int sx, int sy, int sz
        ) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }

        public int x() {
            return sx << 4;
        }

        public int y() {
            return sy << 4;
        }

        public int z() {
            return sz << 4;
        }
    }

    private static final Face[] NONE = new Face[0];

    private static final Map<Long, Section> SECTIONS = new HashMap<>();
    private static final Map<Block, Byte> KINDS = new IdentityHashMap<>();
    private static final HashSet<Long> DIRTY_COLUMNS = new HashSet<>();
    private static final java.util.ArrayList<Face> SCRATCH = new java.util.ArrayList<>();
    private static final BlockPos.MutableBlockPos MUTABLE = new BlockPos.MutableBlockPos();

    private static @Nullable ClientLevel lastLevel;
    private static long tick;
    private static float wet;
    private static float rain;
    /// Slant the scan used for sheltering; a big change invalidates what we scanned
    private static float scanSlantX;
    private static float scanSlantZ;
    private static int gen;
    private static int facesKnown;
    private static int scans;

    private GlassRain() {
    }

    /// Global 0-1 glass wetness
    public static float wetness() {
        return wet;
    }

    /// The smoothed rain intensity on glass
    public static float rainRate() {
        return rain;
    }

    public static Collection<Section> sections() {
        return SECTIONS.values();
    }

    public static int facesKnown() {
        return facesKnown;
    }

    /// Number of section scans performed since the last call
    public static int takeScans() {
        int n = scans;
        scans = 0;

        return n;
    }

    public static void reset() {
        SECTIONS.clear();
        DIRTY_COLUMNS.clear();
        wet = 0f;
        rain = 0f;
        lastLevel = null;
        facesKnown = 0;
    }

    /// A block changed; remember its chunk column while glass is wet or rain is falling.
    ///
    /// Can be called often, so it only records the column.
    public static void blockChanged(BlockPos pos) {
        // The 0.004 threshold matches the dry cutoff in tick(). Below it the set is cleared every
        // tick, so there is no point recording changes.
        if (wet > 0.004f || rain > 0f) DIRTY_COLUMNS.add(ChunkPosKey.of(pos.getX() >> 4, pos.getZ() >> 4));
    }

    private static final class ChunkPosKey {
        static long of(int cx, int cz) {
            // cx goes in the high 32 bits and cz in the low 32. The mask keeps a negative cz from
            // smearing into cx. Example: (-1, 2) -> 0xFFFFFFFF00000002, which tick() decodes back
            // with `>> 32` and `(int)`.
            return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        }
    }

    /// 0 = other, 1 = glass block, 2 = glass pane. Matched by path keyword so every glass colour and modded glass
    /// variant counts.
    ///
    /// Blocks with "glass" in their name are additionally required to be TransparentBlock or IronBarsBlock.
    static byte kind(Block block) {
        Byte known = KINDS.get(block);
        // Cached per Block, so the registry lookup and the string search run once per block type.
        if (known != null) return known;

        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        byte k = 0;
        if (path.contains("glass")) {
            if (block instanceof IronBarsBlock) k = 2;
            else if (block instanceof TransparentBlock) k = 1;
        }

        KINDS.put(block, k);

        return k;
    }

    private static boolean isGlass(BlockState state) {
        return kind(state.getBlock()) != 0;
    }

    /// Rain target from the weather state - reads the same values [RainVisuals] draws with, so on-glass rain and
    /// falling rain agree.
    private static float target(ClientLevel level, Vec3 cam) {
        if (!DDConfig.CLIENT.rainOnGlass.get()) return 0f;

        float mod = RainVisuals.glassRate();
        if (mod > 0f || ClientWeather.INSTANCE.active()) return mod;

        // Storms the mod doesn't drive: follow the level's rain level, but not where it would snow
        float vanilla = level.getRainLevel(1f);
        if (vanilla < 0.05f) return 0f;

        BlockPos at = BlockPos.containing(cam);
        if (level.getBiome(at).value().coldEnoughToSnow(at, level.getSeaLevel())) return 0f;

        return 0.3f + 0.5f * vanilla;
    }

    public static void tick(ClientLevel level, Vec3 cam) {
        tick++;
        if (level != lastLevel) {
            reset();
            lastLevel = level;
        }

        float target = target(level, cam);
        // Exponential smoothing that closes 8% of the gap each tick. The snap below stops the tail
        // from decaying forever.
        rain += (target - rain) * 0.08f;
        if (target == 0f && rain < 0.01f) rain = 0f;

        // Wetting from 0 to 1 takes about 134 ticks (1 / 0.0075), and drying back takes about 910
        // ticks (1 / 0.0011). Neither overshoots rain.
        if (rain > wet) wet = Math.min(rain, wet + WETTING);
        else wet = Math.max(rain, wet - DRYING);

        // Once fully dry, the tick stops here. Slant tracking, dirty marking, scheduling and
        // pruning are all skipped, and no new columns are recorded.
        if (wet < 0.004f && rain <= 0f) {
            wet = 0f;
            DIRTY_COLUMNS.clear();
            return;
        }

        // Slant changed enough that cached sheltering is stale: a new generation forces rescans, but gradually - the
        // per-pass budget spreads them out.
        if (rain > 0f) {
            float sx = RainVisuals.slantX(), sz = RainVisuals.slantZ();
            // Small slant changes keep cached sheltering, because rescanning a whole generation is
            // costly. Only a shift above 0.35 on either axis starts a new gen.
            if (Math.abs(sx - scanSlantX) > 0.35f || Math.abs(sz - scanSlantZ) > 0.35f) {
                scanSlantX = sx;
                scanSlantZ = sz;
                gen++;
            }
        }

        if (!DIRTY_COLUMNS.isEmpty()) {
            for (Section s : SECTIONS.values()) {
                for (long key : DIRTY_COLUMNS) {
                    int cx = (int) (key >> 32), cz = (int) key;

                    // Changes are only known per chunk column - dirty the 3x3 neighbourhood, since sheltering
                    // reaches across chunk borders.
                    if (Math.abs(s.sx - cx) <= 1 && Math.abs(s.sz - cz) <= 1) {
                        s.dirty = true;
                        // One matching column is enough to dirty this section, so the rest of the
                        // columns can be skipped.
                        break;
                    }
                }
            }
            DIRTY_COLUMNS.clear();
        }

        // Schedule scans every other tick
        if ((tick & 1L) == 0L) schedule(level, cam);

        if (tick % 100L == 0L) {
            // Every 100 ticks, sections whose centre is more than 78 blocks from the camera on any
            // axis are dropped. That is well outside the 30-block scan range, so sections near the
            // edge are not rescanned over and over.
            SECTIONS.values().removeIf(s -> Math.abs((s.sx << 4) + 8 - cam.x) > 78.0
                    || Math.abs((s.sz << 4) + 8 - cam.z) > 78.0
                    || Math.abs((s.sy << 4) + 8 - cam.y) > 78.0);
        }
    }

    /// Priority scheduler, single pass: two best candidates plus the known-face count in one walk over the cube.
    ///
    /// Sections without faces are rescanned after 240 ticks, sections with faces after 60 ticks.
    private static void schedule(ClientLevel level, Vec3 cam) {
        // The arithmetic shift floors, so negative coordinates land in the right section. Example:
        // cam.x = 5 gives floor(-25) >> 4 = -2 and 35 >> 4 = 2.
        int x0 = Mth.floor(cam.x - RANGE) >> 4, x1 = Mth.floor(cam.x + RANGE) >> 4;
        int z0 = Mth.floor(cam.z - RANGE) >> 4, z1 = Mth.floor(cam.z + RANGE) >> 4;
        // Clamped to the level's section range so no section is scheduled above or below the
        // world.
        int y0 = Math.max(level.getMinSectionY(), Mth.floor(cam.y - RANGE) >> 4);
        int y1 = Math.min(level.getMaxSectionY(), Mth.floor(cam.y + RANGE) >> 4);

        long bestAge1 = -1, bestAge2 = -1;
        int[] best1 = null, best2 = null;
        int known = 0;

        for (int sx = x0; sx <= x1; sx++)
            for (int sz = z0; sz <= z1; sz++)
                for (int sy = y0; sy <= y1; sy++) {
                    Section s = SECTIONS.get(SectionPos.asLong(sx, sy, sz));

                    // Never-scanned sections rank first, then dirty or stale-generation ones, then by age past due
                    long age;
                    // Ranking: unseen sections (MAX/2) beat dirty or stale-gen ones (MAX/4), which
                    // beat due ones by how long they are overdue. Halving and quartering keep the
                    // tiers apart without overflow.
                    if (s == null) age = Long.MAX_VALUE / 2;
                    else {
                        known += s.faces.length;

                        age = (s.dirty || s.gen != gen) ? Long.MAX_VALUE / 4 : tick - s.scanned - (s.faces.length > 0 ? 60 : 240);
                    }

                    // A negative age means the section is not due yet.
                    if (age < 0) continue;
                    // Strict comparisons mean ties keep whichever section the loop met first.
                    if (age > bestAge1) {
                        bestAge2 = bestAge1;
                        best2 = best1;
                        bestAge1 = age;
                        best1 = new int[]{sx, sy, sz};
                    }
                    else if (age > bestAge2) {
                        bestAge2 = age;
                        best2 = new int[]{sx, sy, sz};
                    }
                }

        facesKnown = known;
        // section() creates the entry, so never-seen sections enter the map here.
        if (best1 != null) scan(level, section(best1));
        if (best2 != null) scan(level, section(best2));
    }

    private static Section section(int[] at) {
        return SECTIONS.computeIfAbsent(
                SectionPos.asLong(at[0], at[1], at[2]),
                k -> new Section(at[0], at[1], at[2])
        );
    }

    /// Solid, leaf, fluid and glass blocks stop rain.
    private static boolean stopsRain(BlockState state) {
        return
                !state.isAir() &&
                (state.isSolid() || state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty() || isGlass(state));
    }

    /// Does anything catch the rain between this point and the sky? Marches up against the scan slant in half-block
    /// steps.
    private static boolean sheltered(ClientLevel level, double px, double py, double pz) {
        double x = px, y = py, z = pz;
        int top = level.getMaxY();

        // Beyond 24 blocks up, the point is treated as open sky.
        for (int i = 0; i < 48; i++) { // 24 blocks up
            int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
            // Above the build limit or in an unloaded chunk, the point counts as unsheltered.
            if (by > top || !level.hasChunk(bx >> 4, bz >> 4)) return false;

            // Above the heightmap: open sky, nothing further can block
            if (by >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz)) return false;

            if (stopsRain(level.getBlockState(MUTABLE.set(bx, by, bz)))) return true;
            // Steps against the slant, following the rain's path back up toward where it came
            // from.
            x -= scanSlantX * 0.5;
            y += 0.5;
            z -= scanSlantZ * 0.5;
        }

        return false;
    }

    /// A neighbour leaves the face open unless it renders as a full solid block or is a glass block
    private static boolean exposed(BlockState neighbour) {
        // A glass pane neighbour leaves the face open. Only a full glass block hides it.
        return !neighbour.isSolidRender() && kind(neighbour.getBlock()) != 1;
    }

    private static float seedOf(int axis, int plane, int sign, int part) {
        // Depends only on position and orientation, so a face keeps its seed across rescans. The
        // result lies in 0..65535.
        int h = axis * 73856093 ^ plane * 19349663 ^ (sign + 2) * 83492791 ^ part * 2654435;

        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;

        return (h & 0xFFFF);
    }

    private static void scan(ClientLevel level, Section sec) {
        scans++;

        sec.scanned = tick;
        sec.gen = gen;
        sec.dirty = false;

        // With load = false, an unloaded chunk returns null instead of being loaded.
        ChunkAccess chunk = level.getChunk(sec.sx, sec.sz, ChunkStatus.FULL, false);
        int index = level.getSectionIndexFromSectionY(sec.sy);
        if (chunk == null || index < 0 || index >= chunk.getSections().length) {
            // Chunk not loaded or section out of range: no faces, retry sooner
            sec.faces = NONE;
            // Since faceless sections are due after 240 ticks, backdating by 200 makes the retry
            // come 40 ticks later.
            sec.scanned = tick - 200L;

            return;
        }

        LevelChunkSection cs = chunk.getSection(index);
        // maybeHas checks the palette and can report glass that no longer exists. The block walk
        // below copes with that by finding nothing.
        if (cs.hasOnlyAir() || !cs.maybeHas(GlassRain::isGlass)) {
            sec.faces = NONE;
            return;
        }

        // SCRATCH is shared by every scan and filled by block() and pane(). It is copied out at
        // the end so it can be reused.
        SCRATCH.clear();
        int bx0 = sec.sx << 4, by0 = sec.sy << 4, bz0 = sec.sz << 4;

        for (int ly = 0; ly < 16; ly++)
            for (int lz = 0; lz < 16; lz++)
                for (int lx = 0; lx < 16; lx++) {
                    BlockState state = cs.getBlockState(lx, ly, lz);

                    byte k = kind(state.getBlock());
                    if (k == 0) continue;

                    int x = bx0 + lx, y = by0 + ly, z = bz0 + lz;
                    if (k == 1) block(level, x, y, z);
                    else pane(level, state, x, y, z);
                }

        sec.faces = SCRATCH.isEmpty() ? NONE : SCRATCH.toArray(new Face[0]);
    }

    /// Brightest light of the two blocks along an axis, normalised to 0-1
    private static float light(ClientLevel level, LightLayer layer, int x, int y, int z,
                               int ox, int oy, int oz) {
        int a = level.getBrightness(layer, MUTABLE.set(x + ox, y + oy, z + oz));
        int b = level.getBrightness(layer, MUTABLE.set(x - ox, y - oy, z - oz));

        // Example: light 12 on one side and 3 on the other gives 12 / 15 = 0.8.
        return Math.max(a, b) / 15f;
    }

    private static final int[][] SIDES = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /// Every exposed, unsheltered side and top face of a glass block.
    private static void block(ClientLevel level, int x, int y, int z) {
        for (int[] d : SIDES) {
            BlockState next = level.getBlockState(MUTABLE.set(x + d[0], y, z + d[1]));
            if (!exposed(next)) continue;
            // The 0.55 offset starts the march just outside this block, in the neighbour column
            // the face looks into.
            if (sheltered(level, x + 0.5 + d[0] * 0.55, y + 0.5, z + 0.5 + d[1] * 0.55)) continue;

            int axis = d[0] != 0 ? 0 : 1;
            int plane = d[0] != 0 ? x : z;

            SCRATCH.add(new Face(
                    x, y, z, SIDE, d[0], d[1], false, false, 0f, 1f,
                    light(level, LightLayer.BLOCK, x, y, z, d[0], 0, d[1]),
                    light(level, LightLayer.SKY, x, y, z, d[0], 0, d[1]),
                    seedOf(axis, plane, d[0] + d[1], 0)
            ));
        }

        BlockState above = level.getBlockState(MUTABLE.set(x, y + 1, z));
        // The 1.05 offset starts just above the top face, not inside this block.
        if (exposed(above) && !sheltered(level, x + 0.5, y + 1.05, z + 0.5)) {
            SCRATCH.add(new Face(
                    x, y, z, TOP, 0, 0, false, false, 0f, 1f,
                    light(level, LightLayer.BLOCK, x, y, z, 0, 1, 0),
                    light(level, LightLayer.SKY, x, y, z, 0, 1, 0),
                    seedOf(2, y, 1, 0)
            ));
        }
    }

    private static void pane(ClientLevel level, BlockState state, int x, int y, int z) {
        boolean n = state.getValue(IronBarsBlock.NORTH);
        boolean s = state.getValue(IronBarsBlock.SOUTH);
        boolean e = state.getValue(IronBarsBlock.EAST);
        boolean w = state.getValue(IronBarsBlock.WEST);

        // Isolated pane (all connects false): render all four sides
        if (!n && !s && !e && !w) n = s = e = w = true;

        // North/south pane (faces ±X) - one face for both sides
        if (n || s) {
            boolean plus = sheltered(level, x + 0.5 + 0.55, y + 0.5, z + 0.5);
            boolean minus = sheltered(level, x + 0.5 - 0.55, y + 0.5, z + 0.5);

            if (!plus || !minus) { // sheltered on both sides: no rain reaches it
                SCRATCH.add(new Face(
                        x, y, z, PANE, 1, 0, plus, minus,
                        n ? 0f : 7f / 16f, s ? 1f : 9f / 16f,
                        light(level, LightLayer.BLOCK, x, y, z, 1, 0, 0),
                        light(level, LightLayer.SKY, x, y, z, 1, 0, 0),
                        seedOf(0, x, 0, 1)
                ));
            }
        }

        // East/west pane (faces ±Z)
        if (e || w) {
            boolean plus = sheltered(level, x + 0.5, y + 0.5, z + 0.5 + 0.55);
            boolean minus = sheltered(level, x + 0.5, y + 0.5, z + 0.5 - 0.55);

            if (!plus || !minus) {
                SCRATCH.add(new Face(
                        x, y, z, PANE, 0, 1, plus, minus,
                        w ? 0f : 7f / 16f, e ? 1f : 9f / 16f,
                        light(level, LightLayer.BLOCK, x, y, z, 0, 0, 1),
                        light(level, LightLayer.SKY, x, y, z, 0, 0, 1),
                        seedOf(1, z, 0, 1)
                ));
            }
        }
    }

    /// 0-1 how directly a face with normal (nx,nz) faces into the slanted rain: zero when facing away, rising to full
    /// as the slant grows.
    private static float hit(float slantX, float slantZ, int nx, int nz) {
        // h is positive only when the slant moves against the normal. Example: slantX = -0.45 and
        // nx = 1 give h = 0.45, so f = 1 and the result is 1. slantX = -0.225 gives f = 0.5 and a
        // result of 0.75.
        float h = -(slantX * nx + slantZ * nz);

        if (h <= 0f) return 0f;

        float f = Math.min(1f, h / 0.45f);
        return f * (2f - f); // ease towards full
    }

    /// How exposed this face is for the given slant: sides by their facing, tops always, panes by their better
    /// unsheltered side.
    public static float exposure(Face f, float slantX, float slantZ) {
        return switch (f.type) {
            case SIDE -> hit(slantX, slantZ, f.nx, f.nz);
            case TOP -> 1f; // rain falls onto every top
            // The minus side is tested with the normal flipped, and a sheltered side contributes
            // 0.
            default -> Math.max(
                    f.shelteredPlus ? 0f : hit(slantX, slantZ, f.nx, f.nz),
                    f.shelteredMinus ? 0f : hit(slantX, slantZ, -f.nx, -f.nz)
            );
        };
    }
}
