/*
 * Shows one instrument's server snapshot (a View) as a panel with a text readout, buttons, and for
 * some types a graph or diagram. Each button sends an Action payload to the server carrying the
 * block position, an action code and an argument. Action 0 goes out every 40 ticks to request a
 * fresh snapshot. update() swaps in each new View, and the next frame draws from it. The layout
 * fields are set in init() and read by every drawing method, so the widgets and the render stay
 * aligned.
 */
package com.miredor.disasters.client.screen;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.instrument.Instruments;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.sim.model.SystemKind;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The one screen behind every standing instrument: a live text readout refreshed every
 *  40 ticks from the server's station snapshot, controls that map to Action
 *  payloads, and for graphed instruments a sparkline of the last capture's histories. */
public class InstrumentScreen extends Screen {
    /**
     * ARGB colours. PANEL's alpha of 0xE0 leaves the world faintly visible behind the panel.
     */
    private static final int PANEL = 0xE0101418, BORDER = 0xFF3A4A5A, TEXT = 0xFFE6EEF5,
            DIM = 0xFF8A9AAA;

    /**
     * Taken from the first View and never replaced, so every Action targets this block even if a
     * later View carries another position.
     */
    private final BlockPos pos;
    /**
     * Replaced by update(). Button lambdas read it when clicked, so the +/- buttons always step
     * from the latest threshold.
     */
    private InstrumentPayloads.View view;
    private int refreshTimer;
    /**
     * Panel rectangle, computed in init() and reused by extractRenderState and all the draw
     * helpers.
     */
    private int left, top, w, h;

    public InstrumentScreen(InstrumentPayloads.View view) {
        // The title key comes from the instrument ordinal, so an ordinal outside
        // InstrumentType.values() throws here.
        super(Component.translatable("block.dynamic_disasters." + InstrumentType.values()[view.instrument()].id()));
        this.pos = view.pos();
        this.view = view;
    }

    public BlockPos pos() { return pos; }

    /**
     * Widgets are rebuilt only when the instrument ordinal changes. Otherwise the same buttons
     * stay, because their lambdas read the view at click time.
     */
    public void update(InstrumentPayloads.View v) {
        boolean typeChanged = v.instrument() != view.instrument();
        this.view = v;
        if (typeChanged) rebuildWidgets();
    }

    private InstrumentType type() { return InstrumentType.values()[view.instrument()]; }

    private void send(int action, int arg) {
        ClientPacketDistributor.sendToServer(new InstrumentPayloads.Action(pos, action, arg));
    }

    @Override
    protected void init() {
        // The panel is capped at 380x260 and keeps 10px of margin per side. For example, a
        // 300-wide screen gives w = 280 and left = 10.
        w = Math.min(width - 20, 380);
        h = Math.min(height - 20, 260);
        left = (width - w) / 2;
        top = (height - h) / 2;
        InstrumentType t = type();
        // The bottom button row sits 26px above the panel's bottom edge. The graph area height in
        // extractRenderState leaves room for it.
        int by = top + h - 26;
        switch (t) {
            case RAIN_GAUGE, HAIL_SENSOR, TORNADO_PROBE, DATA_LOGGER -> addRenderableWidget(
                    Button.builder(Component.literal("Reset record"), b -> send(2, 0))
                            .bounds(left + 8, by, 100, 20).build());
            case BALLOON_LAUNCHER -> addRenderableWidget(
                    Button.builder(Component.literal("Launch balloon"), b -> send(3, 0))
                            .bounds(left + 8, by, 110, 20).build());
            case WARNING_RECEIVER, TORNADO_SIREN, ALARM_INTERFACE -> {
                // The threshold argument is computed here as current ±1. Nothing on this side
                // clamps it.
                addRenderableWidget(Button.builder(Component.literal("-"),
                        b -> send(1, view.threshold() - 1))
                        .bounds(left + 8, by, 20, 20).build());
                addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> send(1, view.threshold() + 1))
                        .bounds(left + 32, by, 20, 20).build());
            }
            case CREATIVE_CONTROLLER -> {
                // Three columns share the inner width minus 4px gaps. At w = 380, bw = (380 - 16 -
                // 8) / 3 = 118. Label i lands in column i % 3 and row i / 3, with rows 24px apart
                // from top + 40.
                int cols = 3, bw = (w - 16 - 4 * (cols - 1)) / cols;
                for (int i = 0; i < StationLogic.CREATIVE_LABELS.length; i++) {
                    final int idx = i;
                    addRenderableWidget(Button.builder(Component.literal(StationLogic.CREATIVE_LABELS[i]),
                            b -> send(4, idx))
                            .bounds(left + 8 + (i % cols) * (bw + 4),
                                    top + 40 + (i / cols) * 24, bw, 20).build());
                }
            }
            // Every other type gets only the Close button added below.
            default -> { }
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(left + w - 68, by, 60, 20).build());
    }

    @Override
    public void tick() {
        // The counter starts at 0, so the first request goes out on the 40th tick after opening,
        // not on the first.
        if (++refreshTimer >= 40) {
            refreshTimer = 0;
            send(0, 0);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(left, top, left + w, top + h, PANEL);
        g.outline(left, top, w, h, BORDER);
        g.text(font, title, left + 8, top + 8, TEXT);
        // Codes 1–4 get names and anything else reads ONLINE. The colour is green only for 0,
        // amber for 2, and red for all other codes.
        String status = switch (view.status()) {
            case 1 -> "OBSTRUCTED"; case 2 -> "INTERFERENCE"; case 3 -> "NO DATA";
            case 4 -> "BAD PLACEMENT"; default -> "ONLINE"; };
        int statusColor = view.status() == 0 ? 0xFF6EE07A : view.status() == 2 ? 0xFFE0C040 : 0xFFE06060;
        g.text(font, status, left + w - 8 - font.width(status), top + 8, statusColor);

        InstrumentType t = type();
        int y = top + 24;
        // Only the first line is shown, because the creative buttons start at top + 40, just below
        // it.
        if (t == InstrumentType.CREATIVE_CONTROLLER) {
            g.text(font, view.lines().isEmpty() ? "" : view.lines().get(0), left + 8, y, TEXT);
        } else {
            // With a graph or diagram, six lines at 11px each take 66px. That matches the 66 used
            // for gy below.
            int maxLines = hasGraph() || hasDiagram() ? 6 : 18;
            List<String> lines = view.lines();
            for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
                // Each line is truncated to the panel's inner width, not wrapped.
                String s = font.plainSubstrByWidth(lines.get(i), w - 16);
                // The red prefixes are tested before amber. The "contains WATCH" test also catches
                // lines that mention WATCH mid-text.
                int col = s.startsWith("TORNADO") || s.startsWith("DANGER")
                        || s.startsWith("[WARNING]") || s.startsWith("[DANGER]") ? 0xFFFF6060
                        : s.startsWith("[WATCH]") || s.contains("WATCH") || s.startsWith("PARTIAL")
                        ? 0xFFFFD040 : TEXT;
                g.text(font, s, left + 8, y, col);
                y += 11;
            }
        }
        // The plot starts 6px below the six text lines and stops 34px above the panel bottom. At h
        // = 260 that gives gh = 260 - 34 - 96 = 130.
        int gy = top + 24 + 66 + 6, gh = top + h - 34 - gy;
        // A diagram needs a non-empty extra array, and a graph needs at least two samples in
        // histA. Otherwise the area is left blank.
        if (hasDiagram() && view.extra().length > 0) {
            if (t == InstrumentType.FORECAST_COMPUTER) drawTracks(g, left + 8, gy, w - 16, gh);
            else drawSounding(g, left + 8, gy, w - 16, gh);
        } else if (hasGraph() && view.histA().length > 1) {
            drawGraph(g, left + 8, gy, w - 16, gh);
        }
        if (t == InstrumentType.WARNING_RECEIVER || t == InstrumentType.TORNADO_SIREN
                || t == InstrumentType.ALARM_INTERFACE) {
            // Placed at left + 58, just right of the +/- buttons, which end at left + 52.
            g.text(font, "Setting: " + view.threshold(), left + 58, top + h - 20, DIM);
        }
        // Called last, so the widgets draw on top of the panel and text.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    private boolean hasGraph() {
        InstrumentType t = type();
        return (t.isSensor() && t != InstrumentType.BALLOON_LAUNCHER) || t == InstrumentType.DATA_LOGGER;
    }

    private boolean hasDiagram() {
        return type() == InstrumentType.FORECAST_COMPUTER
                || type() == InstrumentType.BALLOON_LAUNCHER;
    }

    private void drawGraph(GuiGraphicsExtractor g, int x, int y, int gw, int gh) {
        g.fill(x, y, x + gw, y + gh, 0xFF0A0E12);
        g.outline(x, y, gw, gh, BORDER);
        // A non-empty labelB splits the box into two stacked halves. Otherwise histA uses the full
        // height.
        int half = view.labelB().isEmpty() ? gh : gh / 2;
        series(g, view.histA(), x, y, gw, half, 0xFF60C0FF, view.labelA());
        if (!view.labelB().isEmpty()) series(g, view.histB(), x, y + half, gw, gh - half,
                0xFFFFA040, view.labelB());
    }

    private void series(GuiGraphicsExtractor g, float[] d, int x, int y, int gw, int gh, int color, String label) {
        if (d.length < 2) return;
        // If the series is flat, the range becomes 1 to avoid dividing by zero. All values equal
        // to 5 give min 5 and max 6, and the line sits at the bottom.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : d) { min = Math.min(min, v); max = Math.max(max, v); }
        if (max - min < 1e-3f) max = min + 1f;
        int prevX = -1, prevY = 0;
        for (int i = 0; i < d.length; i++) {
            // x spreads indices evenly across the width with a 2px inset. y is inverted, so larger
            // values plot higher, with a 3px margin top and bottom.
            int px = x + 2 + (int) ((gw - 4) * (i / (float) (d.length - 1)));
            int py = y + gh - 3 - (int) ((gh - 6) * ((d[i] - min) / (max - min)));
            // Each step fills from the previous x to this x, spanning both y values, so
            // consecutive points join without gaps.
            if (prevX >= 0) g.fill(prevX, Math.min(prevY, py), px + 1, Math.max(prevY, py) + 1, color);
            prevX = px; prevY = py;
        }
        // Range caption so the numbers have scale.
        g.text(font, String.format(Locale.ROOT, "%s  %.1f .. %.1f  now %.1f",
                label, min, max, d[d.length - 1]), x + 4, y + 3, color);
    }

    /** Top-down storm tracks around the site: storm cells red, amber or green by strength,
     *  tropical cyclones in magenta, other systems in blue, six projected positions per
     *  system with their uncertainty cones, and the N reference. Range widens to fit the
     *  farthest track, capped at 5000 blocks. */
    private void drawTracks(GuiGraphicsExtractor g, int x, int y, int gw, int gh) {
        g.fill(x, y, x + gw, y + gh, 0xFF0A1410);
        g.outline(x, y, gw, gh, BORDER);
        float[] e = view.extra();
        float range = 1600;
        // extra holds 21-float records: kind at 0, strength at 2, then six (x, z, cone) triples
        // from index 3. An incomplete trailing record is skipped. The range grows from 1600 to
        // cover the farthest |x| or |z| plus its cone.
        for (int i = 0; i + 21 <= e.length; i += 21) {
            for (int k = 0; k < 6; k++) {
                range = Math.max(range, Math.max(Math.abs(e[i + 3 + k * 3]),
                        Math.abs(e[i + 4 + k * 3])) + e[i + 5 + k * 3]);
            }
        }
        range = Math.min(range, 5000);
        // The range maps to half the smaller side. For a 364x130 box at range 1600, scale = 65 /
        // 1600 ≈ 0.04 px per block.
        float scale = Math.min(gw, gh) / 2f / range;
        int cx = x + gw / 2, cy = y + gh / 2;
        // Faint range rings are drawn every 500 blocks out to the range.
        for (int r = 500; r <= range; r += 500) {
            int rr = (int) (r * scale);
            circle(g, cx, cy, rr, 0x30FFFFFF, x, y, gw, gh);
        }
        for (int i = 0; i + 21 <= e.length; i += 21) {
            int kind = (int) e[i];
            int color = colorFor(kind, e[i + 2]);
            for (int k = 0; k < 6; k++) {
                float px = e[i + 3 + k * 3], pz = e[i + 4 + k * 3], cone = e[i + 5 + k * 3];
                int sx = cx + (int) (px * scale), sy = cy + (int) (pz * scale);
                // Each cone keeps its system's hue with alpha forced to 0x50 and a radius of at
                // least 2px. Circle pixels are clipped individually, while the centre dot is drawn
                // only when inside the box.
                circle(g, sx, sy, Math.max(2, (int) (cone * scale)), (color & 0xFFFFFF) | 0x50000000, x, y, gw, gh);
                if (inside(sx, sy, x, y, gw, gh)) g.fill(sx - 1, sy - 1, sx + 2, sy + 2, color);
            }
        }
        // The site is the box centre. Positive z draws downward, so N is labelled at the top.
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFFFFFF);
        g.text(font, "N", cx - 2, y + 3, DIM);
        g.text(font, (int) range + " blocks", x + 4, y + gh - 11, DIM);
        g.text(font, "Tracks: next 12 min, cones = uncertainty",
                x + gw - 4 - font.width("Tracks: next 12 min, cones = uncertainty"),
                y + gh - 11, DIM);
    }

    private static int colorFor(int kind, float strength) {
        if (kind == SystemKind.TROPICAL_CYCLONE.ordinal()) return 0xFFFF60FF;
        if (kind == SystemKind.STORM_CELL.ordinal()) {
            // Storm cell strength above 0.7 draws red, above 0.4 draws amber, and anything else
            // green.
            return strength > 0.7 ? 0xFFFF4040 : strength > 0.4 ? 0xFFFFC040 : 0xFF60E060;
        }
        return 0xFF60C0FF;             // other systems: cool blue
    }

    private static boolean inside(int px, int py, int x, int y, int gw, int gh) {
        return px >= x && py >= y && px < x + gw && py < y + gh;
    }

    private static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color,
                               int x, int y, int gw, int gh) {
        // Dot count follows the radius, clamped to 12..90. A radius of 5 gives 12 dots, and a
        // radius of 200 gives 90.
        int steps = Math.max(12, Math.min(90, r));
        for (int i = 0; i < steps; i++) {
            double ang = Math.PI * 2 * i / steps;
            int px = cx + (int) Math.round(Math.cos(ang) * r);
            int py = cy + (int) Math.round(Math.sin(ang) * r);
            if (inside(px, py, x, y, gw, gh)) g.fill(px, py, px + 1, py + 1, color);
        }
    }

    /** Sounding plot: temperature axis along x, height up y; red line = temperature,
     *  green line = dew point; wind direction and speed labels on the right. */
    private void drawSounding(GuiGraphicsExtractor g, int x, int y, int gw, int gh) {
        g.fill(x, y, x + gw, y + gh, 0xFF0C0C12);
        g.outline(x, y, gw, gh, BORDER);
        float[] p = view.extra();
        // Each level has five floats: height in km, temperature, dew point, and two wind
        // components. A shorter array draws only the empty box.
        int levels = 13;
        if (p.length < levels * 5) return;
        int plotW = gw - 70;
        float tMin = -60, tMax = 40;
        for (int c = -60; c <= 40; c += 20) {
            // The -60..40 temperature axis spans plotW, which leaves 70px on the right for the
            // wind labels.
            int px = x + 4 + (int) ((c - tMin) / (tMax - tMin) * plotW);
            g.fill(px, y + 2, px + 1, y + gh - 12, 0x25FFFFFF);
            g.text(font, String.valueOf(c), px - 6, y + gh - 10, DIM);
        }
        // Balloon appended a progress tail: [levels received, flight state, balloon km].
        int full = levels * 5 + 6;
        // The tail is read only when at least 68 floats are present, with the level count clamped
        // to 0..13. Without a tail, all 13 levels are drawn with state 2 and 12 km.
        int received = p.length >= full + 3 ? Math.max(0, Math.min(levels, (int) p[full])) : levels;
        int state = p.length >= full + 3 ? (int) p[full + 1] : 2;
        float km = p.length >= full + 3 ? p[full + 2] : 12f;
        int prevT = -1, prevD = -1, prevY = 0;
        for (int i = 0; i < received; i++) {
            int o = i * 5;
            // Height from 0 to 12 km maps over gh - 20 pixels, measured up from 14px above the
            // bottom.
            int py = y + gh - 14 - (int) (p[o] / 12f * (gh - 20));     // height, km up
            int tx = x + 4 + (int) ((p[o + 1] - tMin) / (tMax - tMin) * plotW);
            int dx = x + 4 + (int) ((p[o + 2] - tMin) / (tMax - tMin) * plotW);
            if (prevT >= 0) {
                line(g, prevT, prevY, tx, py, 0xFFFF5050);
                line(g, prevD, prevY, dx, py, 0xFF50E050);
            }
            if (i % 2 == 0) {                                 // wind label every other level
                double spd = Math.hypot(p[o + 3], p[o + 4]);
                // The atan2 of the negated components gives the bearing the wind blows from,
                // normalised to 0..360. Components (0, -5) give atan2(0, 5) = 0°, at speed 5.
                double from = (Math.toDegrees(Math.atan2(-p[o + 3], -p[o + 4])) + 360) % 360;
                g.text(font, String.format(Locale.ROOT, "%dkm %s %.0f",
                        (int) p[o], Instruments.compass(from), spd),
                        x + gw - 66, py - 4, DIM);
            }
            prevT = tx; prevD = dx; prevY = py;
        }
        // Balloon marker at its current altitude while in flight, dotted down to the last received level.
        if (state == 1 && received > 0) {
            int by = y + gh - 14 - (int) (Math.min(12f, km) / 12f * (gh - 20));
            for (int yy = by + 3; yy < prevY; yy += 2) g.fill(prevT, yy, prevT + 1, yy + 1, 0x90FFFFFF);
            g.fill(prevT - 2, by - 3, prevT + 3, by + 3, 0xFFF4F0E6);
            g.fill(prevT - 1, by - 4, prevT + 2, by + 4, 0xFFF4F0E6);
        }
        // State 1 shows "receiving..." and state 3 shows "partial". Any other state shows no
        // label.
        String flight = state == 1 ? "receiving..." : state == 3 ? "partial" : "";
        if (!flight.isEmpty()) {
            g.text(font, flight, x + gw - 70 - font.width(flight), y + 3,
                    state == 3 ? 0xFFFFD040 : 0xFF9AD0FF);
        }
        g.text(font, "T", x + 6, y + 3, 0xFFFF5050);
        g.text(font, "Td", x + 16, y + 3, 0xFF50E050);
    }

    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // One pixel is drawn per step along the longer axis. Equal endpoints still draw one pixel,
        // because the divisor is at least 1.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (int) Math.round((x1 - x0) * (i / (double) Math.max(1, steps)));
            int py = y0 + (int) Math.round((y1 - y0) * (i / (double) Math.max(1, steps)));
            g.fill(px, py, px + 1, py + 1, color);
        }
    }
}
