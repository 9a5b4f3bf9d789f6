// Stand-in of the host (Minecraft): the dedicated server's launcher; console lines are commands run by the console.
package net.minecraft.server;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.MixinLauncher;

/**
 * Run folder: {@code -Ddisasters.run=<dir>} (default {@code run}); the world is saved in its {@code world} folder, the
 * configs in {@code config}. Seed: {@code -Ddisasters.seed=<n>}. Lines typed: a command (with or without its slash),
 * or {@code stop}; end of input stops too.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        if (MixinLauncher.relaunch(Main.class, args, Dist.DEDICATED_SERVER)) return;
        Path run = Path.of(System.getProperty("disasters.run", "run")).toAbsolutePath();
        HostStart.loadMods(Dist.DEDICATED_SERVER, run);
        MinecraftServer server = HostStart.startServer(run.resolve("world"), null, Long.getLong("disasters.seed", 1L));
        System.out.println("Done! Type a command, or \"stop\".");
        HostStart.runLoop(server, line -> {
            if (line.equals("stop") || line.equals("/stop")) server.halt(false);
            else server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }, () -> {});
        System.exit(0);
    }
}
