/*
 * Registers the `/disasters` command tree with Brigadier and holds the handlers its branches call.
 * Spawn handlers take a point ahead of the caller's horizontal gaze, sample the atmosphere there,
 * build a storm, tornado, cyclone or disaster state, and then adjust its age, intensity, cloud top
 * and flags so it starts as gathering or mature. Each new state is handed to the dimension's
 * `WeatherManager` and tagged with `FLAG_COMMAND`, and `summonedChase` can then make it follow the
 * caller. Other handlers start or stop sky events and meteor showers, clear every system, apply
 * gameplay presets, or print the local weather readings and a list of live systems.
 */
package com.miredor.disasters.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.Triggers;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.Chase;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.Spawner;
import com.miredor.disasters.sim.StormLogic;
import com.miredor.disasters.sim.TornadoLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoLook;
import com.miredor.disasters.sim.model.TornadoOrigin;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** /disasters commands. */
public final class DDCommands {

    /**
     * Words offered as suggestions for the tornado `look` argument. Suggestions don't restrict
     * input: any word is accepted, and an unlisted one gets the supercell origin and an unchanged
     * `Spec`, like `auto`.
     */
    private static final String[] LOOKS = {
            "auto", "rope", "cone", "stovepipe", "wedge", "rainwrapped",
            "multivortex", "satellite", "anticyclonic", "landspout",
            "waterspout", "dusty"
    };
    /**
     * Suggestions for `spawn storm <type>`. `storm` matches some of these words exactly, and any
     * other word falls through to an ordinary cell.
     */
    private static final String[] STORMS = {
            "cumulus", "ordinary", "multicell", "supercell", "squall",
            "rain", "drizzle", "lightrain", "heavyrain", "showers",
            "freezingrain", "sleet", "wintrymix", "blizzard", "sandstorm"
    };

    /**
     * Ticks a non-instant tornado waits at negative age while its storm gathers. At 20 ticks per
     * second that is 15 s.
     */
    private static final int GATHER_TICKS = 300;
    /**
     * Formation time given to a non-instant summoned tornado's `Spec`. 420 ticks is 21 s, so with
     * the gather time touchdown comes after (300 + 420) / 20 = 36 s, the figure in the spawn
     * message.
     */
    private static final int FORM_TICKS = 420;

    private DDCommands() {}

    /**
     * Builds the full tree under the `disasters` literal and registers it once, at the end.
     * Branches that set `requires` need gamemaster permission. `info` and `list` have no check,
     * but they call `getPlayerOrException`, so a console or command block sender gets a command
     * exception instead of a result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("disasters");

        root.then(Commands.literal("info").executes(DDCommands::info));
        root.then(Commands.literal("list").executes(DDCommands::list));

        // Every `spawn` subcommand inherits this gamemaster requirement, because it is set on the
        // shared `spawn` node.
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.literal("spawn")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // `/disasters spawn tornado` summons the storm first and lets the tornado form; add
        // `instant` for a mature funnel on the ground.
        spawn.then(Commands.literal("tornado")
                .executes(c -> tornado(c, -1, "auto", 260))
                .then(Commands.argument("ef", IntegerArgumentType.integer(-1, 5))
                        .executes(c -> tornado(c, IntegerArgumentType.getInteger(c, "ef"), "auto", 260))
                        .then(Commands.argument("look", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(LOOKS, b))
                                .executes(c -> tornado(c, IntegerArgumentType.getInteger(c, "ef"),
                                        StringArgumentType.getString(c, "look"), 260))
                                .then(Commands.argument("distance", DoubleArgumentType.doubleArg(0, 5000))
                                        .executes(c -> tornado(c, IntegerArgumentType.getInteger(c, "ef"),
                                                StringArgumentType.getString(c, "look"),
                                                DoubleArgumentType.getDouble(c, "distance")))
                                .then(Commands.literal("instant").executes(c -> tornado(c,
                                        IntegerArgumentType.getInteger(c, "ef"),
                                        StringArgumentType.getString(c, "look"),
                                        DoubleArgumentType.getDouble(c, "distance"), true)))))));

        // The legendary set: `spawn tornado <kind>` [instant | <distance> [instant]]. The
        // firenado spawns close by by default, the others farther out.
        for (String kind : new String[] {"elreno", "el_reno", "moore", "jarrell", "joplin",
                "pilger", "tristate", "tri_state", "firenado"}) {
            // Default distance when no distance is typed. The firenado comes 40 blocks ahead and
            // the other legends 900, so only the firenado lands almost on top of the caller.
            double near = kind.equals("firenado") ? 40 : 900;
            // A new `tornado` literal is added on each pass of the loop. Brigadier merges child
            // nodes that share a name, so these legend branches join the generic `tornado` branch
            // built above. Alias spellings such as `el_reno` get their own literals and are both
            // handed to `special`.
            spawn.then(Commands.literal("tornado").then(Commands.literal(kind)
                    .executes(c -> special(c, kind, near, false))
                    .then(Commands.literal("instant").executes(c -> special(c, kind, near, true)))
                    .then(Commands.argument("distance", DoubleArgumentType.doubleArg(0, 5000))
                            .executes(c -> special(c, kind, DoubleArgumentType.getDouble(c, "distance"), false))
                            .then(Commands.literal("instant").executes(c -> special(c, kind,
                                    DoubleArgumentType.getDouble(c, "distance"), true))))));
        }

        // `spawn storm` matures like natural storms. Append `instant` to skip that, as for
        // tornadoes.
        spawn.then(Commands.literal("storm")
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(STORMS, b))
                        .executes(c -> storm(c, StringArgumentType.getString(c, "type"), 900))
                        .then(Commands.argument("distance", DoubleArgumentType.doubleArg(0, 6000))
                                .executes(c -> storm(c, StringArgumentType.getString(c, "type"),
                                        DoubleArgumentType.getDouble(c, "distance")))
                        .then(Commands.literal("instant").executes(c -> storm(c,
                                StringArgumentType.getString(c, "type"),
                                DoubleArgumentType.getDouble(c, "distance"), true))))));

        // `spawn hurricane <category> [distance]`: a tropical disturbance ahead of the player.
        spawn.then(Commands.literal("hurricane")
                .then(Commands.argument("category", IntegerArgumentType.integer(-1, 5))
                        .executes(c -> hurricane(c, IntegerArgumentType.getInteger(c, "category"), 2200))
                        .then(Commands.argument("distance", DoubleArgumentType.doubleArg(0, 8000))
                                .executes(c -> hurricane(c, IntegerArgumentType.getInteger(c, "category"),
                                        DoubleArgumentType.getDouble(c, "distance"))))));

        // Other disasters: heatwave, drought, flood, riverflood, wildfire, earthquake,
        // landslide, tsunami, downburst, with an optional strength.
        spawn.then(Commands.literal("disaster")
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(DISASTERS, b))
                        .executes(c -> disaster(c, StringArgumentType.getString(c, "type"), -1))
                        .then(Commands.argument("strength", DoubleArgumentType.doubleArg(0, 10))
                                .executes(c -> disaster(c, StringArgumentType.getString(c, "type"),
                                        DoubleArgumentType.getDouble(c, "strength"))))));

        // `then` builds the child node at once, so every `spawn` subcommand must be attached
        // before this line. Anything added to `spawn` afterwards would not reach the registered
        // tree.
        root.then(spawn);

        // The chase subcommands come from `ChaseCommand`. `summonedChase` points players at its
        // `stop` form.
        root.then(ChaseCommand.build());

        // Sky events: /disasters event start <eclipse|bloodmoon|aurora> [minutes] | stop.
        root.then(Commands.literal("event")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start").then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[] {
                                "eclipse", "bloodmoon", "aurora"}, b))
                        .executes(c -> skyEvent(c, StringArgumentType.getString(c, "kind"), -1))
                        .then(Commands.argument("minutes", DoubleArgumentType.doubleArg(1, 60))
                                .executes(c -> skyEvent(c, StringArgumentType.getString(c, "kind"),
                                        DoubleArgumentType.getDouble(c, "minutes"))))))
                .then(Commands.literal("stop").executes(c -> {
                    // Sky events always live on the overworld, whatever dimension the sender is
                    // in, so `stop` ends them there.
                    net.minecraft.server.level.ServerLevel ow =
                            c.getSource().getServer().overworld();
                    // `finish` is called on whatever `SkyEvents.get` returns for the overworld.
                    // The reply is the same whether or not an event was running.
                    SkyEvents.get(ow).finish(ow);
                    c.getSource().sendSuccess(() -> Component.literal("Sky event stopped."), true);
                    return 1;
                })));

        // Meteor showers: /disasters meteors shower [minutes] | fireball | stop.
        root.then(Commands.literal("meteors")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("shower")
                        .executes(c -> meteors(c, 1, 5)) // 5 minutes by default
                        .then(Commands.argument("minutes", DoubleArgumentType.doubleArg(0.5, 60))
                                .executes(c -> meteors(c, 1, DoubleArgumentType.getDouble(c, "minutes")))))
                .then(Commands.literal("fireball").executes(c -> meteors(c, 2, 0)))
                .then(Commands.literal("stop").executes(c -> meteors(c, 0, 0))));

        // Unlike the sky and meteor commands, this acts only on the sender's own dimension.
        root.then(Commands.literal("clear")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> {
                    ServerLevel level = c.getSource().getLevel();
                    WeatherManager.get(level).clearAll();
                    c.getSource().sendSuccess(
                            () -> Component.literal("Cleared all weather systems in this dimension."), true);
                    return 1;
                }));

        // Gameplay presets: for operators, or players GameplaySettings allows to change settings.
        root.then(Commands.literal("preset")
                .requires(src -> Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(src)
                        || src.getPlayer() != null
                                && com.miredor.disasters.config.GameplaySettings.mayChange(src.getPlayer()))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(com.miredor.disasters.config.GameplayPreset.values())
                                        .map(p -> p.name().toLowerCase(java.util.Locale.ROOT)), b))
                        .executes(c -> {
                            // Suggestions are lowercase enum names, so uppercasing lets both
                            // `casual` and `CASUAL`-style input match `valueOf`.
                            String name = StringArgumentType.getString(c, "name")
                                    .toUpperCase(java.util.Locale.ROOT);
                            try {
                                // `valueOf` throws `IllegalArgumentException` for a name that
                                // isn't a constant, and the catch below turns that into a failure
                                // message with result 0.
                                com.miredor.disasters.config.GameplayPreset p =
                                        com.miredor.disasters.config.GameplayPreset.valueOf(name);
                                p.apply();
                                c.getSource().sendSuccess(() -> Component.literal(
                                        "Applied gameplay preset " + p.name()), true);
                                return 1;
                            } catch (IllegalArgumentException e) {
                                c.getSource().sendFailure(Component.literal("Unknown preset " + name));
                                return 0;
                            }
                        })));

        d.register(root);
    }

    /**
     * Suggestion list for `spawn disaster`. It is declared after `register`, but it is a static
     * field, so it is set when the class initializes, before `register` can run.
     */
    private static final String[] DISASTERS = {
            "heatwave", "drought", "flood", "riverflood", "wildfire",
            "earthquake", "landslide", "tsunami", "downburst"
    };

    /**
     * Builds the named disaster near the caller, or, for `earthquake` and `landslide`, triggers it
     * at once through `Triggers` and returns early without adding a system. A strength of -1 means
     * "not given". Only tsunami, earthquake and landslide read strength, with defaults of 8.5, 6.0
     * and 1.0 when it is not positive. Any other type name leaves `state` null and reports an
     * unknown disaster.
     */
    private static int disaster(CommandContext<CommandSourceStack> c, String type, double strength)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        WeatherManager m = WeatherManager.get(level);
        if (!m.enabled()) {
            c.getSource().sendFailure(Component.literal("This dimension has no simulated weather."));
            return 0;
        }
        // A point 60 blocks ahead, used only for the earthquake epicentre. The other cases pick
        // their own distance or use the caller's position.
        Vec3 near = ahead(p, 60);
        SystemState state = null;
        // Sampled at the caller's feet, not at the spawn point. Heatwave, drought and wildfire use
        // it even when they are placed elsewhere.
        Atmosphere.Sample env = m.atmosphere().sample(p.getX(), p.getZ(), new Atmosphere.Sample());
        switch (type) {
            case "heatwave" -> state = DisasterLogic.newHeatwave(m, p.getX(), p.getZ(), env, m.random());
            case "drought" -> state = DisasterLogic.newDrought(m, p.getX(), p.getZ(), env, m.random());
            // `flood` and `riverflood` differ only in the boolean passed here, `true` and `false`.
            // Both are centred on the caller and use the surface height under the caller.
            case "flood" -> state = DisasterLogic.newFlood(m, p.getX(), p.getZ(),
                    surface(level, p), true, m.random());
            case "riverflood" -> state = DisasterLogic.newFlood(m, p.getX(), p.getZ(),
                    surface(level, p), false, m.random());
            // Placed 20 blocks ahead so the fire starts in view of the caller.
            case "wildfire" -> {
                Vec3 at = ahead(p, 20);
                state = DisasterLogic.newWildfire(m, at.x, at.z, env, m.random());
            }
            case "downburst" -> {
                Vec3 at = ahead(p, 150);
                state = DisasterLogic.newDownburst(m, at.x, at.z, 0, 0, m.random());
            }
            // Starts 1500 blocks out along the view direction, so the wave has distance to travel
            // before it arrives.
            case "tsunami" -> {
                Vec3 at = ahead(p, 1500);
                state = DisasterLogic.newTsunami(m, at.x, at.z,
                        strength > 0 ? strength : 8.5, m.random());
            }
            // The magnitude is copied into an effectively final local so the message lambda can
            // capture it. The default is M6.0, shown as "M6.0" by `%.1f`.
            case "earthquake" -> {
                double mag = strength > 0 ? strength : 6.0;
                Triggers.quake(level, m, near.x, near.z, mag, m.random());
                c.getSource().sendSuccess(() -> Component.literal(
                        String.format(Locale.ROOT, "Earthquake M%.1f near you.", mag)), true);
                return 1;
            }
            // Searches within 48 blocks of the caller's block position. The result is 1 only when
            // a slope was found and the slide started.
            case "landslide" -> {
                boolean ok = Triggers.trySlide(level, m, p.blockPosition(),
                        48, strength > 0 ? strength : 1.0, m.random());
                if (ok) {
                    c.getSource().sendSuccess(() -> Component.literal("Landslide started on a nearby slope."), true);
                } else {
                    c.getSource().sendFailure(Component.literal("No slope steep enough within 48 blocks."));
                }
                return ok ? 1 : 0;
            }
            default -> {
            }
        }
        // Reached by unknown names, because the `default` branch assigns nothing. It would also
        // catch a factory that returned null.
        if (state == null) {
            c.getSource().sendFailure(Component.literal("Unknown disaster " + type));
            return 0;
        }
        // Commanded disasters mature to full strength so they can really hurt.
        if (state.kind == SystemKind.HEATWAVE || state.kind == SystemKind.DROUGHT
                || state.kind == SystemKind.WILDFIRE) {
            // Brings these three kinds to full strength at once. Age is raised to at least a
            // quarter of the lifetime, so a lifetime of 8000 gives at least 2000, and intensity to
            // at least peak. Floods, downbursts and tsunamis keep the values they were built with.
            state.age = Math.max(state.age, state.lifetime / 4);
            state.intensity = Math.max(state.intensity, state.peak);
        }
        // Tags the system as made by a command before it is added to the manager.
        state.set(SystemState.FLAG_COMMAND, true);
        m.addSystem(state);
        // `state` is assigned in several branches, so it isn't effectively final. This copy lets
        // the lambda read it.
        SystemState spawned = state;
        c.getSource().sendSuccess(() -> Component.literal(
                "Spawned " + type + " #" + spawned.id + " (radius " + (int) spawned.radius + ")."), true);
        return 1;
    }

    /**
     * Top of the highest motion-blocking block in the caller's column, ignoring leaves. It is
     * passed to the flood constructor.
     */
    private static double surface(ServerLevel level, ServerPlayer p) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getBlockX(), p.getBlockZ());
    }

    /**
     * Only sends a `MeteorCommand` packet to every player in the overworld and answers. The server
     * keeps no meteor state here. Action 1 starts a shower of `minutes`, 2 throws one fireball,
     * and 0 stops. Whole minutes print without decimals, so 5.0 shows "5" and 2.5 shows "2.5".
     */
    private static int meteors(CommandContext<CommandSourceStack> c, int action, double minutes) {
        net.minecraft.server.level.ServerLevel ow = c.getSource().getServer().overworld();
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(ow,
                new com.miredor.disasters.net.DDPayloads.MeteorCommand(action, (float) minutes));
        // Any action other than 1 or 2 gets the "stopped" text. The `stop` branch passes 0, and
        // the minutes value is ignored there.
        String what = switch (action) {
            case 1 -> "Meteor shower for "
                    + (minutes == Math.floor(minutes) ? String.valueOf((long) minutes) : String.valueOf(minutes))
                    + " min (seen at night under a clear sky).";
            case 2 -> "Fireball thrown (seen at night under a clear sky).";
            default -> "Meteor shower stopped.";
        };
        c.getSource().sendSuccess(() -> Component.literal(what), true);
        return 1;
    }

    /**
     * Replaces any running overworld sky event with a new one of the given kind. `minutes` of -1
     * means "use the default length". Returns 0 with a hint for an unknown kind.
     */
    private static int skyEvent(CommandContext<CommandSourceStack> c, String kind, double minutes) {
        net.minecraft.server.level.ServerLevel ow = c.getSource().getServer().overworld();
        com.miredor.disasters.event.SkyEvents.Kind k = switch (kind) {
            case "eclipse" -> com.miredor.disasters.event.SkyEvents.Kind.ECLIPSE;
            // `blood_moon` is accepted as well, though only `bloodmoon` is suggested.
            case "bloodmoon", "blood_moon" -> com.miredor.disasters.event.SkyEvents.Kind.BLOOD_MOON;
            case "aurora" -> com.miredor.disasters.event.SkyEvents.Kind.AURORA;
            default -> null;
        };
        if (k == null) {
            c.getSource().sendFailure(Component.literal("Unknown event " + kind + " (eclipse, bloodmoon, aurora)"));
            return 0;
        }
        // 1200 ticks per minute. With no minutes given, an eclipse lasts 4200 ticks (3.5 min) and
        // the other kinds 8000 (about 6.7 min).
        long ticks = minutes > 0 ? (long) (minutes * 1200)
                : (k == com.miredor.disasters.event.SkyEvents.Kind.ECLIPSE ? 4200 : 8000);
        com.miredor.disasters.event.SkyEvents e = com.miredor.disasters.event.SkyEvents.get(ow);
        // The current event is finished first so that `begin` starts from a clean state. Starting
        // an aurora during an eclipse ends the eclipse.
        e.finish(ow);
        e.begin(ow, k, ow.getGameTime(), ticks);
        // Integer division truncates the reported minutes. A default aurora of 8000 ticks shows "6
        // min", and a default eclipse of 4200 shows "3 min".
        c.getSource().sendSuccess(() -> Component.literal(
                "Started " + kind + " for " + (ticks / 1200) + " min."), true);
        return 1;
    }

    /**
     * Point `distance` blocks from the player along the horizontal part of the look vector, at the
     * player's own Y. Looking partly downward at (0.3, -0.87, 0.4) gives a horizontal length of
     * 0.5, which is rescaled to (0.6, 0.8), so the full distance is kept.
     */
    private static Vec3 ahead(ServerPlayer p, double distance) {
        Vec3 look = p.getLookAngle();
        // The 0.001 floor avoids dividing by zero when looking straight up or down. The horizontal
        // components are then zero, so the point falls on the player.
        double l = Math.max(0.001, Math.hypot(look.x, look.z));
        return new Vec3(p.getX() + look.x / l * distance, p.getY(),
                p.getZ() + look.z / l * distance);
    }

    /** When the config allows, a freshly summoned system chases the player who summoned it. */
    private static String summonedChase(WeatherManager m, ServerPlayer p,
                                        @Nullable SystemState s, @Nullable TornadoState t) {
        // Returns an empty string when the config disables chasing, so callers can append the
        // result without checking.
        if (!DDConfig.SERVER.summonedStormsChase.get()) return "";
        // A tornado takes priority over its parent storm, so for a summoned tornado only the
        // funnel is set to chase. The two `Chase.assign` overloads differ in arity, and the storm
        // form passes an extra null.
        if (t != null) Chase.assign(m, t, Chase.follow(p), 2);
        else if (s != null) Chase.assign(m, s, null, Chase.follow(p), 2);
        // Starts with a space because most callers append it directly to their own message.
        // `special` trims it and sends it on its own.
        return " It is coming for you"
                + " (summoned storms chase you: /disasters chase stop to call it off).";
    }

    /**
     * Entry point for the branches without `instant`. It always asks for a gathering storm and a
     * forming tornado.
     */
    private static int tornado(CommandContext<CommandSourceStack> c, int ef, String look, double distance)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return tornado(c, ef, look, distance, false);
    }

    /**
     * Builds a parent storm cell at the target point, then a tornado on it shaped by `look` and
     * `ef`, and places both. Without `instant`, the parent starts weak with a low cloud top and
     * the tornado waits at negative age. With it, both are set straight to mature values. The
     * parent is registered with the manager here, and the tornado is passed the manager in
     * `TornadoLogic.create`.
     */
    private static int tornado(CommandContext<CommandSourceStack> c, int ef, String look,
                               double distance, boolean instant)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        WeatherManager m = WeatherManager.get(level);
        if (!m.enabled()) {
            c.getSource().sendFailure(Component.literal("This dimension has no simulated weather."));
            return 0;
        }
        Vec3 at = ahead(p, distance);
        Atmosphere.Sample env = m.atmosphere().sample(at.x, at.z, new Atmosphere.Sample());

        // Only `landspout`, `dusty` and `waterspout` change the origin. Every other look,
        // including unknown words, is treated as a supercell tornado.
        TornadoOrigin origin = switch (look) {
            case "landspout", "dusty" -> TornadoOrigin.LANDSPOUT;
            case "waterspout" -> TornadoOrigin.WATERSPOUT;
            default -> TornadoOrigin.SUPERCELL;
        };
        // Landspouts and waterspouts get an ordinary cell as parent, and every other origin gets a
        // supercell.
        CellType type = origin == TornadoOrigin.SUPERCELL ? CellType.SUPERCELL : CellType.ORDINARY;
        SystemState parent = StormLogic.newCell(m, type, at.x, at.z, env, m.random());
        parent.cellType = type;
        parent.p1 = 0;
        parent.peak = 0.9f;
        // Instant parents get 0.85 intensity and a cloud top 260 blocks above the base.
        // Rain-wrapped ones get precip 1.0, the rest 0.75. Gathering parents start at 0.12 with a
        // top only 45 above the base.
        if (instant) {
            // Skip the build-up: the storm is already mature (heavy rain, tall cloud top).
            parent.intensity = 0.85f;
            parent.precip = look.equals("rainwrapped") ? 1.0f : 0.75f;
            parent.cloudTop = parent.cloudBase + 260;
        } else {
            parent.intensity = 0.12f;
            parent.cloudTop = parent.cloudBase + 45;
        }
        parent.rotation = 0.9f;
        // Age is taken from the cell's own lifetime before the 30000-tick floor below is applied.
        // A cell built with a lifetime of 12000 gets age 4000 and then a lifetime of 30000.
        parent.age = parent.lifetime / 3;
        parent.lifetime = Math.max(parent.lifetime, 30000);
        parent.p3 = level.getGameTime() + 999999L;
        parent.set(SystemState.FLAG_COMMAND, true);
        if (look.equals("rainwrapped")) parent.set(SystemState.FLAG_HIGH_PRECIP, true);
        // Only supercell parents are shifted. Moving the cell by the mesocyclone's offset from its
        // centre puts the mesocyclone on the target. If the mesocyclone sits 30 blocks east of the
        // centre, the centre moves to `at.x - 30`, so the rotation lands at `at.x`.
        if (origin == TornadoOrigin.SUPERCELL) {
            // The strong tornado spawns ON the mesocyclone: recenter so the rotating circulation
            // sits at the requested spot rather than off toward the flank.
            parent.x = at.x - (com.miredor.disasters.sim.Fields.worldX(parent,
                    com.miredor.disasters.sim.Fields.mesoF(parent),
                    com.miredor.disasters.sim.Fields.mesoS(parent)) - parent.x);
            parent.z = at.z - (com.miredor.disasters.sim.Fields.worldZ(parent,
                    com.miredor.disasters.sim.Fields.mesoF(parent),
                    com.miredor.disasters.sim.Fields.mesoS(parent)) - parent.z);
        }
        // The parent is registered before the tornado is created from it.
        m.addSystem(parent);

        TornadoLogic.Spec spec = new TornadoLogic.Spec();
        // An `ef` of -1 (the default) leaves the `Spec` strength unset. 0 to 5 request that EF
        // level.
        if (ef >= 0) spec.ef = ef;
        // Looks not named here (`auto`, `satellite`, `landspout`, `waterspout`, or unknown words)
        // keep the `Spec` defaults. `dusty` also had its origin switched to landspout above.
        switch (look) {
            case "rope" -> {
                spec.coreRadius = 3.5f;
                spec.tiltFraction = 0.6f;
                spec.topRatio = 2.5f;
            }
            case "cone" -> {
                spec.coreRadius = 14f;
                spec.topRatio = 3.2f;
                spec.condensation = 1.0f;
            }
            case "stovepipe" -> {
                spec.coreRadius = 24f;
                spec.topRatio = 1.25f;
                spec.condensation = 1.0f;
            }
            case "wedge" -> {
                spec.coreRadius = 70f;
                spec.topRatio = 1.3f;
                spec.condensation = 1.0f;
            }
            case "rainwrapped" -> {
                spec.rainWrap = 0.92f;
                spec.coreRadius = 35f;
            }
            case "multivortex" -> {
                spec.subvortices = 5;
                spec.coreRadius = 40f;
                spec.condensation = 0.92f;
                spec.topRatio = 1.4f;
            }
            case "anticyclonic" -> spec.anticyclonic = true;
            case "dusty" -> spec.condensation = 0.15f; // a landspout with little condensation
        }
        // A summoned tornado forms on screen over ~21 s; `instant` skips straight to a mature funnel.
        if (!instant) spec.formTicks = FORM_TICKS;
        // The non-instant formation time is set on the spec before this call, so `create` can use
        // it.
        TornadoState t = TornadoLogic.create(m, parent, origin, env, m.random(), spec);
        // The tornado is pinned to the requested point, whatever position `create` chose.
        t.x = at.x;
        t.z = at.z;
        // Skips formation: phase 1, age just past the end of formation, core already at its target
        // radius, and full target condensation. This is the same mature state `special` gives
        // legends.
        if (instant) {
            t.phase = 1;
            t.age = t.formEnd() + 1;
            t.coreRadius = t.targetRadius;
            t.condensation = t.p_condTarget;
            // Dust grows with peak wind and is capped at 1. A peak of 33 m/s gives 0.45 + 0.3 =
            // 0.75, and 66 m/s or more reaches the cap.
            t.dust = (float) Math.min(1, 0.45 + t.peakWind / 110.0);
            t.maxWind = t.peakWind * 0.9f;
        } else {
            // The negative age is the 300-tick gather period that, together with `FORM_TICKS`,
            // makes the 36 s touchdown quoted in the reply.
            t.age = -GATHER_TICKS; // the storm gathers before the tornado starts forming
        }
        // Only the `satellite` look adds a second vortex, created against the same parent.
        if (look.equals("satellite")) TornadoLogic.spawnSatellite(m, t, parent, m.random());
        // Both parent and tornado are passed, so the tornado is the one that chases when chasing
        // is enabled.
        String chases = summonedChase(m, p, parent, t);
        // The EF potential comes from `Units.efFor` on the peak wind. The anticyclonic note
        // appears when `rotSign` is negative. The chase text, if any, is appended last.
        c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s %d blocks ahead: peak %.0f m/s (%s), core radius %.0f, %s, %d subvortices%s%s",
                instant ? "Spawned a tornado"
                        : "A storm is gathering and a tornado will form (touchdown in about 36 s,"
                        + " watch the cloud base)",
                (int) distance,
                t.peakWind, "EF" + Units.efFor(t.peakWind) + " potential",
                t.targetRadius, TornadoLook.classify(t),
                t.subvortices, t.rotSign < 0 ? ", anticyclonic" : "", chases)), true);
        return 1;
    }

    /** Spawn one of the legendary tornadoes on the parent circulation a storm would use. */
    private static int special(CommandContext<CommandSourceStack> c, String kind, double distance,
                               boolean instant)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Spawns a named legendary tornado. The firenado is handled first and on its own, with no
        // parent storm. Every other kind gets a strong supercell parent centred on its
        // mesocyclone, a tornado from `createLegend`, and possibly a twin. Legends that form wait
        // 300 ticks plus 620 for formation, which gives the 46 s in the reply.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        WeatherManager m = WeatherManager.get(level);
        if (!m.enabled()) {
            c.getSource().sendFailure(Component.literal("This dimension has no simulated weather."));
            return 0;
        }
        Vec3 at = ahead(p, distance);
        Atmosphere.Sample env = m.atmosphere().sample(at.x, at.z, new Atmosphere.Sample());

        // A firenado has no parent cell and is fed by a nearby wildfire, if there is one.
        if (kind.equals("firenado")) {
            SystemState fire = null;
            // Takes the first wildfire whose edge, radius plus 40 blocks, reaches the target
            // point. With none, `fire` stays null and `createFirenado` gets no fire.
            for (SystemState s : m.systems()) {
                if (s.kind == SystemKind.WILDFIRE
                        && Math.sqrt(s.distSq(at.x, at.z)) < s.radius + 40) {
                    fire = s;
                    break;
                }
            }
            TornadoLogic.Spec spec = new TornadoLogic.Spec();
            // A firenado forms in 140 ticks (7 s), or 20 ticks with `instant`, and it has no
            // gather delay.
            spec.formTicks = instant ? 20 : 140;
            TornadoState t = TornadoLogic.createFirenado(m, at.x, at.z, fire, m.random(), spec);
            // An instant firenado is fully grown and burning at 0.8, with a cloud base 80 blocks
            // above its ground.
            if (instant) {
                t.phase = 1;
                t.age = t.formEnd() + 1;
                t.coreRadius = t.targetRadius;
                t.burn = 0.8f;
                t.cloudBaseY = t.groundY + 80;
                t.maxWind = t.peakWind * 0.9f;
                t.dust = 0.6f;
            }
            // Chase text is sent privately to the caller as its own line, because the main reply
            // below is translatable and takes no extra suffix.
            String firenadoChases = summonedChase(m, p, null, t);
            if (!firenadoChases.isEmpty()) {
                c.getSource().sendSuccess(() -> Component.literal(firenadoChases.trim()), false);
            }
            // The translation key gets the rounded width and wind as arguments. If the client
            // lacks the key, the fallback English string, formatted here, is shown.
            c.getSource().sendSuccess(() -> Component.translatableWithFallback(
                    "commands.dynamic_disasters.spawn.firenado",
                    String.format(Locale.ROOT,
                            "Spawned a firenado %d blocks ahead: peak %.0f m/s (EF%d potential), %.0f"
                                    + " blocks wide. It lives off the fire under it and dies within seconds"
                                    + " over ground that cannot burn.",
                            (int) distance, t.peakWind,
                            Math.max(0, Units.efFor(t.peakWind)), t.targetRadius * 2),
                    (int) distance, Math.round(t.peakWind),
                    Math.max(0, Units.efFor(t.peakWind)),
                    Math.round(t.targetRadius * 2)), true);
            return 1;
        }

        // Legend parents are always supercells with higher peak, rotation and instant values than
        // the generic tornado, and a lifetime of at least 40000 ticks.
        SystemState parent = StormLogic.newCell(m, CellType.SUPERCELL, at.x, at.z, env, m.random());
        parent.cellType = CellType.SUPERCELL;
        parent.p1 = 0;
        parent.peak = 0.95f;
        if (instant) {
            parent.intensity = 0.9f;
            parent.precip = 0.95f;
            parent.cloudTop = parent.cloudBase + 270;
        } else {
            parent.intensity = 0.12f;
            parent.cloudTop = parent.cloudBase + 45;
        }
        parent.rotation = 0.95f;
        // As in `tornado`, age comes from the original lifetime before the 40000 floor is applied.
        parent.age = parent.lifetime / 3;
        parent.lifetime = Math.max(parent.lifetime, 40000);
        parent.p3 = level.getGameTime() + 999999L;
        parent.set(SystemState.FLAG_COMMAND, true);
        // Every legend parent is high-precipitation, whatever the kind.
        parent.set(SystemState.FLAG_HIGH_PRECIP, true);
        // Center the mesocyclone under the requested spot so the tornado lands there.
        parent.x = at.x - (com.miredor.disasters.sim.Fields.worldX(parent,
                com.miredor.disasters.sim.Fields.mesoF(parent),
                com.miredor.disasters.sim.Fields.mesoS(parent)) - parent.x);
        parent.z = at.z - (com.miredor.disasters.sim.Fields.worldZ(parent,
                com.miredor.disasters.sim.Fields.mesoF(parent),
                com.miredor.disasters.sim.Fields.mesoS(parent)) - parent.z);
        m.addSystem(parent);

        TornadoLogic.Spec spec = new TornadoLogic.Spec();
        if (!instant) spec.formTicks = 620;
        // Maps the typed word, aliases included, to the number that `createLegend` and the message
        // switch below both use.
        int legendKind = TornadoLogic.legendKind(kind);
        TornadoState t = TornadoLogic.createLegend(m, parent, legendKind, env, m.random(), spec);
        t.x = at.x;
        t.z = at.z;
        // A twin exists only when `createLegend` linked one through `p_twin`. `placePilgerPair`
        // then positions the pair.
        TornadoState twin = m.tornado(t.p_twin);
        if (twin != null) TornadoLogic.placePilgerPair(m, t, parent);
        // The same maturing or delaying applies to the main tornado and, when present, its twin.
        for (TornadoState each : twin != null ? new TornadoState[] {t, twin}
                : new TornadoState[] {t}) {
            if (instant) {
                each.phase = 1;
                each.age = each.formEnd() + 1;
                each.coreRadius = each.targetRadius;
                each.condensation = each.p_condTarget;
                each.dust = (float) Math.min(1, 0.45 + each.peakWind / 110.0);
                each.maxWind = each.peakWind * 0.9f;
            } else if (each == t) {
                // The main tornado gathers for 300 ticks, like a generic summoned one.
                each.age = -GATHER_TICKS;
            } else {
                each.formTicks = t.formTicks;
                // The twin copies the main formation time but starts 300 to 799 ticks later
                // (`nextInt(500)` gives 0 to 499). That is 15 to about 40 s behind, matching
                // "comes down a little later".
                each.age = -GATHER_TICKS - (300 + m.random().nextInt(500));
            }
        }
        // The 46 s is (300 gather + 620 form) / 20 ticks per second. Instant spawns get no timing
        // note.
        String when = instant ? "" : " (forming, touchdown in about 46 s)";
        String chases = summonedChase(m, p, parent, t);
        if (!chases.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal(chases.trim()), false);
        }
        // Kind 2 has its own translation key and reports both the current and the full width.
        if (legendKind == 2) {
            c.getSource().sendSuccess(() -> Component.translatableWithFallback(
                    "commands.dynamic_disasters.spawn.el_reno",
                    String.format(Locale.ROOT,
                            "El Reno tornado %d blocks ahead%s: EF3 parent circulation with EF5 subvortices,"
                                    + " %.0f blocks wide now, widening to %.0f. Its track is erratic: keep well away.",
                            (int) distance, when, t.targetRadius * 2, t.p_fullRadius * 2),
                    (int) distance, Math.round(t.targetRadius * 2), Math.round(t.p_fullRadius * 2)),
                    true);
            return 1;
        }
        // Each remaining kind gets a one-line description for the shared legend key. Widths are
        // twice the radius.
        String detail = switch (legendKind) {
            case 3 -> String.format(Locale.ROOT,
                    "winds up to %.0f m/s, a wedge %.0f blocks wide on a huge debris cloud",
                    t.peakWind, t.targetRadius * 2);
            case 4 -> String.format(Locale.ROOT,
                    "a thin multiple-vortex funnel that becomes a %.0f-block stovepipe, "
                            + "crawling off its storm's track and scouring the ground bare",
                    t.p_fullRadius * 2);
            case 5 -> String.format(Locale.ROOT,
                    "a rain-wrapped wedge, EF2 now, that jumps to %.0f m/s and %.0f blocks wide",
                    t.p_finalWind, t.p_fullRadius * 2);
            case 6 -> String.format(Locale.ROOT,
                    "twin %.0f-block tornadoes about 200 blocks apart (the second one comes down a little later)",
                    t.targetRadius * 2);
            // Lifetime in ticks divided by 1200 gives whole minutes, truncated.
            default -> String.format(Locale.ROOT,
                    "a fast, low, rain-shrouded tornado %.0f blocks wide that lives about %d minutes",
                    t.targetRadius * 2, t.lifetime / 1200);
        };
        // The name, distance, timing note and detail are passed both preformatted in the fallback
        // and as separate translation arguments.
        c.getSource().sendSuccess(() -> Component.translatableWithFallback(
                "commands.dynamic_disasters.spawn.legend",
                String.format(Locale.ROOT, "%s tornado %d blocks ahead%s: %s.",
                        t.legendName(), (int) distance, when, detail),
                t.legendName(), (int) distance, when, detail),
                true);
        return 1;
    }

    /**
     * Non-instant entry, used when no `instant` literal was typed.
     */
    private static int storm(CommandContext<CommandSourceStack> c, String type, double distance)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return storm(c, type, distance, false);
    }

    /**
     * Spawns the requested storm at the point ahead, branching on the type word in this order:
     * squall line, the rain family, blizzard or sandstorm, and finally convective cells for
     * everything else. Each branch flags what it made, offers it to `summonedChase`, and reports
     * the distance and, except for squalls, the id and radius.
     */
    private static int storm(CommandContext<CommandSourceStack> c, String type, double distance,
                             boolean instant)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        WeatherManager m = WeatherManager.get(c.getSource().getLevel());
        Vec3 at = ahead(p, distance);
        Atmosphere.Sample env = m.atmosphere().sample(at.x, at.z, new Atmosphere.Sample());
        // The local sample is raised to at least these CAPE, helicity and shear values before any
        // spawner reads it, so a summoned storm is never starved of instability or shear. The
        // floors change only this copy, not the atmosphere.
        env.cape = Math.max(env.cape, 2800);
        env.helicity = Math.max(env.helicity, 250);
        env.shear = Math.max(env.shear, 22);

        // `spawnSquallLine` adds the members itself and returns their group number. This loop
        // finds them by that group, flags each one, and takes the first found as the one that
        // chases. Squalls ignore `instant`.
        if (type.equals("squall")) {
            int group = Spawner.spawnSquallLine(m, at.x, at.z, env, m.random());
            SystemState first = null;
            for (SystemState s : m.systems()) {
                if (s.group == group) {
                    s.set(SystemState.FLAG_COMMAND, true);
                    if (first == null) first = s;
                }
            }
            // Chase with the first member of the line found.
            String chases = first != null ? summonedChase(m, p, first, null) : "";
            c.getSource().sendSuccess(() -> Component.literal(
                    "Spawned a squall line " + (int) distance + " blocks ahead." + chases), true);
            return 1;
        }
        // Freezing rain and wintry mix use the light rain style, and sleet and plain rain the
        // steady style. What sets the winter types apart is the `p3` value below.
        if (type.equals("rain") || type.equals("drizzle") || type.equals("lightrain")
                || type.equals("heavyrain") || type.equals("showers")
                || type.equals("freezingrain") || type.equals("sleet")
                || type.equals("wintrymix")) {
            com.miredor.disasters.sim.model.RainStyle style = switch (type) {
                case "drizzle" -> com.miredor.disasters.sim.model.RainStyle.DRIZZLE;
                case "lightrain", "freezingrain", "wintrymix" ->
                        com.miredor.disasters.sim.model.RainStyle.LIGHT;
                case "heavyrain" -> com.miredor.disasters.sim.model.RainStyle.SOAKING;
                case "showers" -> com.miredor.disasters.sim.model.RainStyle.SHOWERS;
                default -> com.miredor.disasters.sim.model.RainStyle.STEADY;
            };
            SystemState s = StormLogic.newRainSystem(m, at.x, at.z, env, m.random(), style);
            switch (type) {
                // Only the three winter types set `p3`, to 3, 2 and 1. Other rain types keep
                // whatever `newRainSystem` gave.
                case "freezingrain" -> s.p3 = 3.0f;
                case "sleet" -> s.p3 = 2.0f;
                case "wintrymix" -> s.p3 = 1.0f;
                default -> {}
            }
            // Rain starts a quarter of the way through its life. Intensity is at peak when
            // instant, otherwise a faint 0.05 to build from.
            s.age = s.lifetime / 4;
            s.intensity = instant ? s.peak : 0.05f;
            s.set(SystemState.FLAG_COMMAND, true);
            m.addSystem(s);
            String chases = summonedChase(m, p, s, null);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Spawned " + type + " #" + s.id + " " + (int) distance + " blocks ahead (radius "
                            + (int) s.radius + ")." + chases), true);
            return 1;
        }
        // Same maturing pattern as rain, but starting from 0.04 when not instant.
        if (type.equals("blizzard") || type.equals("sandstorm")) {
            SystemState s = type.equals("blizzard")
                    ? DisasterLogic.newBlizzard(m, at.x, at.z, env, m.random())
                    : DisasterLogic.newSandstorm(m, at.x, at.z, env, m.random());
            s.age = s.lifetime / 4;
            s.intensity = instant ? s.peak : 0.04f;
            s.set(SystemState.FLAG_COMMAND, true);
            m.addSystem(s);
            String chases = summonedChase(m, p, s, null);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Spawned " + type + " #" + s.id + " " + (int) distance + " blocks ahead (radius "
                            + (int) s.radius + ")." + chases), true);
            return 1;
        }
        // Unlisted words, including `ordinary` itself and any typo, produce an ordinary cell.
        CellType type1 = switch (type) {
            case "cumulus" -> CellType.CUMULUS;
            case "multicell" -> CellType.MULTICELL;
            case "supercell" -> CellType.SUPERCELL;
            default -> CellType.ORDINARY;
        };
        SystemState s = StormLogic.newCell(m, type1, at.x, at.z, env, m.random());
        // `p1` is capped at 600, never raised.
        s.p1 = Math.min(s.p1, 600);
        // Cumulus keeps the age and intensity `newCell` gave it, and `instant` has no effect on
        // it.
        if (type1 != CellType.CUMULUS) {
            // Build to maturity like a natural storm unless `instant`.
            s.age = s.lifetime / 4;
            if (instant) {
                s.cellType = type1; // mature already
                s.intensity = s.peak;
                // The instant cloud top scales with peak. A peak of 0.8 puts it 50 + 216 = 266
                // blocks above the base.
                s.cloudTop = s.cloudBase + 50 + 270 * s.peak;
            }
        }
        s.set(SystemState.FLAG_COMMAND, true);
        m.addSystem(s);
        // Effectively final copy of `s` for the message lambda.
        SystemState fs = s;
        String chases = summonedChase(m, p, s, null);
        c.getSource().sendSuccess(() -> Component.literal(
                "Spawned " + type + " #" + fs.id + " " + (int) distance + " blocks ahead (radius "
                        + (int) fs.radius + ")." + chases), true);
        return 1;
    }

    /**
     * Spawns a tropical disturbance ahead of the caller, with a `p3` value chosen from the
     * category. Category -1 gives 14, 0 gives 25, and 1 to 5 give the matching `Units.CAT_MIN`
     * entry plus 3, so category 3 uses `CAT_MIN[2] + 3`.
     */
    private static int hurricane(CommandContext<CommandSourceStack> c, int category, double distance)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        WeatherManager m = WeatherManager.get(c.getSource().getLevel());
        Vec3 at = ahead(p, distance);
        Atmosphere.Sample env = m.atmosphere().sample(at.x, at.z, new Atmosphere.Sample());
        // Sea surface temperature is floored at 29 in the local sample only, so the disturbance
        // can form even over cooler water.
        env.sst = Math.max(env.sst, 29.0);
        SystemState s = CycloneLogic.newDisturbance(m, at.x, at.z, env, m.random());
        s.p3 = category < 0 ? 14 : category == 0 ? 25 : (float) (Units.CAT_MIN[category - 1] + 3.0);
        // Starts a fifth of the way into its lifetime.
        s.age = s.lifetime / 5;
        s.set(SystemState.FLAG_COMMAND, true);
        m.addSystem(s);
        String chases = summonedChase(m, p, s, null);
        c.getSource().sendSuccess(() -> Component.literal(
                "Spawned a " + CycloneLogic.describe(s) + " " + (int) distance
                        + " blocks ahead." + chases), true);
        return 1;
    }

    /**
     * Prints the weather readings at the caller's position to the caller only, since the broadcast
     * flag is false.
     */
    private static int info(CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        WeatherManager m = WeatherManager.get(c.getSource().getLevel());
        if (!m.enabled()) {
            c.getSource().sendFailure(Component.literal("This dimension has no simulated weather."));
            return 0;
        }
        Atmosphere.Sample e = m.atmosphere().sample(p.getX(), p.getZ(), new Atmosphere.Sample());
        com.miredor.disasters.sim.Fields.Wind w = com.miredor.disasters.sim.Fields.wind(m,
                p.getX(), p.getY(), p.getZ(), m.groundHeight(p.getX(), p.getZ()),
                new com.miredor.disasters.sim.Fields.Wind());
        double precip = com.miredor.disasters.sim.Fields.precip(m, p.getX(), p.getZ());
        // Pressure and temperature add the storm-driven anomalies to the background sample, so a
        // nearby system shows in the reading. Dewpoint, humidity, CAPE, shear and helicity are the
        // background values alone.
        double pressure = e.pressure + com.miredor.disasters.sim.Fields.pressureAnomaly(m, p.getX(), p.getZ());
        double temp = e.tempC + com.miredor.disasters.sim.Fields.temperatureAnomaly(m, p.getX(), p.getZ());
        // Season indices 0 to 3 name the seasons. Any other value returned by `season()` is shown
        // as "no seasons".
        String season = switch (m.atmosphere().season()) {
            case 0 -> "spring";
            case 1 -> "summer";
            case 2 -> "autumn";
            case 3 -> "winter";
            default -> "no seasons";
        };
        // `%%` prints a literal percent sign after the humidity, which is scaled from a fraction
        // to percent.
        c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Temp %.1f C, dewpoint %.1f C, RH %.0f%%, pressure %.1f hPa, CAPE %.0f J/kg, "
                        + "shear %.0f m/s, SRH %.0f, wind %.1f m/s (gust field), precip %.2f, %s",
                temp, e.dewpointC, e.humidity * 100, pressure, e.cape,
                e.shear, e.helicity, w.horizontal(), precip, season)), false);
        return 1;
    }

    /**
     * Lists every system and tornado in the caller's dimension, privately, with horizontal
     * distance from the caller. It works even where weather is disabled, and then simply reports
     * whatever the manager holds.
     */
    private static int list(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        WeatherManager m = WeatherManager.get(c.getSource().getLevel());
        c.getSource().sendSuccess(() -> Component.literal(
                m.systems().size() + " systems, " + m.tornadoes().size() + " tornadoes")
                .withStyle(ChatFormatting.GOLD), false);
        // Storm cells show their cell type, tropical cyclones their `describe` text, and other
        // kinds their lowercased enum name.
        for (SystemState s : m.systems()) {
            double d = Math.sqrt(s.distSq(p.getX(), p.getZ()));
            String what = switch (s.kind) {
                case STORM_CELL -> s.cellType.name().toLowerCase(Locale.ROOT);
                case TROPICAL_CYCLONE -> CycloneLogic.describe(s);
                default -> s.kind.name().toLowerCase(Locale.ROOT);
            };
            // Chase mode 1 reads as following a player, and any other mode as heading for a spot.
            String chasing = s.chase == null ? ""
                    : s.chase.mode == 1 ? ", chasing a player" : ", heading for a spot";
            c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    " #%d %s  %.0f blocks away, r=%.0f, intensity %.2f, stage %d, top y%.0f%s",
                    s.id, what, d, s.radius, s.intensity, s.stage, s.cloudTop, chasing)), false);
        }
        for (TornadoState t : m.tornadoes()) {
            double d = Math.sqrt(t.distSq(p.getX(), p.getZ()));
            // A negative estimate is shown as "EF-U", unrated.
            String ef = t.efEstimate < 0 ? "EF-U" : "EF" + t.efEstimate;
            // Firenados are checked first, then legends by name, then the origin enum for ordinary
            // tornadoes.
            String what = t.isFirenado() ? "firenado"
                    : t.isLegendary() ? t.legendName()
                    : t.origin.name().toLowerCase(Locale.ROOT);
            // Firenados report burn, fuel and fires started instead of a funnel shape.
            String look = t.isFirenado()
                    ? String.format(Locale.ROOT, "burning %.0f%%, fuel %.0f%%, %d fires started",
                    t.burn * 100, t.p_fuel * 100, t.p_firesStarted)
                    : TornadoLook.classify(t).name().toLowerCase(Locale.ROOT);
            String chasing = Chase.chasing(m, t) ? ", chasing" : "";
            c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    " tornado #%d (%s, %s) %.0f blocks away, %s, %.0f m/s, core %.0f, phase %d%s",
                    t.id, what, look, d, ef, t.maxWind, t.coreRadius, t.phase, chasing)), false);
        }
        return 1;
    }
}
