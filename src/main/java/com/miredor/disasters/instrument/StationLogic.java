/*
 * Runs the server-side behaviour of every instrument block and answers its menu. `tick` dispatches
 * on the block's type to one handler, which reads nearby instruments (through `nearby`), its six
 * neighbours or the warning network. Each handler writes its result into fields of the block
 * entity: `display`, `cachedLines`, `values`, `redstone`, `active` and `status`. Other instruments
 * read those fields on their own ticks, and `send` packs them into a View or RadarView payload for
 * one player. `handle` applies a menu action, then re-sends the view. `launchBalloon` starts a
 * sounding and `watchBalloon` gives up on it after a timeout.
 */
package com.miredor.disasters.instrument;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.entity.WeatherBalloonEntity;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.util.Noise;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side tick logic and menu protocol for the instruments.
 */
public final class StationLogic {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private StationLogic() {}

    // ---------------- siren modes ----------------

    public static final int SIREN_ALL = 0;
    /**
     * Siren modes, stored in the siren's `threshold` field. `handle` clamps a siren's mode to
     * 0..SIREN_REDSTONE, and `send` uses the mode as an index into its list of mode descriptions.
     */
    public static final int SIREN_SEVERE = 1;
    public static final int SIREN_TORNADO = 2;
    public static final int SIREN_REDSTONE = 3;

    // ---------------- instrument tick ----------------

    public static void tick(ServerLevel level, InstrumentBlockEntity be) {
        // Each handler leaves `status` at 0 when it has a reading. The logger sets 3 when it has
        // no source and the alarm sets 4 when nothing is next to it. Types without a handler just
        // reset `status` to 0.
        switch (be.type()) {
            case STATION_CONTROLLER -> controller(level, be);
            case WALL_DISPLAY -> wallDisplay(level, be);
            case DATA_LOGGER -> logger(level, be);
            case WARNING_RECEIVER -> receiver(level, be);
            case TORNADO_SIREN -> siren(level, be);
            case ALARM_INTERFACE -> alarm(level, be);
            case FORECAST_COMPUTER -> {
                // `Forecast.run` returns the text lines and fills `tracks` as a side output. The
                // tracks are unboxed into `cachedExtra`, which `send` passes to the client as the
                // extra float array.
                java.util.List<Float> tracks = new java.util.ArrayList<>();
                be.cachedLines = Forecast.run(level, be, tracks);
                be.cachedExtra = toArray(tracks);
                be.status = 0;
            }
            default -> be.status = 0;
        }
    }

    /**
     * Collects instrument block entities within a sphere of `radius` blocks around `c`, excluding
     * the one at `c` and removed ones. It scans every chunk overlapping the bounding square and
     * keeps those whose squared distance is at most radius². For example, with radius 24 and
     * centre x = 100, chunk x runs from 76>>4 = 4 to 124>>4 = 7. The result is sorted nearest
     * first.
     */
    public static java.util.List<InstrumentBlockEntity> nearby(ServerLevel level, BlockPos c, int radius) {
        java.util.List<InstrumentBlockEntity> out = new java.util.ArrayList<>();
        int r2 = radius * radius;
        // The >>4 shift turns a block coordinate into a chunk coordinate and floors negatives
        // correctly, for example -1>>4 = -1.
        for (int cx = (c.getX() - radius) >> 4; cx <= (c.getX() + radius) >> 4; cx++) {
            for (int cz = (c.getZ() - radius) >> 4; cz <= (c.getZ() + radius) >> 4; cz++) {
                // Chunks that are not loaded are skipped, so the scan only reads chunks already
                // present. Instruments in an unloaded chunk are simply not found.
                if (!level.hasChunk(cx, cz)) continue;
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunk(cx, cz);
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof InstrumentBlockEntity ibe && !be.isRemoved()
                            && be.getBlockPos().distSqr(c) <= r2 && !be.getBlockPos().equals(c)) out.add(ibe);
                }
            }
        }
        // Nearest-first order lets callers take the first match as the closest one and break
        // early.
        out.sort(java.util.Comparator.comparingDouble(b -> b.getBlockPos().distSqr(c)));
        return out;
    }

    /**
     * Builds the station summary: the first describe line of each of the nearest sensors within 24
     * blocks, up to ten lines. It skips radars and balloon launchers even though they count as
     * sensors. The highest alert here also drives the redstone output: 0 with no alert, 5 for
     * WATCH, 10 for WARNING and 15 otherwise.
     */
    private static void controller(ServerLevel level, InstrumentBlockEntity be) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (InstrumentBlockEntity s : nearby(level, be.getBlockPos(), 24)) {
            if (!s.type().isSensor() || s.type().isRadar() || s.type() == InstrumentType.BALLOON_LAUNCHER) continue;
            String[] d = Instruments.describe(s.type(), s.values, s.status);
            if (d.length > 0) lines.add(name(s.type()) + ": " + d[0]);
            // The cap counts added lines, not sensors scanned. A sensor whose describe returns
            // nothing adds no line and does not count toward the ten.
            if (lines.size() >= 10) break;
        }
        // station-wide alert state too
        WarningNetwork.Alert a = WarningNetwork.highestAt(level, be.getBlockPos().getX() + 0.5,
                be.getBlockPos().getZ() + 0.5);
        be.redstone = a == null ? 0 : (a.level() == WarningNetwork.Level.WATCH ? 5
                : a.level() == WarningNetwork.Level.WARNING ? 10 : 15);
        // `cachedLines` keeps all ten lines for the menu (see `send`). `display` keeps only the
        // alert text plus the first five lines, which wall displays mirror.
        be.cachedLines = lines;
        be.display = (a == null ? "" : a.text() + "\n") + String.join("\n", lines.subList(0, Math.min(5, lines.size())));
        be.status = 0;
    }

    /**
     * Among instruments within 16 blocks, the nearest station controller always wins, even if a
     * fallback was found first, because the loop keeps scanning until it meets a controller.
     */
    private static void wallDisplay(ServerLevel level, InstrumentBlockEntity be) {
        // find a controller (or nearby sensor) within 16 and mirror its summary — a
        // placed controller's multi-line text takes precedence over single readings
        InstrumentBlockEntity src = null;
        for (InstrumentBlockEntity s : nearby(level, be.getBlockPos(), 16)) {
            if (s.type() == InstrumentType.STATION_CONTROLLER) { src = s; break; }
            // The fallback must be within 8 blocks (8² = 64) and is the first qualifying entry,
            // which is the nearest because the list is sorted. The `src == null` check stops later
            // entries replacing it.
            if (src == null && s.getBlockPos().distSqr(be.getBlockPos()) <= 64
                    && (s.type().isSensor() || s.type() == InstrumentType.DATA_LOGGER
                    || s.type() == InstrumentType.WARNING_RECEIVER
                    || s.type() == InstrumentType.FORECAST_COMPUTER)) src = s;
        }
        String text;
        // Each source type is formatted differently. Controllers and receivers are mirrored as
        // they are, with "All quiet" when their display is empty. A forecast shows its first four
        // lines. A radar's values[0..4] are printed as max reflectivity, storm count, rotation,
        // TVS count and debris count. Any other sensor shows its full describe output.
        if (src == null) text = "No station in range\n(place a controller\nwithin 16 blocks)";
        else if (src.type() == InstrumentType.STATION_CONTROLLER || src.type() == InstrumentType.WARNING_RECEIVER)
            text = src.display.isEmpty() ? name(src.type()) + "\nAll quiet" : src.display;
        else if (src.type() == InstrumentType.FORECAST_COMPUTER)
            text = "FORECAST\n" + String.join("\n", src.cachedLines.subList(0, Math.min(4, src.cachedLines.size())));
        else if (src.type().isRadar()) text = String.format(java.util.Locale.ROOT,
                "%s\nMax %.0f dBZ, %d storms\nRotation %.0f m/s\nTVS %d  debris %d",
                name(src.type()), src.values[0], (int) src.values[1], src.values[2], (int) src.values[3], (int) src.values[4]);
        else text = name(src.type()).toUpperCase(java.util.Locale.ROOT) + "\n"
                + String.join("\n", Instruments.describe(src.type(), src.values, src.status));
        // Newline-separated text; `send` splits it back into lines for the wall display menu.
        be.display = text;
        be.status = 0;
    }

    /**
     * Channel A and channel B preference orders for the data logger. An earlier type wins over a
     * later one regardless of distance: a far anemometer beats a near rain gauge.
     */
    private static final InstrumentType[] LOG_A = {InstrumentType.ANEMOMETER, InstrumentType.TORNADO_PROBE,
            InstrumentType.RAIN_GAUGE, InstrumentType.FLOOD_GAUGE, InstrumentType.SURGE_GAUGE,
            InstrumentType.SEISMOGRAPH, InstrumentType.LIGHTNING_DETECTOR};
    private static final InstrumentType[] LOG_B = {InstrumentType.BAROMETER, InstrumentType.THERMOMETER,
            InstrumentType.HYGROMETER, InstrumentType.VISIBILITY_SENSOR};

    /**
     * Tries each preferred type in order and returns the first instrument of that type in `list`.
     * Since `list` comes from `nearby`, that is the nearest one of the most preferred type
     * present. It returns null when none is present.
     */
    private static InstrumentBlockEntity pick(java.util.List<InstrumentBlockEntity> list, InstrumentType[] prefs) {
        for (InstrumentType t : prefs) for (InstrumentBlockEntity s : list) if (s.type() == t) return s;
        return null;
    }

    /**
     * Records the primary reading (values[0]) of the chosen channel A and B sensors. It stores
     * each sensor's type ordinal in values[2] and values[3], or -1 when the channel has none, so
     * that `send` and `labels` can name the channels. A history entry is pushed only when at least
     * one channel has a sensor; otherwise `status` becomes 3.
     */
    private static void logger(ServerLevel level, InstrumentBlockEntity be) {
        java.util.List<InstrumentBlockEntity> list = nearby(level, be.getBlockPos(), 16);
        InstrumentBlockEntity a = pick(list, LOG_A);
        InstrumentBlockEntity b = pick(list, LOG_B);
        be.values[0] = a == null ? 0 : a.values[0];
        be.values[1] = b == null ? 0 : b.values[0];
        be.values[2] = a == null ? -1 : a.type().ordinal();
        be.values[3] = b == null ? -1 : b.type().ordinal();
        if (a == null && b == null) {
            be.status = 3;
        } else {
            be.push(be.values[0], be.values[1]);
            be.status = 0;
        }
    }

    /**
     * Picks the most severe alert whose level ordinal is at least `threshold`. Among alerts of
     * equal level, a later one replaces the current pick only if its text begins with "TORNADO
     * EMERGENCY", so an emergency outranks an ordinary warning. Redstone uses the same 0/5/10/15
     * mapping as the controller.
     */
    private static void receiver(ServerLevel level, InstrumentBlockEntity be) {
        BlockPos p = be.getBlockPos();
        WarningNetwork.Alert best = null;
        for (WarningNetwork.Alert a : WarningNetwork.allAt(level, p.getX() + 0.5, p.getZ() + 0.5)) {
            if (a.level().ordinal() >= be.threshold
                    && (best == null || a.level().ordinal() > best.level().ordinal()
                    || (a.level() == best.level() && a.text().startsWith("TORNADO EMERGENCY")))) best = a;
        }
        // The previous text is kept so that a change can be detected after `display` is
        // overwritten below.
        String old = be.display;
        be.active = best != null;
        be.redstone = best == null ? 0 : (best.level() == WarningNetwork.Level.WATCH ? 5
                : best.level() == WarningNetwork.Level.WARNING ? 10 : 15);
        be.display = best == null ? "" : best.text();
        be.status = 0;
        // nearby players get pushed an alert on any change (including all-clear)
        if (!be.display.equals(old)) {
            // -1 marks an all-clear for the client; otherwise the level ordinal is sent.
            int lvl = best == null ? -1 : best.level().ordinal();
            String title = best == null ? "All clear"
                    : switch (best.level()) {
                        case WATCH -> "Weather watch";
                        case WARNING -> best.text().startsWith("TORNADO EMERGENCY") ? "TORNADO EMERGENCY" : "Weather WARNING";
                        case DANGER -> "LOCAL DANGER";
                    };
            String text = best == null ? "Alerts have ended for this area." : best.text();
            for (ServerPlayer sp : level.players()) {
                // The radius check is strict: a player must be less than 48 blocks away, a squared
                // distance under 2304, measured at block positions.
                if (sp.blockPosition().distSqr(p) < 48 * 48)
                    PacketDistributor.sendToPlayer(sp, new InstrumentPayloads.Alert(lvl, title, text,
                            p.getX() + 0.5, p.getZ() + 0.5));
            }
            // The alert sound plays only when an alert is present, never on an all-clear.
            if (best != null) level.playSound(null, p, DDSounds.ALERT.get(), SoundSource.BLOCKS, 1.2f, 1.0f);
        }
    }

    /**
     * `accum` serves as a countdown in ticks. Any trigger resets it to 600 (30 s × 20 ticks).
     * Otherwise each call subtracts `intervalTicks()`, never going below 0, and the siren stays
     * `active` while the count is above 0. For example, with an interval of 20 the siren sounds
     * for 30 calls after the last trigger.
     */
    private static void siren(ServerLevel level, InstrumentBlockEntity be) {
        BlockPos p = be.getBlockPos();
        boolean trigger = level.hasNeighborSignal(p); // redstone always triggers
        // In redstone-only mode the alert loop is skipped, so only a neighbour signal can set
        // `trigger`.
        if (be.threshold != SIREN_REDSTONE) {
            for (WarningNetwork.Alert a : WarningNetwork.allAt(level, p.getX() + 0.5, p.getZ() + 0.5)) {
                boolean tornado = a.kind().equals("tornado");
                boolean big = tornado || a.kind().equals("hurricane") || a.kind().startsWith("local_tornado");
                // SIREN_ALL fires on any alert, watches included. SIREN_SEVERE needs a non-watch
                // alert that is either a tornado, hurricane or local_tornado kind, or a DANGER
                // level. The default branch, covering SIREN_TORNADO, fires only on a "tornado"
                // alert at WARNING level.
                boolean hit = switch (be.threshold) {
                    case SIREN_ALL -> true;
                    case SIREN_SEVERE -> a.level() != WarningNetwork.Level.WATCH
                            && (big || a.level() == WarningNetwork.Level.DANGER);
                    default -> tornado && a.level() == WarningNetwork.Level.WARNING; // SIREN_TORNADO
                };
                if (hit) { trigger = true; break; }
            }
        }
        // the siren always completes its cycle — a neighbour signal jabbed off mid-blast
        // doesn't silence mid-whoop; the 30 s sounding just runs out
        int interval = be.intervalTicks();
        if (trigger) be.accum = 30f * 20; // (re)start a full 30-second sounding
        else be.accum = Math.max(0, be.accum - interval);
        be.active = be.accum > 0;
        be.status = 0;
    }

    /** Severity an alarm reads from a room sensor (0..15, comparator-style). */
    static int alarmLevel(InstrumentBlockEntity s) {
        float[] v = s.values;
        return switch (s.type()) {
            // Readings are scaled so the cast to int truncates within 0..15. For example, 32 C
            // gives (32 − 26) / 1.2 = 5.
            case THERMOMETER -> (int) Noise.clamp((v[0] - 26) / 1.2, 0, 15);   // maxes out at 44 C
            // v[1] is the pressure trend, so only falls count: a 2 hPa fall gives 6.
            case BAROMETER -> (int) Noise.clamp(-v[1] * 3, 0, 15);             // maxes out on a 5 hPa fall
            // 100 % humidity gives 100 / 6.7 ≈ 14.9, which truncates to 14.
            case HYGROMETER -> (int) Noise.clamp(v[0] / 6.7, 0, 15);
            // 1000 m visibility gives (5000 − 1000) / 330 ≈ 12.1, which becomes 12.
            case VISIBILITY_SENSOR -> (int) Noise.clamp((5000 - v[0]) / 330f, 0, 15); // fog under 5 km
            case HAIL_SENSOR -> (int) Noise.clamp(v[0] * 3, 0, 15);            // 5 cm hail maxes out
            case SURGE_GAUGE -> (int) Noise.clamp(v[0] * 5, 0, 15);            // 3 m surge maxes out
            case TORNADO_PROBE -> (int) Noise.clamp(v[0] / 5f, 0, 15);         // 75 m/s maxes out
            default -> s.redstone;                                             // generic sensor: its own output
        };
    }

    /**
     * Checks all six neighbours and accepts sensors, warning receivers and station controllers.
     * Receivers and controllers reach the default branch of `alarmLevel`, so their 0/5/10/15
     * redstone is used. Because the test is `>=` starting from 0, any accepted neighbour sets
     * `src` even at level 0. A tie goes to the later direction in `Direction.values()` order.
     */
    private static void alarm(ServerLevel level, InstrumentBlockEntity be) {
        int best = 0;
        InstrumentType src = null;
        for (Direction d : Direction.values()) {
            if (!(level.getBlockEntity(be.getBlockPos().relative(d)) instanceof InstrumentBlockEntity s)) continue;
            if (!s.type().isSensor() && s.type() != InstrumentType.WARNING_RECEIVER
                    && s.type() != InstrumentType.STATION_CONTROLLER) continue;
            int l = alarmLevel(s);
            if (l >= best) { best = l; src = s.type(); }
        }
        be.values[0] = best;
        be.values[1] = src == null ? -1 : src.ordinal();
        // The output is all-or-nothing: 15 once the level reaches the threshold, with a floor of
        // 1. That floor keeps level 0 from ever firing, even with a threshold of 0.
        be.redstone = src != null && best >= Math.max(1, be.threshold) ? 15 : 0;
        be.active = be.redstone > 0;
        // `status` 4 means no accepted neighbour; `send` shows a placement hint for it.
        be.status = src == null ? 4 : 0;
    }

    // ---------------- menu protocol ----------------

    public static void open(ServerPlayer sp, InstrumentBlockEntity be) {
        send(sp, be, true);
    }

    /**
     * Ignores the action if the player is more than 12 blocks away (squared distance over 144),
     * the position is not loaded, or no instrument block entity is there. After any accepted
     * action, including unknown ones, the view is re-sent with `open` false.
     */
    public static void handle(ServerPlayer sp, InstrumentPayloads.Action a) {
        ServerLevel level = sp.level();
        if (sp.blockPosition().distSqr(a.pos()) > 12 * 12 || !level.isLoaded(a.pos())
                || !(level.getBlockEntity(a.pos()) instanceof InstrumentBlockEntity be)) {
            return;
        }
        InstrumentType t = be.type();
        switch (a.action()) {
            case 1 -> {
                // set trigger/alert mode
                int max = t == InstrumentType.ALARM_INTERFACE ? 15
                        : t == InstrumentType.TORNADO_SIREN ? SIREN_REDSTONE : 2;
                int min = t == InstrumentType.ALARM_INTERFACE ? 1 : 0;
                be.threshold = Math.max(min, Math.min(max, a.arg()));
                be.setChanged();
            }
            case 2 -> {
                // Clears the running accumulator, extremes and history ring, plus values[1]. For
                // many sensors values[1] is the second labelled channel, such as peak gust or rain
                // total.
                be.accum = 0; be.maxA = 0; be.minB = 0;
                be.historyCount = 0; be.historyHead = 0; be.values[1] = 0;
                be.setChanged();
            }
            case 3 -> {
                // Passes no stack, so `launchBalloon` searches the player's inventory for a
                // balloon.
                if (t == InstrumentType.BALLOON_LAUNCHER) launchBalloon(sp, be, null);
            }
            case 4 -> {
                // Runs only for a creative-mode operator. The argument is bounds-checked, so only
                // the fixed CREATIVE_COMMANDS entries can run.
                if (t == InstrumentType.CREATIVE_CONTROLLER && sp.isCreative()
                        && level.getServer().getPlayerList().isOp(sp.nameAndId())
                        && a.arg() >= 0 && a.arg() < CREATIVE_COMMANDS.length) {
                    // The command source is moved to the block centre, so position-relative spawns
                    // happen around the controller.
                    level.getServer().getCommands().performPrefixedCommand(
                            sp.createCommandSourceStack().withPosition(Vec3.atCenterOf(be.getBlockPos())),
                            CREATIVE_COMMANDS[a.arg()]);
                }
            }
            default -> {}
        }
        send(sp, be, false);
    }

    /** Minimum gap between launches. */
    public static final int LAUNCH_COOLDOWN = 300; // 15 s
    /**
     * Measured from `lastLaunch` in game ticks (4200 / 20 = 210 s), not from the balloon's last
     * report.
     */
    private static final int BALLOON_TIMEOUT = 4200; // 3.5 min guard against a lost balloon

    /**
     * Launch a weather balloon from the launcher; consumes one balloon item unless the
     * player is in creative mode.
     */
    public static boolean launchBalloon(Player player, InstrumentBlockEntity be, ItemStack stack) {
        // The checks run in a fixed order before anything changes: level present, open sky, no
        // balloon still being tracked (`soundingState` 1), cooldown elapsed, then a balloon item.
        // A refused launch therefore never uses up an item.
        ServerLevel level = (ServerLevel) be.getLevel();
        if (level == null) return false;
        BlockPos p = be.getBlockPos();
        if (!Instruments.openSky(level, p)) {
            player.sendOverlayMessage(Component.literal("The launcher needs a clear view of the sky.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (be.soundingState == 1) {
            player.sendOverlayMessage(Component.literal("Still tracking the last balloon...")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        long wait = LAUNCH_COOLDOWN - (level.getGameTime() - be.lastLaunch);
        // A `lastLaunch` of 0 means no earlier launch, so the cooldown is skipped. The remaining
        // ticks are rounded up to whole seconds: with 200 ticks left, (200 + 19) / 20 = 10 s, and
        // with 1 tick left it shows 1 s.
        if (wait > 0 && be.lastLaunch > 0) {
            player.sendOverlayMessage(Component.literal("Filling the next balloon... "
                    + ((wait + 19) / 20) + " s").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!player.isCreative()) {
            // The passed stack is used if it holds a balloon; otherwise the first balloon in
            // inventory slot order is used. `shrink(1)` removes the item from that stack in place.
            ItemStack use = stack;
            if (use == null || !use.is(DDBlocks.WEATHER_BALLOON.get())) {
                use = null;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack s = player.getInventory().getItem(i);
                    if (s.is(DDBlocks.WEATHER_BALLOON.get())) { use = s; break; }
                }
            }
            if (use == null) {
                player.sendOverlayMessage(Component.literal("You need a weather balloon.")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            use.shrink(1);
        }
        // The sounding state is started before the balloon entity is spawned, then the change is
        // marked and the launch effects are shown.
        be.startSounding(Forecast.sounding(level, be), level.getGameTime());
        WeatherBalloonEntity.launch(level, be);
        be.status = 0;
        be.setChanged();
        level.playSound(null, p, DDSounds.BALLOON_LAUNCH.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.POOF, p.getX() + 0.5, p.getY() + 1.15, p.getZ() + 0.5,
                14, 0.45, 0.08, 0.45, 0.03);
        level.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 1.4, p.getZ() + 0.5,
                8, 0.3, 0.2, 0.3, 0.02);
        player.sendOverlayMessage(Component.literal("Balloon away - the sounding comes in as it climbs.")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** Given up after 3.5 minutes: finalise a lost sounding. */
    public static void watchBalloon(ServerLevel level, InstrumentBlockEntity be) {
        // A balloon tracked past the timeout is ended with loss code 4, which `lossText` reports
        // as "signal lost". Its entity is discarded if it can still be found by id.
        if (level.getGameTime() - be.lastLaunch > BALLOON_TIMEOUT) {
            be.endSounding(4);
            if (level.getEntity(be.balloonEntityId) instanceof WeatherBalloonEntity balloon) balloon.discard();
        }
    }

    /**
     * Codes 1–3 name a specific loss; any other code reads as "signal lost". The text is used in
     * the partial-sounding line of the menu.
     */
    private static String lossText(int loss) {
        return switch (loss) {
            case 1 -> "balloon popped";
            case 2 -> "balloon snagged on a block";
            case 3 -> "balloon torn apart in a tornado";
            default -> "signal lost";
        };
    }

    /** Unboxes a list of floats into an array. */
    static float[] toArray(java.util.List<Float> list) {
        // Each element is unboxed, so a null entry in the list would throw.
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /**
     * Index i here pairs with CREATIVE_LABELS[i]; both arrays hold 15 entries. The creative menu
     * action sends that index as its argument.
     */
    public static final String[] CREATIVE_COMMANDS = {
            "disasters spawn tornado 1 auto 260",
            "disasters spawn tornado 3 auto 300",
            "disasters spawn tornado 5 wedge 340",
            "disasters spawn storm supercell 900",
            "disasters spawn storm squall 1200",
            "disasters spawn hurricane 3 2500",
            "disasters spawn storm blizzard 600",
            "disasters spawn storm sandstorm 600",
            "disasters spawn disaster heatwave",
            "disasters spawn disaster flood",
            "disasters spawn disaster earthquake 6.5",
            "disasters spawn disaster tsunami",
            "disasters spawn disaster wildfire",
            "disasters spawn disaster downburst",
            "disasters clear",
    };

    public static final String[] CREATIVE_LABELS = {
            "Tornado EF1", "Tornado EF3", "Wedge EF5", "Supercell", "Squall line",
            "Hurricane Cat 3", "Blizzard", "Sandstorm", "Heatwave", "Flash flood",
            "Earthquake M6.5", "Tsunami", "Wildfire", "Downburst", "Clear all",
    };

    static String name(InstrumentType t) {
        return t.displayName();
    }

    /**
     * Radar and radar-console menus get a RadarView with imagery; every other type gets a View
     * with text lines and an optional float array. A console uses the nearest radar within 32
     * blocks. An open sky at the radar is required before any image is built.
     */
    private static void send(ServerPlayer sp, InstrumentBlockEntity be, boolean open) {
        ServerLevel level = sp.level();
        InstrumentType t = be.type();
        // radar menus carry their own payload (imagery instead of text lines); a console
        // borrows a radar found nearby
        if (t.isRadar() || t == InstrumentType.RADAR_CONSOLE) {
            InstrumentBlockEntity radar = be;
            if (t == InstrumentType.RADAR_CONSOLE) {
                radar = null;
                for (InstrumentBlockEntity s : nearby(level, be.getBlockPos(), 32))
                    if (s.type().isRadar()) { radar = s; break; }
            }
            if (radar == null) {
                sendView(sp, be, open, java.util.List.of("No radar connected.",
                        "Place a Doppler or dual-pol radar within 32 blocks."), new float[0]);
                return;
            }
            if (!Instruments.openSky(level, radar.getBlockPos())) {
                sendView(sp, be, open, java.util.List.of("The radar needs a clear view of the sky."), new float[0]);
                return;
            }
            // the image is cached per radar and re-rendered at most every 60 ticks
            if (radar.radarImage == null || level.getGameTime() - radar.radarImageTime >= 60L) {
                radar.radarImage = Radar.image(level, radar, WeatherManager.get(level));
                radar.radarImageTime = level.getGameTime();
            }
            Radar.Image img = radar.radarImage;
            PacketDistributor.sendToPlayer(sp, new InstrumentPayloads.RadarView(
                    be.getBlockPos(), radar.getBlockPos(), open, img.dual(), img.range(),
                    160, img.refl(), img.vel(), img.zdr(), img.cc(), img.marks(), img.lines()));
            return;
        }
        java.util.List<String> lines = new java.util.ArrayList<>();
        float[] extra = new float[0];
        switch (t) {
            case STATION_CONTROLLER -> {
                WarningNetwork.Alert a = WarningNetwork.highestAt(level, be.getBlockPos().getX() + 0.5,
                        be.getBlockPos().getZ() + 0.5);
                lines.add(a == null ? "No watches or warnings here." : a.text());
                // The alert line comes first, followed by the ten-line summary cached by the
                // controller's last tick.
                lines.addAll(be.cachedLines.isEmpty() ? java.util.List.of("No instruments within 24 blocks.") : be.cachedLines);
            }
            case WALL_DISPLAY -> lines.addAll(java.util.List.of(be.display.split("\n")));
            case DATA_LOGGER -> {
                // The channel ordinal was stored as a float by `logger`; it is cast back to index
                // `InstrumentType.values()`, and -1 means no sensor.
                lines.add(be.values[2] < 0 ? "Channel A: no sensor (wind, rain, flood...)"
                        : "Channel A: " + name(InstrumentType.values()[(int) be.values[2]]));
                lines.add(be.values[3] < 0 ? "Channel B: no sensor (pressure, temperature...)"
                        : "Channel B: " + name(InstrumentType.values()[(int) be.values[3]]));
                // Integer division, so an interval of 30 ticks reads as one record every 1 s.
                lines.add(be.historyCount + " records (one every " + (be.intervalTicks() / 20) + " s)");
            }
            case WARNING_RECEIVER -> {
                List<WarningNetwork.Alert> all = WarningNetwork.allAt(level, be.getBlockPos().getX() + 0.5,
                        be.getBlockPos().getZ() + 0.5);
                if (all.isEmpty()) lines.add("No watches or warnings for this location.");
                for (WarningNetwork.Alert a : all) lines.add("[" + a.level() + "] " + a.text());
                // `threshold` indexes the three descriptions directly; `handle` keeps it within
                // 0..2 for this type.
                lines.add("Alerts on: " + List.of("watches, warnings and local danger",
                        "warnings and local danger", "local danger only").get(be.threshold));
            }
            case TORNADO_SIREN -> {
                lines.add(be.active ? "SOUNDING" : "Standing by");
                lines.add("Mode: " + List.of("all alerts (incl. watches)",
                        "tornado / hurricane warnings + danger", "tornado warnings only", "redstone only").get(Math.min(3, be.threshold)));
                lines.add("Heard up to " + DDConfig.SERVER.sirenRange.get()
                        + " blocks. A redstone signal also sounds it.");
            }
            case ALARM_INTERFACE -> {
                if (be.status == 4) lines.add("Place next to an instrument.");
                else lines.add(String.format(java.util.Locale.ROOT, "%s level %d / 15",
                        name(InstrumentType.values()[(int) be.values[1]]), (int) be.values[0]));
                lines.add("Output when level >= " + Math.max(1, be.threshold) + (be.active ? "  (ON)" : "  (off)"));
            }
            case FORECAST_COMPUTER -> {
                // When nothing has been computed yet, one forecast tick runs now so the menu is
                // not empty.
                if (be.cachedLines.isEmpty()) tick(level, be);
                lines.addAll(be.cachedLines);
                extra = be.cachedExtra;
            }
            // The menu shows 13 sounding levels in all. `soundingState` 1 means the balloon is
            // rising and 3 a partial sounding; any other non-zero state reads as complete. `ago`
            // is whole seconds since launch, so 125 s prints as 2 min 5 s.
            case BALLOON_LAUNCHER -> {
                int levels = be.soundingLevels;
                int all = 13;
                long ago = (level.getGameTime() - be.lastLaunch) / 20;
                if (be.profile.length == 0 || be.soundingState == 0) {
                    lines.add("No sounding yet. Launch a weather balloon.");
                } else {
                    switch (be.soundingState) {
                        case 1 -> {
                            lines.add(String.format(java.util.Locale.ROOT,
                                    "Balloon rising: %.1f km, %d of %d levels received",
                                    be.balloonKm, levels, all));
                            double drift = Math.hypot(be.balloonDriftX, be.balloonDriftZ);
                            // Under 3 blocks of horizontal drift counts as straight up. atan2(x,
                            // −z) gives 0° for drift toward −Z and 90° for drift toward +X; adding
                            // 360 and taking the remainder turns −90° into 270°.
                            lines.add(drift < 3 ? "Climbing straight up over the launcher"
                                    : String.format(java.util.Locale.ROOT, "Drifting %.0f blocks %s of the launcher",
                                    drift, Instruments.compass((Math.toDegrees(Math.atan2(be.balloonDriftX, -be.balloonDriftZ)) + 360) % 360)));
                        }
                        case 3 -> {
                            lines.add(String.format(java.util.Locale.ROOT,
                                    "PARTIAL sounding (%s at %.1f km), %d min %d s ago",
                                    lossText(be.soundingLoss), be.balloonKm, ago / 60, ago % 60));
                            lines.add(String.format(java.util.Locale.ROOT, "%d of %d levels received", levels, all));
                        }
                        default -> lines.add(String.format(java.util.Locale.ROOT,
                                "Sounding from %d min %d s ago (complete, balloon burst at 12 km)", ago / 60, ago % 60));
                    }
                    // The six derived indices (CAPE, CIN, LCL, shear, helicity, PW) are read from
                    // profile[65..70], and only when `usableSounding` allows them.
                    int o = 65;
                    if (be.usableSounding()) {
                        lines.add(String.format(java.util.Locale.ROOT, "CAPE %.0f J/kg, CIN %.0f, LCL %.0f m",
                                be.profile[o], be.profile[o + 1], be.profile[o + 2]));
                        lines.add(String.format(java.util.Locale.ROOT,
                                "0-6 km shear %.0f m/s, helicity %.0f m2/s2, PW %.0f mm",
                                be.profile[o + 3], be.profile[o + 4], be.profile[o + 5]));
                    } else {
                        lines.add("Indices need the sounding up to 6 km.");
                    }
                    // The copy adds three trailing slots holding levels received, sounding state
                    // and balloon height in km.
                    extra = java.util.Arrays.copyOf(be.profile, be.profile.length + 3);
                    extra[be.profile.length] = levels;
                    extra[be.profile.length + 1] = be.soundingState;
                    extra[be.profile.length + 2] = be.balloonKm;
                }
            }
            case CREATIVE_CONTROLLER -> {
                // This only chooses the heading text; the operator and creative checks that
                // actually guard the commands are in `handle`.
                if (sp.isCreative() && level.getServer().getPlayerList().isOp(sp.nameAndId())) {
                    lines.add("Spawn weather near this controller:");
                } else {
                    lines.add("Only operators in creative mode can use this controller.");
                }
            }
            // Plain sensors and any other type show their describe lines.
            default -> lines.addAll(java.util.List.of(Instruments.describe(t, be.values, be.status)));
        }
        sendView(sp, be, open, lines, extra);
    }

    /**
     * Sends a copy of `values`, so later ticks do not change what the payload holds. The payload
     * also carries both history channels and their two labels from `labels`.
     */
    private static void sendView(ServerPlayer sp, InstrumentBlockEntity be, boolean open,
                                 java.util.List<String> lines, float[] extra) {
        String[] labels = labels(be);
        PacketDistributor.sendToPlayer(sp, new InstrumentPayloads.View(be.getBlockPos(), be.type().ordinal(),
                be.status, open, be.values.clone(), lines,
                be.historyOrdered(be.historyA), be.historyOrdered(be.historyB), labels[0], labels[1],
                be.threshold, be.active, extra));
    }

    /**
     * Names the two recorded channels of each sensor type. The data logger names its channels
     * after the sensors picked for them, or "A" and "B" when a channel is empty.
     */
    private static String[] labels(InstrumentBlockEntity be) {
        return switch (be.type()) {
            case THERMOMETER -> new String[]{"Temperature C", "Dewpoint C"};
            case HYGROMETER -> new String[]{"Humidity %", "Dewpoint C"};
            case BAROMETER -> new String[]{"Pressure hPa", "Trend hPa"};
            case VISIBILITY_SENSOR -> new String[]{"Visibility m", ""};
            case HAIL_SENSOR -> new String[]{"Hail cm", "Impacts"};
            case SURGE_GAUGE -> new String[]{"Surge m", "Change m"};
            case TORNADO_PROBE -> new String[]{"Wind m/s", "Max m/s"};
            case ANEMOMETER -> new String[]{"Wind m/s", "Peak gust m/s"};
            case WIND_VANE -> new String[]{"Direction deg", "Speed m/s"};
            case RAIN_GAUGE -> new String[]{"Rate mm/h", "Total mm"};
            case LIGHTNING_DETECTOR -> new String[]{"Flashes/min", "Nearest blocks"};
            case FLOOD_GAUGE -> new String[]{"Water m", "Change m"};
            case SEISMOGRAPH -> new String[]{"Shaking g", "Magnitude"};
            case DOPPLER_RADAR, DUAL_POL_RADAR -> new String[]{"Max dBZ", "Storms"};
            case DATA_LOGGER -> new String[]{
                    be.values[2] < 0 ? "A" : name(InstrumentType.values()[(int) be.values[2]]),
                    be.values[3] < 0 ? "B" : name(InstrumentType.values()[(int) be.values[3]])};
            default -> new String[]{"", ""};
        };
    }

}
