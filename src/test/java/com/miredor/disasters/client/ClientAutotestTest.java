package com.miredor.disasters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddisasters.autotest=true", "-Ddisasters.autotest.only=settings", "-Ddisasters.run=" + run,
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).start();
        // Once the world is joined, /tick sprint runs the scene's ticks without waiting.
        p.getOutputStream().write("/tick sprint 2000\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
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
}
