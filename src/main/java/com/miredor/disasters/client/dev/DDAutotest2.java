/*
 * Scenes for the in-game autotest. `build()` queues each scene the run asks for, and each scene
 * queues a chain of `DDAutotest.step` calls. Those steps run chat commands, read client or server
 * state, write log lines and take screenshots that `regionDiff` later compares. State that must
 * outlive one step is held in one- or two-element arrays captured by the step lambdas. Server
 * config values and `DDAutotest.formInstant` are changed and put back inside the same scene. Step
 * delays and the seconds in the log labels line up at 20 per second, e.g. `"fight {} s"` logs
 * `(k+1)*4` while each fight step waits 80.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.FloodVisuals;
import com.miredor.disasters.client.FoliageSway;
import com.miredor.disasters.client.ThunderSounds;
import com.miredor.disasters.client.screen.DDSettingsScreen;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GameplaySettings;
import com.miredor.disasters.entity.event.CrimsonHowler;
import com.miredor.disasters.entity.event.EventMonster;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.Spawner;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** More autotest scenes. Each scene is a sequence of steps run through {@link DDAutotest}. */
final class DDAutotest2 {

    /**
     * Holds only static scene builders, so it is never instantiated.
     */
    private DDAutotest2() {}

    /**
     * Scenes are queued in the order of these checks. The settings, flood and mobs2 scenes end by
     * turning flying back on, so whichever scene follows starts airborne.
     */
    static void build() {
        if (DDAutotest.want("settings")) {
            settingsScene();
        }

        if (DDAutotest.want("sway")) {
            swayScene();
        }

        if (DDAutotest.want("flood")) {
            floodScene();
        }

        if (DDAutotest.want("form")) {
            formScene();
        }

        if (DDAutotest.want("mobs2")) {
            mobScene();
        }

        if (DDAutotest.want("thunder")) {
            thunderScene();
        }
    }

    /** Rounded to two places. */
    private static String f(double v) {
        // `Locale.ROOT` keeps the decimal point a '.', whatever the machine's locale, e.g. 2.5
        // gives "2.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** How different two shots are inside one part of the screen: mean color difference per channel
     *  per pixel, 0 (identical) to 255 (black against white). Returns -1 when a shot can't be read
     *  (reported in the log) or the region is empty. */
    private static double regionDiff(String a, String b, double x0, double y0, double x1, double y1) {
        try {
            // The names compared here are the same names the steps pass to `DDAutotest.shot`, read
            // back as `screenshots/dd_<name>.png`.
            var dir = new File(DDAutotest.mc().gameDirectory, "screenshots");
            var ia = ImageIO.read(new File(dir, "dd_" + a + ".png"));
            var ib = ImageIO.read(new File(dir, "dd_" + b + ".png"));
            // When the two shots differ in size, only their shared top-left area is compared.
            int w = Math.min(ia.getWidth(), ib.getWidth());
            int h = Math.min(ia.getHeight(), ib.getHeight());
            // The region is given as fractions of the picture. For a 1920x1080 shot and 0.1, 0.35,
            // 0.9, 0.95 this is columns 192 to 1727 and rows 378 to 1025, since the upper bounds
            // are exclusive.
            int xa = (int) (w * x0), ya = (int) (h * y0), xb = (int) (w * x1), yb = (int) (h * y1);
            long sum = 0, n = 0;
            // If x1 <= x0 or y1 <= y0 the loops never run, n stays 0 and the method returns -1.
            for (int y = ya; y < yb; y++)
                for (int x = xa; x < xb; x++) {
                    // `getRGB` packs ARGB into an int. Only the red, green and blue bytes are
                    // compared; alpha is ignored.
                    int ca = ia.getRGB(x, y), cb = ib.getRGB(x, y);
                    sum += Math.abs(((ca >> 16) & 0xff) - ((cb >> 16) & 0xff))
                            + Math.abs(((ca >> 8) & 0xff) - ((cb >> 8) & 0xff))
                            + Math.abs((ca & 0xff) - (cb & 0xff));
                    // n counts channels, not pixels, so the result is a mean per channel: one
                    // black pixel against one white one gives 765 / 3 = 255.
                    n += 3;
                }
            return n == 0 ? -1 : (double) sum / n;
        } catch (Exception e) {
            DDAutotest.log("compare {} / {} failed: {}", a, b, e.toString());
            return -1;
        }
    }

    /** The settings screen: both pages photographed, a survival player's changes sent to the server
     *  and read back, then the storm cap checked against the real spawner. */
    private static void settingsScene() {
        // `orElseThrow` fails this step when no mod with that id is loaded. The container is
        // needed to construct the settings screen.
        DDAutotest.step("settings: open", 20, () -> {
            var container = ModList.get().getModContainerById("dynamic_disasters").orElseThrow();
            // Open on the Gameplay page first.
            DDSettingsScreen.showGameplayPage(true);
            DDAutotest.mc().gui.setScreen(new DDSettingsScreen(container, null));
        });

        DDAutotest.step("settings: gameplay shot", 20, () -> DDAutotest.shot("settings_gameplay"));

        // A fresh screen is built for the graphics page instead of switching the open one, with
        // the page flag set first, as in the first step.
        DDAutotest.step("settings: graphics", 10, () -> {
            var container = ModList.get().getModContainerById("dynamic_disasters").orElseThrow();
            DDSettingsScreen.showGameplayPage(false);
            DDAutotest.mc().gui.setScreen(new DDSettingsScreen(container, null));
        });

        DDAutotest.step("settings: graphics shot", 20, () -> DDAutotest.shot("settings_graphics"));

        DDAutotest.step("settings: close", 10, () -> DDAutotest.mc().gui.setScreen(null));

        // Survival, then log whether this player may change the settings.
        DDAutotest.step("settings: survival", 10, () -> {
            DDAutotest.cmd("gamemode survival");
            DDAutotest.server(p -> DDAutotest.log(
                    "SETTINGS host of this world: {} | has cheat permission: {} | may change: {} | storm cap before: {} storms x{}",
                    p.level().getServer().isSingleplayerOwner(p.nameAndId()),
                    p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER),
                    GameplaySettings.mayChange(p),
                    DDConfig.SERVER.maxStormsNearPlayers.get(),
                    f(DDConfig.SERVER.stormFrequency.get())));
        });

        // Change three settings as the survival player.
        DDAutotest.step("settings: send", 10, () -> {
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("stormCap", 7.0));
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("disasterFrequency", 2.5));
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("stormFrequency", 3.0));
        });

        // The storm cap and storm frequency are read back from `DDConfig.SERVER`, while the
        // other-disaster frequency is read through `GameplaySettings.get`.
        DDAutotest.step("settings: check", 20, () -> DDAutotest.log(
                "SETTINGS after the survival player's change: storm cap {} (asked 7), other disasters x{} (asked 2.5), storms x{} (asked 3.0)",
                DDConfig.SERVER.maxStormsNearPlayers.get(),
                f(GameplaySettings.get("disasterFrequency")),
                f(DDConfig.SERVER.stormFrequency.get())));

        // Put the settings back.
        DDAutotest.step("settings: restore", 10, () -> {
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("stormCap", 5.0));
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("disasterFrequency", 1.0));
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting("stormFrequency", 1.0));
            DDAutotest.cmd("gamemode creative");
        });

        // The storm cap itself, against the real spawner.
        DDAutotest.step("settings: storm cap", 20, () -> DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            // Both config values are saved here and written back after the loop, because the loop
            // overwrites them.
            int old = DDConfig.SERVER.maxStormsNearPlayers.get();
            double oldFreq = DDConfig.SERVER.stormFrequency.get();
            // Raise storm frequency and run many spawn attempts for each cap value.
            DDConfig.SERVER.stormFrequency.set(3.0);
            StringBuilder sb = new StringBuilder();
            // Each cap starts from an emptied manager, so storms spawned under one cap don't count
            // toward the next.
            for (int cap : new int[] {0, 2, 5, 9}) {
                m.clearAll();
                DDConfig.SERVER.maxStormsNearPlayers.set(cap);
                int most = 0;
                // 6000 `spawnTick` calls per cap, 24000 in all, run inside this single server
                // callback.
                for (int i = 0; i < 6000; i++) {
                    Spawner.spawnTick(m);
                    // Remove everything the spawner does not count as a storm.
                    for (var s : new ArrayList<>(m.systems())) {
                        if (!Spawner.countsAsStorm(s)) m.removeSystem(s);
                    }
                    // Counts storms within 3000 blocks of the player. `most` keeps the peak seen
                    // over all attempts, which is the number logged against the cap, one " | cap N
                    // -> most storms at once M" segment per cap.
                    int near = Spawner.stormsNear(m, p.getX(), p.getZ(), 3000.0);
                    most = Math.max(most, near);
                }
                sb.append(String.format(Locale.ROOT, " | cap %d -> most storms at once %d", cap, most));
            }
            m.clearAll();
            DDConfig.SERVER.maxStormsNearPlayers.set(old);
            DDConfig.SERVER.stormFrequency.set(oldFreq);
            DDAutotest.log("SETTINGS storm cap, 6000 spawn attempts each at 3x storm frequency{}", sb);
        }));

        // Reads the config again one step later to confirm the values written back at the end of
        // the storm-cap step.
        DDAutotest.step("settings: restored", 20, () -> {
            DDAutotest.log("SETTINGS restored: storm cap {} storms x{}",
                    DDConfig.SERVER.maxStormsNearPlayers.get(), f(DDConfig.SERVER.stormFrequency.get()));
            // Back to flying for the next scene.
            DDAutotest.server(p -> {
                // Setting the flag alone changes only server state. `onUpdateAbilities` sends the
                // abilities to the client so the player actually flies.
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
    }

    /** Foliage sway: plants photographed twice a moment apart with sway on and with it off, the
     *  pictures compared, then the same next to a tornado. The wind strength the sway reads is
     *  logged along the way. */
    private static void swayScene() {
        // Each scene works in its own column (20000, 24000, 28000, 32000, 36000), so props and
        // weather from one scene stay away from the others.
        int x = 24000;
        DDAutotest.step("sway: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            // Yaw 0 faces +z, toward the plants placed at z 0 to 7, and pitch 12 tilts the view
            // slightly down.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -58.5 -7 0 12", x));
        });

        // Grass, flowers, wheat on farmland, tall grass, a sunflower and two trees in front of the camera.
        DDAutotest.step("sway: plants", 60, () -> {
            // Grass fills z 0 to 1 and flowers z 2. Farmland sits one block below the wheat at y
            // -61.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 0 %d -60 1 short_grass", x - 7, x - 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 2 %d -60 2 poppy", x - 7, x - 5));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 2 %d -60 2 dandelion", x - 4, x - 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -61 0 %d -61 2 farmland", x, x + 3));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 0 %d -60 2 wheat[age=7]", x, x + 3));
            // Tall grass needs both halves placed separately. `i % 2` puts them alternately at z 0
            // and z 1, at x+5 to x+8.
            for (int i = 0; i < 4; i++) {
                DDAutotest.cmd(String.format(Locale.ROOT, "setblock %d -60 %d tall_grass[half=lower]", x + 5 + i, i % 2));
                DDAutotest.cmd(String.format(Locale.ROOT, "setblock %d -59 %d tall_grass[half=upper]", x + 5 + i, i % 2));
            }
            DDAutotest.cmd(String.format(Locale.ROOT, "setblock %d -60 2 sunflower[half=lower]", x + 6));
            DDAutotest.cmd(String.format(Locale.ROOT, "setblock %d -59 2 sunflower[half=upper]", x + 6));
            // Each tree is a four-block trunk at z 5 under a 5x3x5 leaf block. `persistent=true`
            // stops the leaves from decaying.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 5 %d -57 5 oak_log", x - 4, x - 4));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -57 3 %d -55 7 oak_leaves[persistent=true]", x - 6, x - 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 5 %d -57 5 birch_log", x + 4, x + 4));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -57 3 %d -55 7 birch_leaves[persistent=true]", x + 2, x + 6));
        });

        // Fair weather, sway on: two shots a moment apart.
        DDAutotest.step("sway: calm a", 60, () -> {
            // The wind strength is logged in the same step as the first shot, so both belong to
            // the same moment.
            DDAutotest.log("SWAY wind strength in fair weather {}", f(FoliageSway.strength()));
            DDAutotest.shot("sway_calm_a");
        });
        DDAutotest.step("sway: calm b", 30, () -> DDAutotest.shot("sway_calm_b"));

        // Sway off: two more shots to compare against.
        DDAutotest.step("sway: off", 20, () -> DDConfig.CLIENT.foliageSway.set(false));

        DDAutotest.step("sway: off a", 20, () -> DDAutotest.shot("sway_off_a"));
        DDAutotest.step("sway: off b", 30, () -> DDAutotest.shot("sway_off_b"));

        // Sway back on, the pictures compared, then a tornado nearby.
        DDAutotest.step("sway: storm", 20, () -> {
            DDConfig.CLIENT.foliageSway.set(true);
            // With sway on the picture should change clearly more between the two moments than with it off.
            double moving = regionDiff("sway_calm_a", "sway_calm_b", 0.1, 0.35, 0.9, 0.95);
            double still = regionDiff("sway_off_a", "sway_off_b", 0.1, 0.35, 0.9, 0.95);
            DDAutotest.log("SWAY picture change between two moments (0-255): sway on {} | sway off {} -> {}",
                    f(moving), f(still), moving < 0 || still < 0 ? "COMPARISON FAILED"
                            : moving > still * 2 + 0.05
                            ? "plants and leaves move" : "NO VISIBLE MOVEMENT");
            // The step at 250 labels this tornado EF4.
            DDAutotest.cmd("disasters spawn tornado 4 wedge 170");
        });

        DDAutotest.step("sway: storm a", 200, () -> {
            DDAutotest.log("SWAY wind strength next to an EF4 tornado {}", f(FoliageSway.strength()));
            DDAutotest.shot("sway_storm_a");
        });
        // These shots are 12 apart, not 30 like the calm pairs, so this difference is not directly
        // comparable to the fair-weather numbers.
        DDAutotest.step("sway: storm b", 12, () -> DDAutotest.shot("sway_storm_b"));

        DDAutotest.step("sway: end", 20, () -> {
            // Only the raw difference is logged here, with no verdict; a failed comparison prints
            // as -1.00.
            DDAutotest.log("SWAY picture change in the storm {}", f(regionDiff("sway_storm_a", "sway_storm_b", 0.1, 0.35, 0.9, 0.95)));
            DDAutotest.cmd("disasters clear");
        });
    }

    /** Logs how the player stands in the flood as the client and the server see it, along with the
     *  non-player entities nearby and the flood's water surface at each of them. */
    private static void floodState(String when) {
        // Without a client player, neither the client line nor the server line is logged.
        var player = DDAutotest.mc().player;
        if (player == null) return;
        DDAutotest.log("FLOOD {} (client): in water {} | under water {} | swimming {} | camera view {} | water cells drawn near the camera {} | water sound level {}",
                when, player.isInWater(), player.isUnderWater(), player.isSwimming(),
                DDAutotest.mc().gameRenderer.mainCamera().getFluidInCamera(),
                FloodVisuals.wetCells(), f(FloodVisuals.proximity));
        // The server half runs separately, so client and server can disagree about in water, under
        // water and air.
        DDAutotest.server(p -> {
            WeatherManager m = WeatherManager.get(p.level());
            // The flood surface is taken from `Fields.waterLevel` at the player's column, with the
            // level's sea level as the last argument.
            double surface = Fields.waterLevel(m, p.getX(), p.getZ(), p.level().getSeaLevel());
            var others = new StringBuilder();
            // The box is the player's block grown by 24 on every side, a 49-block cube. Players
            // are filtered out, and `p` itself is excluded by the first argument.
            for (Entity e : p.level().getEntities(p,
                    new AABB(p.blockPosition()).inflate(24),
                    e -> !(e instanceof Player))) {
                // Each entity's line pairs its height with the flood surface in its own column.
                double s = Fields.waterLevel(m, e.getX(), e.getZ(), p.level().getSeaLevel());
                others.append(String.format(Locale.ROOT, " | %s y %.2f (water %.2f) in water %s%s",
                        EntityType.getKey(e.getType()).getPath(),
                        e.getY(), s, e.isInWater(),
                        e instanceof LivingEntity le
                                ? " air " + le.getAirSupply() : ""));
            }
            DDAutotest.log("FLOOD {} (server): player y {} water surface {} | in water {} | under water {} | air {} / {}{}",
                    when, f(p.getY()), f(surface), p.isInWater(), p.isUnderWater(),
                    p.getAirSupply(), p.getMaxAirSupply(), others);
        });
    }

    /** A real flood around a few props (a hut, a concrete yard, trees, cows, a boat, a dropped log):
     *  photographed rising and from above, then the player stands in it, in the hut and in the yard. */
    private static void floodScene() {
        int x = 20000;

        DDAutotest.step("flood: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            // Removing every non-player entity leaves only the props summoned below in the flood
            // log lines.
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 0 0 10", x));
        });

        DDAutotest.step("flood: props", 60, () -> {
            // A plank hut with an open doorway.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 6 %d -56 10 oak_planks hollow", x + 5, x + 9));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 6 %d -59 6 air", x + 7, x + 7));
            // A walled yard of Reinforced Concrete with an opening in its top.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 6 %d -54 10 dynamic_disasters:reinforced_concrete hollow", x - 9, x - 5));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -54 7 %d -54 9 air", x - 8, x - 6));
            // Two trees.
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 14", x - 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 15", x + 3));
            // A cow without AI inside the yard, a free cow, a boat and a dropped log.
            DDAutotest.cmd(String.format(Locale.ROOT, "summon cow %d -60 8 {NoAI:1b}", x - 7));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon cow %d -60 4", x + 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon oak_boat %d -60 3", x - 2));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon item %d -59 2 {Item:{id:\"minecraft:oak_log\",count:1}}", x));
        });

        DDAutotest.step("flood: spawn", 40, () -> DDAutotest.cmd("disasters spawn disaster flood"));

        // The label "10 s" assumes the 200 wait after the spawn step runs at 20 per second.
        DDAutotest.step("flood: rising", 200, () -> {
            DDAutotest.shot("flood_rising");
            floodState("rising, 10 s");
        });

        // Flying above the water, looking down.
        DDAutotest.step("flood: over", 10, () -> {
            // Rises to y -44 at z -8 and pitches 42 down to look over the props.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -44 -8 0 42", x));
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });

        // The long wait of 1100 gives the flood time to reach the crest before the shot from
        // above.
        DDAutotest.step("flood: crest", 1100, () -> DDAutotest.shot("flood_from_above"));

        // Survival with regeneration, standing on the ground in the water.
        DDAutotest.step("flood: wade", 10, () -> {
            DDAutotest.cmd("gamemode survival");
            // Regeneration at amplifier 4 for 120 s, with particles hidden, offsets damage taken
            // while standing in the water.
            DDAutotest.cmd("effect give @s regeneration 120 4 true");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 0 0 0", x));
        });

        DDAutotest.step("flood: in it", 60, () -> {
            floodState("standing on the ground at the crest");
            DDAutotest.shot("flood_in_water");
        });

        DDAutotest.step("flood: later", 100, () -> floodState("5 s later"));

        // x+7, z 8 is inside the hut, just behind the doorway.
        DDAutotest.step("flood: hut", 10, () ->
                DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 8 0 0", x + 7)));
        DDAutotest.step("flood: hut state", 40, () -> {
            floodState("inside the hut with the open doorway");
            DDAutotest.shot("flood_in_hut");
        });

        // x-6, z 8 is inside the concrete yard, under the roof opening.
        DDAutotest.step("flood: yard", 10, () ->
                DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 8 0 0", x - 6)));
        DDAutotest.step("flood: yard state", 40, () -> {
            floodState("inside the walled concrete yard");
            DDAutotest.shot("flood_in_yard");
        });

        // Returns to creative flight before clearing, so the last reading at 373 shows the player
        // and props once the flood is removed.
        DDAutotest.step("flood: end", 20, () -> {
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("disasters clear");
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
        DDAutotest.step("flood: dry", 60, () -> floodState("after the flood is gone"));
    }

    /** One log line about the first tornado the client knows of and the storm it belongs to. */
    private static void formState(String when) {
        var w = ClientWeather.INSTANCE;
        if (w.tornadoes().isEmpty()) {
            DDAutotest.log("FORM {}: no tornado on the client", when);
            return;
        }
        // Only the first tornado on the client is reported; its storm is found by matching
        // `SystemState.id` against `t.parent`.
        TornadoState t = (TornadoState) w.tornadoes().get(0);
        SystemState parent = null;
        // The last system with a matching id wins. If none matches, `parent` stays null and both
        // storm fields print "?".
        for (SystemState s : w.systems()) {
            if (s.id == t.parent) parent = s;
        }
        // Age is divided by 20 to give seconds, e.g. age 260 prints 13.00. The form and funnel
        // fractions are shown as rounded percentages.
        DDAutotest.log("FORM {}: age {} s | phase {} | formed {}% | wall cloud {} | funnel reaches {}% of the way down | ground dust {} | core radius {} of {} | wind {} m/s | storm strength {} cloud top {}",
                when, f(t.age / 20.0), t.phase, Math.round(t.formFrac() * 100.0), f(t.wallCloud()),
                Math.round(t.condensation * 100.0F), f(t.dust), f(t.coreRadius), f(t.targetRadius), f(t.maxWind),
                parent == null ? "?" : f(parent.intensity), parent == null ? "?" : f(parent.cloudTop));
    }

    /** A tornado forming at its real pace, logged and photographed at several moments, then a
     *  supercell building up the same way. */
    private static void formScene() {
        int x = 28000;
        DDAutotest.step("form: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            // Pitch -14 tilts the camera upward, toward the funnel and cloud base.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -14", x));
        });
        // Let the tornado form at its real pace instead of instantly.
        DDAutotest.step("form: summon", 60, () -> {
            // `formInstant` is a shared static flag. It stays false until the end step sets it
            // back to true, so the following scenes get instant forming again.
            DDAutotest.formInstant = false;
            DDAutotest.cmd("disasters spawn tornado 3 cone 230"); });
        // The entries are gaps between readings, and the names are their running sums at 20 per
        // second: 40, 160, 260 ... 820 give 2 s, 8 s, 13 s ... 41 s.
        int[] at = {40, 120, 100, 100, 100, 100, 100, 160};
        String[] names = {"2s", "8s", "13s", "18s", "23s", "28s", "33s", "41s"};
        for (int i = 0; i < at.length; i++) {
            // Each iteration copies its name into its own local, because the lambda can only
            // capture an effectively final variable.
            String n = names[i];
            DDAutotest.step("form: " + n, at[i], () -> {
                formState(n);
                DDAutotest.shot("form_tornado_" + n);
            });
        }
        // Then a supercell, logged and photographed at four moments.
        DDAutotest.step("form: storm", 10, () -> {
            DDAutotest.cmd("disasters clear");
            // The supercell is watched 3000 blocks further east, away from where the tornado was.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -18", x + 3000));
        });
        DDAutotest.step("form: storm summon", 40, () -> DDAutotest.cmd("disasters spawn storm supercell 700"));
        // Running sums of 40, 240, 540 and 940 give the 2, 12, 27 and 47 second labels.
        int[] at2 = {40, 200, 300, 400};
        String[] names2 = {"2s", "12s", "27s", "47s"};
        for (int i = 0; i < at2.length; i++) {
            String n = names2[i];
            DDAutotest.step("form: storm " + n, at2[i], () -> {
                var w = ClientWeather.INSTANCE;
                for (var s : w.systems()) {
                    // Only systems with FLAG_COMMAND are reported.
                    if (!s.has(SystemState.FLAG_COMMAND)) continue;
                    DDAutotest.log(
                            "FORM storm {}: {} strength {} of {} | cloud {} blocks tall | rain {} | lightning {}",
                            n, s.cellType, f(s.intensity), f(s.peak),
                            f(s.cloudTop - s.cloudBase), f(s.precip), f(s.lightning));
                }
                DDAutotest.shot("form_storm_" + n);
            });
        }
        DDAutotest.step("form: end", 10, () -> {
            DDAutotest.formInstant = true;
            DDAutotest.cmd("disasters clear");
        });
    }

    /**
     * Entity ids under the `dynamic_disasters` namespace. Their order fixes each mob's place in
     * the line-up and in the close-up loop.
     */
    private static final String[] NEW_MOBS = {"sun_eater", "halo_watcher", "gorewing", "blood_shaman"};

    /** The four new mobs: photographed in a line, each from the front and the side, and at night;
     *  then a fight with them logged, a howler's closing speed, and the eclipse and blood moon spawns. */
    private static void mobScene() {
        int x = 32000;

        DDAutotest.step("mobs2: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            // Yaw 180 faces -z, looking from z 9 toward the line at z 0.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -58.5 9 180 8", x));
        });

        // All four in one line, the flyers a little above the ground.
        DDAutotest.step("mobs2: line up", 60, () -> {
            for (int i = 0; i < NEW_MOBS.length; i++) {
                // The two flyers are summoned 1.5 blocks higher than the walkers.
                boolean flies = NEW_MOBS[i].equals("halo_watcher") || NEW_MOBS[i].equals("gorewing");
                // The mobs stand 4 apart at x-6, x-2, x+2 and x+6. `Rotation [0f,0f]` turns them
                // toward +z, facing the camera, and `PersistenceRequired` stops them from
                // despawning.
                DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:%s %d %s 0 {NoAI:1b,Rotation:[0f,0f],PersistenceRequired:1b}",
                        NEW_MOBS[i], x - 6 + i * 4, flies ? "-58.5" : "-60"));
            }
        });
        DDAutotest.step("mobs2: lineup shot", 60, () -> DDAutotest.shot("mobs2_lineup"));

        // Each mob close up, from the front and from the side.
        for (int i = 0; i < NEW_MOBS.length; i++) {
            String mob = NEW_MOBS[i];
            // Same position formula as the line-up, so each close-up is centred on its mob.
            int mx = x - 6 + i * 4;
            DDAutotest.step("mobs2: " + mob + " front", 10, () ->
                    DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -58.6 4.2 180 8", mx)));
            DDAutotest.step("mobs2: " + mob + " front shot", 30, () -> DDAutotest.shot("mobs2_" + mob + "_front"));
            // The side view stands 2.8 east and 2.6 south of the mob, and yaw 135 looks back
            // northwest at it. `%.1f` is needed because `mx + 2.8` is a double.
            DDAutotest.step("mobs2: " + mob + " side", 10, () ->
                    DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f -58.2 2.6 135 12", mx + 2.8)));
            DDAutotest.step("mobs2: " + mob + " side shot", 30, () -> DDAutotest.shot("mobs2_" + mob + "_side"));
        }

        // Night, without night vision.
        DDAutotest.step("mobs2: night", 10, () -> {
            // 18000 is midnight. Night vision is removed so the shot shows how the mobs look in
            // real darkness.
            DDAutotest.cmd("time set 18000");
            DDAutotest.cmd("effect clear @s night_vision");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -58.5 8 180 8", x));
        });
        DDAutotest.step("mobs2: night shot", 80, () -> DDAutotest.shot("mobs2_lineup_night"));

        // A fight in survival, with resistance and regeneration, logging every event monster nearby.
        DDAutotest.step("mobs2: fight setup", 10, () -> {
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("effect give @s night_vision 99999 0 true");
            DDAutotest.cmd("gamemode survival");
            DDAutotest.cmd("effect give @s resistance 600 4 true");
            DDAutotest.cmd("effect give @s regeneration 600 4 true");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 40 180 0", x));
        });
        // These are summoned with AI, unlike the line-up, and two crimson howlers join the four
        // new mobs.
        DDAutotest.step("mobs2: fight summon", 20, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:sun_eater %d -60 31", x - 3));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:halo_watcher %d -56 28", x + 4));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:gorewing %d -54 30", x));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:blood_shaman %d -60 26", x + 8));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:crimson_howler %d -60 24", x - 8));
            DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:crimson_howler %d -60 24", x - 6));
        });
        // Six readings four seconds apart, a shot every other one.
        for (int k = 0; k < 6; k++) {
            int shotNo = k;
            DDAutotest.step("mobs2: fight " + k, 80, () -> {
                DDAutotest.server(p -> {
                    var sb = new StringBuilder();
                    // Every `EventMonster` within 48 blocks of the player's box is listed, with
                    // `anim()` printed as its current move and any active effect shown as
                    // "empowered".
                    for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(48), e -> e instanceof EventMonster)) {
                        var em = (EventMonster) e;
                        sb.append(String.format(Locale.ROOT, " | %s %.0f blocks away, health %.0f, move %d%s",
                                EntityType.getKey(e.getType()).getPath(), e.distanceTo(p),
                                em.getHealth(), em.anim(),
                                em.getActiveEffects().isEmpty() ? "" : ", empowered"));
                    }
                    DDAutotest.log("MOBS2 fight {} s: player health {} effects {}{}", (shotNo + 1) * 4,
                            f(p.getHealth()), p.getActiveEffects().stream()
                                    .map(e -> e.getEffect().getRegisteredName().replace("minecraft:", "")).sorted().toList(), sb);
                });
                if (shotNo % 2 == 1) DDAutotest.shot("mobs2_fight_" + shotNo);
            });
        }

        // A single howler's closing speed over two seconds.
        DDAutotest.step("mobs2: howler setup", 10, () -> {
            DDAutotest.cmd("kill @e[type=!player]");
            // The player is placed at z 100 and the howler at z 70, 30 blocks apart.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 100 180 0", x));
        });
        DDAutotest.step("mobs2: howler summon", 20, () ->
                DDAutotest.cmd(String.format(Locale.ROOT, "summon dynamic_disasters:crimson_howler %d -60 70", x)));
        // A one-element array carries the first distance from the t0 step to the t1 step, since a
        // captured local cannot be assigned.
        double[] start = new double[1];
        DDAutotest.step("mobs2: howler t0", 120, () -> DDAutotest.server(p -> {
            for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(64), e -> e instanceof CrimsonHowler))
                start[0] = e.distanceTo(p);
        }));
        // The 40 between t0 and t1 is the 2 s divisor, e.g. 24.00 down to 12.80 blocks gives 5.60
        // blocks/s. If no howler is found here, nothing is logged.
        DDAutotest.step("mobs2: howler t1", 40, () -> DDAutotest.server(p -> {
            for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(64), e -> e instanceof CrimsonHowler))
                DDAutotest.log("MOBS2 howler closing speed: {} blocks/s (from {} to {} blocks in 2 s; a sprinting player runs 5.6 blocks/s)",
                        f((start[0] - e.distanceTo(p)) / 2), f(start[0]), f(e.distanceTo(p)));
        }));

        DDAutotest.step("mobs2: eclipse", 10, () -> {
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("gamemode creative");
            // Back in creative, so the event mobs cannot hurt the player while the spawns are
            // counted.
            DDAutotest.cmd("disasters event start eclipse 2");
        });
        // Waits 1500, 75 s at 20 per second, before counting the eclipse spawns.
        DDAutotest.step("mobs2: eclipse count", 1500, () -> {
            DDAutotest.countEventMobs("mobs2 eclipse");
            DDAutotest.shot("mobs2_eclipse");
        });

        DDAutotest.step("mobs2: blood moon", 10, () -> {
            // The eclipse is stopped and its mobs killed, so the blood moon count starts from
            // zero.
            DDAutotest.cmd("disasters event stop");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 18000"); // night
            DDAutotest.cmd("disasters event start bloodmoon 3");
        });
        DDAutotest.step("mobs2: blood moon count", 1800, () -> {
            DDAutotest.countEventMobs("mobs2 blood moon");
            DDAutotest.shot("mobs2_blood_moon");
        });

        // Stops the event, brings daylight back and restores flight.
        DDAutotest.step("mobs2: end", 10, () -> {
            DDAutotest.cmd("disasters event stop");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000"); // daylight
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
    }

    /** Thunder as the player hears it: counted over a minute under a supercell, then over a minute
     *  with a supercell 2600 blocks away. */
    private static void thunderScene() {
        int x = 36000;
        // `ThunderSounds` counters run from game start. `base[0]` and `base[1]` hold their values
        // at the start of each minute, so the logs report only that minute's sounds.
        final int[] base = new int[2];

        DDAutotest.step("thunder: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000"); // daytime
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -55 0 0 -30", x));
        });

        DDAutotest.step("thunder: storm overhead", 40, () -> {
            DDAutotest.cmd("disasters spawn storm supercell 60"); // 60 blocks away: overhead
        });

        // The baseline is taken 200 after the spawn step, and lightning and strength are logged
        // for every storm system the client knows of.
        DDAutotest.step("thunder: start", 200, () -> {
            base[0] = ThunderSounds.played;
            base[1] = ThunderSounds.strikesHeard;
            for (var s : ClientWeather.INSTANCE.systems()) {
                DDAutotest.log("THUNDER storm overhead: lightning activity {} strength {}",
                        f(s.lightning), f(s.intensity));
            }
        });
        // The 1200 wait is the 60 s in the log. The storm is cleared afterwards so the far storm
        // is heard alone.
        DDAutotest.step("thunder: overhead minute", 1200, () -> {
            DDAutotest.log("THUNDER under a supercell: {} thunderclaps in 60 s ({} of them real lightning strikes nearby)",
                    ThunderSounds.played - base[0],
                    ThunderSounds.strikesHeard - base[1]);
            DDAutotest.shot("thunder_overhead");
            DDAutotest.cmd("disasters clear");
        });

        // Then a supercell 2600 blocks away.
        DDAutotest.step("thunder: far storm", 60, () -> DDAutotest.cmd("disasters spawn storm supercell 2600"));
        // A fresh baseline for the far storm's minute.
        DDAutotest.step("thunder: far start", 200, () -> {
            base[0] = ThunderSounds.played;
            base[1] = ThunderSounds.strikesHeard;
        });
        DDAutotest.step("thunder: far minute", 1200, () -> {
            // Only the first number is a one-minute difference. The close, rolling and distant
            // counts are printed as totals since game start.
            DDAutotest.log("THUNDER storm 2600 blocks away: {} distant rumbles in 60 s (close {}, rolling {}, distant {} since the game started)",
                    ThunderSounds.played - base[0],
                    ThunderSounds.playedClose,
                    ThunderSounds.playedMid,
                    ThunderSounds.playedDistant);
            DDAutotest.cmd("disasters clear");
        });
    }
}
