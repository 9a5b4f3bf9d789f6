package com.miredor.disasters.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.util.Noise;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The two periodic noise volumes used for clouds: a shape volume for the bulk
 * and a detail volume for the edges. Both are computed here, deterministically.
 *
 * <h2>Layout</h2>
 *
 * Both volumes are stored as an <b>atlas</b>: Z slices tiled 8 across a 2D
 * sheet. Every slice has a <b>one-texel gutter</b> holding the
 * <em>wrapped neighbour</em>, not the clamped edge, so a bilinear tap at a
 * slice's border reads the slice's own opposite edge.
 *
 * <h2>Size</h2>
 *
 * Shape is 64³ (R Perlin-Worley, G B A Worley FBM at 4, 8 and 16 cells) laid out
 * as 528×528; detail is 32³ (R G B Worley at 2, 4 and 8 cells, A Perlin) laid out
 * as 272×136.
 *
 * {@link #ready()} builds off the render thread and uploads on it, and reports
 * false until the views exist. Do not bind them before it says true.
 */
public final class NoiseTextures {
    public static final int SHAPE = 64;
    public static final int SHAPE_TILES_X = 8;
    public static final int DETAIL = 32;
    public static final int DETAIL_TILES_X = 8;

    private static @Nullable CompletableFuture<byte[][]> pending;
    private static @Nullable GpuTexture shapeTex;
    private static @Nullable GpuTexture detailTex;
    private static @Nullable GpuTextureView shapeView;
    private static @Nullable GpuTextureView detailView;

    /**
     * The per-channel mean of the <em>shape</em> volume, measured when it is
     * built. Holds defaults until then.
     */
    private static volatile float[] shapeMean = {0.6F, 0.5F, 0.5F, 0.5F};

    private NoiseTextures() {
    }

    public static float[] shapeMean() {
        return shapeMean;
    }

    public static boolean ready() {
        if (shapeView != null) return true;
        if (pending == null) {
            // The first call starts the build off-thread and reports false; the upload happens on
            // a later call once it has finished.
            pending = CompletableFuture.supplyAsync(() -> {
                long t0 = System.nanoTime();
                byte[][] r = {buildShape(), buildDetail()};
                DynamicDisasters.LOG.info("Weather noise volumes generated in {} ms",
                        (System.nanoTime() - t0) / 1_000_000L);
                return r;
            });
            return false;
        }
        if (!pending.isDone()) return false;

        // The build has finished at this point, so join does not block; a build that threw
        // surfaces here as a CompletionException.
        byte[][] data = pending.join();
        upload(data[0], data[1]);
        return shapeView != null;
    }

    public static GpuTextureView shape() {
        return Objects.requireNonNull(shapeView);
    }

    public static GpuTextureView detail() {
        return Objects.requireNonNull(detailView);
    }

    private static void upload(final byte[] shape, final byte[] detail) {
        final GpuDevice device = RenderSystem.getDevice();
        // 8 × 66 = 528 by (64 / 8) × 66 = 528, and 8 × 34 = 272 by (32 / 8) × 34 = 136. The slice
        // count must divide evenly by the tiles across.
        final int sw = SHAPE_TILES_X * (SHAPE + 2);
        final int sh = (SHAPE / SHAPE_TILES_X) * (SHAPE + 2);
        final int dw = DETAIL_TILES_X * (DETAIL + 2);
        final int dh = (DETAIL / DETAIL_TILES_X) * (DETAIL + 2);
        final int usage = 5;

        shapeTex = device.createTexture(() -> "dd noise shape", usage, GpuFormat.RGBA8_UNORM, sw, sh, 1, 1);
        detailTex = device.createTexture(() -> "dd noise detail", usage, GpuFormat.RGBA8_UNORM, dw, dh, 1, 1);
        write(shapeTex, shape, sw, sh);
        write(detailTex, detail, dw, dh);
        shapeView = device.createTextureView(shapeTex);
        detailView = device.createTextureView(detailTex);

        DynamicDisasters.LOG.info("Weather noise volumes uploaded ({}x{}, {}x{})", sw, sh, dw, dh);
    }

    /** Uploads tightly packed RGBA bytes into the whole texture. */
    static void write(final GpuTexture tex, final byte[] rgba, final int w, final int h) {
        // memAlloc memory is not reclaimed by the garbage collector; the finally frees it even if
        // the write throws.
        final ByteBuffer buf = MemoryUtil.memAlloc(rgba.length);
        try {
            buf.put(rgba).flip();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToTexture(tex, buf, 0, 0, 0, 0, w, h);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    // ---- Periodic Perlin ------------------------------------------------------

    /**
     * Gradient noise with a quintic fade, periodic with {@code period} cells on
     * every axis. The result is scaled by 1.15.
     */
    static double perlin(final double x, final double y, final double z, final int period, final long seed) {
        final int x0 = (int) Math.floor(x);
        final int y0 = (int) Math.floor(y);
        final int z0 = (int) Math.floor(z);
        final double fx = x - x0;
        final double fy = y - y0;
        final double fz = z - z0;
        final double u = fade(fx);
        final double v = fade(fy);
        final double w = fade(fz);

        final double n000 = grad(seed, x0    , y0    , z0    , period, fx      , fy      , fz);
        final double n100 = grad(seed, x0 + 1, y0    , z0    , period, fx - 1.0, fy      , fz);
        final double n010 = grad(seed, x0    , y0 + 1, z0    , period, fx      , fy - 1.0, fz);
        final double n110 = grad(seed, x0 + 1, y0 + 1, z0    , period, fx - 1.0, fy - 1.0, fz);
        final double n001 = grad(seed, x0    , y0    , z0 + 1, period, fx      , fy      , fz - 1.0);
        final double n101 = grad(seed, x0 + 1, y0    , z0 + 1, period, fx - 1.0, fy      , fz - 1.0);
        final double n011 = grad(seed, x0    , y0 + 1, z0 + 1, period, fx      , fy - 1.0, fz - 1.0);
        final double n111 = grad(seed, x0 + 1, y0 + 1, z0 + 1, period, fx - 1.0, fy - 1.0, fz - 1.0);

        final double x00 = Noise.lerp(n000, n100, u);
        final double x10 = Noise.lerp(n010, n110, u);
        final double x01 = Noise.lerp(n001, n101, u);
        final double x11 = Noise.lerp(n011, n111, u);
        return Noise.lerp(Noise.lerp(x00, x10, v), Noise.lerp(x01, x11, v), w) * 1.15;
    }

    private static double fade(final double t) {
        // This is 6t⁵ - 15t⁴ + 10t³. It gives 0 at 0, 0.5 at 0.5 and 1 at 1, with flat first and
        // second derivatives at both ends.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double grad(final long seed, final int x, final int y, final int z, final int period,
                               final double dx, final double dy, final double dz) {
        // floorMod makes lattice points period apart share a gradient; with period 4, x = 4 and x
        // = 0 match. The default branch takes 11 and any other value.
        final int h = (int) (12
                * Noise.hash01(seed, Math.floorMod(x, period), Math.floorMod(y, period), Math.floorMod(z, period)));
        return switch (h) {
            case 0 -> dx + dy;
            case 1 -> -dx + dy;
            case 2 -> dx - dy;
            case 3 -> -dx - dy;
            case 4 -> dx + dz;
            case 5 -> -dx + dz;
            case 6 -> dx - dz;
            case 7 -> -dx - dz;
            case 8 -> dy + dz;
            case 9 -> -dy + dz;
            case 10 -> dy - dz;
            default -> -dy - dz;
        };
    }

    // ---- Periodic Worley ------------------------------------------------------

    /**
     * Worley noise over a wrapped {@code cells³} lattice, inverted so it is
     * high near the feature points and clamped to 0..1.
     */
    static double worley(final double x, final double y, final double z, final int cells, final long seed) {
        final double px = x * cells;
        final double py = y * cells;
        final double pz = z * cells;
        final int cx = (int) Math.floor(px);
        final int cy = (int) Math.floor(py);
        final int cz = (int) Math.floor(pz);

        // The nearest point lies in the sample's own cell, so its squared distance is at most 3; 9
        // is never the result.
        double best = 9.0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                for (int k = -1; k <= 1; k++) {
                    final int gx = cx + i;
                    final int gy = cy + j;
                    final int gz = cz + k;
                    // The wrapped index picks the hash and the unwrapped gx places the point. A
                    // cell across the seam then reuses the opposite edge's point at the right
                    // offset, which makes the volume tile.
                    final int wx = Math.floorMod(gx, cells);
                    final int wy = Math.floorMod(gy, cells);
                    final int wz = Math.floorMod(gz, cells);
                    final double fx = gx + Noise.hash01(seed, wx, wy, wz);
                    final double fy = gy + Noise.hash01(seed + 1, wx, wy, wz);
                    final double fz = gz + Noise.hash01(seed + 2, wx, wy, wz);
                    final double dx = fx - px;
                    final double dy = fy - py;
                    final double dz = fz - pz;
                    final double d = dx * dx + dy * dy + dz * dz;
                    if (d < best) best = d;
                }
            }
        }
        // A distance of one cell or more gives 0.
        return Noise.clamp(1.0 - Math.sqrt(best), 0, 1);
    }

    /** A three-octave frequency doubling of {@link #worley}, renormalised. */
    static double worleyFbm(final double x, final double y, final double z, final int base, final long seed) {
        // The weights 0.625, 0.25 and 0.125 sum to 1, so the result stays within 0..1.
        return worley(x, y, z, base, seed) * 0.625
                + worley(x, y, z, base * 2, seed + 7) * 0.25
                + worley(x, y, z, base * 4, seed + 13) * 0.125;
    }

    private static int b(final double v) {
        // For example, 0.5 gives 127.5, which rounds to 128.
        return (int) Math.round(Noise.clamp(v, 0, 1) * 255);
    }

    // ---- The two volumes -------------------------------------------------------

    /**
     * The shape volume, {@link #SHAPE}³:
     *
     * <ul>
     *   <li><b>R</b> Perlin-Worley</li>
     *   <li><b>G</b> Worley / 4+8+16</li>
     *   <li><b>B</b> Worley / 8+16+32</li>
     *   <li><b>A</b> Worley / 16+32+64</li>
     * </ul>
     */
    static byte[] buildShape() {
        final int n = SHAPE;
        final float[] vox = new float[n * n * n * 4];
        int base = 4;
        long seed = 388821L;
        for (int z = 0; z < n; z++) {
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // Samples are taken at voxel centres over exactly one period, so voxel 0 and
                    // voxel n - 1 are neighbours across the wrap.
                    final double fx = (x + 0.5) / n;
                    final double fy = (y + 0.5) / n;
                    final double fz = (z + 0.5) / n;

                    double pf = 0;
                    double amp = 0.5;
                    double norm = 0;
                    int period = base;
                    for (int o = 0; o < 4; o++) {
                        // Octave periods are 4, 8, 16 and 32 with weights 0.5, 0.25, 0.125 and
                        // 0.0625, so norm ends at 0.9375.
                        pf += perlin(fx * period, fy * period, fz * period, period, seed + o * 31L) * amp;
                        norm += amp;
                        amp *= 0.5;
                        period *= 2;
                    }
                    // This is not clamped here; b() clamps when the bytes are written.
                    pf = pf / norm * 0.5 + 0.5;

                    final double wf = worleyFbm(fx, fy, fz, base, seed + 100);
                    final double perlinWorley =
                            Noise.clamp((pf - (wf - 1.0)) / (1.0 - (wf - 1.0)), 0, 1);

                    // x varies fastest, then y, then z, with four floats per voxel.
                    final int idx = ((z * n + y) * n + x) * 4;
                    vox[idx    ] = (float) perlinWorley;
                    vox[idx + 1] = (float) worleyFbm(fx, fy, fz, base, seed + 200);
                    vox[idx + 2] = (float) worleyFbm(fx, fy, fz, base * 2, seed + 300);
                    vox[idx + 3] = (float) worleyFbm(fx, fy, fz, base * 4, seed + 400);
                }
            }
        }

        // Measure the per-channel mean of what was built, and publish it.
        double[] sum = new double[4];
        // Values are clamped the same way b() clamps them, so the mean describes the stored range.
        for (int k = 0; k < vox.length; k++) sum[k & 3] += Noise.clamp(vox[k], 0, 1);
        final double count = vox.length / 4.0;
        // This runs on the build thread. The whole new array replaces the old one through the
        // volatile field, so readers see either the defaults or the complete measured values.
        shapeMean = new float[] {
                (float) (sum[0] / count), (float) (sum[1] / count),
                (float) (sum[2] / count), (float) (sum[3] / count)
        };

        return toAtlas(vox, n, SHAPE_TILES_X,
                SHAPE_TILES_X * (n + 2), (n / SHAPE_TILES_X) * (n + 2));
    }

    /**
     * The detail volume, {@link #DETAIL}³:
     *
     * <ul>
     *   <li><b>R</b> Worley × 2 &nbsp;• <b>G</b> Worley × 4 &nbsp;• <b>B</b> Worley × 8</li>
     *   <li><b>A</b> Perlin × 4 + × 8</li>
     * </ul>
     */
    static byte[] buildDetail() {
        final int n = DETAIL;
        final float[] vox = new float[n * n * n * 4];
        long seed = 14580241L;
        for (int z = 0; z < n; z++) {
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    final double fx = (x + 0.5) / n;
                    final double fy = (y + 0.5) / n;
                    final double fz = (z + 0.5) / n;
                    final int idx = ((z * n + y) * n + x) * 4;
                    vox[idx    ] = (float) worley(fx, fy, fz, 2, seed);
                    vox[idx + 1] = (float) worley(fx, fy, fz, 4, seed + 5);
                    vox[idx + 2] = (float) worley(fx, fy, fz, 8, seed + 9);
                    // Two Perlin octaves weighted 0.6 / 0.4, mapped towards 0..1.
                    final double v = perlin(fx * 4, fy * 4, fz * 4, 4, seed + 77) * 0.6
                            + perlin(fx * 8, fy * 8, fz * 8, 8, seed + 78) * 0.4;
                    vox[idx + 3] = (float) (v * 0.5 + 0.5);
                }
            }
        }
        return toAtlas(vox, n, DETAIL_TILES_X,
                DETAIL_TILES_X * (n + 2), (n / DETAIL_TILES_X) * (n + 2));
    }

    /**
     * Lays the voxel volume out as the atlas, ringing every slice with the
     * wrapped neighbour rather than the clamped edge, so a bilinear tap on the
     * last texel reads the slice's own opposite edge.
     */
    private static byte[] toAtlas(final float[] vox, final int n, final int tilesX,
                                  final int w, final int h) {
        final int tile = n + 2;
        final byte[] out = new byte[w * h * 4];
        for (int z = 0; z < n; z++) {
            // Slice z is placed at tile (z % tilesX, z / tilesX); for example, z = 9 with 8 tiles
            // of 66 texels starts at (66, 66).
            final int ox = (z % tilesX) * tile;
            final int oy = (z / tilesX) * tile;
            for (int ty = 0; ty < tile; ty++) {
                // The gutter rows wrap: with n = 64, ty = 0 reads row 63 and ty = 65 reads row 0.
                final int vy = Math.floorMod(ty - 1, n);
                for (int tx = 0; tx < tile; tx++) {
                    final int vx = Math.floorMod(tx - 1, n);
                    final int src = ((z * n + vy) * n + vx) * 4;
                    final int dst = ((oy + ty) * w + (ox + tx)) * 4;
                    // The cast keeps the low 8 bits, so 128..255 become negative Java bytes but
                    // carry the unsigned value the texture reads.
                    out[dst    ] = (byte) b(vox[src]);
                    out[dst + 1] = (byte) b(vox[src + 1]);
                    out[dst + 2] = (byte) b(vox[src + 2]);
                    out[dst + 3] = (byte) b(vox[src + 3]);
                }
            }
        }
        return out;
    }
}
