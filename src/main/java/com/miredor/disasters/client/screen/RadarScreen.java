/*
 * Shows a radar scope for one block position by painting a square texture from the per-cell arrays
 * in a RadarView. Over it go range rings, the player, the tower, nearby weather balloons, vector
 * marks, a color legend and a wrapped text readout. The product index selects which array colors
 * the texture. setProduct, update and the product buttons set dirty, so the next render uploads
 * again before it draws. Every 60 ticks an Action payload is sent for the position, and new views
 * arrive through update. The texture is created on the first upload, registered under a fixed id,
 * and released in removed.
 */
package com.miredor.disasters.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.entity.WeatherBalloonEntity;
import com.miredor.disasters.net.InstrumentPayloads;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Doppler/dual-pol radar scope. The radar image is drawn from a dynamic texture, with vector
 * marks, nearby balloons and a text readout overlaid on it.
 */
public class RadarScreen extends Screen {
    /**
     * A single id is shared by upload, the blit and removed, so at most one scope texture is
     * registered through this screen at a time.
     */
    private static final Identifier TEX = DynamicDisasters.id("radar_scope");
    /**
     * The product is an index into this array: 0 and 1 work on every radar, while 2 and 3 need a
     * dual view.
     */
    private static final String[] PRODUCTS = {"Reflectivity", "Velocity", "ZDR", "CC"};

    private final BlockPos pos;
    private InstrumentPayloads.RadarView view;
    private DynamicTexture texture;
    private int product;
    /**
     * Starts true so the first render fills the texture before it is blitted.
     */
    private boolean dirty = true;
    /**
     * Counts ticks toward the periodic refresh request in tick.
     */
    private int refreshTimer;

    // scope geometry, recomputed from screen size
    private int scopeX, scopeY, scopeSize;

    public RadarScreen(InstrumentPayloads.RadarView view) {
        super(Component.literal(view.dual() ? "Dual-Polarization Radar" : "Doppler Radar"));
        this.pos = view.pos();
        this.view = view;
    }

    public BlockPos pos() {
        return pos;
    }

    public void setProduct(int p) {
        // Clamps to 0..3 for dual radars and to 0..1 otherwise, so setProduct(3) on a single-pol
        // view gives Velocity.
        product = view.dual() ? Math.max(0, Math.min(3, p)) : Math.max(0, Math.min(1, p));
        dirty = true;
    }

    public void update(InstrumentPayloads.RadarView v) {
        this.view = v;
        // A view without dual polarization has no ZDR or CC to show, so the selection falls back
        // to reflectivity.
        if (product >= 2 && !v.dual()) {
            product = 0;
        }
        dirty = true;
    }

    @Override
    protected void init() {
        // The scope is capped at 320 px, at half the width, and at the height less 40 px; for
        // 854x480 this gives min(440, min(427, 320)) = 320.
        scopeSize = Math.min(height - 40, Math.min(width / 2, 320));
        // Made even so scopeSize / 2 is exact and the center and outer ring line up.
        scopeSize -= scopeSize % 2;
        scopeX = 10;
        scopeY = 28;

        // Buttons are made only for the products this radar supports, 80 px apart across the top.
        int n = view.dual() ? 4 : 2;
        for (int i = 0; i < n; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int idx = i;
            addRenderableWidget(Button.builder(Component.literal(PRODUCTS[i]), b -> {
                product = idx;
                dirty = true;
            }).bounds(scopeX + i * 80, 4, 76, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(width - 70, height - 26, 60, 20).build());
    }

    @Override
    public void tick() {
        // The pre-increment makes the first request go out on tick 60 and then on every 60th tick
        // after that.
        if (++refreshTimer >= 60) {
            refreshTimer = 0;
            ClientPacketDistributor.sendToServer(new InstrumentPayloads.Action(pos, 0, 0));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEX);
            // Clearing the field makes a later upload build and register a fresh texture.
            texture = null;
        }
    }

    private void upload() {
        // Cells are row-major n x n, one pixel each, with k = j * n + i.
        int n = view.size();
        if (texture == null) {
            // The texture is sized from the view at creation and is reused for every later upload.
            texture = new DynamicTexture(() -> "Radar scope", n, n, true);
            Minecraft.getInstance().getTextureManager().register(TEX, texture);
        }
        NativeImage img = texture.getPixels();
        // With no pixel buffer, dirty stays true and the upload is tried again on the next frame.
        if (img == null) {
            return;
        }
        // Guards against a product value above 1 on a single-pol view, which update also resets.
        int p = product >= 2 && !view.dual() ? 0 : product;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                // The reflectivity byte is read unsigned and masks every product: 255 is beyond
                // range, and 0 is clear sky except in velocity, where velColor returns the same
                // clear color.
                int r = view.refl()[k] & 0xFF;
                int argb;
                if (r == 255) {
                    argb = 0xFF050708; // beyond range, near black
                } else if (r == 0 && p != 1) {
                    argb = 0xFF0B1014; // clear sky
                } else {
                    // Raw values are scaled before coloring: refl / 3 gives dBZ (135 gives 45, the
                    // orange stop), vel / 2, zdr / 20, and cc / 255 into 0..1.
                    argb = switch (p) {
                        case 1 -> velColor(view.vel()[k] / 2.0f, r);
                        case 2 -> zdrColor(view.zdr()[k] / 20.0f, r);
                        case 3 -> ccColor((view.cc()[k] & 0xFF) / 255.0f, r);
                        default -> reflColor(r / 3.0f);
                    };
                }
                img.setPixel(i, j, argb);
            }
        }
        // dirty is cleared only after the pixels have gone to the texture.
        texture.upload();
        dirty = false;
    }

    // reflectivity ramp in dBZ
    static int reflColor(float dbz) {
        if (dbz < 5) {
            return 0xFF0B1014;
        }
        float[][] stops = {
                {5, 64, 96, 112},    // dim slate
                {15, 48, 160, 208},  // light cyan
                {20, 32, 200, 64},   // green
                {30, 16, 144, 24},   // deep green
                {38, 240, 224, 32},  // yellow
                {45, 240, 144, 16},  // orange
                {50, 224, 32, 16},   // red
                {58, 176, 0, 32},    // dark red
                {63, 240, 64, 240},  // magenta
                {70, 255, 255, 255}, // white
        };
        return ramp(stops, dbz);
    }

    // green/red velocity split, gray near zero, magnitude brightens
    static int velColor(float v, int refl) {
        if (refl == 0) {
            return 0xFF0B1014;
        }
        // a grows from 0 to 1 as |v| goes from 0 to 40. For v = -20, a = 0.5, which gives red 40,
        // green 172 and blue 55, or 0xFF28AC37.
        float a = Math.min(1f, Math.abs(v) / 40f);
        if (Math.abs(v) < 1.5f) {
            return 0xFF505858; // near-zero gray band
        }
        if (v < 0) { // toward: green
            return 0xFF000000 | ((int) (20 + a * 40) << 16) | ((int) (90 + a * 165) << 8)
                    | (int) (40 + a * 60 * a);
        }
        return 0xFF000000 | ((int) (100 + a * 155) << 16) | ((int) (40 * (1 - a) + a * 30 * a) << 8)
                | (int) (30 * (1 - a));
    }

    static int zdrColor(float z, int refl) {
        // -2..6 dB ramp
        float[][] stops = {
                {-2, 64, 64, 96},
                {0, 144, 144, 144},
                {1, 48, 96, 224},
                {2, 32, 192, 96},
                {3, 240, 224, 48},
                {4.5f, 240, 112, 32},
                {6, 224, 32, 160},
        };
        return ramp(stops, z);
    }

    static int ccColor(float c, int refl) {
        float[][] stops = {
                {0.20f, 32, 16, 64},
                {0.50f, 48, 48, 192},
                {0.75f, 32, 176, 176},
                {0.85f, 64, 208, 64},
                {0.93f, 240, 224, 48},
                {0.97f, 224, 64, 48},
                {1.00f, 240, 144, 224}
        };
        return ramp(stops, c);
    }

    /**
     * Interpolates linearly between neighbouring stops, which must rise in value, and clamps below
     * the first stop and above the last. For z = 1.5 the ZDR ramp gives t = 0.5 between the 1 dB
     * and 2 dB stops, which yields (40, 144, 160).
     */
    private static int ramp(float[][] stops, float v) {
        if (v <= stops[0][0]) {
            return rgb(stops[0][1], stops[0][2], stops[0][3]);
        }
        for (int i = 1; i < stops.length; i++) {
            if (v <= stops[i][0]) {
                float t = (v - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]);
                return rgb(stops[i - 1][1] + t * (stops[i][1] - stops[i - 1][1]),
                        stops[i - 1][2] + t * (stops[i][2] - stops[i - 1][2]),
                        stops[i - 1][3] + t * (stops[i][3] - stops[i - 1][3]));
            }
        }
        float[] l = stops[stops.length - 1];
        return rgb(l[1], l[2], l[3]);
    }

    private static int rgb(float r, float g, float b) {
        // Float channels are truncated. The stop tables keep each channel in 0..255, so the shifts
        // never overlap.
        return 0xFF000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // Uploading first means the blit below samples current pixels.
        if (dirty) {
            upload();
        }
        gfx.fill(0, 0, width, height, 0xE0080A0C);

        // the scope itself
        int n = view.size();
        gfx.blit(RenderPipelines.GUI_TEXTURED, TEX, scopeX, scopeY, 0, 0,
                scopeSize, scopeSize, n, n, n, n);

        int cx = scopeX + scopeSize / 2;
        int cy = scopeY + scopeSize / 2;
        // Pixels per block. A 320 px scope with a range of 2000 gives 0.08, so a 500-block ring
        // has a radius of 40 px.
        float scale = (scopeSize / 2f) / view.range();

        // range rings, every 500 blocks
        for (int r = 500; r < view.range(); r += 500) {
            // Only rings strictly inside the range are drawn here; the edge ring on the next line
            // marks the range itself.
            ring(gfx, cx, cy, (int) (r * scale), 0x40FFFFFF);
        }
        ring(gfx, cx, cy, scopeSize / 2 - 1, 0x80FFFFFF);
        // cardinals
        gfx.fill(cx, scopeY, cx + 1, scopeY + scopeSize, 0x20FFFFFF);
        gfx.fill(scopeX, cy, scopeX + scopeSize, cy + 1, 0x20FFFFFF);
        gfx.text(font, "N", cx - 2, scopeY + 2, 0xFFB0C0D0);

        // player location always shows
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The player is placed from their block offset to the radar position, with east to the
            // right and south downward.
            int px = cx + (int) ((mc.player.getX() - view.radarPos().getX()) * scale);
            int py = cy + (int) ((mc.player.getZ() - view.radarPos().getZ()) * scale);
            gfx.fill(px - 1, py - 1, px + 2, py + 2, 0xFF40A0FF);
        }
        // the tower
        gfx.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFFFFFF);
        // live balloon positions from the entity the client is already simulating
        if (mc.level != null) {
            double rx = view.radarPos().getX() + 0.5;
            double rz = view.radarPos().getZ() + 0.5;
            double reach = view.range();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof WeatherBalloonEntity b) {
                    // The check is a square test per axis, so a balloon in a corner beyond the
                    // circular range is still plotted.
                    if (Math.abs(b.getX() - rx) > reach || Math.abs(b.getZ() - rz) > reach) {
                        continue;
                    }
                    int bx = cx + (int) ((b.getX() - rx) * scale);
                    int by = cy + (int) ((b.getZ() - rz) * scale);
                    gfx.fill(bx - 2, by - 2, bx + 3, by + 3, 0xFF202020);
                    gfx.fill(bx - 1, by - 1, bx + 2, by + 2, 0xFFF4EED8);
                }
            }
        }

        // vector marks
        float[] m = view.marks();
        // Marks are packed six floats each: kind, x and z offsets in blocks, an element not read
        // here, and a direction x/z. A trailing partial record is skipped.
        for (int i = 0; i + 6 <= m.length; i += 6) {
            int kind = (int) m[i];
            int x = cx + (int) (m[i + 1] * scale);
            int y = cy + (int) (m[i + 2] * scale);
            float mx = m[i + 4];
            float mz = m[i + 5];
            switch (kind) {
                case 0 -> {
                    // The arrow runs six blocks along (mx, mz), scaled to the scope.
                    int ex = x + (int) (mx * 6 * scale);
                    int ey = y + (int) (mz * 6 * scale);
                    line(gfx, x, y, ex, ey, 0xC0FFFFFF);
                    gfx.fill(x - 1, y - 1, x + 1, y + 1, 0xFFFFFFFF);
                }
                case 1 -> ring(gfx, x, y, 6, 0xFFFFE040);
                case 2 -> triangle(gfx, x, y, 0xFFFF2020);
                case 3 -> {
                    ring(gfx, x, y, 9, 0xFFFFFFFF);
                    ring(gfx, x, y, 8, 0xFF000000);
                }
                case 4 -> {
                    gfx.fill(x - 3, y - 3, x + 4, y + 4, 0xFF20E060);
                    gfx.fill(x - 1, y - 1, x + 2, y + 2, 0xFF0B1014);
                }
                case 5 -> line(gfx, x - 6, y, x + 6, y, 0xFF40C0FF);
                case 6 -> {
                    ring(gfx, x, y, 5, 0xFFFF60FF);
                    ring(gfx, x, y, 10, 0x80FF60FF);
                }
                default -> {
                }
            }
        }

        // data panel
        int lx = scopeX + scopeSize + 12;
        int ly = 30;
        gfx.text(font, title, lx, ly, 0xFFE6EEF5);
        ly += 12;
        gfx.text(font, String.format(Locale.ROOT,
                        "%s, range %.0f blocks, rings every 500", PRODUCTS[product], view.range()),
                lx, ly, 0xFF8A9AAA);
        ly += 12;
        legend(gfx, lx, ly);
        ly += 22;
        gfx.text(font, "Yellow ring = mesocyclone, red triangle = TVS,", lx, ly, 0xFF8A9AAA);
        ly += 10;
        gfx.text(font, "white ring = debris, green square = hail, cream dot = balloon", lx, ly, 0xFF8A9AAA);
        ly += 16;

        // Wraps the readout to the space right of the scope, less a 10 px margin.
        int maxW = width - lx - 10;
        List<String> lines = view.lines();
        // New entries stop once ly comes within 40 px of the bottom; the check runs per entry, not
        // per wrapped line.
        for (int i = 0; i < lines.size() && ly < height - 40; i++) {
            String s = lines.get(i);
            // The first match wins: a TORNADO prefix gives red, then mesocyclone gives yellow,
            // then either spelling of hail gives green.
            int col = s.startsWith("TORNADO") ? 0xFFFF5050
                    : s.contains("mesocyclone") ? 0xFFFFE040
                    : s.contains("Hail") || s.contains("hail") ? 0xFF60F080 : 0xFFE6EEF5;
            for (FormattedCharSequence seq : font.split(Component.literal(s), maxW)) {
                gfx.text(font, seq, lx, ly, col);
                ly += 10;
            }
            ly += 2;
        }

        // Called last so the buttons draw over the scope and panel.
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
    }

    private void legend(GuiGraphicsExtractor gfx, int x, int y) {
        // Samples the active product's ramp across 160 px. Refl is set to 1 so velColor never
        // returns the clear-sky color, and reflectivity spans 5 to 75 dBZ.
        int w = 160;
        for (int i = 0; i < w; i++) {
            float t = i / (float) (w - 1);
            int c = switch (product) {
                case 1 -> velColor(-40 + t * 80, 1);
                case 2 -> zdrColor(-2 + t * 8, 1);
                case 3 -> ccColor(0.2f + t * 0.8f, 1);
                default -> reflColor(5 + t * 70);
            };
            gfx.fill(x + i, y, x + i + 1, y + 8, c);
        }
        String[] labels = switch (product) {
            case 1 -> new String[]{"-40 toward", "0", "+40 away"};
            case 2 -> new String[]{"-2 dB", "2", "6"};
            case 3 -> new String[]{"0.2", "0.6", "1.0"};
            default -> new String[]{"5 dBZ", "40", "75"};
        };
        gfx.text(font, labels[0], x, y + 10, 0xFF8A9AAA);
        gfx.text(font, labels[1], x + w / 2 - font.width(labels[1]) / 2, y + 10, 0xFF8A9AAA);
        gfx.text(font, labels[2], x + w - font.width(labels[2]), y + 10, 0xFF8A9AAA);
    }

    private static void ring(GuiGraphicsExtractor gfx, int cx, int cy, int r, int color) {
        // Dot count is twice the radius, clamped to 16..180, so r = 40 draws 80 dots.
        int steps = Math.max(16, Math.min(180, r * 2));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            gfx.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void triangle(GuiGraphicsExtractor gfx, int x, int y, int color) {
        // Seven rows narrowing from 13 px to 1 px, from y - 4 down to y + 2, form a triangle with
        // its tip pointing down.
        for (int row = 0; row < 7; row++) {
            int half = 6 - row;
            gfx.fill(x - half, y - 4 + row, x + half + 1, y - 3 + row, color);
        }
    }

    private static void line(GuiGraphicsExtractor gfx, int x0, int y0, int x1, int y1, int color) {
        // Steps along the longer axis. Math.max(1, steps) avoids dividing by zero when both ends
        // match, which plots a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (int) Math.round((x1 - x0) * (i / (double) Math.max(1, steps)));
            int y = y0 + (int) Math.round((y1 - y0) * (i / (double) Math.max(1, steps)));
            gfx.fill(x, y, x + 1, y + 1, color);
        }
    }
}
