package com.miredor.disasters.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The dedicated server started with -Ddisasters.autotest=true runs the mod's server autotest to its halt. */
class DDServerAutotestTest {

    /** Runs net.minecraft.server.Main in its own JVM on the run folder, with {@code input} as its console. */
    private static String server(Path run, String input) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddisasters.autotest=true", "-Ddisasters.run=" + run, "-cp", System.getProperty("java.class.path"),
                "net.minecraft.server.Main").redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    @Test
    void theAutotestRunsToItsHaltAndItsSystemsComeBackFromDisk() throws Exception {
        Path run = java.nio.file.Files.createTempDirectory("dd-autotest");
        // The autotest halts the server itself at its tick 3000; /tick sprint gets there without waiting.
        String out = server(run, "tick sprint 3100\n");
        assertTrue(out.contains("[DD-SERVERTEST] reload check: 0 systems (0 from the test)"), out);
        assertTrue(out.matches("(?s).*\\[DD-SERVERTEST] spawned: \\d+ systems, \\d+ tornadoes, station of 10 instruments at y \\d+, 10 creatures.*"), out);
        assertTrue(out.contains("[DD-SERVERTEST] station seismograph: status 0 | Shaking"), out);
        assertTrue(out.contains("[DD-SERVERTEST] alerts: "), out);
        assertTrue(out.contains("[DD-SERVERTEST] saved; stopping"), out);
        assertTrue(!out.contains("[DD-SERVERTEST] failed"), out);
        // Started again on the same world: the five tagged systems were saved and load back.
        String again = server(run, "stop\n");
        assertTrue(again.contains("systems (5 from the test)"), again);
    }
}
