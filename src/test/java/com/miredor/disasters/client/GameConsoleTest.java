package com.miredor.disasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game as a player starts it (net.minecraft.client.main.Main, client and integrated server in their own JVM, so
 * the client mod and its subscribers load): typed lines in, what the player would read out.
 */
class GameConsoleTest {

    @TempDir
    static Path run;
    private static Process game;
    private static PrintWriter in;
    private static final BlockingQueue<String> OUT = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddisasters.run=" + run, "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).start();
        in = new PrintWriter(game.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(game.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(OUT::add));
        reader.setDaemon(true);
        reader.start();
        await(l -> l.startsWith("Done!"));
    }

    @AfterAll
    static void stop() throws Exception {
        in.println("stop");
        game.waitFor(60, TimeUnit.SECONDS);
        game.destroy();
    }

    /** The next output line that matches, skipping the others. */
    private static String await(Predicate<String> match) throws InterruptedException {
        for (String l; (l = OUT.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (match.test(l)) return l;
        }
        throw new AssertionError("the game printed no such line");
    }

    /** Sends a line and returns the first output line that matches. */
    private static String send(String line, Predicate<String> match) throws InterruptedException {
        in.println(line);
        return await(match);
    }

    /** The open screen as "screen" prints it: title, numbered widgets, the text drawn. */
    private static List<String> screen() throws InterruptedException {
        List<String> lines = new ArrayList<>();
        lines.add(send("screen", l -> l.startsWith("[screen]")));
        do {
            lines.add(await(l -> l.startsWith("  ")));
        } while (!lines.get(lines.size() - 1).startsWith("  text:"));
        return lines;
    }

    @Test
    void settingsScreenChangesASettingAndSavesIt() throws Exception {
        assertEquals("[screen] opened Dynamic Disasters", send("config", l -> l.startsWith("[screen]")));
        String row = screen().stream().filter(l -> l.contains("] Cloud shadows: ON")).findFirst().orElseThrow();
        String n = row.substring(row.indexOf('[') + 1, row.indexOf(']'));
        assertEquals("[click] Cloud shadows: OFF", send("click " + n, l -> l.startsWith("[click]")));
        // The change shows on the screen (the preset no longer matches) and reaches the client config file.
        assertTrue(screen().get(1).startsWith("  [0] Graphics: Custom  - "));
        assertEquals("[screen] closed", send("esc", l -> l.startsWith("[screen]")));
        assertTrue(Files.readString(run.resolve("config/dynamic_disasters-client.toml")).contains("cloudShadows = false"));
    }

    @Test
    void theHandbookOpensTheGuideAndScrollsToTheEndOfAChapter() throws Exception {
        send("/give @s dynamic_disasters:storm_handbook", l -> l.startsWith("[chat] Gave"));
        assertEquals("[use] SUCCESS", send("use", l -> l.startsWith("[use]")));
        assertEquals("[click] Tornadoes", send("click 2", l -> l.startsWith("[click]")));
        send("scroll -100", l -> l.startsWith("[scroll]"));
        List<String> screen = screen();
        assertEquals("[screen] closed", send("esc", l -> l.startsWith("[screen]")));
        assertEquals("[screen] Storm Handbook", screen.get(0));
        assertTrue(screen.get(12).contains("tornado elreno, moore, jarrell, joplin, pilger, | tristate or firenado."), screen.get(12));
    }

    @Test
    void theMoonFollowsTheDaysAndIsFullInABloodMoon() throws Exception {
        send("/time set 66000", l -> l.startsWith("[chat] Set the time"));
        String sky = send("sky", l -> l.startsWith("[sky]"));
        assertTrue(sky.startsWith("[sky] day 2,") && sky.contains(": moon third quarter,"), sky);
        send("/disasters event start bloodmoon 2", l -> l.startsWith("[chat] Started"));
        send("/tick sprint 20", l -> l.startsWith("[chat] Sprint completed"));
        sky = send("sky", l -> l.startsWith("[sky]"));
        send("/disasters event stop", l -> l.startsWith("[chat] Sky event stopped"));
        assertTrue(sky.contains(": moon full moon,"), sky);
    }

    /** Through the woven BoatItemMixin: a boat aimed down at flood water is placed on it. */
    @Test
    void aBoatUsedOnFloodWaterIsPlaced() throws Exception {
        // Creative while the flood rises at the spawn (no drowning), survival for the use (the boat is used up).
        send("/gamemode creative", l -> l.startsWith("[chat] Set Player"));
        send("/disasters spawn disaster flood", l -> l.startsWith("[chat] Spawned flood"));
        // A flash flood crests within 2600 ticks, at a height of its own: aim down at it from a few heights.
        send("/tick sprint 2700", l -> l.startsWith("[chat] Sprint completed"));
        send("/gamemode survival", l -> l.startsWith("[chat] Set Player"));
        send("/give @s oak_boat", l -> l.startsWith("[chat] Gave"));
        String used = "";
        for (int y = 72; y <= 78 && !used.equals("[use] SUCCESS"); y += 2) {
            send("/tp @s 0.5 " + y + " 0.5 0 90", l -> l.startsWith("[chat] Teleported"));
            used = send("use", l -> l.startsWith("[use]"));
        }
        assertEquals("[use] SUCCESS", used);
        assertEquals("[chat] Killed entity.minecraft.oak_boat", send("/kill @e[type=oak_boat]", l -> l.startsWith("[chat] Killed")));
        send("/disasters clear", l -> l.startsWith("[chat] Cleared"));
    }

    @Test
    void hudShowsTheWarningBanner() throws Exception {
        send("/disasters spawn disaster tsunami", l -> l.startsWith("[chat] [TSUNAMI WARNING]"));
        String hud = send("hud", l -> l.startsWith("[hud]"));
        assertTrue(hud.startsWith("[hud] TSUNAMI WARNING | TSUNAMI WARNING - a strong earthquake"), hud);
    }

    @Test
    void ridingABalloonWithTheBurnerOnTheHudShowsTheClimbAndTheHotAirAndForwardSteersIt() throws Exception {
        // Burners without fuel (a Gameplay setting), then back to the Graphics tab the screen opens on next time.
        send("config", l -> l.startsWith("[screen]"));
        click("Gameplay");
        click("Balloon burners need fuel: ON");
        click("Graphics");
        send("esc", l -> l.startsWith("[screen]"));
        send("/tp @s ~ ~ ~ 0 40", l -> l.startsWith("[chat] Teleported"));
        send("/summon dynamic_disasters:hot_air_balloon ~ ~ ~2", l -> l.startsWith("[chat] Summoned"));
        assertEquals("[interact] Hot Air Balloon: CONSUME", send("interact", l -> l.startsWith("[interact]")));
        send("key jump on", l -> l.startsWith("[key]"));
        double[] from = sprint(200);
        String hud = send("hud", l -> l.startsWith("[hud]"));
        Matcher m = Pattern.compile("Height \\| (\\d+) m .*Climb \\| (\\S+) m/s .*Air \\| (\\d+) ").matcher(hud);
        assertTrue(m.find() && Integer.parseInt(m.group(1)) > 2 && Double.parseDouble(m.group(2)) > 1
                && Integer.parseInt(m.group(3)) > 90, hud);
        // Looking across the wind's drift (yaw 0 looks to +z): the way along the look with no key, then with forward.
        double[] at = sprint(100);
        double yaw = Math.atan2(at[1] - from[1], at[0] - from[0]);
        send(String.format(java.util.Locale.ROOT, "/tp @s ~ ~ ~ %.1f 0", Math.toDegrees(yaw)),
                l -> l.startsWith("[chat] Teleported"));
        double[] still = sprint(200);
        send("key forward on", l -> l.startsWith("[key]"));
        double[] steered = sprint(200);
        send("key forward off", l -> l.startsWith("[key]"));
        send("key jump off", l -> l.startsWith("[key]"));
        double lookX = -Math.sin(yaw), lookZ = Math.cos(yaw);
        double windOnly = (still[0] - at[0]) * lookX + (still[1] - at[1]) * lookZ;
        double withForward = (steered[0] - still[0]) * lookX + (steered[1] - still[1]) * lookZ;
        assertTrue(withForward > windOnly + 8, withForward + " blocks with forward, " + windOnly + " without");
    }

    /** Sprints the ticks, then reads the player's x and z from its saved data. */
    private static double[] sprint(int ticks) throws InterruptedException {
        send("/tick sprint " + ticks, l -> l.startsWith("[chat] Sprint completed"));
        Matcher m = Pattern.compile("PosX=([^,]+),.*PosZ=([^,]+),")
                .matcher(send("/data get entity @s", l -> l.contains("has the following entity data")));
        assertTrue(m.find());
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    /** Clicks the widget of the open screen whose label starts so. */
    private static void click(String label) throws InterruptedException {
        String row = screen().stream().filter(l -> l.matches("  \\[\\d+] " + Pattern.quote(label) + "(  - .*)?"))
                .findFirst().orElseThrow();
        send("click " + row.substring(row.indexOf('[') + 1, row.indexOf(']')), l -> l.startsWith("[click]"));
    }
}
