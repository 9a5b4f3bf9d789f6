/*
 * Runs a scripted end-to-end session inside the live client when the disasters.autotest system
 * property is true. onTick waits for the title screen, adjusts options and the window, then calls
 * build once to fill the STEPS queue, and afterwards advances at most one step per client tick. A
 * step waits until its condition holds, then for its delay in ticks, and then its action runs on
 * the client thread. Actions reach the world through cmd and server, which queue work on the
 * integrated server thread, so their effects appear on later ticks; server-computed values that a
 * later step needs pass through static fields such as houseX and houseZ. fps, shot, logDamage and
 * the other helpers turn the run into log lines and screenshot files.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.WeatherSounds;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.client.screen.RadarScreen;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.entity.event.EventMonster;
import com.miredor.disasters.event.EventMob;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Developer hook: drives the real client through a scripted run. It creates a flat creative test
 * world, runs the debug commands scene by scene, logs measurements and saves screenshots along
 * the way, then quits. Entirely behind {@code -Ddisasters.autotest}; inert in normal play.
 */
@EventBusSubscriber(modid = "dynamic_disasters", value = Dist.CLIENT)
public final class DDAutotest {

    /**
     * Read once at class load. When it is false, onTick returns on its first line and onFrame does
     * nothing, so no step is ever built.
     */
    private static final boolean ENABLED = Boolean.getBoolean("disasters.autotest");
    /** comma-separated list of scenes to run; empty runs all of them */
    private static final List<String> ONLY = Arrays.stream(
                    System.getProperty("disasters.autotest.only", "").split(","))
            .map(String::trim).filter(s -> !s.isEmpty()).toList();

    /**
     * One queued action. until is polled every tick and gates the countdown, delay is the number
     * of ticks (counted only while until holds) before action runs, and name is what the log
     * prints.
     */
    private record Step(String name, BooleanSupplier until, int delay, Runnable action) {}

    /**
     * Filled by build during startup and never cleared. index points at the next step to run,
     * waited counts the ticks spent on it, and started marks that the startup block in onTick has
     * already run.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    private static int index;
    private static int waited;
    private static boolean started;
    /** fps sampled every client tick while a world is loaded; cleared by each fps report */
    private static final List<Integer> fpsSamples = new ArrayList<>();

    private DDAutotest() {}

    static void log(String msg, Object... args) {
        // Prefixes every message so autotest lines can be picked out of the mod's log; args fill
        // the {} placeholders in order.
        DynamicDisasters.LOG.info("[DD-AUTOTEST] " + msg, args);
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /**
     * A scene runs when no filter is set or when its exact name is listed. With
     * disasters.autotest.only set to "tornado, bench", ONLY becomes [tornado, bench] after
     * trimming, so only those two match, and case matters.
     */
    static boolean want(String scene) {
        return ONLY.isEmpty() || ONLY.contains(scene);
    }

    /**
     * Unconditional step: until always returns true, so the action fires on the delay-th tick
     * after the previous step ran. A delay of 0 or 1 both fire on the first such tick.
     */
    static void step(String name, int delay, Runnable action) {
        STEPS.add(new Step(name, () -> true, delay, action));
    }

    /**
     * Waiting step: the delay only advances on ticks where until returns true. It is not reset if
     * until turns false again, so ticks already counted are kept.
     */
    static void stepWhen(String name, BooleanSupplier until, int delay, Runnable action) {
        STEPS.add(new Step(name, until, delay, action));
    }

    static void shot(String name) {
        // Saves into the screenshots folder under the game directory as dd_<name>.png, and the
        // callback logs the result message. skyDiff later reads these files back by the same name
        // pattern.
        Screenshot.grab(mc().gameDirectory, "dd_" + name + ".png",
                mc().gameRenderer.mainRenderTarget(), 1,
                msg -> log("screenshot {} -> {}", name, msg.getString()));
    }

    /**
     * Runs task on the integrated server thread with the server-side copy of the local player,
     * looked up by UUID. The call only queues the work and returns at once, so what the task
     * changes is visible to later steps, not to the code right after the call.
     */
    static void server(Consumer<ServerPlayer> task) {
        IntegratedServer server = mc().getSingleplayerServer();
        // Without a singleplayer server or a local player there is no one to run the task as, so
        // it is dropped with a log line instead of queued.
        if (server == null || mc().player == null) {
            log("no integrated server");
            return;
        }
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(mc().player.getUUID());
            // If the player is no longer in the server's player list when the task runs, the task
            // is skipped without a log line.
            if (p != null) {
                // An exception from the task is logged with its stack trace, and the run goes on.
                try {
                    task.accept(p);
                } catch (Throwable t) {
                    log("server task failed: {}", t.toString());
                    DynamicDisasters.LOG.error("autotest", t);
                }
            }
        });
    }

    /** when set, tornado and storm spawn commands get "instant" appended so they skip forming */
    static boolean formInstant = true;

    /**
     * Example: with formInstant true, "disasters spawn tornado 3 cone 200" becomes "disasters
     * spawn tornado 3 cone 200 instant". "disasters spawn hurricane 4 1600" passes unchanged
     * because only the tornado and storm prefixes, each with its trailing space, match.
     */
    static void cmd(String raw) {
        String cmd = formInstant && (raw.startsWith("disasters spawn tornado ")
                || raw.startsWith("disasters spawn storm ")) ? raw + " instant" : raw;
        // The command runs with the player as source, so @s and ~ resolve to the player. It runs
        // at owner permission level, with feedback suppressed.
        server(p -> p.level().getServer().getCommands().performPrefixedCommand(p.createCommandSourceStack()
                .withSuppressedOutput().withPermission(LevelBasedPermissionSet.OWNER), cmd));
    }

    /**
     * Frame and server timing since the last report.
     *
     * Logs the fps average and minimum of the collected samples, the volumetric frame time
     * (mean, 99th percentile and worst frame), the adaptive quality the renderer settled on, and
     * the integrated server's tick time, then resets the samples and frame stats.
     */
    static void fps(String where) {
        // With no samples yet, both the average and the minimum fall back to the client's current
        // fps counter.
        double avg = fpsSamples.stream().mapToInt(Integer::intValue).average().orElse(mc().getFps());
        int min = fpsSamples.stream().mapToInt(Integer::intValue).min().orElse(mc().getFps());
        // Clearing here makes each report cover only the ticks since the previous fps call.
        fpsSamples.clear();
        IntegratedServer server = mc().getSingleplayerServer();
        // -1 marks that no integrated server is running. Otherwise nanoseconds are converted to
        // milliseconds, so an average of 50,000,000 ns logs as 50.00.
        double mspt = server == null ? -1 : server.getAverageTickTimeNanos() / 1_000_000.0;
        // The stats are read before the reset, so the logged numbers belong to the span that just
        // ended.
        double[] ft = VolumetricRenderer.INSTANCE.frameStats();
        VolumetricRenderer.INSTANCE.resetFrameStats();
        // Locale.ROOT keeps the decimal point a dot whatever the system locale, so the numbers in
        // the log read the same on every machine.
        log("FPS {}: avg {} min {} | frame avg {} ms, p99 {} ms, worst {} ms | quality {} | server {} ms/tick | {} systems {} tornadoes",
                where, String.format(Locale.ROOT, "%.1f", avg), min,
                String.format(Locale.ROOT, "%.1f", ft[0]),
                String.format(Locale.ROOT, "%.1f", ft[1]),
                String.format(Locale.ROOT, "%.0f", ft[2]),
                String.format(Locale.ROOT, "%.2f", VolumetricRenderer.INSTANCE.quality()),
                String.format(Locale.ROOT, "%.2f", mspt),
                ClientWeather.INSTANCE.systems().size(), ClientWeather.INSTANCE.tornadoes().size());
    }

    /** teleport to a camera point, facing a world point */
    static void lookAt(double fromX, double fromY, double fromZ, double atX, double atY, double atZ) {
        // Yaw follows Minecraft's convention where 0 faces +Z and -90 faces +X. A target 10 blocks
        // along +X gives atan2(-10, 0) = -90 degrees. Pitch is negative when looking up: a target
        // 10 blocks up and 10 away horizontally gives -45.
        double dx = atX - fromX;
        double dy = atY - fromY;
        double dz = atZ - fromZ;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // The result is a plain tp command, so it goes through cmd and takes effect later on the
        // server thread like any other command.
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.2f %.2f",
                fromX, fromY, fromZ, yaw, pitch));
    }

    /**
     * Queues the whole run in order: world creation, world setup, each scene the filter allows,
     * the other scene suites, then a summary and the quit step. Nothing executes here; the lambdas
     * run later from onTick.
     */
    private static void build() {
        step("open create world", 30, () -> CreateWorldScreen.openFresh(mc(),
                () -> mc().gui.setScreen(new TitleScreen())));

        // Gated on the create-world screen being open, then 20 more ticks. The action checks the
        // screen type again before casting and returns if it changed.
        stepWhen("configure + create", () -> mc().gui.screen() instanceof CreateWorldScreen, 20, () -> {
            Screen current = mc().gui.screen();
            if (!(current instanceof CreateWorldScreen screen)) return;
            WorldCreationUiState ui = screen.getUiState();
            ui.setName("DD Autotest");
            ui.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
            ui.setAllowCommands(true);
            ui.setSeed("8675309");
            // Loops over the normal presets and selects the flat one. If none matches, the default
            // world type stays and the flat world log line never appears.
            for (WorldCreationUiState.WorldTypeEntry e : ui.getNormalPresetList()) {
                if (e.preset() != null && e.preset().is(WorldPresets.FLAT)) {
                    ui.setWorldType(e);
                    log("flat world");
                }
            }
            // The create button is matched by its translation key rather than its position or
            // displayed text, so the match holds under any language setting. Pressing it is
            // simulated with an Enter key event.
            for (var child : screen.children()) {
                if (child instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents tc
                        && tc.getKey().equals("selectWorld.create")) {
                    b.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                    log("pressed create");
                }
            }
        });

        // Gated until the player and level exist and no screen is open, meaning the world has
        // finished loading. The commands then hold the time at 6000 with the daylight cycle
        // stopped, run disasters clear, and give long night vision with particles hidden.
        stepWhen("wait for world", () -> mc().player != null && mc().level != null && mc().gui.screen() == null, 100, () -> {
            log("world loaded");
            cmd("time set 6000");
            cmd("gamerule advance_time false");
            cmd("disasters clear");
            cmd("effect give @s night_vision 99999 0 true");
        });

        // Flight is enabled server-side and sent to the client through onUpdateAbilities, so the
        // player stays where later tp commands leave them in mid-air.
        step("settle", 60, () -> server(p -> {
            log("player at {} ground {}", p.blockPosition(),
                    p.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            p.getBlockX(), p.getBlockZ()));
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }));

        // Each tornado scene passes its look name, EF rating and spawn distance. The distance
        // feeds both the spawn command and the camera placement, and the scenes run in the order
        // written.
        if (want("tornado")) {
            tornadoScene("wedge", 3, 260);
            tornadoScene("rope", 1, 160);
            tornadoScene("cone", 2, 200);
            tornadoScene("stovepipe", 4, 220);
            tornadoScene("multivortex", 4, 230);
            tornadoScene("rainwrapped", 3, 260);
            tornadoScene("dusty", 1, 140);
        }
        if (want("damage")) {
            damageScene();
        }
        if (want("clouds")) {
            cloudScene();
        }
        if (want("hurricane")) {
            hurricaneScene();
        }
        // Renders one EF3 cone tornado with volumetrics off, then switches them back on, so the
        // scenes after it use the volumetric path again.
        if (want("fallback")) {
            step("fallback: clear", 5, () -> cmd("disasters clear"));
            step("fallback: tornado", 10, () -> cmd("disasters spawn tornado 3 cone 200"));
            step("fallback: off", 300, () -> {
                // The config change and the first shot happen on the same tick; the second shot
                // and the fps report follow 60 ticks later.
                DDConfig.CLIENT.volumetrics.set(false);
                shot("fallback_off_before");
            });
            step("fallback: shot", 60, () -> { shot("fallback_tornado"); fps("fallback renderer"); });
            step("fallback: on", 5, () -> DDConfig.CLIENT.volumetrics.set(true));
        }
        if (want("instruments")) {
            instrumentScene();
        }
        if (want("events")) {
            eventScene();
        }
        if (want("disasters")) {
            disasterScene();
        }
        if (want("bench")) {
            benchScene();
        }
        if (want("walk")) {
            walkScene();
        }

        // further scene suites, each in its own class
        DDAutotest2.build();
        DDAutotest3.build();
        DDAutotest4.build();
        DDAutotest5Flood.build();
        DDAutotest5WeatherFx.build();
        DDAutotest5Balloon.build();
        DDAutotest6HotAir.build();
        DDAutotest5Twisters.build();
        DDAutotest6Legends.build();
        DDAutotest5Sky.build();
        DDAutotest6Menu.build();
        DDAutotest6Glass.build();
        DDAutotest7LegendDamage.build();
        DDAutotest7Chase.build();
        DDAutotest7LeafNaN.build();
        DDAutotest6Water.build();
        DDAutotest6Pull.build();
        // The look suite runs only when named explicitly. An empty filter runs every scene gated
        // by want, but not this one.
        if (DDAutotest.ONLY.contains("look")) DDLookDev.build();

        // Registered after every suite, so any steps the suites add through step or stepWhen run
        // before these two. The summary counts the server's weather manager, while fps counts the
        // client's copy in ClientWeather.
        step("summary", 20, () -> server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            log("end: {} systems, {} tornadoes", m.systems().size(), m.tornadoes().size());
        }));
        // The final step: after 40 ticks the client is stopped, which ends the scripted run.
        step("quit", 40, () -> {
            log("done");
            mc().stop();
        });
    }

    /**
     * A tornado runs into a small farmstead built ahead of it on its track: a house, two
     * outbuildings, trees, a wheat field, cows and an armor stand. Screenshots and damage counts
     * are taken as it passes and afterwards.
     */
    private static void damageScene() {
        step("damage: clear", 5, () -> cmd("disasters clear"));
        // The scene starts at x 0, z -100, y -50, facing +Z.
        step("damage: start", 10, () -> cmd("tp @s 0 -50 -100 0 0"));
        step("damage: spawn", 20, () -> cmd("disasters spawn tornado 4 cone 150"));
        // After 520 ticks of travel, the first tornado's velocity decides where the farmstead
        // goes. The speed is floored at 0.05, so a nearly still tornado still gives a direction
        // without dividing by zero. Example: speed 0.4 puts the house 120 blocks ahead; speed 0.8
        // would give 240 but is capped at 170.
        step("damage: build in path", 520, () -> server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            if (m.tornadoes().isEmpty()) {
                log("damage: no tornado");
                return;
            }
            TornadoState t = m.tornadoes().get(0);
            double vx = t.vx;
            double vz = t.vz;
            double sp = Math.max(0.05, Math.sqrt(vx * vx + vz * vz));
            // build ahead of the tornado along its direction of travel, at most 170 blocks
            double ahead = Math.min(170, sp * 300);
            // (vx, vz)/sp is the unit travel direction; the int cast snaps the house to a block
            // column.
            int hx = (int) (t.x + vx / sp * ahead);
            int hz = (int) (t.z + vz / sp * ahead);
            // Stored in static fields because this runs as a server task, and the build step and
            // logDamage need the column in later steps.
            houseX = hx;
            houseZ = hz;
            // watch from 110 blocks to the side of the track
            double cx0 = hx - vz / sp * 110;
            // (-vz, vx)/sp is the travel direction turned 90 degrees, so the camera sits beside
            // the track. For travel along +Z it lands 110 blocks toward -X of the house, at y -48,
            // aiming at y -50.
            double cz0 = hz + vx / sp * 110;
            lookAt(cx0, -48, cz0, hx, -50, hz);
        }));
        // Runs 40 ticks later and reads the stored column. Each fill, place and summon is queued
        // as its own command task, in the order written.
        step("damage: build", 40, () -> server(p -> {
            int hx = houseX;
            int hz = houseZ;
            // The house is a 9x5x9 hollow oak shell from y -60 to -56, with an 11x11 spruce roof
            // one layer above. A 5x2 glass pane window is set into its -Z wall, and the two
            // outbuildings stand to the +X and -X sides.
            cmd(String.format("fill %d -60 %d %d -56 %d oak_planks hollow", hx - 4, hz - 4, hx + 4, hz + 4));
            cmd(String.format("fill %d -55 %d %d -55 %d spruce_planks", hx - 5, hz - 5, hx + 5, hz + 5));
            cmd(String.format("fill %d -58 %d %d -57 %d glass_pane", hx - 2, hz - 4, hx + 2, hz - 4));
            cmd(String.format("fill %d -60 %d %d -57 %d cobblestone hollow", hx + 9, hz - 3, hx + 14, hz + 3));
            cmd(String.format("fill %d -60 %d %d -58 %d stone_bricks hollow", hx - 15, hz - 3, hx - 10, hz + 3));
            cmd(String.format("place feature minecraft:oak %d -60 %d", hx - 8, hz + 9));
            cmd(String.format("place feature minecraft:oak %d -60 %d", hx + 8, hz - 9));
            cmd(String.format("place feature minecraft:birch %d -60 %d", hx + 3, hz + 12));
            // Farmland goes one layer below the wheat so the crop stands on it. The field is 41
            // blocks wide and lies 14 to 24 blocks on the +Z side of the house.
            cmd(String.format("fill %d -61 %d %d -61 %d farmland", hx - 20, hz + 14, hx + 20, hz + 24));
            cmd(String.format("fill %d -60 %d %d -60 %d wheat[age=7]", hx - 20, hz + 14, hx + 20, hz + 24));
            // Four cows at x offsets -6, -2, 2 and 6, six blocks on the +Z side of the house.
            for (int i = 0; i < 4; i++) {
                cmd(String.format("summon cow %d -60 %d", hx - 6 + i * 4, hz + 6));
            }
            cmd(String.format("summon armor_stand %d -60 %d", hx, hz + 8));
            log("damage: farmstead built at {} {}", hx, hz);
        }));
        step("damage: before", 30, () -> {
            shot("damage_0_before");
            logDamage("before");
        });
        // Five samples 120 ticks apart, labelled t+6s to t+30s at 20 ticks a second. The third
        // sample also takes an fps report.
        for (int i = 1; i <= 5; i++) {
            final int k = i;
            step("damage: wait " + k, 120, () -> {
                shot("damage_" + k);
                logDamage("t+" + k * 6 + "s");
                if (k == 3) fps("debris-heavy tornado");
            });
        }
        // Reframes from 45 blocks beside the tornado's current position, using the same sideways
        // offset as the first camera. If no tornado is left, the camera stays where it was.
        step("damage: close", 10, () -> server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            if (!m.tornadoes().isEmpty()) {
                TornadoState t = m.tornadoes().get(0);
                double sp = Math.max(0.05, Math.hypot(t.vx, t.vz));
                lookAt(t.x - t.vz / sp * 45, -48, t.z + t.vx / sp * 45, t.x, -45, t.z);
            }
        }));
        step("damage: close shot", 80, () -> {
            shot("damage_close");
            logDamage("close (45 blocks)");
        });
        // Clears the weather and logs what is left 300 ticks after the close shot; the last shot
        // follows 60 ticks later.
        step("damage: aftermath", 300, () -> {
            cmd("disasters clear");
            logDamage("aftermath");
        });
        step("damage: aftermath shot", 60, () -> shot("damage_6_aftermath"));
    }

    /** a distant supercell growing, then a squall line */
    private static void cloudScene() {
        step("clouds: clear", 5, () -> cmd("disasters clear"));
        // Raises the player 40 blocks and tilts the view 8 degrees upward.
        step("clouds: supercell far", 10, () -> server(p -> cmd("tp @s ~ ~40 ~ 0 -8")));
        step("clouds: spawn", 10, () -> cmd("disasters spawn storm supercell 1400"));
        // The 600 ticks of growth are averaged into one fps report before the shot.
        step("clouds: grow", 600, () -> fps("supercell growing"));
        step("clouds: shot", 20, () -> shot("clouds_supercell_far"));
        step("clouds: squall", 10, () -> cmd("disasters spawn storm squall 1800"));
        step("clouds: squall wait", 500, () -> shot("clouds_squall"));
        step("clouds: fps", 100, () -> fps("storm clouds"));
    }

    /** a category 4 hurricane seen from 200 blocks up */
    private static void hurricaneScene() {
        step("hurricane: clear", 5, () -> cmd("disasters clear"));
        step("hurricane: spawn", 10, () -> cmd("disasters spawn hurricane 4 1600"));
        // 200 blocks up with pitch 25, which looks down at the storm.
        step("hurricane: up", 10, () -> cmd("tp @s ~ ~200 ~ 0 25"));
        step("hurricane: wait", 300, () -> shot("hurricane_from_above"));
        step("hurricane: fps", 100, () -> fps("hurricane"));
    }

    /**
     * Weather instruments: build a row of every instrument, start a tornado nearby, launch a
     * balloon, log every instrument's state, open a selection of instrument screens, shoot the
     * dual-pol radar products and the wall display.
     */
    private static void instrumentScene() {
        // Each scene uses its own spot: this one 3000,3000, events -3000,3000, disasters 6000,0,
        // bench 9000,0 and walk 12000,0.
        final int sx = 3000;
        final int sz = 3000;
        String[] row = {
                "anemometer", "wind_vane", "barometer", "thermometer",
                "hygrometer", "rain_gauge", "hail_sensor", "lightning_detector",
                "visibility_sensor", "seismograph", "balloon_launcher",
                "doppler_radar", "dual_pol_radar", "forecast_computer",
                "station_controller", "warning_receiver", "tornado_siren",
                "data_logger", "flood_gauge",
        };
        step("instruments: clear", 5, () -> cmd("disasters clear"));
        // The player stands 7 blocks south of the row at yaw 180, facing north (-Z) toward it, 10
        // degrees down.
        step("instruments: go", 10, () -> cmd(String.format(Locale.ROOT,
                "tp @s %d -59 %d 180 10", sx, sz + 7)));
        step("instruments: build", 60, () -> {
            for (int i = 0; i < row.length; i++) {
                // Index i of row is placed at x sx-9+i, so the 19 instruments span sx-9 to sx+9
                // along z = sz. logStation and the screen steps find each block by the same
                // formula.
                cmd(String.format(Locale.ROOT, "setblock %d -60 %d dynamic_disasters:%s[facing=south]",
                        sx - 9 + i, sz, row[i]));
            }
            // a stone wall behind the row, with the wall display in front of it
            cmd(String.format(Locale.ROOT, "fill %d -60 %d %d -57 %d stone_bricks",
                    sx - 2, sz - 2, sx + 2, sz - 2));
            // The wall display sits at the middle column, between the stone wall at z sz-2 and the
            // row at z sz.
            cmd(String.format(Locale.ROOT,
                    "setblock %d -58 %d dynamic_disasters:wall_display[facing=south]", sx, sz - 1));
            // The alarm interface goes one block south of index 0 (anemometer, at sx-9). The
            // redstone block goes south of index 16, which lands at sx+7, the tornado_siren slot.
            cmd(String.format(Locale.ROOT,
                    "setblock %d -60 %d dynamic_disasters:alarm_interface", sx - 9, sz + 1));
            cmd(String.format(Locale.ROOT, "setblock %d -60 %d redstone_block", sx + 7, sz + 1));
            log("instruments: station built");
        });
        step("instruments: storm", 20, () -> cmd("disasters spawn tornado 3 wedge 800"));
        // Its condition always holds, so this behaves like step. After 500 ticks, the block at
        // sx+1 (index 10, balloon_launcher) launches a balloon, and the whole station is logged in
        // the same server task.
        stepWhen("instruments: wait", () -> true, 500, () -> {
            server(p -> {
                var be = p.level().getBlockEntity(new BlockPos(sx + 1, -60, sz));
                if (be instanceof InstrumentBlockEntity ins) {
                    // The third argument is passed as null. The result and the length of the
                    // launcher's profile array are logged.
                    boolean ok = StationLogic.launchBalloon(p, ins, null);
                    log("instruments: balloon launched {} profile {} values", ok, ins.profile.length);
                }
                logStation(p, sx, sz, row);
            });
        });
        step("instruments: station view", 60, () -> shot("instruments_station"));
        // open the selected instruments' screens one by one
        String[] names = {"radar_doppler", "radar_dualpol", "forecast", "controller",
                "receiver", "siren", "logger", "anemometer", "barometer"};
        // Each number is an index into row, paired with the screen name at the same position: 11
        // doppler_radar, 12 dual_pol_radar, 13 forecast_computer, 14 station_controller, 15
        // warning_receiver, 16 tornado_siren, 17 data_logger, 0 anemometer, 2 barometer.
        int[] idx = {11, 12, 13, 14, 15, 16, 17, 0, 2};
        for (int k = 0; k < idx.length; k++) {
            final int i = idx[k];
            final String n = names[k];
            // The server opens the instrument at the same x formula for the player. Forty ticks
            // later the shot captures whatever screen is up, and the close step clears it with
            // setScreen(null).
            step("instruments: open " + n, 20, () -> server(p -> {
                var be = p.level().getBlockEntity(new BlockPos(sx - 9 + i, -60, sz));
                if (be instanceof InstrumentBlockEntity ins) StationLogic.open(p, ins);
            }));
            step("instruments: shot " + n, 40, () -> shot("screen_" + n));
            // Only the dual-pol radar also steps through products 1, 2 and 3, spending 10 ticks on
            // each switch and 10 on each shot. A product is set only if a RadarScreen is the open
            // screen.
            if (n.equals("radar_dualpol")) {
                for (int prod = 1; prod < 4; prod++) {
                    final int pr = prod;
                    step("instruments: product " + pr, 10, () -> {
                        Screen cur = mc().gui.screen();
                        if (cur instanceof RadarScreen rs) rs.setProduct(pr);
                    });
                    step("instruments: product shot " + pr, 10, () -> shot("screen_radar_dualpol_p" + pr));
                }
            }
            step("instruments: close " + n, 10, () -> mc().gui.setScreen(null));
        }
        // face the wall display
        step("instruments: display", 20, () -> cmd(String.format(Locale.ROOT,
                "tp @s %d.5 -58 %d.5 180 0", sx, sz + 1)));
        // Standing at the center of block sx, sz+1 facing north, the player is one block in front
        // of the wall display. The shot is followed by the client's siren loop count and an fps
        // report.
        step("instruments: display shot", 40, () -> {
            shot("instruments_wall_display");
            log("instruments: client siren loops {}", WeatherSounds.sirenCount());
            fps("weather station");
        });
        // A second full station log, taken after the screens, to compare with the one taken at
        // launch.
        step("instruments: report", 10, () -> server(p -> logStation(p, sx, sz, row)));
    }

    /**
     * Sky events: every event mob lined up in daylight, close-ups from the left and the right,
     * the partial and total eclipse, the blood moon, the aurora, and a count of the event mobs
     * around the player after each.
     */
    private static void eventScene() {
        final int ex = -3000;
        final int ez = 3000;
        String[] mobs = {"umbra_stalker", "eclipse_moth", "crimson_howler",
                "bloodbound_marauder", "aurora_wisp", "stormglass_golem"};
        // Difficulty goes to normal so hostile mobs are not removed as on peaceful, and the time
        // returns to midday for the daylight lineup.
        step("events: clear", 5, () -> {
            cmd("disasters clear");
            cmd("difficulty normal");
            cmd("time set 6000");
            cmd(String.format(Locale.ROOT, "tp @s %d -59 %d 180 0", ex, ez + 9));
        });
        // Six mobs three blocks apart at x offsets -8 to +7 on the row z = ez, nine blocks north
        // of the player. NoAI keeps them still, PersistenceRequired keeps them from despawning,
        // and the zero rotation faces them all the same way.
        step("events: lineup", 60, () -> {
            for (int i = 0; i < mobs.length; i++) {
                // flyers are summoned a little above the ground, the rest stand on it
                double y = (mobs[i].equals("eclipse_moth") || mobs[i].equals("aurora_wisp")) ? -58.5 : -60;
                cmd(String.format(Locale.ROOT,
                        "summon dynamic_disasters:%s %d %.1f %d {NoAI:1b,PersistenceRequired:1b,Rotation:[0f,0f]}",
                        mobs[i], ex - 8 + i * 3, y, ez));
            }
        });
        step("events: lineup shot", 60, () -> shot("mobs_lineup_day"));
        // Close-ups 4 blocks nearer the row, once at x ex-3 and once at ex+5, each 10 degrees
        // down.
        step("events: lineup close", 10, () -> cmd(String.format(Locale.ROOT,
                "tp @s %d -58.5 %d 180 10", ex - 3, ez + 5)));
        step("events: lineup close shot", 40, () -> shot("mobs_lineup_close_left"));
        step("events: lineup close 2", 10, () -> cmd(String.format(Locale.ROOT,
                "tp @s %d -58.5 %d 180 10", ex + 5, ez + 5)));
        step("events: lineup close shot 2", 40, () -> shot("mobs_lineup_close_right"));
        // eclipse
        step("events: eclipse", 10, () -> {
            cmd(String.format(Locale.ROOT, "tp @s %d -59 %d 180 0", ex, ez + 9));
            cmd("disasters event start eclipse 2");
        });
        // Pitch -89 looks almost straight up. The partial phase is shot 400 ticks after the start
        // and the total phase 700 ticks after that, with no teleport in between.
        step("events: eclipse partial", 400, () -> cmd("tp @s ~ ~ ~ 180 -89"));
        step("events: eclipse partial shot", 20, () -> shot("event_eclipse_partial"));
        step("events: eclipse total", 700, () -> shot("event_eclipse_total_sun"));
        step("events: eclipse land", 10, () -> cmd("tp @s ~ ~ ~ 180 -5"));
        // Back to pitch -5 for the landscape, then the shot, an fps report and a mob count in the
        // same step.
        step("events: eclipse land shot", 20, () -> { shot("event_eclipse_land"); fps("eclipse"); countEventMobs("eclipse"); });
        step("events: eclipse stop", 10, () -> cmd("disasters event stop"));
        // blood moon
        step("events: blood moon", 40, () -> {
            // 18000 is midnight on Minecraft's day clock.
            cmd("time set 18000");
            cmd("disasters event start bloodmoon 4");
        });
        // Waits 1300 ticks before looking up, then follows the same up-then-land pattern as the
        // eclipse.
        step("events: blood moon up", 1300, () -> cmd("tp @s ~ ~ ~ 180 -89"));
        step("events: blood moon shot", 20, () -> shot("event_blood_moon_sky"));
        step("events: blood moon land", 10, () -> cmd("tp @s ~ ~ ~ 180 -5"));
        step("events: blood moon land shot", 20, () -> { shot("event_blood_moon_land"); fps("blood moon"); countEventMobs("blood moon"); });
        step("events: blood moon stop", 10, () -> cmd("disasters event stop"));
        // 120 ticks after the event stops, counts the event mobs that remain and how many report
        // leaving.
        step("events: survivors", 120, () -> countEventMobs("after blood moon"));
        // aurora
        step("events: aurora", 20, () -> cmd("disasters event start aurora 3"));
        step("events: aurora look", 1300, () -> cmd("tp @s ~ ~ ~ 180 -30"));
        step("events: aurora shot", 20, () -> { shot("event_aurora"); fps("aurora"); countEventMobs("aurora"); });
        step("events: aurora up", 10, () -> cmd("tp @s ~ ~ ~ 0 -60"));
        step("events: aurora shot 2", 20, () -> shot("event_aurora_2"));
        // Restores midday so the scenes after this one start in daylight.
        step("events: aurora stop", 10, () -> {
            cmd("disasters event stop");
            cmd("time set 6000");
        });
    }

    /**
     * One disaster at a time at the same spot among trees, a shed and cows: a flash flood, a
     * sandstorm, a blizzard, an earthquake and a drought wildfire. The flood, the quake and the
     * wildfire also log the quantity they should be changing.
     */
    private static void disasterScene() {
        // At x 6000, z 0, with the player facing north, 15 degrees down toward the props.
        final int dx = 6000;
        final int dz = 0;
        step("disasters: clear", 5, () -> {
            cmd("disasters clear");
            cmd("time set 6000");
            cmd(String.format(Locale.ROOT, "tp @s %d -59 %d 180 15", dx, dz));
        });
        // Six oaks 5 blocks apart at x offsets -12 to +13, alternating between 14 and 18 blocks
        // north (i % 2 adds 4). A hollow 5x3x5 shed stands north-east of the player, and three
        // cows are summoned.
        step("disasters: props", 60, () -> {
            for (int i = 0; i < 6; i++) {
                cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 %d",
                        dx - 12 + i * 5, dz - 14 - (i % 2) * 4));
            }
            cmd(String.format(Locale.ROOT, "fill %d -60 %d %d -58 %d oak_planks hollow",
                    dx + 4, dz - 8, dx + 8, dz - 4));
            for (int i = 0; i < 3; i++) {
                cmd(String.format(Locale.ROOT, "summon cow %d -60 %d", dx - 4 + i * 3, dz - 6));
            }
        });
        step("disasters: flood", 40, () -> cmd("disasters spawn disaster flood"));
        // After 300 ticks, Fields.waterLevel is sampled at the player's column with the level's
        // sea level passed in. It is logged next to the player's y so the two can be compared.
        step("disasters: flood shot", 300, () -> {
            shot("disaster_flood");
            fps("flash flood");
            server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                double wl = Fields.waterLevel(m, p.getX(), p.getZ(), p.level().getSeaLevel());
                log("DISASTER flood: water level {} at player y {}",
                        String.format(Locale.ROOT, "%.2f", wl), String.format(Locale.ROOT, "%.1f", p.getY()));
            });
        });
        // Each disaster starts with disasters clear, so only one runs at a time.
        step("disasters: sandstorm", 10, () -> {
            cmd("disasters clear");
            cmd("disasters spawn storm sandstorm 40");
        });
        step("disasters: sandstorm shot", 300, () -> { shot("disaster_sandstorm"); fps("sandstorm"); });
        step("disasters: blizzard", 10, () -> {
            cmd("disasters clear");
            cmd("disasters spawn storm blizzard 40");
        });
        step("disasters: blizzard shot", 300, () -> { shot("disaster_blizzard"); fps("blizzard"); });
        step("disasters: quake", 10, () -> {
            cmd("disasters clear");
            // 6.8 is passed as the earthquake's argument. Sixty ticks later the shaking value at
            // the player is logged in g.
            cmd("disasters spawn disaster earthquake 6.8");
        });
        step("disasters: quake shot", 60, () -> {
            shot("disaster_earthquake");
            server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                log("DISASTER quake: shaking {} g at player",
                        String.format(Locale.ROOT, "%.2f", Fields.shaking(m, p.getX(), p.getZ())));
            });
        });
        // The drought and the wildfire are spawned in the same tick and queued on the server in
        // that order.
        step("disasters: wildfire", 100, () -> {
            cmd("disasters clear");
            cmd("disasters spawn disaster drought");
            cmd("disasters spawn disaster wildfire");
        });
        step("disasters: wildfire shot", 400, () -> {
            shot("disaster_wildfire");
            fps("wildfire");
            // Counts fire-tagged blocks in a 97x19x97 box around the player, 6 below to 12 above:
            // 182,507 block lookups in one server task.
            server(p -> {
                int fires = 0;
                for (BlockPos q : BlockPos.betweenClosed(p.blockPosition().offset(-48, -6, -48),
                        p.blockPosition().offset(48, 12, 48))) {
                    if (p.level().getBlockState(q).is(net.minecraft.tags.BlockTags.FIRE)) fires++;
                }
                log("DISASTER wildfire: {} fire blocks within 48 blocks", fires);
            });
        });
        step("disasters: end", 10, () -> {
            // The strips start at z = dz-48 and step by 25 (-48, -23, 2, 27), and the last is
            // clamped at dz+48. Each strip is 97 x 11 x 25 = 26,675 blocks, while the whole 97 x
            // 11 x 97 area would be 103,499.
            cmd("disasters clear");
            // put out the remaining fire, in strips that each stay under the fill block limit
            for (int z = dz - 48; z <= dz + 48; z += 25)
                cmd(String.format(Locale.ROOT, "fill %d -60 %d %d -50 %d air replace fire",
                        dx - 48, z, dx + 48, Math.min(z + 24, dz + 48)));
        });
    }

    /**
     * Performance measurements from a fixed spot: clear sky, a distant supercell, an EF4 wedge
     * (also with visual debris off and with volumetrics off) and a category 4 hurricane. Reports
     * marked "(discard)" only reset the samples after a warm-up or growth period.
     */
    private static void benchScene() {
        // A fixed spot at x 9000 facing north. Each measurement gets its own 300 to 400 tick
        // window because every fps call starts a new sample span.
        final int bx = 9000;
        step("bench: clear", 5, () -> {
            cmd("disasters clear");
            cmd("time set 6000");
            cmd(String.format(Locale.ROOT, "tp @s %d -59 0 180 0", bx));
        });
        step("bench: warm up", 300, () -> fps("bench warm-up (discard)"));
        step("bench: clear sky", 400, () -> fps("BENCH clear sky"));
        step("bench: supercell", 10, () -> cmd("disasters spawn storm supercell 700"));
        step("bench: supercell grow", 600, () -> fps("bench supercell growing (discard)"));
        step("bench: supercell measure", 400, () -> { fps("BENCH supercell 700 blocks away"); shot("bench_supercell"); });
        // The EF4 wedge replaces the supercell; 600 ticks of maturing are discarded before the
        // 400-tick measurement.
        step("bench: tornado", 10, () -> { cmd("disasters clear"); cmd("disasters spawn tornado 4 wedge 260"); });
        step("bench: tornado mature", 600, () -> fps("bench tornado maturing (discard)"));
        step("bench: tornado measure", 400, () -> { fps("BENCH EF4 wedge 260 blocks away"); shot("bench_tornado"); });
        // same wedge with visual debris off, then with volumetrics off
        step("bench: no debris", 10, () -> { DDConfig.CLIENT.maxVisualDebris.set(0); });
        step("bench: no debris measure", 300, () -> fps("BENCH EF4 wedge, visual debris off"));
        // Debris goes back to 180 in the same step that turns volumetrics off, so the last
        // measurement changes only the renderer.
        step("bench: no volumetrics", 10, () -> { DDConfig.CLIENT.maxVisualDebris.set(180); DDConfig.CLIENT.volumetrics.set(false); });
        step("bench: no volumetrics measure", 300, () -> fps("BENCH EF4 wedge, volumetrics off (fallback)"));
        step("bench: volumetrics back", 10, () -> DDConfig.CLIENT.volumetrics.set(true));
        step("bench: hurricane", 10, () -> { cmd("disasters clear"); cmd("disasters spawn hurricane 4 900"); });
        step("bench: hurricane grow", 400, () -> fps("bench hurricane (discard)"));
        step("bench: hurricane measure", 400, () -> { fps("BENCH category 4 hurricane 900 blocks away"); shot("bench_hurricane"); });
        step("bench: end", 10, () -> cmd("disasters clear"));
    }

    /**
     * Does the weather stay in place while the camera bobs?
     *
     * With ticks frozen, the sky region of still screenshots is compared against screenshots
     * taken with view bobbing forced down and sideways. The difference between the still shots
     * is the noise baseline; a bobbing difference well above it means the weather moves with the
     * camera. Afterwards the player is pushed back and forth past the tornado to measure fps
     * while walking.
     */
    private static void walkScene() {
        final int wx = 12000;
        step("walk: clear", 5, () -> {
            cmd("disasters clear");
            cmd("time set 6000");
            cmd(String.format(Locale.ROOT, "tp @s %d -59 0 180 -8", wx));
        });
        // An EF3 wedge 320 blocks away gets 600 ticks to mature; the fps report there only clears
        // the samples.
        step("walk: tornado", 40, () -> cmd("disasters spawn tornado 3 wedge 320"));
        step("walk: mature", 600, () -> fps("walk tornado maturing (discard)"));
        // With ticks frozen the weather stays fixed, so differences between the shots that follow
        // come from the camera.
        step("walk: freeze", 2, () -> cmd("tick freeze"));
        step("walk: still a", 40, () -> shot("walk_still_a"));
        step("walk: still b", 10, () -> {
            logBob("still b");
            shot("walk_still_b");
        });
        // forcedBob 0.1 with walk distance 0 gives the downward bob. applyWalk and onFrame
        // re-apply it every tick and every frame until it is switched off.
        step("walk: bob down", 2, () -> { forcedBob = 0.1f; forcedWalk = 0; });
        step("walk: bob down shot", 8, () -> {
            logBob("bob down");
            shot("walk_bob_down");
        });
        // Only the walk distance changes, to 0.5; forcedBob stays at 0.1.
        step("walk: bob side", 2, () -> forcedWalk = 0.5f);
        step("walk: bob side shot", 8, () -> {
            logBob("bob side");
            shot("walk_bob_side");
        });
        // -1 turns the forcing off, and setBob(0, 0) runs once to zero the fields instead of
        // leaving the forced values behind.
        step("walk: bob off", 2, () -> { forcedBob = -1; setBob(0, 0); });
        step("walk: still c", 8, () -> {
            logBob("still c");
            shot("walk_still_c");
        });
        step("walk: unfreeze", 2, () -> cmd("tick unfreeze"));
        // The baseline is the larger of the two still-versus-still differences. Example: still
        // diffs 0.8 and 1.2 give base 1.2 and a threshold of 1.2 * 3 + 3 = 6.6, so bob diffs of
        // 2.0 and 4.5 read as staying in place. A -1 from any comparison reports a failed
        // comparison instead.
        step("walk: compare", 40, () -> {
            java.io.File dir = new java.io.File(mc().gameDirectory, "screenshots");
            double stillAb = skyDiff(dir, "walk_still_a", "walk_still_b");
            double stillBc = skyDiff(dir, "walk_still_b", "walk_still_c");
            double base = Math.max(stillAb, stillBc);
            double down = skyDiff(dir, "walk_still_b", "walk_bob_down");
            double side = skyDiff(dir, "walk_still_b", "walk_bob_side");
            log("WALK sky difference (mean per channel, 0-255): standing baseline {} | bob down {} | bob sideways {} -> {}",
                    String.format(Locale.ROOT, "%.2f", base),
                    String.format(Locale.ROOT, "%.2f", down),
                    String.format(Locale.ROOT, "%.2f", side),
                    (Math.min(Math.min(stillAb, stillBc), Math.min(down, side)) < 0 ? "COMPARISON FAILED"
                            : Math.max(down, side) < base * 3 + 3 ? "weather stays in place" : "WEATHER MOVES WITH THE CAMERA"));
            // start the walking measurement from fresh samples
            fpsSamples.clear();
            // walkPush starts at 0.2 here, and walking 0 sets the same 0.2, so the first leg lasts
            // through both steps.
            VolumetricRenderer.INSTANCE.resetFrameStats();
            walkPush = 0.2;
        });
        // Six 40-tick steps alternate the push sign. Each lambda captures its own dir, fixed when
        // the step is queued.
        for (int k = 0; k < 6; k++) {
            int dir = (k % 2 == 0) ? 1 : -1;
            step("walk: walking " + k, 40, () -> walkPush = 0.2 * dir);
        }
        step("walk: walking shot", 20, () -> shot("walk_walking"));
        // walkPush goes to 0 before the fps report covering the walk.
        step("walk: walking fps", 20, () -> { walkPush = 0; fps("WALK walking past an EF3 wedge"); });
        step("walk: end", 10, () -> cmd("disasters clear"));
    }

    /** Mean per-channel difference of the sky region (top 45%, subsampled) of two screenshots. */
    private static double skyDiff(java.io.File dir, String a, String b) {
        try {
            // Both images are read back by the dd_ name shot gives them and compared over the size
            // common to both.
            java.awt.image.BufferedImage ia = javax.imageio.ImageIO.read(new java.io.File(dir, "dd_" + a + ".png"));
            java.awt.image.BufferedImage ib = javax.imageio.ImageIO.read(new java.io.File(dir, "dd_" + b + ".png"));
            int w = Math.min(ia.getWidth(), ib.getWidth());
            // Only the top 45% of the shorter image is compared, and only every second pixel in
            // both directions.
            int h = (int) (Math.min(ia.getHeight(), ib.getHeight()) * 0.45);
            long sum = 0;
            for (int y = 0; y < h; y += 2) {
                for (int x = 0; x < w; x += 2) {
                    int ca = ia.getRGB(x, y);
                    int cb = ib.getRGB(x, y);
                    // Red, green and blue are unpacked from the packed ARGB int; alpha is ignored.
                    sum += Math.abs((ca >> 16 & 255) - (cb >> 16 & 255))
                            + Math.abs((ca >> 8 & 255) - (cb >> 8 & 255))
                            + Math.abs((ca & 255) - (cb & 255));
                }
            }
            // The divisor is the number of sampled pixels times three channels. For 1600x900 shots
            // h is 405, giving (405+1)/2 = 203 rows and 800 columns, so the sum is divided by 3 *
            // 203 * 800 = 487,200.
            return (double) sum / (3.0 * ((h + 1) / 2) * ((w + 1) / 2));
        } catch (Exception e) {
            log("compare {} / {} failed: {}", a, b, e.toString());
            // Any failure to read or compare returns -1, which the walk comparison reports as a
            // failed comparison.
            return -1;
        }
    }

    /**
     * Horizontal push speed in blocks per tick, applied by applyWalk; 0 means no pushing, and the
     * sign sets the direction.
     */
    private static double walkPush;

    /** push the player by setting its velocity each tick while walkPush is non-zero, and
        re-apply the forced view bob set by the walkScene steps */
    private static void applyWalk() {
        var p = mc().player;
        // Called from onTick only while a level is loaded; the null check covers a missing player.
        if (p == null) return;
        if (walkPush != 0) {
            // The velocity is (cos yaw, sin yaw) times walkPush, with vertical motion kept. At the
            // yaw of 180 set in walk: clear, cos gives -1 and sin about 0, so a push of 0.2 moves
            // the player 0.2 blocks per tick toward -X, across the line of sight.
            double yaw = Math.toRadians(p.getYRot());
            p.setDeltaMovement(Math.cos(yaw) * walkPush, p.getDeltaMovement().y, Math.sin(yaw) * walkPush);
        }
        if (forcedBob >= 0) setBob(forcedBob, forcedWalk);
    }

    /**
     * A negative value means forcing is off, and setBob resets it to -1 when reflection fails.
     * forcedWalk is the walk distance forced alongside it.
     */
    private static float forcedBob = -1;
    private static float forcedWalk;

    /**
     * Force the local player's view bob and walk distance.
     *
     * The avatar state's fields are written by reflection. Both the current and the previous
     * value of each are set so that interpolation yields the forced value. If the fields cannot
     * be found, forcing is switched off.
     */
    private static void setBob(float bob, float walk) {
        var p = mc().player;
        if (p == null) return;
        try {
            Object state = p.avatarState();
            // Pairs of current and previous field names; the first pair takes the bob value, the
            // second the walk value.
            for (String[] f : new String[][] {{"bob", "bobO"}, {"walkDist", "walkDistO"}}) {
                float v = f[0].equals("bob") ? bob : walk;
                for (String name : f) {
                    // getDeclaredField looks only at the runtime class of the avatar state, so the
                    // fields have to be declared there, not inherited.
                    var field = state.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    field.setFloat(state, v);
                }
            }
        } catch (ReflectiveOperationException e) {
            // After a failure, forcedBob is -1, so applyWalk and onFrame stop calling this until a
            // step sets a value again.
            log("cannot force view bobbing: {}", e.toString());
            forcedBob = -1;
        }
    }

    /** re-apply the forced bob before every frame as well as every tick */
    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        // This handler is registered in every client, so the ENABLED check keeps it inactive in
        // normal play.
        if (ENABLED && forcedBob >= 0) setBob(forcedBob, forcedWalk);
    }

    private static void logBob(String shot) {
        var p = mc().player;
        if (p != null) {
            // Logs the bob and walk distance interpolated at partial tick 1, next to each bobbing
            // screenshot.
            log("{}: camera bob {} walk {}", shot,
                    p.avatarState().getInterpolatedBob(1),
                    p.avatarState().getBackwardsInterpolatedWalkDistance(1));
        }
    }

    /** count the event mobs within 96 blocks of the player and log them with the sky event state */
    static void countEventMobs(String when) {
        // The search box is the player's bounding box grown by 96 blocks on each side, so its
        // corners reach farther than 96 blocks. Only mobs that implement EventMob are kept.
        server(p -> {
            List<net.minecraft.world.entity.Mob> found = p.level().getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(96),
                    m -> m instanceof EventMob);
            // A TreeMap keeps the per-type counts sorted by entity path, so the logged map prints
            // in a stable order.
            java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
            int leaving = 0;
            for (net.minecraft.world.entity.Mob mob : found) {
                counts.merge(net.minecraft.world.entity.EntityType.getKey(mob.getType()).getPath(),
                        1, Integer::sum);
                if (mob instanceof EventMonster em && em.leaving()) leaving++;
            }
            // The sky event state is read from the overworld, whatever level the player is in, and
            // sampled at the level's game time.
            SkyEvents e = SkyEvents.get(p.level().getServer().overworld());
            double now = p.level().getGameTime();
            log("EVENTS {}: kind {} eclipse {} blood {} aurora {} | mobs {} leaving {} | {}",
                    when, e.kind, String.format(Locale.ROOT, "%.2f", e.eclipse(now)),
                    String.format(Locale.ROOT, "%.2f", e.blood(now)),
                    String.format(Locale.ROOT, "%.2f", e.aurora(now)), found.size(), leaving, counts);
        });
    }

    /** one line per instrument with its readings and state, then the warning network's alerts */
    static void logStation(ServerPlayer p, int sx, int sz, String[] row) {
        for (int i = 0; i < row.length; i++) {
            // Looks up the same sx-9+i positions the build step used; a slot without an instrument
            // block entity is logged as missing.
            var be = p.level().getBlockEntity(new BlockPos(sx - 9 + i, -60, sz));
            if (be instanceof InstrumentBlockEntity ins) {
                String[] lines = com.miredor.disasters.instrument.Instruments.describe(
                        ins.type(), ins.values, ins.status);
                // Newlines in the display text become |, so each instrument stays on one log line.
                log("STATION {}: status {} redstone {} active {} | {} | display '{}'",
                        row[i], ins.status, ins.redstone, ins.active,
                        String.join(" / ", lines), ins.display.replace('\n', '|'));
            } else {
                log("STATION {}: missing block entity", row[i]);
            }
        }
        // After the instruments, the warning network's alerts for this level are logged: first the
        // count, then one line each.
        var alerts = com.miredor.disasters.instrument.WarningNetwork.alerts(p.level());
        log("STATION alerts: {}", alerts.size());
        for (var a : alerts) {
            log("STATION alert {} {}: {}", a.level(), a.kind(), a.text());
        }
    }

    /**
     * The farmstead's column, written by the build-in-path server task and read by the build step
     * and logDamage. Both stay 0 until that task runs.
     */
    private static volatile int houseX;
    private static volatile int houseZ;

    /** state of the farmstead the tornado is heading for: planks left, the twister, debris, cows */
    static void logDamage(String when) {
        server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            // count plank blocks of the build that are still standing
            int planks = 0;
            // Counts plank-tagged blocks in an 11x6x11 box around the house, y -60 to -55, which
            // covers the oak walls and the spruce roof but not the outbuildings. If every fill
            // landed, an intact build counts 369: a 258-block oak shell less 10 glass panes, plus
            // the 121-block roof.
            for (int x = houseX - 5; x <= houseX + 5; x++) {
                for (int y = -60; y <= -55; y++) {
                    for (int z = houseZ - 5; z <= houseZ + 5; z++) {
                        var s = p.level().getBlockState(new BlockPos(x, y, z));
                        if (s.is(net.minecraft.tags.BlockTags.PLANKS)) planks++;
                    }
                }
            }
            // Only the first tornado is described, and "none" is logged when there is no tornado.
            String t = m.tornadoes().isEmpty() ? "none" : String.format(Locale.ROOT,
                    "%.0f m/s EF-est %d debris %.2f at %.0f %.0f",
                    m.tornadoes().get(0).maxWind, m.tornadoes().get(0).efEstimate,
                    m.tornadoes().get(0).debris, m.tornadoes().get(0).x, m.tornadoes().get(0).z);
            // cows within 300 blocks of the player, with position and health
            java.util.List<net.minecraft.world.entity.animal.cow.Cow> cows = p.level().getEntitiesOfClass(
                    net.minecraft.world.entity.animal.cow.Cow.class, p.getBoundingBox().inflate(300));
            // Each cow in a 300-block box around the player is listed with its rounded position
            // and health.
            StringBuilder cowPos = new StringBuilder();
            for (var c : cows) cowPos.append(String.format(Locale.ROOT, " (%.0f %.0f %.0f hp %.0f)",
                    c.getX(), c.getY(), c.getZ(), c.getHealth()));
            // The live debris entity counter and the client's visual debris count are logged
            // beside the plank count.
            log("DAMAGE {}: house planks left {} | tornado {} | debris entities {} | visual pieces {} | cows{}",
                    when, planks, t,
                    com.miredor.disasters.entity.DebrisEntity.LIVE.get(),
                    com.miredor.disasters.client.DebrisVisuals.count(), cowPos);
        });
    }

    /**
     * Camera placement for the vortex tests.
     *
     * The camera goes on the line from the first tornado towards the player, at the given
     * distance or farther for wide tornadoes, above the highest ground around that spot, and
     * looks at a point 42% of the way from the tornado's ground up to its cloud base.
     */
    static void aimAtTornado(double distance) {
        server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            if (m.tornadoes().isEmpty()) { log("aim: no tornado"); return; }
            TornadoState t = m.tornadoes().get(0);
            double dx = p.getX() - t.x;
            double dz = p.getZ() - t.z;
            // The horizontal distance is floored at 1, so a player on the tornado's axis still
            // yields a direction without dividing by zero.
            double l = Math.max(1, Math.sqrt(dx * dx + dz * dz));
            // wider tornadoes push the camera farther back
            double back = Math.max(distance, t.targetRadius * 5.0F + 120);
            // Example: a targetRadius of 40 gives 40 * 5 + 120 = 320, so a 260-block request moves
            // out to 320. A radius of 20 gives 220, and the 260-block request stands.
            double cx = t.x + (dx / l) * back;
            double cz = t.z + (dz / l) * back;
            // highest ground over a 5x5 sample around the camera spot
            double ground = Double.NEGATIVE_INFINITY;
            // Samples 25 columns 3 blocks apart, up to 6 blocks from the camera spot in each
            // direction.
            for (int i = -2; i <= 2; i++)
                for (int j = -2; j <= 2; j++)
                    ground = Math.max(ground, p.level().getHeight(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            (int) cx + i * 3, (int) cz + j * 3));
            // The camera sits at least 12 blocks above that ground and at least 25 above the
            // tornado's ground. Aim example: ground -60 and cloud base 140 put the target at -60 +
            // 200 * 0.42 = 24.
            double camY = Math.max(ground + 12, t.groundY + 25.0F);
            double atY = t.groundY + (t.cloudBaseY - t.groundY) * 0.42;
            lookAt(cx, camY, cz, t.x, atY, t.z);
            log("aim: camera {} {} {} -> tornado {} {} (ground {} cloud base {})",
                    (int) cx, (int) camY, (int) cz, (int) t.x, (int) t.z, (int) t.groundY, (int) t.cloudBaseY);
        });
    }

    /**
     * Adds six steps per tornado. They clear the weather, move to 18 blocks above the ground
     * facing +Z and slightly up, and spawn the tornado. After 560 ticks the camera is placed, 140
     * ticks later the state is logged and a shot taken, and 100 ticks after that comes an fps
     * report.
     */
    private static void tornadoScene(String look, int ef, int distance) {
        step("tornado " + look + ": clear", 5, () -> cmd("disasters clear"));
        step("tornado " + look + ": face", 10, () -> server(p -> {
            double ground = p.level().getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    p.getBlockX(), p.getBlockZ());
            cmd(String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f 0 -10",
                    p.getX(), ground + 18, p.getZ()));
        }));
        step("tornado " + look + ": spawn", 10, () -> cmd(
                "disasters spawn tornado " + ef + " " + look + " " + distance));
        // let it grow, then frame it from a distance
        step("tornado " + look + ": aim", 560, () -> aimAtTornado(distance));
        step("tornado " + look + ": form", 140, () -> {
            // The logged state comes from the client's copy of the tornadoes. If none has arrived,
            // only the shot is taken.
            TornadoState t = ClientWeather.INSTANCE.tornadoes().isEmpty()
                    ? null : ClientWeather.INSTANCE.tornadoes().get(0);
            if (t != null) {
                log("tornado {}: phase {} core {} cond {} dust {} wind {}",
                        look, t.phase, t.coreRadius, t.condensation, t.dust, t.maxWind);
            }
            shot("tornado_" + look);
        });
        step("tornado " + look + ": fps", 100, () -> fps("tornado " + look));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        // Registered in every client, so this early return keeps normal play untouched.
        if (!ENABLED) return;
        // The startup block runs once, on the first tick the title screen shows. An accessibility
        // onboarding screen is dismissed first, and its flag is saved.
        if (!started) {
            if (mc().gui.screen() instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen) {
                mc().options.onboardAccessibility = false;
                mc().options.save();
                mc().gui.setScreen(new TitleScreen());
                return;
            }
            // On any other screen, such as during loading, the handler just waits for a later
            // tick.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            started = true;
            // keep running at full speed while the window is unfocused or minimized
            mc().options.pauseOnLostFocus = false;
            mc().options.inactivityFpsLimit().set(net.minecraft.client.InactivityFpsLimit.MINIMIZED);
            // render distance from DD_AUTOTEST_RD, 12 by default
            mc().options.renderDistance().set(Integer.parseInt(java.util.Objects.requireNonNullElse(
                    System.getenv("DD_AUTOTEST_RD"), "12")));
            // vsync off so the measured frame rate is not capped by the display
            mc().options.enableVsync().set(false);
            mc().options.framerateLimit().set(260);
            // DD_AUTOTEST_SIZE is width x height, 1600x900 by default. A value without an x or
            // with non-numbers throws here, and since started is already set, build is never
            // reached.
            String size = java.util.Objects.requireNonNullElse(System.getenv("DD_AUTOTEST_SIZE"), "1600x900");
            int ww = Integer.parseInt(size.split("x")[0]);
            int wh = Integer.parseInt(size.split("x")[1]);
            mc().getWindow().setWindowed(ww, wh);
            // DD_AUTOTEST_PRESET pins a graphics preset for the run
            String preset = System.getenv("DD_AUTOTEST_PRESET");
            // The preset name has to match an enum constant exactly, or valueOf throws.
            if (preset != null) {
                com.miredor.disasters.config.GraphicsPreset.valueOf(preset).apply();
            }
            log("window {}x{}, graphics preset {}, backend {}",
                    ww, wh, DDConfig.CLIENT.graphicsPreset.get(),
                    com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().backendName());
            // The HUD is hidden, so the screenshots show only the world.
            if (!mc().gui.hud.isHidden()) mc().gui.hud.toggle();
            // build runs after the options are set, and the first step's delay starts counting
            // further down in this same tick.
            build();
            log("starting with {} steps (only: {})", STEPS.size(), ONLY);
        }
        // Fps is sampled once per client tick whenever a world is loaded, between steps as well,
        // so each report averages over ticks, not frames.
        if (mc().level != null) {
            fpsSamples.add(mc().getFps());
            applyWalk();
        }
        // After the last step the handler keeps sampling fps but runs nothing.
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        if (!s.until().getAsBoolean()) return;
        // Example: a step with delay 30 runs on the 30th tick on which its condition held. waited
        // then resets, so the next step counts from zero.
        if (++waited < s.delay()) return;
        waited = 0;
        index++;
        // index is incremented before the log line and before the action, so steps are numbered
        // from 1 and a step that throws is not retried.
        log("step {}: {}", index, s.name());
        // A failing action is logged with its stack trace, and the next step runs as scheduled.
        try {
            s.action().run();
        } catch (Throwable t) {
            log("step '{}' failed: {}", s.name(), t.toString());
            DynamicDisasters.LOG.error("autotest", t);
        }
    }


}
