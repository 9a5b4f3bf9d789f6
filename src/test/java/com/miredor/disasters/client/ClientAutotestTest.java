package com.miredor.disasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game started with -Ddisasters.autotest=true (in its own JVM, as GameConsoleTest): from the title screen the
 * client autotest makes its flat world on the create-world screen, runs one scene and quits the game.
 */
class ClientAutotestTest {

    @TempDir
    Path run;

    @Test
    void theAutotestCreatesItsWorldRunsTheSceneAndQuits() throws Exception {
        String out = run("settings");
        // In this order: no world until the create-world screen's Create makes it (flat: the ground at y -60), the
        // scene's steps, the quit.
        int at = 0;
        for (String line : List.of("step 1: open create world", "step 2: configure + create", "flat world",
                "Server started on " + run.resolve("world"), "pressed create", "step 3: wait for world",
                "player at [0, -60, 0] ground -60", "step 5: settings: open", "step 10: settings: survival",
                "SETTINGS after the survival player's change: storm cap 7 (asked 7)",
                "SETTINGS restored: storm cap 5 storms x1.00", "step 17: quit", "done")) {
            at = out.indexOf(line, at);
            assertTrue(at >= 0, line + "\n" + out);
        }
        assertFalse(out.contains("failed"), out);
        assertTrue(out.contains("Saved the game"), out);
        assertTrue(Files.exists(run.resolve("world/level.dat")));
    }

    @Test
    void theBalloonTheAutotestBoardsHeatsAndFlaresOnTheClient() throws Exception {
        // The scene's climb with the burner on, then what the client's own balloon shows.
        Matcher m = Pattern.compile("HOTAIR client: flame (\\S+) heat (\\S+)").matcher(run("hotair"));
        assertTrue(m.find());
        assertTrue(Float.parseFloat(m.group(1)) > 0.9f && Float.parseFloat(m.group(2)) > 0.8f, m.group());
    }

    /** The game with the autotest of these scenes, /tick sprint typed once the world is joined: all it printed. */
    private String run(String scenes) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddisasters.autotest=true", "-Ddisasters.autotest.only=" + scenes, "-Ddisasters.run=" + run,
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).start();
        // Once the world is joined, /tick sprint runs the scene's ticks without waiting.
        p.getOutputStream().write("/tick sprint 1000000\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }
}
