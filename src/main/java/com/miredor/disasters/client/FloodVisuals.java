package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.disaster.FloodWater;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.flood.StormDrains;
import com.miredor.disasters.sim.model.SystemState;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A camera-following textured water field.
 *
 * <p>The representation is layered: a coarse grid of 4-block cells covers the
 * horizon, while a fine 1-block grid covers the area around the camera.
 */
public final class FloodVisuals {
    private static final Identifier TEXTURE = DynamicDisasters.id("textures/misc/flood_water.png");
    private static final Identifier FOAM_TEXTURE = DynamicDisasters.id("textures/misc/flood_foam.png");

    // Coarse: 4-block cells, 56 per side (a 224-block square), aligned to
    // multiples of the cell size.
    private static final int CELL = 4;
    private static final int N = 56;
    private static final float[] SURFACE = new float[N * N];
    private static final float[] GROUND = new float[N * N];
    private static final int[] LIGHT = new int[N * N];
    private static final float[] FOAM = new float[N * N];
    private static int originX;
    private static int originZ;
    private static boolean any;

    // Fine: 1-block cells, 72 per side around the camera. The coarse grid
    // skips every cell this area fully covers.
    private static final int R = 36;
    private static final int FN = R * 2;
    /** Corner-grid stride over the fine cells: one more than the cell count. */
    private static final int FC = FN + 1;
    private static final float[] CORNER = new float[FC * FC];
    /** Per-corner flow velocity in blocks/s, from FloodWater.flowAt. */
    private static final float[] CU = new float[FC * FC];
    private static final float[] CV = new float[FC * FC];
    private static final boolean[] WET = new boolean[FN * FN];
    private static final boolean[] PASS = new boolean[FN * FN];
    private static final boolean[] OPEN = new boolean[FN * FN];
    private static final float[] EDGE = new float[FN * FN];
    private static final float[] SPEED = new float[FN * FN];
    private static final int[] FLIGHT = new int[FN * FN];
    private static final int[] QUEUE = new int[FN * FN];
    private static int fineX;
    private static int fineZ;
    private static boolean fineAny;
    private static final int[] BOT = new int[FN * FN];

    // Side faces of the fine field: vertical runs where a wet cell's water
    // column is exposed through a neighbouring non-occluding block.
    /** Buffer stride: i, j, dir, lo, hi, packed-light, inset, toSurface. */
    private static final int SIDE_STRIDE = 8;
    private static final int MAX_SIDES = 6000;
    private static final float[] SIDES = new float[MAX_SIDES * SIDE_STRIDE];
    private static int sideCount;

    /** Whether anything is moving on the surface — steers the current layer. */
    private static boolean flowing;

    private static int timer;
    /** 0..1: how close the camera is to the nearest drawn fine cell. */
    public static float proximity;

    /** 0..1 flow speed at the camera: raises the wave amplitude. */
    public static float rush;

    /** Period of the current-streak crossfade, in frame time units. */
    private static final double FOAM_CYCLE = 36.0;

    private FloodVisuals() {}

    public static void tick(ClientLevel level, Vec3 cam) {
        ClientWeather w = ClientWeather.INSTANCE;
        // The tsunami visuals update every tick; the flood field refreshes
        // every 4 ticks.
        TsunamiVisuals.tick(level, cam);
        // timer starts at 0, so the first call rebuilds at once. After that the field is rebuilt
        // every 4th tick while the tsunami visuals above update every tick.
        if (--timer > 0) return;
        timer = 4;
        any = false;
        fineAny = false;
        flowing = false;
        // Only sideCount and the any/fineAny flags are reset here. The grid arrays keep their old
        // contents, and drawing is gated on the flags instead.
        if (!w.active() || !w.hasWater()) {
            sideCount = 0;
            proximity = 0;
            DrainEffects.clear();
            return;
        }
        List<SystemState> systems = w.systems();
        int sea = level.getSeaLevel();
        fine(level, w, cam, sea);
        coarse(level, w, cam, sea);
        DrainEffects.update(level, w, cam, sea);

        // Wave amplitude grows with the flow speed at the camera.
        Vec3 flow = FloodWater.flowAt(w, cam.x, cam.z);
        // flowAt is per tick, as the ×20 to blocks/s elsewhere shows. rush saturates at 0.18 per
        // tick (3.6 blocks/s); a flow of 0.09 gives 0.5.
        rush = (float) Math.min(1.0, flow.length() / 0.18);

        // fine() may have set proximity above; with no systems it is forced back to 0 after the
        // rebuild.
        if (systems.isEmpty()) {
            proximity = 0;
            return;
        }
    }

    /**
     * True while the camera itself is below the flood surface.
     */
    public static boolean cameraUnderWater(Camera camera) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !ClientWeather.INSTANCE.active() || !ClientWeather.INSTANCE.hasWater()) {
            return false;
        }
        Vec3 p = camera.position();
        // surfaceOver returns NaN when there is no flood surface above the point.
        return !Double.isNaN(FloodWater.surfaceOver(level, p.x, p.y, p.z));
    }

    private static void fine(
            ClientLevel level, WeatherView w, Vec3 cam, int sea
    ) {
        sideCount = 0;
        // The camera's block sits at fine index R (36). The corner grid runs from fineX to fineX +
        // 72 inclusive.
        fineX = (int) Math.floor(cam.x) - R;
        fineZ = (int) Math.floor(cam.z) - R;
        boolean water = false;
        int STRIDE = FC;
        // Corners are sampled on a 73×73 grid so every one of the 72×72 cells has all four
        // corners.
        for (int j = 0; j < STRIDE; j++) {
            for (int i = 0; i < STRIDE; i++) {
                double s = Fields.waterLevel(w, fineX + i, fineZ + j, sea);
                CORNER[j * STRIDE + i] = (float) s;
                water |= !Double.isNaN(s);
            }
        }
        if (!water) {
            proximity = 0;
            return;
        }

        // Cell classification from the averaged corner levels: PASS marks
        // cells the flood fill may spread through, OPEN marks cells whose
        // surface may be drawn.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                WET[k] = false;
                EDGE[k] = 0;
            }
        }
        int tail = 0;
        double nearest = Double.MAX_VALUE;
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                float s = cellLevel(i, j);
                int x = fineX + i;
                int z = fineZ + j;
                // An unloaded chunk is neither passable nor open, so the flood fill never crosses
                // it.
                if (Float.isNaN(s) || !level.hasChunk(x >> 4, z >> 4)) {
                    PASS[k] = false;
                    OPEN[k] = false;
                    continue;
                }
                // The 0.02 bias puts a surface lying exactly on a block top into the block below.
                // For example, s = 64.0 gives yb = 63, while s = 64.5 gives 64.
                int yb = (int) Math.floor(s - 0.02f);
                mp.set(x, yb, z);
                // Pass: the surface block or one of the 3 blocks below it is
                // not watertight. Open: the surface block itself is not.
                boolean open;
                // Open implies pass: a non-watertight surface block already passes, so the
                // downward probe is skipped.
                boolean pass = open = !FloodWater.watertight(level, mp);
                for (int dy = 1; dy <= 3 && !pass; dy++) {
                    mp.set(x, yb - dy, z);
                    pass = !FloodWater.watertight(level, mp);
                }
                if (open) {
                    // A surface block holding a fluid is only drawn over when
                    // the block above is fluid-free and the flood stands
                    // nearly a full block above it.
                    mp.set(x, yb, z);
                    if (!level.getFluidState(mp).isEmpty()) {
                        mp.set(x, yb + 1, z);
                        // For example, with yb = 63 the flood must stand above 63.92 before a
                        // fluid block there gets a surface drawn over it.
                        boolean exposed = level.getFluidState(mp).isEmpty() && s - yb > 0.92f;
                        open = exposed;
                    }
                }
                OPEN[k] = open;
                PASS[k] = pass;
            }
        }
        // Flood fill seeds: passable cells on the grid border, beside dry
        // cells, or with flood water confirmed over them.
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                if (!PASS[k]) continue;
                boolean seed = i == 0 || j == 0 || i == FN - 1 || j == FN - 1;
                if (!seed) {
                    seed |= Float.isNaN(cellLevel(i + 1, j))
                            || Float.isNaN(cellLevel(i - 1, j))
                            || Float.isNaN(cellLevel(i, j + 1))
                            || Float.isNaN(cellLevel(i, j - 1));
                }
                if (!seed) {
                    float lvl = cellLevel(i, j);
                    // Probed 0.05 below the averaged surface, so a point just under the water
                    // counts as covered.
                    seed = !Double.isNaN(FloodWater.surfaceOver(
                            level,
                            fineX + i + 0.5,
                            lvl - 0.05,
                            fineZ + j + 0.5
                    ));
                }
                if (seed) {
                    WET[k] = true;
                    QUEUE[tail++] = k;
                }
            }
        }
        // Each cell is marked WET before it is queued, so it enters the queue at most once. FN*FN
        // entries are therefore always enough.
        for (int head = 0; head < tail; head++) {
            int k = QUEUE[head];
            int i = k % FN, j = k / FN;
            if (i > 0 && PASS[k - 1] && !WET[k - 1]) {
                WET[k - 1] = true;
                QUEUE[tail++] = k - 1;
            }
            if (i < FN - 1 && PASS[k + 1] && !WET[k + 1]) {
                WET[k + 1] = true;
                QUEUE[tail++] = k + 1;
            }
            if (j > 0 && PASS[k - FN] && !WET[k - FN]) {
                WET[k - FN] = true;
                QUEUE[tail++] = k - FN;
            }
            if (j < FN - 1 && PASS[k + FN] && !WET[k + FN]) {
                WET[k + FN] = true;
                QUEUE[tail++] = k + FN;
            }
        }
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                boolean draw = WET[k] && OPEN[k];
                // From here on WET means "drawn": flood-reached and open. The later passes, the
                // renderer and wetCells all read this meaning.
                WET[k] = draw;
                if (!draw) continue;
                fineAny = true;
                float s = cellLevel(i, j);
                int x = fineX + i, z = fineZ + j;
                mp.set(x, (int) Math.floor(s) + 1, z);
                FLIGHT[k] = LightCoordsUtil.pack(
                        level.getBrightness(LightLayer.BLOCK, mp),
                        level.getBrightness(LightLayer.SKY, mp)
                );
                double dx = x + 0.5 - cam.x;
                double dz = z + 0.5 - cam.z;
                // Height only adds to the distance once the camera is more than 1.6 above the
                // surface.
                double dy = Math.max(0, cam.y - 1.6 - s);
                double dist = dx * dx + dz * dz + dy * dy;
                nearest = Math.min(nearest, dist);
            }
        }
        sides(level, mp);
        currents(w);
        foam();

        // proximity falls linearly to 0 at 18 blocks; a nearest cell 9 blocks away gives 0.5.
        proximity = nearest == Double.MAX_VALUE
                ? 0
                : (float) Math.max(0, 1 - Math.sqrt(nearest) / 18.0);
    }

    /**
     * Resolves each wet cell's side faces once per field build, so the submit
     * pass does no terrain queries.
     */
    private static void sides(ClientLevel level, BlockPos.MutableBlockPos mp) {
        sideCount = 0;
        // Bottom of each wet column: walk down through non-watertight blocks,
        // at most 16.
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                if (!WET[k]) continue;
                int x = fineX + i;
                int z = fineZ + j;
                int y = (int) Math.floor(cellLevel(i, j) - 0.02f);
                // A column extends at most 16 blocks below its surface block, so BOT[k] >= surface
                // block - 16.
                for (int d = 0; d < 16; d++) {
                    mp.set(x, y - 1, z);
                    if (FloodWater.watertight(level, mp)) break;
                    y--;
                }
                BOT[k] = y;
            }
        }
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                if (!WET[k]) continue;
                float top = cellLevel(i, j);
                for (int d = 0; d < 4; d++) {
                    int i2 = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j2 = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i2 < 0 || j2 < 0 || i2 >= FN || j2 >= FN) continue;
                    int k2 = j2 * FN + i2;
                    // A face starts at this column's own bottom.
                    float lo = BOT[k];
                    // A wet neighbour hides the part of the face below its own bottom.
                    float hi = WET[k2] ? Math.min(top, BOT[k2]) : top;
                    // Faces thinner than 0.03 blocks are not recorded.
                    if (hi - lo < 0.03f) continue;
                    boolean toSurface = hi >= top - 0.001f;
                    int x2 = fineX + i2;
                    int z2 = fineZ + j2;
                    int start = Integer.MIN_VALUE;
                    boolean inset = false;
                    // The loop runs one step past the last exposed block: at y == last nothing
                    // counts as exposed, so a run still open is always closed and recorded there.
                    int last = (int) Math.ceil(hi);
                    // Collect runs of neighbouring blocks that do not occlude.
                    for (int y = BOT[k]; y <= last; y++) {
                        boolean exposed = false;
                        boolean thing = false;
                        if (y < last && y < hi) {
                            mp.set(x2, y, z2);
                            BlockState ns = level.getBlockState(mp);
                            if (ns.isAir() || !ns.canOcclude()) {
                                exposed = true;
                                thing = !ns.isAir();
                            }
                        }
                        if (exposed) {
                            if (start == Integer.MIN_VALUE) {
                                start = y;
                                inset = false;
                            }
                            inset |= thing;
                        } else if (start != Integer.MIN_VALUE) {
                            // Once MAX_SIDES runs are stored, no further faces are recorded for
                            // this build.
                            if (sideCount >= MAX_SIDES) return;
                            float end = Math.min(y, hi);
                            // Light is sampled at the middle block of the run.
                            mp.set(x2, (start + y) / 2, z2);
                            int light = LightCoordsUtil.pack(
                                    level.getBrightness(LightLayer.BLOCK, mp),
                                    level.getBrightness(LightLayer.SKY, mp)
                            );
                            int o = sideCount * SIDE_STRIDE;
                            SIDES[o] = i;
                            SIDES[o + 1] = j;
                            SIDES[o + 2] = d;
                            SIDES[o + 3] = start;
                            SIDES[o + 4] = end;
                            // The packed light int is stored bit-for-bit in the float buffer and
                            // read back with floatToRawIntBits when drawn. The raw variant is
                            // needed because floatToIntBits would collapse any NaN bit pattern and
                            // corrupt the light value.
                            SIDES[o + 5] = Float.intBitsToFloat(light);
                            SIDES[o + 6] = inset ? 0.01f : 0.0f;
                            // Only a run that reaches hi on a face that reaches the surface is
                            // flagged to follow the waving corners when drawn.
                            SIDES[o + 7] = toSurface && end >= hi - 0.001f ? 1.0f : 0.0f;
                            start = Integer.MIN_VALUE;
                            sideCount++;
                        }
                    }
                }
            }
        }
    }

    public static int sideFaces() {
        return sideCount;
    }

    /**
     * Flow velocity per wet cell, the average of its 4 corners (which is what
     * the render bilinear does, so the streaks line up with the water).
     */
    private static void currents(WeatherView w) {
        // Flow is sampled only at even corners. Since FN is even, both grid edges (0 and 72) are
        // on this lattice, and a quarter of the flowAt calls are made.
        for (int j = 0; j < FC; j += 2) {
            for (int i = 0; i < FC; i += 2) {
                int c = j * FC + i;
                if (Float.isNaN(CORNER[c])) {
                    CU[c] = 0;
                    CV[c] = 0;
                    continue;
                }
                Vec3 f = FloodWater.flowAt(w, fineX + i, fineZ + j);
                CU[c] = (float) (f.x * 20); // blocks/s
                CV[c] = (float) (f.z * 20);
            }
        }
        // Flow is sampled on the even lattice only; odd corners are
        // interpolated from it.
        for (int j = 0; j < FC; j++) {
            // For example, j = 5 gives j0 = 4, j1 = 6, fz = 0.5. An odd i with even j has fz = 0,
            // so only row j0 contributes.
            int j0 = j - (j & 1), j1 = Math.min(FN, j0 + 2);
            for (int i = 0; i < FC; i++) {
                if ((i & 1) == 0 && (j & 1) == 0) continue; // even corner: sampled
                int i0 = i - (i & 1), i1 = Math.min(FN, i0 + 2);
                float fx = (i & 1) * 0.5f, fz = (j & 1) * 0.5f;
                int a = j0 * FC + i0, b = j0 * FC + i1, d = j1 * FC + i0, e = j1 * FC + i1;
                CU[j * FC + i] = (CU[a] * (1 - fx) + CU[b] * fx) * (1 - fz)
                        + (CU[d] * (1 - fx) + CU[e] * fx) * fz;
                CV[j * FC + i] = (CV[a] * (1 - fx) + CV[b] * fx) * (1 - fz)
                        + (CV[d] * (1 - fx) + CV[e] * fx) * fz;
            }
        }
        for (int j = 0; j < FN; j++) {
            for (int i = 0; i < FN; i++) {
                int k = j * FN + i;
                if (!WET[k]) {
                    SPEED[k] = 0;
                    continue;
                }
                int c = j * FC + i;
                // The same four-corner average as cellLevel, so speed matches the rendered
                // surface.
                float u = (CU[c] + CU[c + 1] + CU[c + FC] + CU[c + FC + 1]) * 0.25f;
                float v = (CV[c] + CV[c + 1] + CV[c + FC] + CV[c + FC + 1]) * 0.25f;
                SPEED[k] = (float) Math.sqrt(u * u + v * v);
                // 0.12 blocks/s is the streak threshold also used by currentLayer and
                // flowingCells.
                flowing |= SPEED[k] > 0.12f;
            }
        }
        streakFrames();
    }

    /**
     * Foam along wet cell edges, scaled by the current, plus foam in the
     * interior where the flow is fast or the surface steps steeply.
     */
    private static void foam() {
        // The border ring is skipped so the neighbour indices stay in range. Border cells keep the
        // EDGE of 0 set in fine().
        for (int j = 1; j < FN - 1; j++) {
            for (int i = 1; i < FN - 1; i++) {
                int k = j * FN + i;
                if (!WET[k]) continue;
                float speed = SPEED[k];
                boolean edge = !WET[k - 1] || !WET[k + 1] || !WET[k - FN] || !WET[k + FN];
                if (edge) {
                    // Edge foam is strongest where the flow heads into a dry
                    // neighbour.
                    int c = j * FC + i;
                    float u = (CU[c] + CU[c + 1] + CU[c + FC] + CU[c + FC + 1]) * 0.25f;
                    float v = (CV[c] + CV[c + 1] + CV[c + FC] + CV[c + FC + 1]) * 0.25f;
                    // Only the dominant flow axis decides which neighbour the water heads into.
                    int down = Math.abs(u) >= Math.abs(v)
                            ? (u > 0 ? k + 1 : k - 1)
                            : (v > 0 ? k + FN : k - FN);
                    float into = WET[down] ? 0.35f : 1.0f;
                    // Edge foam spans 0.28 to 1.0. At 0.75 blocks/s it is 0.64 into a dry
                    // neighbour and about 0.41 into a wet one.
                    EDGE[k] = 0.28f + 0.72f * Math.min(1, speed / 1.5f) * into;
                } else {
                    // Interior foam fades in smoothly with fast flow.
                    EDGE[k] = Math.max(0, Math.min(0.45f, (speed - 2.2f) / 2.5f));
                }
                // Steep surface steps across the cell foam as well.
                int cs = j * FC + i;
                // Rise along x plus rise along z from the cell's first corner. A slope of 0.5
                // gives 0.8, and 0.625 or more gives full foam.
                float slope = Math.abs(CORNER[cs + 1] - CORNER[cs]) + Math.abs(CORNER[cs + FC] - CORNER[cs]);
                if (slope > 0.3f) {
                    EDGE[k] = Math.max(EDGE[k], Math.min(1.0f, slope * 1.6f));
                }
            }
        }
    }

    /** Mean of a fine cell's four corner levels; NaN outside the grid. */
    private static float cellLevel(int i, int j) {
        // A NaN in any corner makes the mean NaN, so a cell touching dry ground counts as dry.
        if (i < 0 || j < 0 || i >= FN || j >= FN) return Float.NaN;
        int c = j * FC + i;
        float a = CORNER[c], b = CORNER[c + 1], d = CORNER[c + FC], e = CORNER[c + FC + 1];
        return (a + b + d + e) * 0.25f;
    }

    private static void coarse(
            ClientLevel level, WeatherView w, Vec3 cam, int sea
    ) {
        // Aligned to multiples of 4 and centred on the camera's cell, 112 blocks each way. For
        // example, cam.x = -5.3 gives floor(-1.325) = -2, so the origin is -8 - 112 = -120.
        originX = (int) Math.floor(cam.x / CELL) * CELL - N / 2 * CELL;
        originZ = (int) Math.floor(cam.z / CELL) * CELL - N / 2 * CELL;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                int x = originX + i * CELL;
                int z = originZ + j * CELL;
                // Only coarse cells lying wholly inside the fine area are skipped; partly covered
                // cells are still drawn beneath it.
                if (x >= fineX && z >= fineZ && x + CELL <= fineX + FN && z + CELL <= fineZ + FN) {
                    SURFACE[k] = Float.NaN;
                    continue; // the fine field owns this area
                }
                // Level, height and flow are sampled at the cell centre, 2 blocks in.
                double s = Fields.waterLevel(w, x + 2.0, z + 2.0, sea);
                if (Double.isNaN(s) || !level.hasChunk(x >> 4, z >> 4)) {
                    // Dry ground, or a chunk that is not loaded: unknown is not wet.
                    SURFACE[k] = Float.NaN;
                    continue;
                }
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + 2, z + 2);
                float surf = (float) s;
                // Water at or barely above the ground is not drawn.
                if (surf <= top + 0.1f) {
                    SURFACE[k] = Float.NaN;
                    continue;
                }
                SURFACE[k] = surf;
                GROUND[k] = top;
                mp.set(x + 2, (int) Math.floor(surf) + 1, z + 2);
                LIGHT[k] = LightCoordsUtil.pack(
                        level.getBrightness(LightLayer.BLOCK, mp),
                        level.getBrightness(LightLayer.SKY, mp)
                );
                // Foam where it is moving fast: a bore front, a fast current.
                double speed = FloodWater.flowAt(w, x + 2.0, z + 2.0).length() * 20;
                // Zero below 1.5 blocks/s, rising to the 0.40 cap at 2.7 blocks/s.
                FOAM[k] = (float) Math.max(0, Math.min(0.40, (speed - 1.5) / 3.0));
                any = true;
            }
        }
        // Second pass: a cell whose surface drops far below a wet neighbour is
        // a waterfall face — full foam, like the fine field's edge foam.
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                float s = SURFACE[k];
                if (Float.isNaN(s)) continue;
                for (int d = 0; d < 4; d++) {
                    int ni = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int nj = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (ni < 0 || nj < 0 || ni >= N || nj >= N) continue;
                    float o = SURFACE[nj * N + ni];
                    // Full foam goes on the upper cell of a drop greater than 1.2 blocks; the
                    // lower neighbour is unchanged.
                    if (!Float.isNaN(o) && s - o > 1.2f) {
                        FOAM[k] = 1.0f;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The weights sum to 1, so the offset never exceeds amp, which is at most 0.085 when rush is
     * 1.
     */
    private static float wave(int x, int z, double time, float amp) {
        return amp * (float) (
                Math.sin(time * 0.11 + x * 0.9 + z * 0.35) * 0.6
                        + Math.sin(time * 0.17 - x * 0.45 + z * 1.1) * 0.4
        );
    }

    private static float mix(float water, float foam, float f) {
        return water + (foam - water) * f;
    }

    public static void submit(
            PoseStack pose,
            SubmitNodeCollector out,
            Vec3 cam,
            double time
    ) {
        // Tsunami bands are prepared first: the flood skips cells inside a
        // tsunami face.
        TsunamiVisuals.prepareBands(time);
        // inFace is only meaningful after prepareBands has run for this frame.
        boolean face = TsunamiVisuals.anyFace();
        TsunamiVisuals.submit(pose, out, cam, time);
        DrainEffects.submit(pose, out, cam, time);
        // Tsunami and drain geometry is already submitted above, so it still draws when no flood
        // cell is wet.
        if (!any && !fineAny) return;
        RenderType type = RenderTypes.entityTranslucent(TEXTURE);
        float scroll = (float) ((time * 0.0025) % 1.0);
        float amp = 0.035f + 0.05f * rush;
        pose.pushPose();
        out.submitCustomGeometry(pose, type, (p, vc) -> {
            // Fine layer, at water level: wave-lifted corners over terrain.
            if (fineAny) {
                for (int j = 0; j < FN; j++) {
                    for (int i = 0; i < FN; i++) {
                        int k = j * FN + i;
                        if (!WET[k]) continue;
                        int wx = fineX + i;
                        int wz = fineZ + j;
                        if (face && TsunamiVisuals.inFace(wx + 0.5, wz + 0.5)) continue;
                        int c = j * FC + i;
                        // Each corner waves at its own world coordinates, so
                        // adjacent quads agree at shared corners.
                        float y00 = CORNER[c]           + wave(wx, wz, time, amp);
                        float y10 = CORNER[c + 1]       + wave(wx + 1, wz, time, amp);
                        float y01 = CORNER[c + FC]      + wave(wx, wz + 1, time, amp);
                        float y11 = CORNER[c + FC + 1]  + wave(wx + 1, wz + 1, time, amp);
                        // Positions are made camera-relative in double before the float cast,
                        // keeping values small far from the origin.
                        float x0 = (float) (wx - cam.x);
                        float z0 = (float) (wz - cam.z);
                        float f = EDGE[k];
                        float r = mix(0.36f, 0.84f, f);
                        float g = mix(0.47f, 0.88f, f);
                        float b = mix(0.52f, 0.89f, f);
                        float a = mix(0.74f, 0.86f, f);
                        float u0 = wx / 16.0f + scroll;
                        float v0 = wz / 16.0f + scroll * 0.6f;
                        float du = 1.0f / 16.0f;
                        int light = FLIGHT[k];
                        // Forward winding: normals point up (see quadUp).
                        float cy = (float) cam.y;
                        vc.addVertex(p, x0,        y00 - cy, z0       )
                                .setColor(r, g, b, a).setUv(u0,      v0      ).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                .setNormal(p, 0, 1, 0);
                        vc.addVertex(p, x0,        y01 - cy, z0 + 1   )
                                .setColor(r, g, b, a).setUv(u0,      v0 + du ).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                .setNormal(p, 0, 1, 0);
                        vc.addVertex(p, x0 + 1,    y11 - cy, z0 + 1   )
                                .setColor(r, g, b, a).setUv(u0 + du, v0 + du ).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                .setNormal(p, 0, 1, 0);
                        vc.addVertex(p, x0 + 1,    y10 - cy, z0       )
                                .setColor(r, g, b, a).setUv(u0 + du, v0      ).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                .setNormal(p, 0, 1, 0);
                    }
                }
                // Side faces: darker toward the bottom so they read as water
                // when seen edge-on.
                float cy = (float) cam.y;
                for (int q = 0; q < sideCount; q++) {
                    int o = q * SIDE_STRIDE;
                    int i = (int) SIDES[o], j = (int) SIDES[o + 1], d = (int) SIDES[o + 2];
                    int wx = fineX + i, wz = fineZ + j;
                    if (face && TsunamiVisuals.inFace(wx + 0.5, wz + 0.5)) continue;
                    float in = SIDES[o + 6];
                    // Edge endpoints, inset slightly in front of non-air blocks,
                    // and the corners they take the surface height from.
                    float xa, za, xb, zb;
                    int c = j * FC + i;
                    int ca, cb;
                    // d: 0 = +x, 1 = -x, 2 = +z, 3 = -z, matching the neighbour offsets in
                    // sides(). ca and cb are the corners on that edge.
                    switch (d) {
                        case 0 -> { xa = wx + 1 - in; za = wz;      xb = xa;          zb = wz + 1; ca = c + 1;      cb = c + FC + 1; }
                        case 1 -> { xa = wx + in;     za = wz + 1;  xb = xa;          zb = wz;     ca = c + FC;     cb = c;          }
                        case 2 -> { xa = wx + 1;      za = wz + 1 - in;  xb = wx;      zb = za;     ca = c + FC + 1; cb = c + FC;     }
                        default -> { xa = wx;         za = wz + in;  xb = wx + 1;       zb = za;     ca = c;          cb = c + 1;      }
                    };
                    // Faces reaching the surface follow the waving corners;
                    // others keep their stored flat top.
                    float bottom = SIDES[o + 3];
                    float ta = SIDES[o + 4], tb = ta;
                    if (SIDES[o + 7] > 0.5f) {
                        // Rounding the endpoints back to whole coordinates drops the 0.01 inset,
                        // so the wave matches the one used for the same corner of the top quad.
                        ta = CORNER[ca] + wave((int) Math.floor(xa + 0.5f), (int) Math.floor(za + 0.5f), time, amp);
                        tb = CORNER[cb] + wave((int) Math.floor(xb + 0.5f), (int) Math.floor(zb + 0.5f), time, amp);
                        if (Float.isNaN(ta) || Float.isNaN(tb)) { ta = SIDES[o + 4]; tb = ta; }
                    }
                    // Never let the top dip below the bottom.
                    ta = Math.max(ta, bottom);
                    tb = Math.max(tb, bottom);
                    int light = Float.floatToRawIntBits(SIDES[o + 5]);
                    float nx = d == 0 ? 1 : d == 1 ? -1 : 0, nz = d == 2 ? 1 : d == 3 ? -1 : 0;
                    // u runs along the face and v follows world height, so texture rows line up
                    // across adjacent runs.
                    float u0 = (d < 2 ? wz : wx) / 16.0f + scroll, v0 = bottom / 16f;
                    float dv = Math.max(ta, tb) / 16f - v0;
                    float sr = 0.30f, sg = 0.42f, sb = 0.48f, sa = 0.80f;
                    vc.addVertex(p, (float) (xa - cam.x), ta - cy, (float) (za - cam.z))
                            .setColor(sr, sg, sb, sa).setUv(u0, v0 + dv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(p, nx, 0, nz);
                    vc.addVertex(p, (float) (xa - cam.x), bottom - cy, (float) (za - cam.z))
                            .setColor(sr * 0.8f, sg * 0.8f, sb * 0.8f, sa).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(p, nx, 0, nz);
                    vc.addVertex(p, (float) (xb - cam.x), bottom - cy, (float) (zb - cam.z))
                            .setColor(sr * 0.8f, sg * 0.8f, sb * 0.8f, sa).setUv(u0 + 0.0625f, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(p, nx, 0, nz);
                    vc.addVertex(p, (float) (xb - cam.x), tb - cy, (float) (zb - cam.z))
                            .setColor(sr, sg, sb, sa).setUv(u0 + 0.0625f, v0 + dv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(p, nx, 0, nz);
                }
            }
            // This only ends the geometry callback; currentLayer and popPose below still run.
            if (!any) return;
            for (int j = 0; j < N; j++) {
                for (int i = 0; i < N; i++) {
                    int k = j * N + i;
                    float s = SURFACE[k];
                    if (Float.isNaN(s)) continue;
                    if (face && TsunamiVisuals.inFace(originX + i * CELL + 2.0, originZ + j * CELL + 2.0)) continue;
                    float x0 = (float) (originX + i * CELL - cam.x);
                    float z0 = (float) (originZ + j * CELL - cam.z);
                    float x1 = x0 + CELL;
                    float z1 = z0 + CELL;
                    float y = (float) (s - cam.y);
                    float f = FOAM[k];
                    float r = mix(0.36f, 0.85f, f);
                    float g = mix(0.47f, 0.88f, f);
                    float b = mix(0.52f, 0.90f, f);
                    float a = mix(0.74f, 0.85f, f);
                    float u0 = (originX + i * CELL) / 16.0f + scroll;
                    float v0 = (originZ + j * CELL) / 16.0f + scroll * 0.6f;
                    float du = CELL / 16.0f;
                    int light = LIGHT[k];
                    // Top face, wound so its normal points up.
                    quadUp(vc, p, x0, z0, x1, z1, y, u0, v0, du, r, g, b, a, light);
                    // Side walls at banks: a drop faces every neighbour
                    // that sits 0.6 blocks or more below.
                    for (int d = 0; d < 4; d++) {
                        int ni = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                        int nj = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                        // Outside the grid the neighbour counts as level with this cell, so no
                        // wall is built at the border.
                        float other = (ni < 0 || nj < 0 || ni >= N || nj >= N)
                                ? s : SURFACE[nj * N + ni];
                        // A wall drops from this cell's surface to the neighbour's, and only where
                        // the neighbour is wet.
                        if (Float.isNaN(other) || s - other < 0.6f) continue;
                        float yb = (float) (other - cam.y);
                        float wa = mix(0.65f, 0.80f, f);
                        switch (d) {
                            case 0 -> wall(vc, p, x1, z0, x1, z1, y, yb, u0, v0, du, r, g, b, wa, light, 1, 0);
                            case 1 -> wall(vc, p, x0, z1, x0, z0, y, yb, u0, v0, du, r, g, b, wa, light, -1, 0);
                            case 2 -> wall(vc, p, x1, z1, x0, z1, y, yb, u0, v0, du, r, g, b, wa, light, 0, 1);
                            default -> wall(vc, p, x0, z0, x1, z0, y, yb, u0, v0, du, r, g, b, wa, light, 0, -1);
                        }
                    }
                }
            }
        });
        if (fineAny && flowing) {
            currentLayer(out, pose, cam, time, amp);
        }
        pose.popPose();
    }

    private static final double[] PB = new double[FC * FC];
    private static final float[] PS = new float[FC * FC];
    private static final double[] PV = new double[FC * FC];
    private static final float[] PA = new float[FC * FC];

    /**
     * The per-corner streak frame, computed once per field build: the
     * along-flow phase (PB), its speed (PS), the across-flow coordinate (PV)
     * and the streak alpha (PA), on the even corner lattice.
     */
    private static void streakFrames() {
        for (int j = 0; j < FC; j += 2) {
            for (int i = 0; i < FC; i += 2) {
                int c = j * FC + i;
                double u = CU[c], v = CV[c];
                double s = Math.sqrt(u * u + v * v);
                // Nearly still water gets a fixed heading (+x) instead of
                // following float noise.
                double dx = s > 0.001 ? u / s : 1, dz = s > 0.001 ? v / s : 0;
                double px = fineX + i, pz = fineZ + j;
                PB[c] = (px * dx + pz * dz) / 5.0;  // along-flow phase, 5-block period
                PS[c] = (float) (s / 5.0);          // phase units per second
                PV[c] = (-px * dz + pz * dx) / 2.5; // across-flow coordinate, 2.5-block period
                // Streaks fade in as the water gains speed.
                PA[c] = (float) Math.max(0, Math.min(1, (s - 0.12) / 1.6)) * 0.7f;
            }
        }
    }

    /** Corner offsets of a 2×2-cell streak quad, in winding order. */
    private static final int[] OX = {0, 0, 2, 2};
    private static final int[] OZ = {0, 2, 2, 0};

    private static final double[] SU = new double[4];
    private static final double[] SV = new double[4];
    private static final float[] SA = new float[4];

    /**
     * Surface streaks following the flow: one texture, two scroll cycles half
     * a period apart that crossfade, so streaks never blink.
     */
    private static void currentLayer(SubmitNodeCollector out, PoseStack pose, Vec3 cam, double time, float amp) {
        // Cycle b runs half a period behind cycle a. The triangle weight is 0 at the moment a
        // phase wraps from 1 to 0, and the other cycle has full weight then, so the jump is never
        // visible.
        double pa = (time / FOAM_CYCLE) % 1.0;
        double pb = (pa + 0.5) % 1.0;
        float wa = (float) (1 - Math.abs(2 * pa - 1));
        float wb = 1 - wa;
        // Dividing by 20 matches the ×20 that turned flow into the per-second speed PS is based
        // on.
        double ta = pa * FOAM_CYCLE / 20.0;
        double tb = pb * FOAM_CYCLE / 20.0;
        out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FOAM_TEXTURE), (p, vc) -> {
            float cy = (float) cam.y;
            // Each streak covers a 2×2 block of cells; FN is even, so the blocks tile the grid
            // exactly.
            for (int j = 0; j + 1 < FN; j += 2) {
                for (int i = 0; i + 1 < FN; i += 2) {
                    int k = j * FN + i;
                    if (!WET[k] || !WET[k + 1] || !WET[k + FN] || !WET[k + FN + 1]) continue;
                    // Only where at least one cell of the block flows noticeably.
                    float peak = Math.max(Math.max(SPEED[k], SPEED[k + 1]), Math.max(SPEED[k + FN], SPEED[k + FN + 1]));
                    if (peak < 0.12f) continue;
                    // The tsunami test uses the shared centre corner of the 2×2 block.
                    if (TsunamiVisuals.inFace(fineX + i + 1, fineZ + j + 1)) continue;
                    int light = FLIGHT[k];
                    if (wa > 0.02f) streak(vc, p, cam, cy, i, j, time, amp, ta, wa, light);
                    if (wb > 0.02f) streak(vc, p, cam, cy, i, j, time, amp, tb, wb, light);
                }
            }
        });
    }

    private static void streak(
            VertexConsumer vc,
            PoseStack.Pose p,
            Vec3 cam,
            float cy,
            int i,
            int j,
            double time,
            float amp,
            double t,
            float weight,
            int light
    ) {
        int c = j * FC + i;
        for (int q = 0; q < 4; q++) {
            // i and j are even here, so every corner lands on the even lattice where streakFrames
            // filled PB, PS, PV and PA.
            int cc = c + OZ[q] * FC + OX[q];
            SU[q] = PB[cc] - PS[cc] * t;
            SV[q] = PV[cc];
            SA[q] = weight * PA[cc];
        }
        // UVs are taken relative to the first corner's whole texture tile to
        // keep them small.
        double bu = Math.floor(SU[0]), bv = Math.floor(SV[0]);
        for (int q = 0; q < 4; q++) {
            int wx = fineX + i + OX[q];
            int wz = fineZ + j + OZ[q];
            float y = CORNER[c + OZ[q] * FC + OX[q]]
                    + wave(wx, wz, time, amp) + 0.08f - cy;
            vc.addVertex(p, (float) (wx - cam.x), y, (float) (wz - cam.z))
                    .setColor(0.96f, 0.98f, 0.98f, SA[q]).setUv((float) (SU[q] - bu), (float) (SV[q] - bv))
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, 0, 1, 0);
        }
    }

    /** Top-face quad wound so its normal is +y. */
    private static void quadUp(
            VertexConsumer vc, PoseStack.Pose p,
            float x0, float z0, float x1, float z1, float y,
            float u, float v, float du,
            float r, float g, float b, float a, int light
    ) {
        vc.addVertex(p, x0, y, z0).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(p, x0, y, z1).setColor(r, g, b, a).setUv(u, v + du).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(p, x1, y, z1).setColor(r, g, b, a).setUv(u + du, v + du).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(p, x1, y, z0).setColor(r, g, b, a).setUv(u + du, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
    }

    /** Side wall between the upper (top) and lower edges, normal (nx,nz). */
    private static void wall(
            VertexConsumer vc, PoseStack.Pose p,
            float xa, float za, float xb, float zb, float yt, float yb,
            float u, float v, float du,
            float r, float g, float b, float a, int light,
            float nx, float nz
    ) {
        // UV span follows the wall's world height; du stays the minimum for
        // short walls.
        float dv = Math.max(du, (yt - yb) / 16.0f);
        vc.addVertex(p, xa, yt, za).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
        vc.addVertex(p, xa, yb, za).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(u, v + dv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
        vc.addVertex(p, xb, yb, zb).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(u + du, v + dv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
        vc.addVertex(p, xb, yt, zb).setColor(r, g, b, a).setUv(u + du, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
    }

    public static void clear() {
        sideCount = 0;
        DrainEffects.clear();
        StormDrains.clearClient();
        TsunamiVisuals.clear();
        // The flags gate all drawing and the counts, so the grid arrays need no clearing here.
        any = false;
        fineAny = false;
        flowing = false;
        proximity = 0;
        rush = 0;
    }

    /** How many fine cells the field currently draws. */
    public static int wetCells() {
        if (!fineAny) return 0; // the arrays keep stale data when nothing is drawn
        int n = 0; for (boolean b : WET) if (b) n++; return n;
    }

    /** How many drawn fine cells flow fast enough for the streak layer. */
    public static int flowingCells() {
        if (!fineAny) return 0; // the arrays keep stale data when nothing is drawn
        int n = 0;
        for (int k = 0; k < WET.length; k++) {
            if (WET[k] && SPEED[k] >= 0.12f) n++;
        }
        return n;
    }

}
