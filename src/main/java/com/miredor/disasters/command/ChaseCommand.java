/*
 * Lets operators send storms and tornadoes that already exist toward a player, or release them
 * again. `build` wires each subcommand to `chase` with flags for "all" and "here" and a target
 * player, or to `stop`. `chase` works in the target's dimension within the configured simulation
 * radius. It either assigns every eligible tornado and storm, or the single nearest tornado,
 * falling back to the nearest storm. It then reports the result through `message`, `time` and
 * `capitalize`. `tornadoName` and `stormName` are package-visible and build the chat names for
 * systems.
 */
package com.miredor.disasters.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormSpawnMode;
import com.miredor.disasters.sim.Chase;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.Spawner;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.ChaseTarget;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /disasters chase} - send existing storms and tornadoes toward a player.
 *
 * <p>This command does not spawn storms; it only assigns an existing tornado or storm system to
 * follow the player or to pass over the spot where the player stands.
 */
final class ChaseCommand {
    private ChaseCommand() {}

    /**
     * Every branch except "player" uses getPlayerOrException, which throws a
     * CommandSyntaxException when the command is not run by a player, so those forms only work
     * in-game.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("chase")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // Without arguments: send the nearest storm or tornado after the caller.
                .executes(c -> chase(c, c.getSource().getPlayerOrException(), false, false))
                .then(Commands.literal("all")
                        .executes(c -> chase(c, c.getSource().getPlayerOrException(), true, false)))
                .then(Commands.literal("here")
                        .executes(c -> chase(c, c.getSource().getPlayerOrException(), false, true)))
                .then(Commands.literal("player")
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(c -> chase(c, EntityArgument.getPlayer(c, "target"), false,
                                        false))))
                .then(Commands.literal("stop")
                        .executes(ChaseCommand::stop));
    }

    /**
     * Assign existing systems within the simulation radius and report what happened. When a single
     * system is sent, the nearest tornado is preferred over storm systems.
     */
    private static int chase(CommandContext<CommandSourceStack> ctx, ServerPlayer player,
                             boolean all, boolean here) throws CommandSyntaxException {
        ServerLevel level = player.level();
        WeatherManager wx = WeatherManager.get(level);
        // Returning 0 tells Brigadier the command failed, so nothing is assigned in dimensions
        // without a simulation.
        if (!wx.enabled()) {
            ctx.getSource().sendFailure(Component.literal("This dimension has no simulated weather."));
            return 0;
        }
        double horizontalReach = DDConfig.SERVER.simulationRadius.get();
        // Compares entities by identity, so running "chase player" on yourself still produces
        // "you" in the messages.
        boolean self = ctx.getSource().getEntity() == player;
        String actor = self ? "you" : player.getName().getString();
        if (all) {
            int assigned = 0;
            // Only one tornado per parent storm is sent; the parent storm itself is then skipped below.
            Set<Integer> tornadoParents = new HashSet<>();
            // Unlike the single-target path, tornado phase is not filtered here; satellites are
            // skipped, and a tornado exactly at the reach distance is excluded because the test is
            // ">=".
            for (TornadoState t : wx.tornadoes()) {
                if (t.satelliteOf >= 0
                        || Math.hypot(t.x - player.getX(), t.z - player.getZ()) >= horizontalReach) {
                    continue;
                }
                // Set.add returns false for a parent already seen. For example, two tornadoes with
                // parent 7 send only the first met in iteration order, while a tornado with parent
                // below 0 is always sent.
                if (t.parent < 0 || tornadoParents.add(t.parent)) {
                    Chase.assign(wx, t, target(player, here), 1);
                    assigned++;
                }
            }
            // Only one system per storm group is sent.
            Set<Integer> stormGroups = new HashSet<>();
            for (SystemState s : wx.systems()) {
                // tornadoParents holds only parents of tornadoes that were in range and sent, so a
                // storm is skipped here only when one of its own tornadoes is already chasing.
                if (tornadoParents.contains(s.id) || !Chase.canChase(s) || !Spawner.countsAsStorm(s)) {
                    continue;
                }
                // This check uses ">", so a storm exactly at the reach distance is still sent,
                // unlike tornadoes.
                if (Math.sqrt(s.distSq(player.getX(), player.getZ())) > horizontalReach) {
                    continue;
                }
                if (s.group < 0 || stormGroups.add(s.group)) {
                    Chase.assign(wx, s, null, target(player, here), 1);
                    assigned++;
                }
            }
            if (assigned == 0) {
                return nothing(ctx, horizontalReach);
            }
            // A separate final copy is needed because `assigned` is mutated and the message lambda
            // may only capture effectively final variables.
            int shown = assigned;
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    "%d storm%s and tornadoes within %d blocks %s now heading for %s.",
                    shown, shown == 1 ? "" : "s", (int) horizontalReach,
                    shown == 1 ? "is" : "are", actor)), true);
            return assigned;
        }

        TornadoState tornado = null;
        // Starting the minimum at the reach means only tornadoes strictly closer than the radius
        // can win, and the same variable later gives the reported distance.
        double nearestTornado = horizontalReach;
        for (TornadoState t : wx.tornadoes()) {
            // Satellite vortices are skipped, as are tornadoes in phase 3 or later.
            if (t.satelliteOf >= 0 || t.phase >= 3) continue;
            double d = Math.hypot(t.x - player.getX(), t.z - player.getZ());
            if (d < nearestTornado) {
                nearestTornado = d;
                tornado = t;
            }
        }
        if (tornado != null) {
            ChaseTarget target = target(player, here);
            String which = tornadoName(tornado);
            Chase.assign(wx, tornado, target, 1);
            // The ETA is computed after the assignment; a negative result means no estimate, and
            // `message` then drops the time clause.
            double eta = Chase.etaSeconds(tornado, target);
            // The distance is truncated, not rounded: 149.9 blocks is reported as 149.
            int dist = (int) nearestTornado;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    message(which, dist, actor, here, eta)), true);
            return 1;
        }

        // Storms are only considered when no eligible tornado was found, which is how tornadoes
        // take priority.
        SystemState storm = null;
        double nearestStorm = horizontalReach;
        for (SystemState s : wx.systems()) {
            if (!Chase.canChase(s) || !Spawner.countsAsStorm(s)) continue;
            double d = Math.sqrt(s.distSq(player.getX(), player.getZ()));
            if (d < nearestStorm) {
                nearestStorm = d;
                storm = s;
            }
        }
        if (storm == null) return nothing(ctx, horizontalReach);
        Chase.assign(wx, storm, null, target(player, here), 1);
        // Storm ETA uses the manager-based overload rather than the target-based one used for
        // tornadoes.
        double eta = Chase.etaSeconds(wx, storm);
        String which = stormName(storm);
        int dist = (int) nearestStorm;
        ctx.getSource().sendSuccess(() -> Component.literal(
                message(which, dist, actor, here, eta)), true);
        return 1;
    }

    /** Either the player's current spot (passed over once) or the player themself (followed). */
    private static ChaseTarget target(ServerPlayer player, boolean here) {
        // "here" captures the player's coordinates at this moment, so moving afterwards does not
        // change the target; otherwise the player entity itself is followed.
        return here ? ChaseTarget.pass(player.getX(), player.getZ()) : Chase.follow(player);
    }

    private static String message(String which, int dist, String who, boolean here, double eta) {
        // A negative ETA yields an empty string, so the sentence simply ends without a time.
        String when = eta < 0 ? "" : " in about " + time(eta);
        if (here) {
            return String.format(Locale.ROOT,
                    "%s (%d blocks away) is heading for the spot where %s now: it should pass over it%s, then go its own way.",
                    capitalize(which), dist, who.equals("you") ? "you stand" : who + " stands", when);
        }
        return String.format(Locale.ROOT,
                "%s (%d blocks away) is now chasing %s: it should pass over %s%s, carry on for half a minute and then turn back round.",
                capitalize(which), dist, who, who.equals("you") ? "you" : "them", when);
    }

    /**
     * Shared failure path for both modes; it returns 0 so the command counts as failed.
     */
    private static int nothing(CommandContext<CommandSourceStack> ctx, double horizontalReach) {
        ctx.getSource().sendFailure(Component.literal(String.format(Locale.ROOT,
                "No storm or tornado within %d blocks to send. Summon one with /disasters spawn first.",
                (int) horizontalReach)));
        return 0;
    }

    /** Return assigned systems to their natural trajectories. */
    private static int stop(CommandContext<CommandSourceStack> ctx) {
        // Uses the command source's level rather than a player's, so it also works from the
        // console. Unlike `chase`, it does not check whether the weather simulation is enabled.
        WeatherManager wx = WeatherManager.get(ctx.getSource().getLevel());
        // The number cleared becomes the command result, so 0 means nothing was chasing.
        int cleared = Chase.clearAll(wx);
        // Mention the chase-players spawn mode, since storms will keep targeting players under it.
        ctx.getSource().sendSuccess(() -> Component.literal(cleared == 0
                ? "Nothing was chasing anyone."
                : cleared + (cleared == 1 ? " storm stopped" : " storms and tornadoes stopped")
                + " chasing and travel with the wind again."
                + (DDConfig.SERVER.stormSpawnMode.get() == StormSpawnMode.CHASE_PLAYERS
                        ? " (The \"Chase you\" storm setting is on, so storms will pick a player again.)" : "")), true);
        return cleared;
    }

    /** The tornado's legend name when it has one, otherwise its EF potential. */
    static String tornadoName(TornadoState t) {
        String id = t.legendName();
        // Math.max clamps a negative EF rating to 0, so a tornado with no legend name whose peak
        // wind maps below EF0 still reads "an EF0-potential tornado".
        return id != null ? "the " + id + " tornado"
                : "an EF" + Math.max(0, Units.efFor(t.peakWind)) + "-potential tornado";
    }

    /** Short chat description of a storm system. */
    static String stormName(SystemState s) {
        // Storm cells are named by their cell type, and any cell type not listed falls back to "a
        // thunderstorm".
        return switch (s.kind) {
            case STORM_CELL -> switch (s.cellType) {
                case SUPERCELL -> "a supercell";
                case MULTICELL -> "a multicell storm";
                case SQUALL_SEGMENT -> "a squall line";
                default -> "a thunderstorm";
            };
            case RAIN_SYSTEM -> "a rain system";
            case TROPICAL_CYCLONE -> CycloneLogic.describe(s);
            case BLIZZARD -> "a blizzard";
            case SANDSTORM -> "a sandstorm";
            // The default branch covers every kind not listed above, naming downbursts
            // specifically and everything else generically.
            default -> s.kind == SystemKind.DOWNBURST
                    ? "a downburst" : "a storm";
        };
    }

    private static String time(double seconds) {
        // Seconds are rounded before formatting. Under 90 s the time is shown in seconds (89.4
        // gives "89 s"); otherwise whole minutes are shown, plus " 30 s" when the remainder is at
        // least 30. So 149.6 rounds to 150 and gives "2 min 30 s", while 125 gives "2 min".
        int s = (int) Math.round(seconds);
        if (s < 90) return s + " s";
        return (s / 60) + " min" + (s % 60 >= 30 ? " 30 s" : "");
    }

    private static String capitalize(String s) {
        // The empty check avoids charAt(0) throwing on an empty name.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
