package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Storm debris drawn as real block models instead of particles.
 *
 * Three populations:
 *  - AMBIENT swirl debris: blocks sampled from the ground around each tornado, rising and falling along the funnel while
 *    their radius widens outward.
 *  - THROWN debris: block states sent by the server in bursts; they orbit the tornado, climb, and are flung off
 *    ballistically once the storm is gone or their life runs out.
 *  - GALE debris: inside a tropical cyclone, blocks found around the camera (leaves, twigs, planks, shingles, glass, sand,
 *    plants) are blown downwind past the player, each type with its own size and flight behaviour.
 */
public final class DebrisVisuals {

    private static final class Piece {
        BlockState state;
        int tornadoId;
        double angle;      // vortex phase
        double radius;     // distance from the funnel axis
        /**
         * For orbiting pieces, y is the funnel height that drives the motion and y2 the drawn
         * world Y. Gale pieces keep the two equal.
         */
        double y;          // height on the funnel
        double vy;         // rising speed of thrown pieces
        double outward;    // extra radial drift per tick
        float scale;
        float spinX, spinZ;
        float spinRate;
        int age, life;
        boolean flung;
        int turn = 1;      // current storm rotation
        // flung state
        double fx, fy, fz, fvx, fvy, fvz;
        // previous and current position, for interpolation
        double prevX, prevY, prevZ, x, y2, z;
        /**
         * Block light 0 and sky 15 until the first sample in tick.
         */
        int light = LightCoordsUtil.pack(0, 15);
        // ambient lifetime parameters
        boolean ambient;
        /**
         * way runs 0..1 over an ambient piece's life; wayRate is added each tick.
         */
        double way, wayRate;
        /**
         * Measured in core radii.
         */
        double rin, rout;      // radial window
        double ceiling;        // peak height as a fraction of the funnel height
        // gale debris: anisotropic block, type profile, own velocity + ground tracker
        boolean gale;
        int kind;
        float sx, sy, sz, yaw;
        double gvx, gvy, gvz;
        /**
         * Heightmap top under the piece, refreshed by tickGale's ground checks.
         */
        double ground;
        int bounces;
        float gustPhase;
    }

    /** Fallback blocks for ambient pieces when the ground under them isn't used. */
    private static final Block[] LITTER = {
        Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.GRAVEL,
        Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.OAK_LEAVES
    };

    /**
     * All three kinds share this list, and maxVisualDebris caps its total.
     */
    private static final List<Piece> PIECES = new ArrayList<>();

    /** Cached; blockstate models are static so there is nothing to invalidate except full resets. */
    private static final Map<BlockState, BlockModelRenderState> MODELS = new HashMap<>();

    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();

    private static BlockModelRenderState model(BlockState state) {
        return MODELS.computeIfAbsent(state, s -> {
            BlockModelRenderState rs = new BlockModelRenderState();
            Minecraft.getInstance().getBlockModelResolver().update(rs, s, DISPLAY);
            return rs;
        });
    }

    private static final RandomSource RANDOM = RandomSource.create();

    private DebrisVisuals() {}

    // ------------------------------------------------------------------ gale: site palette

    // Gale debris types. The actual block shown is picked from what was found around the camera; the type only sets size and
    // flight behaviour.
    private static final int LEAF = 0, TWIG = 1, PLANK = 2, SHINGLE = 3, GLASS = 4, SAND = 5, PLANT = 6, KINDS = 7;
    /** Per-type render size in block units (x, y, z). */
    private static final float[][] SIZE = {
        {0.22f, 0.030f, 0.18f}, // leaf
        {0.05f, 0.050f, 0.42f}, // twig
        {0.32f, 0.060f, 0.14f}, // plank board
        {0.30f, 0.070f, 0.28f}, // roof tile
        {0.15f, 0.020f, 0.11f}, // glass pane shard
        {0.055f, 0.055f, 0.055f}, // sand grain
        {0.36f, 0.360f, 0.36f}  // plant
    };
    // Per type: how much of the gap to the wind's speed a piece closes each tick, gravity, random flutter, and spin rate.
    private static final float[] TAKE_UP = {0.20f, 0.11f, 0.065f, 0.08f, 0.085f, 0.28f, 0.18f};
    private static final float[] GRAVITY = {0.012f, 0.030f, 0.045f, 0.035f, 0.050f, 0.020f, 0.016f};
    private static final float[] FLUTTER = {0.060f, 0.020f, 0.012f, 0.035f, 0.010f, 0.030f, 0.050f};
    private static final float[] SPIN    = {28.0f, 18.0f, 9.0f, 14.0f, 22.0f, 30.0f, 16.0f};
    /** Blocks found near the view point, bucketed by type; refreshed every 2 s so breaks/placements show up and the per-type pick
     *  probability follows what is standing here. */
    private static final List<BlockState>[] PALETTE_STATES = newLists();
    private static final List<BlockPos>[] PALETTE_POS = newLists();
    private static int paletteAge = 1000;

    /** Wind sampled at the camera, and its smoothed horizontal components and speed. */
    private static final Fields.Wind GALE_WIND = new Fields.Wind();
    private static double galeU;
    private static double galeV;
    private static double galeSpeed;

    @SuppressWarnings("unchecked")
    private static <T> List<T>[] newLists() {
        List<T>[] lists = new List[KINDS];
        for (int i = 0; i < KINDS; i++) lists[i] = new ArrayList<>();
        return lists;
    }

    /** Number of live gale pieces. Reset by clear(). */
    private static int galeCount;
    public static int galeCount() { return galeCount; }

    private static void supplyGale(ClientLevel level) {
        ClientWeather w = ClientWeather.INSTANCE;
        var cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Gale debris only while the camera is within the outer reach of a tropical cyclone.
        boolean hurricane = false;
        for (SystemState s : w.systems()) {
            if (s.kind != SystemKind.TROPICAL_CYCLONE) continue;
            double outer = Math.max(s.radius, s.length) * 1.2;
            if (s.distSq(cam.x, cam.z) < outer * outer) { hurricane = true; break; }
        }
        double target = 0;
        if (hurricane) {
            int bx = (int) Math.floor(cam.x), bz = (int) Math.floor(cam.z);
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            // Wind is sampled at least 2 blocks above the ground, even when the camera is at or
            // below the surface.
            Fields.wind(w, cam.x, Math.max(cam.y, ground + 2), cam.z, ground, GALE_WIND);
            target = GALE_WIND.horizontal();
            // Each component moves 10% of the remaining way per tick. Outside a cyclone both decay
            // toward zero at the same rate.
            galeU += (GALE_WIND.u - galeU) * 0.1;
            galeV += (GALE_WIND.v - galeV) * 0.1;
        } else {
            galeU *= 0.9;
            galeV *= 0.9;
        }
        // Speed follows the wind's magnitude apart from galeU/galeV, so a turning wind doesn't dip
        // it the way averaging the vector would.
        galeSpeed += (target - galeSpeed) * 0.1;
        int max = DDConfig.CLIENT.maxVisualDebris.get();
        // No gale below a smoothed speed of 9; full strength from 28.
        double strong = Noise.smoothstep(9, 28, galeSpeed);
        if (strong <= 0 || max <= 0) return;  // palette scans are expensive; they only run while there is a gale to feed

        // paletteAge starts at 1000, so the first gale tick scans at once; after that a scan runs
        // every 40 ticks. It only counts up while a gale is running.
        if (++paletteAge >= 40) { paletteAge = 0; scanPalette(level, cam); }
        // Slow pulse, so the debris comes in bursts rather than a steady stream.
        double gust = 0.5 + 0.5 * Noise.value2(w.seed() ^ 0x9a1eL, w.time() / 50.0, 0.5);
        // At most 60% of the cap. With strong = 1 and gust = 1 the second term is 0.55 × 1.2 =
        // 0.66, so the 0.6 limit applies.
        double want = Math.min(max * 0.6, max * 0.55 * strong * (0.3 + 0.9 * gust));
        int spawns = (int)(2 + 4 * strong * gust);
        // A null piece still uses up one of this tick's 2 to 6 attempts.
        for (int k = 0; k < spawns && galeCount < want && PIECES.size() < max; k++) {
            Piece p = galePiece(level, cam);
            if (p != null) { PIECES.add(p); galeCount++; }
        }
    }

    /** Samples blocks around the camera into the per-type palette; blocks that match no type are ignored. */
    private static void scanPalette(ClientLevel level, Vec3 cam) {
        for (int i = 0; i < KINDS; i++) { PALETTE_STATES[i].clear(); PALETTE_POS[i].clear(); }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // 72 random columns in a 57 × 57 square centred on the camera (offsets −28..28). A column
        // hit twice is classified twice and counts twice.
        for (int n = 0; n < 72; n++) {
            int x = (int) Math.floor(cam.x) + RANDOM.nextInt(57) - 28;
            int z = (int) Math.floor(cam.z) + RANDOM.nextInt(57) - 28;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Columns whose top is more than 30 blocks above or below the camera are skipped.
            if (Math.abs(top - cam.y) > 30) continue;
            // The block at the heightmap top (where plants stand) and the surface block just below it.
            BlockState above = level.getBlockState(m.set(x, top, z));
            classify(above, new BlockPos(x, top, z));
            BlockState surface = level.getBlockState(m.set(x, top - 1, z));
            classify(surface, new BlockPos(x, top - 1, z));
            // Twigs come only from a column that really is a tree: walk down through leaves to the first log; hitting anything
            // else first means no tree and no twig.
            if (surface.is(BlockTags.LEAVES)) {
                // Looks from top−2 down to top−8.
                for (int k = 2; k < 9; k++) {
                    BlockState s = level.getBlockState(m.set(x, top - k, z));
                    // The twig draws the log's block but starts at the leaf's position.
                    if (s.is(BlockTags.LOGS)) { add(TWIG, s, new BlockPos(x, top - 1, z)); break; }
                    if (!s.isAir() && !s.is(BlockTags.LEAVES)) break;
                }
            }
        }
    }

    private static void classify(BlockState s, BlockPos pos) {
        // Source fluids are skipped, which includes waterlogged blocks. Flowing fluid passes on to
        // the tag checks.
        if (s.isAir() || !s.getFluidState().isEmpty() && s.getFluidState().isSource()) return;
        Block b = s.getBlock();
        // The first matching tag wins, so order matters. Glass panes become full glass, and
        // two-block plants, tall grass and grass blocks become short grass.
        if (s.is(BlockTags.LEAVES)) add(LEAF, s, pos);
        else if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)) add(GLASS, s.is(Tags.Blocks.GLASS_PANES) ? Blocks.GLASS.defaultBlockState() : s, pos);
        else if (s.is(BlockTags.STAIRS) || s.is(BlockTags.SLABS)) add(SHINGLE, s, pos);
        else if (s.is(BlockTags.PLANKS) || s.is(BlockTags.WOODEN_FENCES)) add(PLANK, s.is(BlockTags.PLANKS) ? s : plankOf(s), pos);
        else if (s.is(BlockTags.SAND)) add(SAND, s, pos);
        else if (s.is(BlockTags.FLOWERS) || b == Blocks.SHORT_GRASS || b == Blocks.FERN)
            add(PLANT, s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                ? Blocks.SHORT_GRASS.defaultBlockState() : s, pos);
        else if (b == Blocks.TALL_GRASS || b == Blocks.GRASS_BLOCK) add(PLANT, Blocks.SHORT_GRASS.defaultBlockState(), pos);
    }

    /** A fence -> its planks counterpart by registry naming (covers other mods' woods without listing them). */
    private static BlockState plankOf(BlockState fence) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(fence.getBlock());
        String path = id.getPath();
        // "_fence" is 6 characters, so "oak_fence" becomes "oak_planks" in the same namespace. Any
        // other name, or one with no planks block, falls back to oak planks.
        if (path.endsWith("_fence")) {
            var planks = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), path.substring(0, path.length() - 6) + "_planks"));
            if (planks.isPresent()) return planks.get().defaultBlockState();
        }
        return Blocks.OAK_PLANKS.defaultBlockState();
    }

    private static void add(int kind, BlockState s, BlockPos pos) {
        // At most 24 states per type, which also bounds pickKind's weights. Only MODEL shapes are
        // kept, so every palette state can be drawn by submit.
        if (PALETTE_STATES[kind].size() < 24 && s.getRenderShape() == RenderShape.MODEL) {
            PALETTE_STATES[kind].add(s); PALETTE_POS[kind].add(pos);
        }
    }

    /** Which type to draw next, sqrt-weighted by how many of each were found (so a tree of leaves beats a single grass patch),
     *  with a fixed bias per type; -1 when nothing was found. */
    private static int pickKind() {
        double total = 0;
        double[] weight = new double[KINDS];
        for (int i = 0; i < KINDS; i++) {
            int n = PALETTE_STATES[i].size();
            // sqrt damps crowding: 24 leaves weigh √24 × 1.4 ≈ 6.9 against 1.1 for a single plant.
            weight[i] = n == 0 ? 0 : Math.sqrt(n) * (i == LEAF ? 1.4 : i == PLANT ? 1.1 : i == SAND ? 1.6 : 1.0);
            total += weight[i];
        }
        if (total <= 0) return -1;
        double r = RANDOM.nextDouble() * total;
        for (int i = 0; i < KINDS; i++) { r -= weight[i]; if (r < 0) return i; }
        return PLANT;
    }

    /** One gale piece. Prefers lifting a block found in the scan; otherwise it is sown over the ground upwind of the camera.
     *  With nothing scanned at all, only an occasional plain leaf. */
    private static Piece galePiece(ClientLevel level, Vec3 cam) {
        int kind = pickKind();
        BlockPos source = null;
        BlockState state;
        if (kind >= 0) {
            int i = RANDOM.nextInt(PALETTE_STATES[kind].size());
            state = PALETTE_STATES[kind].get(i);
            source = PALETTE_POS[kind].get(i);
        } else {
            // Nothing in the palette: a sparse fallback, the occasional leaf.
            if (RANDOM.nextInt(3) != 0) return null;
            kind = LEAF;
            state = Blocks.OAK_LEAVES.defaultBlockState();
        }
        // At least 1 keeps the division defined in calm air. Below a speed of 1, dx and dz are
        // shorter than a unit, and the upwind offsets shrink with them.
        double sp = Math.max(1.0, Math.hypot(galeU, galeV));
        double dx = galeU / sp, dz = galeV / sp, x, y, z;
        // 60% of the time start at the scanned block itself, as long as it is no more than 6 blocks downwind of the camera;
        // otherwise sow the piece upwind so it blows in past the player.
        if (source != null && RANDOM.nextInt(10) < 6
            && (source.getX() - cam.x) * dx + (source.getZ() - cam.z) * dz < 6) {
            x = source.getX() + RANDOM.nextDouble(); y = source.getY() + 0.3 + RANDOM.nextDouble() * 0.6; z = source.getZ() + RANDOM.nextDouble();
        } else {
            // Between 8 and 38 blocks upwind, spread 56 blocks across the wind.
            double back = 8 + RANDOM.nextDouble() * 30, side = (RANDOM.nextDouble() - 0.5) * 56;
            // (−dz, dx) is the crosswind direction; side moves the piece along it.
            x = cam.x - dx * back - dz * side;
            z = cam.z - dz * back + dx * side;
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            if (!level.hasChunk(bx >> 4, bz >> 4)) return null;
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            if (Math.abs(ground - cam.y) > 30) return null;
            // Most pieces start low and only a few high up; sand stays close to the ground.
            double lift = kind == SAND ? 1.6 : 11.0;
            // u^2.4 has median 0.5^2.4 ≈ 0.19, so half the pieces start below about 2.1 blocks
            // (0.3 for sand).
            y = ground + 0.25 + lift * Math.pow(RANDOM.nextDouble(), 2.4);
        }
        Piece p = new Piece();
        p.gale = true;
        p.kind = kind;
        p.state = state;
        float size = 0.7f + RANDOM.nextFloat() * 0.6f;
        p.sx = SIZE[kind][0] * size; p.sy = SIZE[kind][1] * size; p.sz = SIZE[kind][2] * size;
        // Gale rendering uses sx, sy and sz; scale only holds the largest axis.
        p.scale = Math.max(p.sx, Math.max(p.sy, p.sz));
        p.spinRate = SPIN[kind] * (0.5f + RANDOM.nextFloat());
        p.spinX = RANDOM.nextFloat() * 360f; p.spinZ = RANDOM.nextFloat() * 360f;
        // 70 to 189 ticks.
        p.life = 70 + RANDOM.nextInt(120);
        p.gustPhase = RANDOM.nextFloat() * 100f;
        // small initial velocity fraction (pieces are moving with the gust, not at rest)
        double take = 0.25 + RANDOM.nextDouble() * 0.5;
        // Starts at 25–75% of the per-tick wind.
        p.gvx = galeU * 0.05 * take; p.gvz = galeV * 0.05 * take;
        p.gvy = 0.05 + RANDOM.nextDouble() * 0.15;
        p.x = x; p.y = y; p.y2 = y; p.z = z; p.prevX = x; p.prevY = y; p.prevZ = z;
        p.ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        return p;
    }

    // ------------------------------------------------------------------ supply

    /** Thrown debris from the server: each block state in the burst becomes a piece orbiting its tornado. */
    public static void onBurst(DDPayloads.DebrisBurst burst) {
        int max = DDConfig.CLIENT.maxVisualDebris.get();
        for (int id : burst.stateIds()) {
            // Reaching the cap drops the rest of this burst, not just one state.
            if (PIECES.size() >= max) return;
            BlockState state = Block.stateById(id);
            if (state.isAir()) continue;
            TornadoState t = find(burst.tornadoId());
            Piece p = new Piece();
            p.state = state;
            p.tornadoId = burst.tornadoId();
            // When this client doesn't know the tornado, the offset is zero. The piece then starts
            // at radius 2 near angle 0, and the next tick flings it unless the tornado has
            // appeared by then.
            double dx = t == null ? 0.0 : burst.x() - t.x;
            double dz = t == null ? 0.0 : burst.z() - t.z;
            p.angle = Math.atan2(dz, dx) + (RANDOM.nextDouble() - 0.5) * 0.6;
            // Between half and all of the burst's distance from the axis, never under 2 blocks.
            p.radius = Math.max(2.0, Math.sqrt(dx * dx + dz * dz) * (0.5 + RANDOM.nextDouble() * 0.5));
            p.y = burst.y() + RANDOM.nextDouble() * 2.0;
            p.vy = 0.25 + RANDOM.nextDouble() * 0.6;
            p.scale = 0.35f + RANDOM.nextFloat() * 0.65f;
            p.spinRate = 8.0f + RANDOM.nextFloat() * 25.0f;
            p.life = 120 + RANDOM.nextInt(260);
            p.x = burst.x(); p.y2 = p.y; p.z = burst.z();
            p.prevX = p.x; p.prevY = p.y2; p.prevZ = p.z;
            PIECES.add(p);
        }
    }

    private static TornadoState find(int id) {
        for (TornadoState t : ClientWeather.INSTANCE.tornadoes()) if (t.id == id) return t;
        return null;
    }

    private static void supply(ClientLevel level) {
        int max = DDConfig.CLIENT.maxVisualDebris.get();
        // Only dusty tornadoes over land within 500 blocks of the camera get ambient debris.
        var cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (TornadoState t : ClientWeather.INSTANCE.tornadoes()) {
            if (t.dust < 0.15f || t.overWater || t.distSq(cam.x, cam.z) > 500.0 * 500.0) continue;
            // Density follows wind strength, dust and core size.
            double want = max * 0.6 * Noise.clamp(t.maxWind / 75.0, 0.25, 1)
                * Noise.clamp(t.dust * 1.3, 0, 1)
                * Noise.clamp(0.4 + t.coreRadius / 25.0, 0.4, 1);
            int have = 0;
            for (Piece p : PIECES) if (p.ambient && p.tornadoId == t.id) have++;
            for (int k = 0; k < 3 && have + k < want && PIECES.size() < max; k++)
                PIECES.add(ambientPiece(level, t));
        }
    }

    /** One swirl piece, released near the ground. `way` runs from 0 to 1 over its life: the piece rises and falls again along
     *  a sine arch up to its personal `ceiling`, while its radius widens from `rin` to `rout` core radii. */
    private static Piece ambientPiece(ClientLevel level, TornadoState t) {
        Piece p = new Piece();
        p.ambient = true;
        p.tornadoId = t.id;
        p.turn = t.rotSign;
        // Ambient pieces never time out. They end when way reaches 1, when dust fades, or when the
        // storm is gone.
        p.life = Integer.MAX_VALUE;
        p.angle = RANDOM.nextDouble() * Math.PI * 2;
        double heavy = Math.pow(RANDOM.nextDouble(), 3.0); // skewed toward light pieces
        p.scale = (float)(0.10 + 0.20 * RANDOM.nextDouble() + 0.40 * heavy);
        p.rin = 0.7 + RANDOM.nextDouble() * 0.9; // entry radius, in core radii
        // rout exceeds rin by 0.8 to 3.2 core radii, so the radius only grows.
        p.rout = p.rin + 0.8 + RANDOM.nextDouble() * 1.6 + heavy * 0.8;
        // Mostly low; heavier pieces climb less.
        p.ceiling = (0.05 + 0.55 * Math.pow(RANDOM.nextDouble(), 2.2)) * (1.0 - 0.6 * heavy);
        // Higher arches last longer: 80–229 ticks plus 260 per unit of ceiling, so a 0.6 ceiling
        // adds 156 ticks.
        p.wayRate = 1.0 / (80 + RANDOM.nextInt(150) + p.ceiling * 260.0);
        p.spinRate = 10.0f + RANDOM.nextFloat() * 30.0f;
        double r = p.rin * Math.max(2, t.coreRadius);
        p.radius = r;
        // Its own block, sampled from the ground where it starts.
        p.state = groundState(level, t.x + Math.cos(p.angle) * r, t.z + Math.sin(p.angle) * r);
        p.x = t.x + Math.cos(p.angle) * r; p.z = t.z + Math.sin(p.angle) * r;
        p.y = t.groundY + 0.6; p.y2 = p.y;
        p.prevX = p.x; p.prevY = p.y2; p.prevZ = p.z;
        return p;
    }

    /** What to suspend at (x,z): the surface block, unless it's air, fluid, not a plain model, or the roll picks generic litter. */
    private static BlockState groundState(ClientLevel level, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // 3 in 4 take the actual surface block; grass mostly turns into dirt.
        if (RANDOM.nextInt(4) != 0 && level.hasChunk(bx >> 4, bz >> 4)) {
            int by = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
            BlockState s = level.getBlockState(new BlockPos(bx, by, bz));
            if (!s.isAir() && s.getFluidState().isEmpty() && s.getRenderShape() == RenderShape.MODEL) {
                if (s.is(Blocks.GRASS_BLOCK) && RANDOM.nextInt(3) != 0) return Blocks.DIRT.defaultBlockState();
                return s;
            }
        }
        return LITTER[RANDOM.nextInt(LITTER.length)].defaultBlockState();
    }

    // ------------------------------------------------------------------ ticking

    public static void tick(ClientLevel level) {
        double time = ClientWeather.INSTANCE.time();
        // Pieces added here are ticked in this same pass, so they start at age 1 with light
        // already sampled.
        supply(level);
        supplyGale(level);

        Iterator<Piece> it = PIECES.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            p.age++;
            // Light is sampled at ages 1, 11, 21 and so on; the last value is reused in between.
            if (p.age % 10 == 1) {
                BlockPos lp = BlockPos.containing(p.x, p.y2, p.z);
                p.light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, lp),
                    level.getBrightness(LightLayer.SKY, lp));
            }
            // prev must be copied before any move, so submit can interpolate between the last tick
            // and this one.
            p.prevX = p.x; p.prevY = p.y2; p.prevZ = p.z;
            p.spinX += p.spinRate; p.spinZ += p.spinRate * 0.6f;

            if (p.gale) { if (!tickGale(level, p)) it.remove(); continue; }

            // find scans the whole tornado list once per orbiting piece per tick.
            TornadoState t = p.flung ? null : find(p.tornadoId);
            if (!p.flung && (t == null || p.age > p.life)) {
                // Storm gone or piece timed out: throw it off along its orbit with a small outward push.
                p.flung = true;
                p.fx = p.x; p.fy = p.y2; p.fz = p.z;
                // Tangent a quarter turn behind the phase, in the same sense the orbit advances
                // angle. With turn = 1 and angle 0 the piece leaves along −z.
                double tang = p.angle - p.turn * Math.PI / 2;
                // Half the storm wind taken per tick, capped at 2.2 blocks per tick; maxWind 60
                // gives 60 × 0.05 × 0.5 = 1.5. With the storm already gone it is a flat 0.6.
                double sp = t == null ? 0.6 : Math.min(2.2, t.maxWind * 0.05 * 0.5);
                p.fvx = Math.cos(tang) * sp + Math.cos(p.angle) * 0.4;
                p.fvz = Math.sin(tang) * sp + Math.sin(p.angle) * 0.4;
                p.fvy = 0.2;
            }

            if (p.flung) {
                // Independent ballistics: falls, drifts on its own speed, removed when it lands or decays far out.
                p.fvy -= 0.045; p.fvx *= 0.985; p.fvz *= 0.985;
                p.fx += p.fvx; p.fy += p.fvy; p.fz += p.fvz;
                p.x = p.fx; p.y2 = p.fy; p.z = p.fz;
                BlockPos bp = BlockPos.containing(p.x, p.y2, p.z);
                if (p.age > p.life + 400 || !level.getBlockState(bp).isAir() || p.y2 < level.getMinY())
                    it.remove();
                continue;
            }

            // Rotation sense is refreshed every tick, so a later fling uses the storm's latest
            // direction.
            p.turn = t.rotSign;
            if (p.ambient) {
                p.way += p.wayRate;
                // Pieces are removed below 0.08 dust while supply needs 0.15 to add them, so dust
                // hovering near one value doesn't cull and respawn the swirl.
                if (p.way >= 1 || t.dust < 0.08f) { it.remove(); continue; }
                double core = Math.max(2, t.coreRadius);
                double height = Math.max(20f, t.cloudBaseY - t.groundY);
                // Rise and fall along a sine arch up to the personal ceiling.
                p.y = t.groundY + 0.6 + p.ceiling * height * Math.sin(Math.PI * Math.pow(p.way, 0.7));
                // The radius widens from rin to rout as the piece goes along.
                p.radius = core * (p.rin + (p.rout - p.rin) * p.way * Math.sqrt(p.way));
                double wind = t.maxWind * 0.05 * Fields.phaseStrength(t) * 0.55;
                double rr = Math.max(2.5, p.radius);
                // Solid-body rotation inside the core, decaying as (core/r)^0.62 outside.
                double speed = rr < core ? wind * rr / core : wind * Math.pow(core / rr, 0.62);
                // Angular step is capped at 0.32 rad per tick.
                p.angle -= t.rotSign * Math.min(0.32, speed / rr);
                p.x = Fields.centerX(t, p.y, time) + Math.cos(p.angle) * p.radius;
                p.y2 = p.y;
                p.z = Fields.centerZ(t, p.y, time) + Math.sin(p.angle) * p.radius;
                continue;
            }
            // Orbit the funnel's own (leaning) centre line, slightly slower than the wind.
            double omega = -t.rotSign * Math.min(0.5, t.maxWind * 0.05 / Math.max(2.5, p.radius)) * 0.8;
            p.angle += omega;
            double rc = Math.max(2, t.coreRadius);
            // Orbit radius widens with height.
            double target = rc * (0.9 + 0.8 * Math.min(1, (p.y - t.groundY) / Math.max(10, (t.cloudBaseY - t.groundY) * 0.5)));
            p.radius += (target - p.radius) * 0.03 + p.outward;
            p.vy *= 0.985;
            p.y += p.vy;
            // Stop rising at 70% of the way to the cloud base.
            if (p.y - t.groundY > (t.cloudBaseY - t.groundY) * 0.7) p.vy = Math.min(p.vy, 0.0);
            double cx = Fields.centerX(t, p.y, time), cz = Fields.centerZ(t, p.y, time);
            p.x = cx + Math.cos(p.angle) * p.radius;
            p.y2 = p.y;
            p.z = cz + Math.sin(p.angle) * p.radius;
        }
    }

    /** One tick of a gale piece; false when it should be removed (too old, more than 64 blocks from the camera, in an unloaded
     *  chunk, or out of bounces). Each tick it closes part of the gap to the gusting wind, flutters, falls under gravity, bounces
     *  back off walls and off the ground. */
    private static boolean tickGale(ClientLevel level, Piece p) {
        var cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Every path that drops a gale piece has to decrement galeCount, here and at each later
        // false return. supplyGale stops spawning against this count, so one missed decrement
        // keeps the gale population low until clear().
        if (p.age > p.life || (p.x - cam.x) * (p.x - cam.x) + (p.z - cam.z) * (p.z - cam.z) > 64.0 * 64.0) { galeCount--; return false; }
        int k = p.kind;
        // Gusty wind, weaker within the first 6 blocks above the ground.
        double above = p.y2 - p.ground;
        // Gust factor is 0.75 + 0.45 × noise. Near-ground factor runs from 0.55 at the ground to
        // 1.0 at 6 blocks up.
        double gust = 0.75 + 0.45 * Noise.value2(31 + k, (p.age + p.gustPhase) / 14.0, p.gustPhase);
        double near = 0.55 + 0.45 * Noise.smoothstep(0, 6, above);
        double wu = galeU * 0.05 * gust * near, wv = galeV * 0.05 * gust * near;
        // Each tick the piece closes TAKE_UP of the remaining gap to the wind's speed.
        double take = TAKE_UP[k];
        p.gvx += (wu - p.gvx) * take + (RANDOM.nextDouble() - 0.5) * FLUTTER[k];
        p.gvz += (wv - p.gvz) * take + (RANDOM.nextDouble() - 0.5) * FLUTTER[k];
        // Gravity plus a flutter slightly biased upward.
        p.gvy += -GRAVITY[k] + (RANDOM.nextDouble() - 0.45) * FLUTTER[k] * 1.6;
        // With 3% drag and no flutter, fall speed settles near 32 × GRAVITY; glass comes to about
        // 1.6 blocks per tick.
        p.gvy *= 0.97;

        double nx = p.x + p.gvx, ny = p.y2 + p.gvy, nz = p.z + p.gvz;
        // Ground check every other tick or on a cell change. A rise of more than 1.2 blocks above the piece is a wall: bounce back.
        if (p.age % 2 == 0 || (int) Math.floor(nx) != (int) Math.floor(p.x) || (int) Math.floor(nz) != (int) Math.floor(p.z)) {
            int bx = (int) Math.floor(nx), bz = (int) Math.floor(nz);
            if (!level.hasChunk(bx >> 4, bz >> 4)) { galeCount--; return false; }
            double g = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            // A step of 1.2 blocks or less over the last ground just becomes the new ground.
            if (g > ny && g - p.ground > 1.2 && p.y2 < g - 0.1) {
                // Horizontal speed reverses at 30%, upward speed is removed, and the horizontal
                // move is undone.
                p.gvx *= -0.3; p.gvz *= -0.3; p.gvy = Math.min(p.gvy, 0);
                nx = p.x; nz = p.z;
                // Wall hits and ground landings share one bounces counter.
                if (++p.bounces > 6) { galeCount--; return false; }
            } else p.ground = g;
        }
        // Landing: hop back up, losing speed; too many bounces and the piece is done.
        if (ny < p.ground) {
            ny = p.ground + 0.02;
            p.gvy = Math.abs(p.gvy) * 0.35 + RANDOM.nextDouble() * 0.06;
            p.gvx *= 0.75; p.gvz *= 0.75;
            // Counting walls too, sand is done on its 4th hit and other types on their 11th.
            if (++p.bounces > (k == SAND ? 3 : 10)) { galeCount--; return false; }
        }
        p.x = nx; p.y2 = ny; p.y = ny; p.z = nz;
        double hs = Math.sqrt(p.gvx * p.gvx + p.gvz * p.gvz);
        // Below 0.02 the last heading is kept, so a nearly still piece doesn't swing its yaw on
        // noise.
        if (hs > 0.02) p.yaw = (float) Math.toDegrees(Math.atan2(p.gvx, p.gvz));
        return true;
    }

    // ------------------------------------------------------------------ render

    public static void submit(ClientLevel level, PoseStack poseStack, SubmitNodeCollector collector, Vec3 cam, float partialTick) {
        if (PIECES.isEmpty()) return;
        // fogEnd is render distance in chunks × 16, at least 48. At 12 chunks that gives 192:
        // pieces fade from 105.6 blocks and are gone past 153.6.
        double fogEnd = Math.max(48, net.minecraft.client.Minecraft.getInstance().options.getEffectiveRenderDistance() * 16);
        for (Piece p : PIECES) {
            if (p.state.getRenderShape() != RenderShape.MODEL) continue; // only plain block models
            double x = p.prevX + (p.x - p.prevX) * partialTick;
            double y = p.prevY + (p.y2 - p.prevY) * partialTick;
            double z = p.prevZ + (p.z - p.prevZ) * partialTick;
            double far = Math.sqrt((x - cam.x) * (x - cam.x) + (z - cam.z) * (z - cam.z)) / fogEnd;
            if (far > 0.8) continue; // not drawn beyond 0.8 of the fog distance
            float shrink = (float)(1.0 - Noise.smoothstep(0.55, 0.8, far)); // dissolve out at the fog edge instead of vanishing
            BlockModelRenderState model = model(p.state);
            if (model.isEmpty()) continue;

            poseStack.pushPose();
            poseStack.translate(x - cam.x, y - cam.y, z - cam.z);
            if (p.gale) {
                // A piece nearing the end of its life shrinks to nothing instead of popping out.
                float end = Math.min(1, (p.life - p.age - partialTick) / 15f);
                shrink *= Math.max(0, end);
                // Face the flight direction, then tumble.
                poseStack.rotateDegrees(Axis.YP, p.yaw);
                // Only gale spin is interpolated with partialTick; other pieces turn in whole-tick
                // steps.
                float spinX = (p.spinX + p.spinRate * partialTick) % 360f;
                float spinZ = (p.spinZ + p.spinRate * 0.6f * partialTick) % 360f;
                poseStack.rotateDegrees(Axis.XP, spinX);
                poseStack.rotateDegrees(Axis.ZP, spinZ);
                poseStack.scale(p.sx * shrink, p.sy * shrink, p.sz * shrink);
            } else {
                poseStack.scale(p.scale * shrink, p.scale * shrink, p.scale * shrink);
                poseStack.rotateDegrees(Axis.XP, (p.spinX) % 360f);
                poseStack.rotateDegrees(Axis.ZP, (p.spinZ) % 360f);
            }
            // recenter the unit cube
            poseStack.translate(-0.5, -0.5, -0.5);
            model.submit(poseStack, collector, p.light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    public static int count() { return PIECES.size(); }

    /**
     * This is the only place MODELS is emptied. galeU, galeV, paletteAge and the palette keep
     * their values.
     */
    public static void clear() { MODELS.clear(); PIECES.clear(); galeCount = 0; galeSpeed = 0; }
}
