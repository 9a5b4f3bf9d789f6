package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.GlassRain;
import com.miredor.disasters.client.RainVisuals;
import com.miredor.disasters.client.render.GlassRainRenderer;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;

import java.util.Locale;

/**
 * Verification: rain on glass. Builds a small glass house with a plank porch wall, a porch
 * window of panes, a plank overhang, a glass roof with stained and tinted patches, and a
 * pane fence. A downburst west of the house drives slanted rain; the scene logs which glass
 * faces get wet, measures the FPS cost of the drops inside the house with the effect on and
 * off, takes screenshots from several viewpoints, and follows the glass while it dries.
 */
final class DDAutotest6Glass {

    // Origin of the site: block x, block z and ground level.
    private static final int GX = 120000, GZ = 0, G = -60;

    private DDAutotest6Glass() {
    }

    static void build() {
        if (!DDAutotest.want("glassrain")) {
            return;
        }
        scene();
    }

    private static String f(double v) {
        // Locale.ROOT keeps the decimal point a dot whatever the system locale is.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String at(int dx, int dy, int dz) {
        // Offsets are relative to the site origin, so (0, 0, 12) becomes "120000 -60 12".
        return String.format(Locale.ROOT, "%d %d %d", GX + dx, G + dy, GZ + dz);
    }

    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        DDAutotest.cmd("fill " + at(x0, y0, z0) + " " + at(x1, y1, z1) + " " + block);
    }

    /** Logs wetness, rain, slant, the renderer's cost report and wet face counts per surface group. */
    private static void state(String what) {
        float vx = RainVisuals.slantX();
        float vz = RainVisuals.slantZ();
        int sides = 0;
        int tops = 0;
        int panes = 0;
        int sidesWet = 0;
        int topsWet = 0;
        int panesWet = 0;
        int westWall = 0;
        int westWallWet = 0;
        int leeWall = 0;
        int leeWallWet = 0;
        int nsWall = 0;
        int nsWallWet = 0;
        int porchPanes = 0;
        int fence = 0;
        int fenceWet = 0;
        for (GlassRain.Section section : GlassRain.sections()) {
            for (GlassRain.Face face : section.faces) {
                // A face counts as wet only when its exposure to the current slant exceeds 0.03.
                boolean wet = GlassRain.exposure(face, vx, vz) > 0.03F;
                switch (face.type) {
                    case 0 -> {
                        sides++;
                        if (wet) sidesWet++;
                        // Only the outward west-facing side of the x = GX-4 wall counts as west
                        // wall, and the outward east-facing side of x = GX+4 as lee wall. Inner
                        // sides at those x have no z normal, so they fall through and stay
                        // uncounted.
                        if (face.x == GX - 4 && face.nx < 0) { westWall++; if (wet) westWallWet++; }
                        else if (face.x == GX + 4 && face.nx > 0) { leeWall++; if (wet) leeWallWet++; }
                        else if (face.nz != 0) { nsWall++; if (wet) nsWallWet++; }
                    }
                    case 1 -> {
                        tops++;
                        if (wet) topsWet++;
                    }
                    default -> {
                        panes++;
                        if (wet) panesWet++;
                        // Panes at x = GX-4 are the porch window and are not tallied as wet here.
                        // Panes at x = GX-8 are the fence; any other pane counts only in the
                        // totals.
                        if (face.x == GX - 4) porchPanes++;
                        else if (face.x == GX - 8) {
                            fence++;
                            if (wet) fenceWet++;
                        }
                    }
                }
            }
        }
        // There are 22 placeholders and 22 arguments, so the two lists must change together.
        DDAutotest.log("GLASSRAIN {}: wetness {} rain {} (falling {}) | slant ({}, {}) | faces known: "
                        + "{} sides ({} wet), {} tops ({} wet), {} pane arms ({} wet) | west wall {} faces ({} wet), "
                        + "lee wall {} ({} wet), north/south walls {} ({} wet), porch window arms {}, pane fence {} ({} wet)"
                        + " | {}",
                what, f(GlassRain.wetness()), f(GlassRain.rainRate()), RainVisuals.type(), f(vx), f(vz),
                sides, sidesWet, tops, topsWet, panes, panesWet, westWall, westWallWet,
                leeWall, leeWallWet, nsWall, nsWallWet, porchPanes, fence, fenceWet,
                GlassRainRenderer.INSTANCE.costReport());
    }

    private static void view(String name, boolean spectator, double lx, double ly, double lz,
                             double tx, double ty, double tz) {
        DDAutotest.step("glassrain: " + name + " move", 20, () -> {
            // The spectator views place the camera in the air, above the roof or beside the wall.
            DDAutotest.cmd(spectator ? "gamemode spectator" : "gamemode creative");
            DDAutotest.lookAt(GX + lx, G + ly, GZ + lz, GX + tx, G + ty, GZ + tz);
        });
        DDAutotest.step("glassrain: " + name + " shot", 50, () -> {
            state(name);
            DDAutotest.shot("glassrain_" + name);
        });
    }

    private static void scene() {
        DDAutotest.step("glassrain: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            // Night vision is removed for the scene and given back in the end step.
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("tp @s " + at(0, 0, 4) + " 0 0");
        });
        DDAutotest.step("glassrain: clear the site", 60, () -> {
            // The cleared box is 25 by 11 by 23 blocks (6325), which covers the fence at x -8 and
            // the overhang out to x -9.
            fill(-14, 0, -2, 10, 10, 20, "minecraft:air");
            fill(-14, -1, -2, 10, -1, 20, "minecraft:grass_block");
        });
        DDAutotest.step("glassrain: house", 20, () -> {
            // Plank floor and a glass roof with stained and tinted patches.
            fill(-4, -1, 8, 4, -1, 16, "minecraft:oak_planks");
            fill(-4, 4, 8, 4, 4, 16, "minecraft:glass");
            // The patches must come after the plain roof fill, which they overwrite.
            fill(-3, 4, 9, -1, 4, 11, "minecraft:blue_stained_glass");
            fill(1, 4, 13, 3, 4, 15, "minecraft:tinted_glass");
            fill(-4, 0, 8, -4, 3, 16, "minecraft:glass"); // west wall: upwind
            fill(4, 0, 8, 4, 3, 16, "minecraft:glass"); // east wall: lee
            fill(-4, 0, 8, 4, 3, 8, "minecraft:glass"); // north wall
            fill(-4, 0, 16, 4, 3, 16, "minecraft:glass"); // south wall
            // Southern half of the west wall in planks, with a pane window in it.
            fill(-4, 0, 12, -4, 3, 16, "minecraft:oak_planks");
            // The panes go in after the planks so they cut the window into them.
            fill(-4, 1, 13, -4, 2, 15, "minecraft:glass_pane");
            // Plank overhang west of the window, sheltering it from the slanted rain.
            fill(-9, 3, 12, -5, 3, 16, "minecraft:oak_planks");
            // Pane fence west of the house, with one stained pane.
            fill(-8, 0, 0, -8, 2, 6, "minecraft:glass_pane");
            // This overwrites the middle column (z 3) of the fence filled above.
            fill(-8, 0, 3, -8, 2, 3, "minecraft:red_stained_glass_pane");
            DDAutotest.cmd("setblock " + at(0, 0, 12) + " minecraft:lantern");
        });
        DDAutotest.step("glassrain: storm", 40, () -> {
            // Yaw 90 faces west, toward the upwind wall.
            DDAutotest.cmd("tp @s " + at(0, 0, 12) + " 90 0");
            DDAutotest.cmd("disasters spawn storm heavyrain 0");
            DDAutotest.server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                SystemState d = DisasterLogic.newDownburst(m, p.getX(), p.getZ(), 0, 0,
                        m.random());
                d.length = 80F;
                d.radius = 160F;
                d.p1 = 16F;
                d.lifetime = 5000;
                d.age = 1200;
                d.intensity = 1F;
                // The column sits one length, 80 blocks, west of the player, so the rain slants in
                // from the west.
                d.x = p.getX() - d.length; // column west of the player
                d.z = p.getZ();
                m.addSystem(d);
            });
        });
        DDAutotest.step("glassrain: soaking", 320, () -> state("after the rain began"));
        view("outside_west_wall", false, -6.5, 0, 9.5, -4, 1.4, 9.5);
        view("inside_looking_out", false, 0, 0, 11.5, -4, 1.6, 11.5);
        // Cost measurement inside the glass house: drops on, then off, then switched back on.
        DDAutotest.step("glassrain: cost on", 100, () -> DDAutotest.fps("start"));
        DDAutotest.step("glassrain: cost on read", 150, () -> {
            DDAutotest.fps("inside the glass house, drops on");
            state("inside, drops on");
            // Drops go off only after the "on" reading, so the next step measures them off; they
            // are switched back on there.
            DDConfig.CLIENT.rainOnGlass.set(false);
        });
        DDAutotest.step("glassrain: cost off read", 150, () -> {
            DDAutotest.fps("inside the glass house, drops off");
            DDConfig.CLIENT.rainOnGlass.set(true);
        });
        view("west_wall_overview", true, -11, 2, 7, -4, 2, 12);
        view("porch_window_dry", false, -7.5, 0, 14, -4, 1.6, 14);
        // Roof seen from above and from below.
        view("roof_from_above", true, -4, 9, 5, 0, 4, 12);
        view("roof_from_below", false, 0, 0, 12, -1, 4, 10);
        view("pane_fence", false, -11, 0, 3, -8, 1.4, 3);
        view("lee_wall_dry", false, 7.5, 0, 10, 4, 1.4, 10);
        // Drying: stop the rain, face the west wall and log the glass as it dries.
        DDAutotest.step("glassrain: stop", 20, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("gamemode creative");
            // This is the same viewpoint as "outside_west_wall", so the drying shots match the wet
            // one.
            DDAutotest.lookAt(GX - 6.5, G, GZ + 9.5, GX - 4, G + 1.4, GZ + 9.5); // west wall face
            state("rain stopped");
        });
        // The wait is 360 ticks, which is 18 s at 20 ticks per second after the stop step.
        DDAutotest.step("glassrain: drying 18 s", 360, () -> {
            state("18 s after the rain stopped");
            DDAutotest.shot("glassrain_drying_18s");
        });
        // A further 280 ticks makes 640 ticks, or 32 s, since the rain stopped.
        DDAutotest.step("glassrain: drying 32 s", 280, () -> {
            state("32 s after the rain stopped");
            DDAutotest.shot("glassrain_drying_32s");
        });
        DDAutotest.step("glassrain: dry", 600, () -> state("dry again"));
        DDAutotest.step("glassrain: end", 10, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("gamemode creative");
        });
    }
}
