package com.miredor.disasters.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Reads and changes the gameplay config values shown in the World Control panel.
    Every on/off switch is one entry in a single table. */
public final class GameplaySettings {

    // ---- Setting keys ----------------------------------------------------
    // The panel names settings with these strings.

    public static final String PRESET = "preset";
    /**
     * get and set match on these exact strings, so renaming one changes what the panel has to
     * send.
     */
    public static final String STORM_FREQUENCY = "stormFrequency";
    public static final String TORNADO_FREQUENCY = "tornadoFrequency";
    public static final String HURRICANE_FREQUENCY = "hurricaneFrequency";
    public static final String DISASTER_FREQUENCY = "disasterFrequency";
    public static final String STORM_CAP = "stormCap";
    public static final String SKY_EVENTS = "skyEvents";
    public static final String TERRAIN_DAMAGE = "terrainDamage";
    public static final String LEGENDARY_CHANCE = "legendaryChance";
    public static final String FLOOD_SIZE = "floodSize";
    public static final String LEGENDARY_DESTRUCTION = "legendaryDestruction";
    public static final String DEFLECTOR_RADIUS = "deflectorRadius";
    public static final String APEX_DEFLECTOR_RADIUS = "apexDeflectorRadius";
    public static final String STORM_SPAWN_MODE = "stormSpawnMode";
    public static final String ALL_DISASTERS = "allDisasters";

    /** Prefix that marks an on/off switch setting, e.g. {@code on:thunderstorms}. */
    private static final String SWITCH_PREFIX = "on:";

    /** One on/off switch, backing a single config boolean. */
    private record Switch(String label, boolean disaster, BooleanSupplier get, Consumer<Boolean> set) {}

    /**
     * A LinkedHashMap keeps registration order, so disasterSwitches() and the bulk flip follow the
     * order of the static block below. Keys are bare names; the "on:" prefix is stripped before
     * lookup.
     */
    private static final Map<String, Switch> SWITCHES = new LinkedHashMap<>();

    /** The firenado chance to restore next time it is switched on. Stays 0
        until firenadoes are first switched off; until then switching on uses
        the config default. */
    private static double rememberedFirenadoChance;

    static {
        DDConfig.Server s = DDConfig.SERVER;
        disaster("thunderstorms", "Thunderstorms", s.thunderstorms.enabled);
        disaster("hail", "Hail", s.hailstorms.enabled);
        disaster("straightLineWinds", "Straight-line winds", s.straightLineWinds.enabled);
        disaster("downbursts", "Downbursts", s.downbursts.enabled);
        disaster("lightning", "Lightning", s.lightning);
        disaster("tornadoes", "Tornadoes", s.tornadoes);
        disaster("legendaryTornadoes", "Legendary tornadoes", s.legendaryTornadoes);
        // Firenadoes have no boolean of their own: the switch counts as on while the chance is
        // above 0. For example, with the chance at 0.15, switching off remembers 0.15 and sets 0,
        // and switching on sets it back to 0.15. Switching on while the chance is already above 0
        // leaves it unchanged.
        SWITCHES.put("firenadoes", new Switch("Firenadoes", true,
                () -> s.firenadoChance.get() > 0,
                on -> {
                    if (on) {
                        // Switching on restores the chance that was on before.
                        if (s.firenadoChance.get() <= 0) {
                            s.firenadoChance.set(
                                    rememberedFirenadoChance > 0 ? rememberedFirenadoChance : s.firenadoChance.getDefault());
                        }
                    } else if (s.firenadoChance.get() > 0) {
                        // The chance must be remembered before it is zeroed, or the stored value
                        // would be 0 and the next switch-on would fall back to the default.
                        rememberedFirenadoChance = s.firenadoChance.get();
                        s.firenadoChance.set(0.0);
                    }
                }));
        disaster("hurricanes", "Hurricanes", s.hurricanes);
        disaster("stormSurge", "Storm surge", s.stormSurge);
        disaster("blizzards", "Blizzards", s.blizzards.enabled);
        disaster("sandstorms", "Sandstorms", s.sandstorms.enabled);
        disaster("heatwaves", "Heatwaves", s.heatwaves.enabled);
        disaster("droughts", "Droughts", s.droughts.enabled);
        disaster("flashFloods", "Flash floods", s.flashFloods.enabled);
        disaster("riverFloods", "River floods", s.riverFloods.enabled);
        disaster("wildfires", "Wildfires", s.wildfires.enabled);
        disaster("earthquakes", "Earthquakes", s.earthquakes.enabled);
        disaster("landslides", "Landslides", s.landslides.enabled);
        disaster("tsunamis", "Tsunamis", s.tsunamis.enabled);
        disaster("solarEclipse", "Solar eclipses", s.solarEclipse);
        disaster("bloodMoon", "Blood moons", s.bloodMoon);
        disaster("auroraTempest", "Aurora tempests", s.auroraTempest);
        sw("entityForces", "Wind moves players and mobs", s.entityForces);
        sw("tsunamiDrawback", "Sea draws back before a tsunami", s.tsunamiDrawback);
        sw("hotAirBalloonNeedsFuel", "Balloon burners need fuel", s.hotAirBalloonNeedsFuel);
        sw("summonedStormsChase", "Summoned storms chase you", s.summonedStormsChase);
    }

    /**
     * Marked as a disaster, so disasterSwitches() lists it and ALL_DISASTERS flips it.
     */
    private static void disaster(String name, String label, ModConfigSpec.BooleanValue value) {
        SWITCHES.put(name, new Switch(label, true, value::get, value::set));
    }

    /**
     * Not a disaster: ALL_DISASTERS leaves these alone and disasterSwitches() omits them.
     */
    private static void sw(String name, String label, ModConfigSpec.BooleanValue value) {
        SWITCHES.put(name, new Switch(label, false, value::get, value::set));
    }

    /** The setting name for an on/off switch. */
    public static String on(String name) {
        return SWITCH_PREFIX + name;
    }

    /** Names of every disaster-type switch, for bulk panels. */
    public static List<String> disasterSwitches() {
        // Includes firenadoes, which is registered directly rather than through disaster().
        return SWITCHES.entrySet().stream().filter(e -> e.getValue().disaster()).map(Map.Entry::getKey).toList();
    }

    private GameplaySettings() {}

    /** Whether {@code player} may change these settings: the world's owner in singleplayer, or a
     *  server operator. */
    public static boolean mayChange(ServerPlayer p) {
        // Either check is enough on its own.
        return p.level().getServer().isSingleplayerOwner(p.nameAndId())
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    // ---- Reading ---------------------------------------------------------

    /** The current value of a setting, for showing it on the panel. Booleans
        read as 0/1. */
    public static double get(String key) {
        DDConfig.Server s = DDConfig.SERVER;
        if (key.startsWith(SWITCH_PREFIX)) {
            Switch sw = SWITCHES.get(key.substring(SWITCH_PREFIX.length()));
            // An unknown switch name reads as 0 rather than failing.
            return sw != null && sw.get().getAsBoolean() ? 1 : 0;
        }
        return switch (key) {
            case STORM_FREQUENCY -> s.stormFrequency.get();
            case TORNADO_FREQUENCY -> s.tornadoFrequency.get();
            case HURRICANE_FREQUENCY -> s.hurricaneFrequency.get();
            /* Average of the disaster-family frequencies shown as one row in
               the World Control panel. */
            case DISASTER_FREQUENCY -> {
                double sum = 0;
                DDConfig.Disaster[] all = GameplayPreset.disasters();
                for (DDConfig.Disaster d : all)
                    sum += d.frequency.get();
                // Example: frequencies 1.0, 2.0 and 3.0 read as 2.0. After a set, every family
                // holds the same value, so this returns it exactly. An empty disasters() array
                // would give 0/0, which is NaN.
                yield sum / all.length;
            }
            case STORM_CAP -> s.maxStormsNearPlayers.get();
            /* The three sky-event chances differ in scale. Divide each by its
               own default ({@link GameplaySettings#ECLIPSE_CHANCE} and peers)
               and average them, so the row reads 1.0x at defaults. */
            case SKY_EVENTS -> (s.eclipseChance.get() / ECLIPSE_CHANCE
                    + s.bloodMoonChance.get() / BLOOD_MOON_CHANCE
                    + s.auroraChance.get() / AURORA_CHANCE) / 3.0;
            case TERRAIN_DAMAGE -> s.terrainDamage.get() ? 1 : 0;
            case LEGENDARY_CHANCE -> s.legendaryChance.get();
            case FLOOD_SIZE -> s.floodSize.get();
            case LEGENDARY_DESTRUCTION -> s.legendaryDestruction.get();
            case DEFLECTOR_RADIUS -> s.deflectorRadius.get();
            case APEX_DEFLECTOR_RADIUS -> s.apexDeflectorRadius.get();
            // The panel value is the ordinal, and set() indexes values() with it, so the enum's
            // constant order is the panel's numbering.
            case STORM_SPAWN_MODE -> s.stormSpawnMode.get().ordinal();
            // PRESET, ALL_DISASTERS and unknown keys all read as 0.
            default -> 0;
        };
    }

    // ---- Writing ---------------------------------------------------------

    /** Applies one change from the panel and saves the config. Only the
        world's host or a server operator is allowed to do it. */
    public static void apply(ServerPlayer p, String key, double value) {
        // The permission check comes first, so a refused player changes and saves nothing.
        if (!mayChange(p)) {
            p.sendOverlayMessage(Component.literal("Only the world's host or a server operator can change Dynamic Disasters gameplay settings.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // NaN and infinities are refused rather than clamped into a slider value.
        if (!Double.isFinite(value)) return;
        // Null means an unknown key or an out-of-range preset. In that case nothing is saved and
        // no message is sent.
        String done = set(key, value);
        if (done != null) {
            // set() never saves, so each accepted change is saved here once.
            DDConfig.SERVER_SPEC.save();
            p.sendOverlayMessage(Component.literal(done).withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Math.max and Math.min return NaN for NaN input, so NaN passes through unclamped. apply()
     * drops non-finite values before calling set().
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Sets one config value from a number and returns a message saying what
        changed, or null for an unknown setting. Does not save the config on
        its own. */
    public static String set(String key, double value) {
        DDConfig.Server s = DDConfig.SERVER;
        if (key.startsWith(SWITCH_PREFIX)) {
            Switch sw = SWITCHES.get(key.substring(SWITCH_PREFIX.length()));
            if (sw == null) return null;
            // Above 0.5 means on, so 1 is on while 0 and 0.5 are off.
            sw.set().accept(value > 0.5);
            return sw.label() + ": " + (value > 0.5 ? "on" : "off");
        }
        switch (key) {
            case ALL_DISASTERS -> {
                // One flip for every disaster switch.
                for (Switch sw : SWITCHES.values()) if (sw.disaster()) sw.set().accept(value > 0.5);
                return value > 0.5 ? "Every disaster is on" : "Every disaster is off";
            }
            case STORM_FREQUENCY -> {
                // Storms cap at 10x, while tornadoes, hurricanes and other disasters allow up to
                // 20x.
                s.stormFrequency.set(clamp(value, 0.0, 10.0));
                return String.format(Locale.ROOT, "Storm frequency: %.1fx", s.stormFrequency.get());
            }
            case TORNADO_FREQUENCY -> {
                s.tornadoFrequency.set(clamp(value, 0.0, 20.0));
                return String.format(Locale.ROOT, "Tornado frequency: %.1fx", s.tornadoFrequency.get());
            }
            case HURRICANE_FREQUENCY -> {
                s.hurricaneFrequency.set(clamp(value, 0.0, 20.0));
                return String.format(Locale.ROOT, "Hurricane frequency: %.1fx", s.hurricaneFrequency.get());
            }
            case DISASTER_FREQUENCY -> {
                // One slider sets the frequency of every disaster family.
                double f = clamp(value, 0.0, 20.0);
                for (DDConfig.Disaster d : GameplayPreset.disasters()) d.frequency.set(f);
                return String.format(Locale.ROOT, "Other disasters: %.1fx", f);
            }
            case STORM_CAP -> {
                // Math.round gives a long, which clamp widens to double before the int cast.
                // Example: 3.6 stores 4 and 100 stores 64.
                s.maxStormsNearPlayers.set((int) clamp(Math.round(value), 0, 64));
                return "Storm cap: " + s.maxStormsNearPlayers.get() + " near each player";
            }
            case SKY_EVENTS -> {
                // One slider over the three rare sky events, scaled around
                // their defaults.
                double f = clamp(value, 0.0, 25.0);
                // Each chance is capped at 1.0 on its own. At 25x, eclipse becomes 0.5, Blood Moon
                // exactly 1.0 and aurora 0.75. Capping only happens above 25x for Blood Moon, so
                // get() returns the factor that was set.
                s.eclipseChance.set(clamp(ECLIPSE_CHANCE * f, 0.0, 1.0));
                s.bloodMoonChance.set(clamp(BLOOD_MOON_CHANCE * f, 0.0, 1.0));
                s.auroraChance.set(clamp(AURORA_CHANCE * f, 0.0, 1.0));
                return String.format(Locale.ROOT, "Eclipses, Blood Moons and auroras: %.1fx", f);
            }
            case TERRAIN_DAMAGE -> {
                s.terrainDamage.set(value > 0.5);
                return "Storms break blocks: " + (s.terrainDamage.get() ? "on" : "off");
            }
            case PRESET -> {
                GameplayPreset[] all = GameplayPreset.values();
                int i = (int) Math.round(value);
                // Unlike the spawn mode, an out-of-range preset is refused rather than clamped, so
                // apply() saves nothing.
                if (i < 0 || i >= all.length) return null;
                all[i].apply();
                // The enum name is lowercased and its underscores become spaces.
                return "Gameplay preset: " + all[i].name().toLowerCase(Locale.ROOT).replace('_', ' ');
            }
            case STORM_SPAWN_MODE -> {
                StormSpawnMode[] all = StormSpawnMode.values();
                // Out-of-range values pick the nearest end: -3 gives the first mode and 99 the
                // last.
                StormSpawnMode mode = all[(int) clamp(Math.round(value), 0, all.length - 1)];
                s.stormSpawnMode.set(mode);
                return "New storms: " + mode.label() + " (they " + mode.what() + ")";
            }
            case LEGENDARY_CHANCE -> {
                s.legendaryChance.set(clamp(value, 0.0, 1.0));
                // The 0–1 chance shows as a percent: 0.25 reads "25%". Destruction goes up to 2.0,
                // shown as 200%.
                return String.format(Locale.ROOT, "Legendary tornado chance: %.0f%%",
                        s.legendaryChance.get() * 100);
            }
            case LEGENDARY_DESTRUCTION -> {
                s.legendaryDestruction.set(clamp(value, 0.0, 2.0));
                return String.format(Locale.ROOT, "Legendary destruction: %.0f%%",
                        s.legendaryDestruction.get() * 100);
            }
            case FLOOD_SIZE -> {
                // Floods can shrink to a quarter size but never to zero.
                s.floodSize.set(clamp(value, 0.25, 4.0));
                return String.format(Locale.ROOT, "Flood size: %.2fx", s.floodSize.get());
            }
            case DEFLECTOR_RADIUS -> {
                // Rounded to whole blocks and kept in 16–512. The Stormward Aegis below allows up
                // to 768.
                s.deflectorRadius.set(clamp(Math.round(value), 16, 512));
                return String.format(Locale.ROOT, "Tornado Deflector reach: %.0f blocks", s.deflectorRadius.get());
            }
            case APEX_DEFLECTOR_RADIUS -> {
                s.apexDeflectorRadius.set(clamp(Math.round(value), 16, 768));
                return String.format(Locale.ROOT, "Stormward Aegis reach: %.0f blocks", s.apexDeflectorRadius.get());
            }
            default -> {
                return null;
            }
        }
    }

    // ---- Shared defaults -------------------------------------------------

    /** Default chance that a solar eclipse darkens a day. Matches the value
        "sky events" stands at before anyone touches it. */
    public static final double ECLIPSE_CHANCE = 0.02;

    /** Default chance that a Blood Moon rises on a full moon. */
    public static final double BLOOD_MOON_CHANCE = 0.04;

    /** Default chance that an aurora tempest rages on a clear night. */
    public static final double AURORA_CHANCE = 0.03;
}
