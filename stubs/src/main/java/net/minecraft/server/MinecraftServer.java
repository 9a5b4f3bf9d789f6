// Stand-in of the host (Minecraft): the server that runs the levels, its players and commands, at 20 ticks a second.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {

    public static final Logger LOG = LoggerFactory.getLogger("Server");

    private final NameAndId owner;
    private final Path worldDir;
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private Commands commands = new Commands();
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private int sprintLeft;
    private int sprintTicks;
    private long sprintStart;
    private CommandSourceStack sprintSource;
    private volatile boolean running = true;

    public MinecraftServer(NameAndId owner) {
        this(owner, null);
    }

    /** {@code worldDir}: where the world is saved (null: nowhere). */
    public MinecraftServer(NameAndId owner, Path worldDir) {
        this.owner = owner;
        this.worldDir = worldDir;
    }

    /** On an integrated server the player who opened the world; a dedicated server has none. */
    public boolean isSingleplayerOwner(NameAndId player) {
        return owner != null && owner.equals(player);
    }

    public boolean isDedicatedServer() { return owner == null; }

    public Path getWorldPath() { return worldDir; }

    public void addLevel(ServerLevel level) {
        if (!levels.contains(level)) levels.add(level);
    }

    public ServerLevel overworld() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    public Iterable<ServerLevel> getAllLevels() { return levels; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public void setCommands(Commands commands) { this.commands = commands; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public int getTickCount() { return tickCount; }

    /** Mean time of the last 100 ticks. */
    public long getAverageTickTimeNanos() {
        long sum = 0;
        int n = Math.min(tickCount, tickTimes.length);
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0 : sum / n;
    }

    /** Runs the task on the server thread, before the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runQueuedTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public boolean isRunning() { return running; }

    /** Stops the tick loop; the launcher then saves (stopServer) and quits. */
    public void halt(boolean waitForShutdown) { running = false; }

    /** The server console as a command source: all permissions, feedback to the log. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(m -> System.out.println(m.getString()), Vec3.ZERO, level,
                LevelBasedPermissionSet.OWNER, "Server", null);
    }

    /** One server tick: tasks, every level (with its tick events), timings. */
    public void tickServer() {
        long start = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runQueuedTasks();
        for (ServerLevel level : levels) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
        tickCount++;
        if (sprintLeft > 0 && --sprintLeft == 0) {
            double ms = (System.nanoTime() - sprintStart) / 1e6 / sprintTicks;
            sprintSource.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                    "Sprint completed with %.0f ticks per second, or %.2f ms per tick", 1000 / Math.max(ms, 1e-3), ms)), true);
        }
    }

    /** /tick sprint: the next {@code ticks} ticks run without waiting between them. */
    public void sprint(int ticks, CommandSourceStack source) {
        sprintLeft = sprintTicks = ticks;
        sprintStart = System.nanoTime();
        sprintSource = source;
    }

    public boolean isSprinting() { return sprintLeft > 0; }

    /** Saves the levels and their saved data to the world folder. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        if (worldDir == null) return false;
        for (ServerLevel level : levels) level.save(worldDir);
        if (!suppressLogs) LOG.info("Saved the game");
        return true;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
