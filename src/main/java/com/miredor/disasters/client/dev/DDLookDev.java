/*
 * Runs a file-driven command bench as one autotest step that calls tick once per game tick. When
 * the queue is empty, tick looks for look/go.txt, queues its lines with a trailing "__done" marker
 * and deletes the file. Each later tick runs one line through run. A pending resource reload or a
 * wait count holds the queue back, and the step ends only when the queue is empty, no go.txt is
 * present and a quit line has run. All the state is static and shared by tick, run and the
 * helpers.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.DebrisVisuals;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GraphicsPreset;
import com.miredor.disasters.config.StormDetail;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * A script bench that runs while the game runs.
 *
 * Polls look/go.txt in the game directory; when it shows up, its lines are
 * queued and the file is deleted. One line is run per tick, and once the
 * script is through, look/done.txt is written with the script number.
 */
final class DDLookDev {
    /**
     * Holds the unread script lines, always followed by the "__done" marker that tick appends.
     */
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    /**
     * Ticks still to skip before the next line runs.
     */
    private static int waitTicks;
    /**
     * Non-null while a resource reload started by a "reload" line is still running.
     */
    private static @Nullable CompletableFuture<Void> reloading;
    /**
     * Counts the scripts loaded so far; this is the number written to done.txt.
     */
    private static int scripts;
    /**
     * Set by a "quit" line. tick returns it only when it is idle, so lines already queued still
     * run.
     */
    private static boolean quit;

    private DDLookDev() {}

    static void build() {
        // tick is the step's condition; once it returns true, the bench is closed and logged as
        // closed.
        DDAutotest.stepWhen("look: bench", DDLookDev::tick, 1, () -> DDAutotest.log("look: bench closed"));
    }

    private static File dir() {
        // Calls mkdirs on every use so that both reading go.txt and writing done.txt find the
        // folder.
        File d = new File(DDAutotest.mc().gameDirectory, "look");
        d.mkdirs();
        return d;
    }

    /**
     * The reload check comes before the wait count, so the 20-tick pause after a reload replaces
     * any wait set earlier.
     */
    private static boolean tick() {
        if (reloading != null) {
            if (!reloading.isDone()) return false;
            reloading = null;
            VolumetricRenderer.INSTANCE.resetCompileWarnings();
            DDAutotest.log("look: reloaded");
            //Give the reloaded resources a second before the next line.
            waitTicks = 20;
        }
        // For example, "wait 40" sets the count to 40, and the next 40 ticks each take one off and
        // run nothing.
        if (waitTicks > 0) {
            waitTicks--;
            return false;
        }
        if (QUEUE.isEmpty()) {
            File go = new File(dir(), "go.txt");
            // Returns true only here, with nothing queued and no script waiting.
            if (!go.exists()) return quit;
            try {
                QUEUE.addAll(Files.readAllLines(go.toPath(), StandardCharsets.UTF_8));
                Files.delete(go.toPath());
            } catch (IOException e) {
                DDAutotest.log("look: cannot read the script: {}", e.toString());
                return false;
            }
            // "__done" goes in after the script's own lines, so done.txt is written only after
            // every one of them has run.
            scripts++;
            QUEUE.addLast("__done");
            return false;
        }
        String line = QUEUE.pollFirst().trim();
        // Blank lines and lines starting with # still use up a tick each.
        if (line.isEmpty() || line.startsWith("#")) return false;
        // Catches Throwable so that a malformed line, for example a missing argument or a number
        // that will not parse, is logged and the bench moves on to the next line.
        try {
            run(line);
        } catch (Throwable t) {
            DDAutotest.log("look: '{}' failed: {}", line, t.toString());
            DynamicDisasters.LOG.error("look", t);
        }
        return false;
    }

    private static void run(String line) throws IOException {
        String[] parts = line.split("\\s+");
        // rest is the line without its first word; "cmd time set 0" gives "time set 0".
        String rest = line.substring(parts[0].length()).trim();
        switch (parts[0]) {
            //Reloads the resource packs; the next lines wait until that is done.
            case "reload" -> reloading = DDAutotest.mc().reloadResourcePacks();
            case "cmd" -> DDAutotest.cmd(rest);
            case "raw" -> {
                //Runs the command without forming tornadoes instantly.
                boolean was = DDAutotest.formInstant;
                DDAutotest.formInstant = false;
                DDAutotest.cmd(rest);
                DDAutotest.formInstant = was;
            }
            case "wait" -> waitTicks = Integer.parseInt(parts[1]);
            //Ages every tornado to a fraction of its lifetime.
            case "age" -> {
                // For example, 0.5 with a lifetime of 2000 sets the age to 1000; the cast
                // truncates any fraction.
                double frac = Double.parseDouble(parts[1]);
                DDAutotest.server(p -> {
                    for (TornadoState t : WeatherManager.get(p.level()).tornadoes())
                        t.age = (int) (t.lifetime * frac);
                });
            }
            case "shot" -> DDAutotest.shot("look_" + parts[1]);
            //Puts the player back and side blocks off the first tornado, facing it.
            case "face" -> face(
                    Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            // The name is upper-cased before lookup, so "high" finds HIGH; a name with no matching
            // constant throws, and tick logs the failure.
            case "detail" -> DDConfig.CLIENT.stormDetail.set(StormDetail.valueOf(parts[1].toUpperCase(Locale.ROOT)));
            case "preset" -> GraphicsPreset.valueOf(parts[1].toUpperCase(Locale.ROOT)).apply();
            case "reset" -> VolumetricRenderer.INSTANCE.resetFrameStats();
            //Logs and clears the frame time stats.
            case "frames" -> {
                // ft[0] is logged as the average frame time and ft[1] as the 99th percentile; the
                // stats are cleared right after they are read, so each "frames" line covers only
                // the time since the last reset.
                double[] ft = VolumetricRenderer.INSTANCE.frameStats();
                VolumetricRenderer.INSTANCE.resetFrameStats();
                DDAutotest.log("FRAMES {}: avg {} ms, p99 {} ms, {} fps counted by the game, quality {}",
                        rest, f(ft[0]), f(ft[1]), DDAutotest.mc().getFps(), f(VolumetricRenderer.INSTANCE.quality()));
            }
            case "state" -> state();
            case "quit" -> quit = true;
            //The done file carries the script number.
            case "__done" -> {
                // Overwrites any earlier done.txt, so the file always holds the latest finished
                // script's number.
                Files.writeString(new File(dir(), "done.txt").toPath(), "script " + scripts + "\n",
                        StandardCharsets.UTF_8);
            }
            default -> DDAutotest.log("look: unknown command {}", Arrays.toString(parts));
        }
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Places the player at (t.x - side, y, t.z - back). With back 30 and side 0 the yaw is 0,
     * facing +z toward the tornado; with side 20 and back 0 it is -90, facing +x.
     */
    private static void face(double back, double side, int y, int pitch) {
        ClientWeather w = ClientWeather.INSTANCE;
        if (w.tornadoes().isEmpty()) {
            DDAutotest.log("look: no tornado on the client");
            return;
        }
        // Only the first tornado in the client's list is used.
        TornadoState t = w.tornadoes().get(0);
        //Minecraft yaw runs clockwise from +z, so a bearing is -atan2(sideways, back).
        double yaw = Math.toDegrees(Math.atan2(-side, back));
        DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.1f %d", t.x - side, y, t.z - back, yaw, pitch));
    }

    /**
     * Logs one line per weather system and one per tornado from the client's copy of the weather.
     */
    private static void state() {
        ClientWeather w = ClientWeather.INSTANCE;
        for (SystemState s : w.systems())
            DDAutotest.log("look system: {} {} radius {} rotation {} base {} top {} intensity {}",
                    s.kind, s.cellType, f(s.radius), f(s.rotation),
                    f(s.cloudBase), f(s.cloudTop), f(s.intensity));
        for (TornadoState t : w.tornadoes())
            DDAutotest.log(("look tornado: at {} {} width {} top {} wind {} dust {} funnel {}% phase {}"
                    + " | debris drawn {}"),
                    f(t.x), f(t.z), f(t.coreRadius), f(t.topRadius), f(t.maxWind),
                    f(t.dust), Math.round(t.condensation * 100), t.phase, DebrisVisuals.count());
    }
}
