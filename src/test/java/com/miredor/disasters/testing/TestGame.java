package com.miredor.disasters.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.StormLogic;
import com.miredor.disasters.sim.TornadoLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoOrigin;
import com.miredor.disasters.sim.model.TornadoState;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.HostStart;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/**
 * The game the launcher starts, in-process, for tests: the mods loaded once a JVM (as on a dedicated server, by
 * their annotations, with the registration and setup events), a server on a world folder in a temp run folder, one
 * operator player "Dev" logged in at the spawn. Tests run commands as that player, tick, and read the level.
 * The game is shared by the test classes of a JVM: a test works in its own spot and cleans up what it leaves.
 */
public final class TestGame {

    public static final long SEED = 20240601L;
    private static TestGame shared;

    public final Path runDir;
    public final MinecraftServer server;
    public final ServerPlayer player;

    private TestGame(Path runDir) {
        this.runDir = runDir;
        HostStart.loadMods(Dist.DEDICATED_SERVER, runDir);
        server = HostStart.startServer(runDir.resolve("world"), null, SEED);
        server.getPlayerList().op(net.minecraft.server.players.NameAndId.offline("Dev"));
        player = HostStart.login(server, "Dev");
    }

    /** The game of this JVM, started on first use. */
    public static synchronized TestGame get() {
        if (shared == null) {
            try {
                shared = new TestGame(Files.createTempDirectory("dd-run"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    /** Saves and stops the server, then starts a new one on the same world folder and logs the player in again. */
    public static synchronized TestGame restart() {
        TestGame old = get();
        HostStart.stopServer(old.server);
        shared = new TestGame(old.runDir);
        return shared;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** Runs a command line as the player (as typed: with or without the slash); the feedback lines it sent. */
    public List<String> run(String command) {
        List<String> lines = new ArrayList<>();
        CommandSourceStack source = player.createCommandSourceStack().withSource(m -> {
            lines.add(m.getString());
            player.sendSystemMessage(m);
        });
        server.getCommands().performPrefixedCommand(source, command);
        return lines;
    }

    /** Runs a command line as the server console; the feedback lines. */
    public List<String> console(String command) {
        List<String> lines = new ArrayList<>();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(m -> lines.add(m.getString())), command);
        return lines;
    }

    /** Runs n server ticks, as the launcher's loop does (without waiting between them). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /** Clears the weather and keeps natural storms out of a test's scene; returns the storm cap to restore. */
    public int quietWeather() {
        int stormCap = DDConfig.SERVER.maxStormsNearPlayers.get();
        DDConfig.SERVER.maxStormsNearPlayers.set(0);
        WeatherManager.get(level()).clearAll();
        return stormCap;
    }

    /** Clears what a test left of the weather and gives natural storms their cap back. */
    public void restoreWeather(int stormCap) {
        WeatherManager.get(level()).clearAll();
        DDConfig.SERVER.maxStormsNearPlayers.set(stormCap);
    }

    /** A grown supercell (a new cell starts as a cumulus) at (x, z), kept whatever the distance to players. */
    public SystemState supercell(double x, double z) {
        WeatherManager m = WeatherManager.get(level());
        Atmosphere.Sample env = m.atmosphere().sample(x, z, new Atmosphere.Sample());
        SystemState cell = StormLogic.newCell(m, CellType.SUPERCELL, x, z, env, m.random());
        cell.cellType = CellType.SUPERCELL;
        cell.intensity = 0.9f;
        cell.set(SystemState.FLAG_COMMAND, true);
        m.addSystem(cell);
        return cell;
    }

    /** A tornado of the cell's, of the EF rating and lifetime given, that forms in 20 ticks and has no satellite. */
    public TornadoState tornado(SystemState cell, int ef, int lifetime) {
        WeatherManager m = WeatherManager.get(level());
        TornadoLogic.Spec spec = new TornadoLogic.Spec();
        spec.ef = ef;
        spec.lifetime = lifetime;
        spec.formTicks = 20;
        spec.satellite = true;
        Atmosphere.Sample env = m.atmosphere().sample(cell.x, cell.z, new Atmosphere.Sample());
        return TornadoLogic.create(m, cell, TornadoOrigin.SUPERCELL, env, m.random(), spec);
    }
}
