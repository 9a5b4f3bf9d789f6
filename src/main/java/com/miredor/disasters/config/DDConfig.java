/*
 * Declares the mod's settings as two NeoForge ModConfigSpec trees: one for server gameplay and one
 * for client graphics, sound and accessibility. Each tree is built once in its own static
 * initializer. A fresh Builder goes to the Server or Client constructor, which defines every entry
 * in order under pushed sections, and only then is build() called to produce the finished spec.
 * The nested Disaster type is a reusable block of six entries; the Server constructor creates one
 * per disaster, each under its own subsection. Other code reads values through the public handle
 * fields of SERVER and CLIENT.
 */
package com.miredor.disasters.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All configuration: the server spec and a client-only spec
 * (graphics quality, audio, accessibility).
 */
public final class DDConfig {

    // ==================== enums ====================

    public enum DebrisMode { SETTLE, DROPS, VANISH }

    /**
     * Only picks the word used for a mature tropical cyclone, through cycloneNames (default
     * HURRICANE); defineEnum stores the constant by name, so a renamed constant no longer matches
     * files that hold the old name.
     */
    public enum CycloneNames { HURRICANE, TYPHOON, CYCLONE }

    // ==================== server spec ====================

    public static final ModConfigSpec SERVER_SPEC;
    /**
     * Handle holder for every server value; the static block below assigns it together with
     * SERVER_SPEC, so both exist as soon as the class is initialised.
     */
    public static final Server SERVER;

    static {
        // Every entry must be defined on this builder before build() is called, so the Server
        // constructor runs first and build() second; swapping the two would produce a spec without
        // the server entries.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        SERVER = new Server(b);
        SERVER_SPEC = b.build();
    }

    /**
     * Defines seven sections in this order: general, tornadoes, damage, hurricanes, disasters,
     * events and instruments. The field groups below follow those sections, except that the
     * legendary-tornado fields live inside the tornadoes section. The constructor assigns each
     * field exactly once, which is why every field can be final.
     */
    public static final class Server {
        // ---- general weather simulation ----
        public final ModConfigSpec.BooleanValue localWeather;
        /**
         * Holds dimension ids as strings; the element validator checks only that each entry is a
         * String, so a misspelt id passes the spec as written. The supplier gives the overworld id
         * as the starting value of a newly added entry.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> dimensions;
        public final ModConfigSpec.IntValue simulationRadius;
        public final ModConfigSpec.IntValue maxActiveSystems;
        public final ModConfigSpec.IntValue maxStormsNearPlayers;
        public final ModConfigSpec.DoubleValue stormFrequency;
        public final ModConfigSpec.IntValue minSpawnDistance;
        public final ModConfigSpec.EnumValue<StormSpawnMode> stormSpawnMode;
        public final ModConfigSpec.BooleanValue summonedStormsChase;
        /**
         * With the default of 8 days per season, the four seasons named in the entry text make a
         * full cycle of 32 Minecraft days. At the upper bound of 365, a cycle is 1460 days.
         */
        public final ModConfigSpec.IntValue seasonLengthDays;
        public final ModConfigSpec.BooleanValue lightning;
        public final ModConfigSpec.DoubleValue stormSizeScale;
        public final ModConfigSpec.DoubleValue stormSpeedScale;

        // ---- tornadoes ----
        public final ModConfigSpec.BooleanValue tornadoes;
        /**
         * Stored under the key "frequency" in the tornadoes section, so its path is
         * tornadoes.frequency. hurricanes.frequency and each Disaster's frequency share the same
         * leaf name and are kept apart only by their sections.
         */
        public final ModConfigSpec.DoubleValue tornadoFrequency;
        public final ModConfigSpec.IntValue maxSimultaneousTornadoes;
        /**
         * Six default numbers, one per rating from EF0 to EF5; the validator accepts any Number,
         * and a newly added entry starts at 1.0.
         */
        public final ModConfigSpec.ConfigValue<List<? extends Double>> efWeights;
        public final ModConfigSpec.IntValue maxEF;
        public final ModConfigSpec.DoubleValue tornadoSizeScale;
        public final ModConfigSpec.DoubleValue tornadoSpeedScale;
        public final ModConfigSpec.DoubleValue tornadoLifetimeScale;
        /**
         * Like the other per-event chance fields in this group, this one is bounded to 0..1;
         * firenadoChance is the exception, running up to 5.0 because it is a rate per minute.
         */
        public final ModConfigSpec.DoubleValue multiVortexChance;
        public final ModConfigSpec.DoubleValue satelliteChance;
        public final ModConfigSpec.DoubleValue simultaneousChance;
        public final ModConfigSpec.DoubleValue anticyclonicChance;
        public final ModConfigSpec.DoubleValue cyclicSupercellChance;
        public final ModConfigSpec.DoubleValue landspoutChance;
        public final ModConfigSpec.DoubleValue waterspoutChance;
        public final ModConfigSpec.DoubleValue waterspoutOnshoreChance;
        public final ModConfigSpec.DoubleValue qlcsTornadoChance;
        public final ModConfigSpec.DoubleValue firenadoChance;

        // ---- legendary tornadoes ----
        public final ModConfigSpec.BooleanValue legendaryTornadoes;
        /**
         * Both legendary settings are defined while the tornadoes section is still pushed, so in
         * the file they sit under tornadoes and not under a section of their own.
         */
        public final ModConfigSpec.DoubleValue legendaryChance;

        // ---- damage & debris ----
        public final ModConfigSpec.BooleanValue terrainDamage;
        /**
         * Its file key is "opsPerTick", not the field name, so searching the file for the field
         * name finds nothing.
         */
        public final ModConfigSpec.IntValue damageOpsPerTick;
        public final ModConfigSpec.BooleanValue groundScouring;
        public final ModConfigSpec.IntValue maxScourDepth;
        public final ModConfigSpec.DoubleValue blockResistanceScale;
        /**
         * Holds one of the three DebrisMode constants (SETTLE, DROPS, VANISH), chosen for
         * torn-loose blocks when their flight ends; the default is SETTLE.
         */
        public final ModConfigSpec.EnumValue<DebrisMode> debrisMode;
        public final ModConfigSpec.IntValue maxPhysicalDebris;
        /**
         * Measured in game ticks: the default of 400 is 20 seconds at Minecraft's normal 20 ticks
         * per second, and the range of 40 to 6000 spans 2 seconds to 5 minutes.
         */
        public final ModConfigSpec.IntValue debrisLifetimeTicks;
        public final ModConfigSpec.BooleanValue entityForces;
        public final ModConfigSpec.DoubleValue entityForceScale;
        public final ModConfigSpec.DoubleValue debrisImpactDamage;
        /**
         * These protection flags each switch off one class of block damage, and each is defined
         * independently of the others; the texts of alwaysBreakableBlocks and protectedBlocks
         * describe how they combine with the id lists below.
         */
        public final ModConfigSpec.BooleanValue protectContainers;
        public final ModConfigSpec.BooleanValue protectBlockEntities;
        public final ModConfigSpec.BooleanValue protectValuableBlocks;
        public final ModConfigSpec.IntValue protectSpawnRadius;
        public final ModConfigSpec.BooleanValue protectVillages;
        public final ModConfigSpec.BooleanValue protectPlayerBuilds;
        public final ModConfigSpec.ConfigValue<List<? extends String>> protectedBlocks;
        public final ModConfigSpec.ConfigValue<List<? extends String>> alwaysBreakableBlocks;
        /**
         * Each entry is one string holding a dimension id and four coordinates. The spec checks
         * only that an entry is a String, so the five-part box format is not validated in this
         * class.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> protectedAreas;
        /**
         * Both deflector radii are doubles with a floor of 16; the Aegis default of 160 and
         * ceiling of 768 sit above the ordinary deflector's 96 and 512.
         */
        public final ModConfigSpec.DoubleValue deflectorRadius;
        public final ModConfigSpec.DoubleValue apexDeflectorRadius;
        public final ModConfigSpec.BooleanValue hotAirBalloonNeedsFuel;
        public final ModConfigSpec.DoubleValue legendaryDestruction;

        // ---- hurricanes ----
        public final ModConfigSpec.BooleanValue hurricanes;
        public final ModConfigSpec.DoubleValue hurricaneFrequency;
        public final ModConfigSpec.IntValue maxHurricaneCategory;
        public final ModConfigSpec.EnumValue<CycloneNames> cycloneNames;
        public final ModConfigSpec.BooleanValue stormSurge;
        public final ModConfigSpec.DoubleValue surgeScale;
        public final ModConfigSpec.BooleanValue eyewallReplacement;
        public final ModConfigSpec.DoubleValue rapidIntensificationChance;
        public final ModConfigSpec.BooleanValue hurricaneDebris;

        // ---- other disasters ----
        public final Disaster thunderstorms;
        public final Disaster hailstorms;
        public final Disaster straightLineWinds;
        public final Disaster downbursts;
        public final Disaster blizzards;
        public final Disaster sandstorms;
        public final Disaster heatwaves;
        public final Disaster droughts;
        public final Disaster flashFloods;
        public final Disaster riverFloods;
        public final Disaster wildfires;
        public final Disaster earthquakes;
        public final Disaster landslides;
        public final Disaster tsunamis;
        /**
         * maxFireBlocks and maxFloodOpsPerTick are plain values in the disasters section, defined
         * after all the Disaster subsections have been popped.
         */
        public final ModConfigSpec.IntValue maxFireBlocks;
        public final ModConfigSpec.IntValue maxFloodOpsPerTick;
        public final ModConfigSpec.BooleanValue realFloodWater;
        public final ModConfigSpec.DoubleValue floodAirLoss;
        public final ModConfigSpec.DoubleValue floodSwimSpeed;
        public final ModConfigSpec.DoubleValue floodSize;
        public final ModConfigSpec.BooleanValue tsunamiDrawback;

        // ---- events ----
        public final ModConfigSpec.BooleanValue solarEclipse;
        public final ModConfigSpec.BooleanValue bloodMoon;
        public final ModConfigSpec.BooleanValue auroraTempest;
        public final ModConfigSpec.DoubleValue eclipseChance;
        public final ModConfigSpec.DoubleValue bloodMoonChance;
        public final ModConfigSpec.DoubleValue auroraChance;
        public final ModConfigSpec.IntValue eventMobCap;
        public final ModConfigSpec.DoubleValue eventMobDifficulty;
        public final ModConfigSpec.BooleanValue eventMobsGriefing;
        public final ModConfigSpec.BooleanValue electronicsInterference;
        public final ModConfigSpec.IntValue interferenceSeconds;

        // ---- instruments ----
        public final ModConfigSpec.DoubleValue instrumentRangeScale;
        public final ModConfigSpec.IntValue instrumentUpdateTicks;
        public final ModConfigSpec.IntValue radarRange;
        public final ModConfigSpec.IntValue advancedRadarRange;
        public final ModConfigSpec.IntValue sirenRange;
        public final ModConfigSpec.DoubleValue warningWindThreshold;
        public final ModConfigSpec.DoubleValue watchRiskThreshold;
        public final ModConfigSpec.IntValue networkBudgetKbPerSecond;

        /**
         * Defines entries in the order they appear in the file. Each push opens a section and its
         * matching pop closes it; a missing pop would nest every later section inside the one left
         * open. A comment call attaches only to the next define or push, so entries written
         * without one, such as sizeScale under tornadoes, get no text of their own.
         */
        Server(ModConfigSpec.Builder b) {
            b.comment("General weather simulation").push("general");
            localWeather = b.comment("Rain falls only under the simulated storms (Minecraft's world-wide rain cycle is replaced). /weather still works as a world-wide overlay.")
                    .define("localWeather", true);
            // The first list is the default contents; the supplier gives the starting value for an
            // added entry; the predicate checks each element when the file is read.
            dimensions = b.comment("Dimensions with simulated weather.")
                    .defineList("dimensions", List.of("minecraft:overworld"), () -> "minecraft:overworld", o -> o instanceof String);
            simulationRadius = b.comment("Weather systems are simulated within this many blocks of a player (cheaply: no chunks are loaded).")
                    .defineInRange("simulationRadius", 4000, 1000, 16000);
            maxActiveSystems = b.comment("Most weather systems alive at once in one dimension.")
                    .defineInRange("maxActiveSystems", 24, 1, 128);
            // The range starts at 0 rather than 1 so that storm formation can be switched off
            // entirely by the cap alone.
            maxStormsNearPlayers = b.comment("Storm cap: most storms (thunderstorms, rain systems, squall lines, blizzards, sandstorms, cyclones) within reach of one player at once. A squall line counts once; fair-weather clouds do not count. 0 = no new storms form.")
                    .defineInRange("maxStormsNearPlayers", 5, 0, 64);
            stormFrequency = b.comment("How often storms form compared with the default.")
                    .defineInRange("stormFrequency", 1.0, 0.0, 10.0);
            minSpawnDistance = b.comment("New storms form at least this far from every player, so they travel in instead of appearing overhead.")
                    .defineInRange("minSpawnDistance", 700, 0, 4000);
            // The concatenated pieces form one comment string for the single stormSpawnMode entry;
            // the default is NATURAL.
            stormSpawnMode = b.comment("Where new storms form and where they go. NATURAL: far away,"
                        + " upstream, travelling with the wind (they may pass over you or miss you)."
                        + " AROUND_PLAYERS: all round players and closer, a few hundred blocks out in"
                        + " any direction, travelling with the wind. CHASE_PLAYERS: as NATURAL, but"
                        + " every storm steers for the nearest player so that it (and its tornado)"
                        + " passes right over them, carries on for half a minute and turns back round.")
                    .defineEnum("stormSpawnMode", StormSpawnMode.NATURAL);
            summonedStormsChase = b.comment("Tornadoes and storms summoned with /disasters spawn head for the"
                        + " player who summoned them and chase them (as /disasters chase does). Off: they"
                        + " travel with the wind from where they were put.")
                    .define("summonedStormsChase", false);
            seasonLengthDays = b.comment("Minecraft days per season (spring: severe storms, summer: heat, autumn: hurricanes, winter: blizzards). 0 = no seasons.")
                    .defineInRange("seasonLengthDays", 8, 0, 365);
            lightning = b.comment("Storms strike lightning (it can start fires where fire spread is on).")
                    .define("lightning", true);
            stormSizeScale = b.comment("Size of storm systems compared with the default.")
                    .defineInRange("stormSizeScale", 1.0, 0.25, 4.0);
            stormSpeedScale = b.comment("Travel speed of storm systems compared with the default.")
                    .defineInRange("stormSpeedScale", 1.0, 0.1, 5.0);
        // Closes the general section. Without this pop, tornadoes would become a subsection of
        // general and every path after it would change.
        b.pop();

            // This comment attaches to the tornadoes section itself, not to the enabled entry
            // defined next.
            b.comment("Tornadoes. EF ratings are estimated from the damage a tornado actually does, not from its width.").push("tornadoes");
            // Key "enabled" inside the tornadoes section, giving tornadoes.enabled;
            // hurricanes.enabled and each Disaster's enabled use the same leaf name.
            tornadoes = b.define("enabled", true);
            tornadoFrequency = b.comment("How often tornadic storms produce tornadoes compared with the default.")
                    .defineInRange("frequency", 1.0, 0.0, 20.0);
            maxSimultaneousTornadoes = b.defineInRange("maxSimultaneous", 4, 0, 16);
            // Read as relative weights, the defaults sum to 99.4, so EF0 gets 50/99.4, about 50.3
            // percent, and EF5 gets 0.4/99.4, about 0.4 percent.
            efWeights = b.comment("Relative chance of a tornado's peak intensity falling in EF0..EF5 (real-world-like rarity by default).")
                    .defineList("efWeights", List.of(50.0, 30.0, 12.0, 5.0, 2.0, 0.4), () -> 1.0, o -> o instanceof Number);
            // The range 0..5 matches the six EF0..EF5 ratings that efWeights covers.
            maxEF = b.comment("Strongest possible tornado (0..5).").defineInRange("maxEF", 5, 0, 5);
            tornadoSizeScale = b.defineInRange("sizeScale", 1.0, 0.25, 4.0);
            tornadoSpeedScale = b.defineInRange("speedScale", 1.0, 0.1, 5.0);
            tornadoLifetimeScale = b.defineInRange("lifetimeScale", 1.0, 0.1, 10.0);
            multiVortexChance = b.comment("Chance that a strong tornado develops orbiting subvortices.").defineInRange("multiVortexChance", 0.12, 0.0, 1.0);
            satelliteChance = b.comment("Chance that a strong tornado is accompanied by a satellite tornado.").defineInRange("satelliteChance", 0.04, 0.0, 1.0);
            simultaneousChance = b.comment("Chance that a tornadic storm complex produces a second, separate tornado at the same time.").defineInRange("simultaneousChance", 0.05, 0.0, 1.0);
            anticyclonicChance = b.comment("Chance that a tornado spins the 'wrong' way (clockwise).").defineInRange("anticyclonicChance", 0.015, 0.0, 1.0);
            cyclicSupercellChance = b.comment("Chance that a supercell is cyclic and produces successive tornadoes along its track.").defineInRange("cyclicSupercellChance", 0.15, 0.0, 1.0);
            landspoutChance = b.comment("Chance that a growing cumulus over flat dry land spins up a weak landspout.").defineInRange("landspoutChance", 0.03, 0.0, 1.0);
            waterspoutChance = b.comment("Chance that a shower over water produces a waterspout.").defineInRange("waterspoutChance", 0.06, 0.0, 1.0);
            waterspoutOnshoreChance = b.comment("Chance that a waterspout keeps going when it moves onshore (otherwise it dies at the coast).").defineInRange("waterspoutOnshoreChance", 0.25, 0.0, 1.0);
            qlcsTornadoChance = b.comment("Chance per squall-line segment of a brief embedded tornado.").defineInRange("qlcsTornadoChance", 0.04, 0.0, 1.0);
            // Unlike the chances above, this is a rate per minute with a ceiling of 5.0, so values
            // above 1 are allowed.
            firenadoChance = b.comment("Chance per minute that a large, intense wildfire spins up a fire whirl (firenado) over its front (0 = never). Wildfires must be enabled.")
                    .defineInRange("firenadoChance", 0.3, 0.0, 5.0);
            legendaryTornadoes = b.comment("Legendary tornadoes: rare named monsters after famous real tornadoes (El Reno, Bridge Creek-Moore, Jarrell, Joplin, the Pilger twins, Tri-State). Off: they never form naturally (the spawn command still works).")
                    .define("legendaryTornadoes", true);
            legendaryChance = b.comment("Chance that one of the strongest supercell tornadoes (EF4-EF5 potential) becomes a legendary tornado that fits the land and the storm (0 = never).")
                    .defineInRange("legendaryChance", 0.05, 0.0, 1.0);
        b.pop();

            // Opens the damage section; every block-protection setting and both deflector radii
            // are defined under it.
            b.comment("Wind damage, debris and wind forces on entities").push("damage");
            terrainDamage = b.comment("Wind may break and move blocks. Storms still look and sound the same when this is off.").define("terrainDamage", true);
            damageOpsPerTick = b.comment("Most block-damage checks per tick for all storms together (performance budget).")
                    .defineInRange("opsPerTick", 96, 0, 2048);
            groundScouring = b.comment("Violent tornadoes tear up grass and dirt in irregular patches.").define("groundScouring", true);
            maxScourDepth = b.comment("Deepest ground gouge in blocks (only reached by exceptional tornadoes).").defineInRange("maxScourDepth", 2, 0, 4);
            // A multiplier on block wind resistance: 2 doubles what every block withstands and
            // 0.25 quarters it; the default of 1.0 leaves it unchanged.
            blockResistanceScale = b.comment("Multiplier on how much wind every block withstands (2 = blocks are twice as tough).")
                    .defineInRange("blockResistanceScale", 1.0, 0.25, 10.0);
            debrisMode = b.comment("What happens to blocks torn loose when their flight ends: SETTLE as blocks, become DROPS, or VANISH.")
                    .defineEnum("debrisMode", DebrisMode.SETTLE);
            maxPhysicalDebris = b.comment("Most flying block entities with collision at once (more fragments are shown as cheap visuals).")
                    .defineInRange("maxPhysicalDebris", 40, 0, 512);
            debrisLifetimeTicks = b.defineInRange("debrisLifetimeTicks", 400, 40, 6000);
            entityForces = b.comment("Wind pushes and lifts players, mobs, items, falling blocks and projectiles that are exposed.").define("entityForces", true);
            entityForceScale = b.defineInRange("entityForceScale", 1.0, 0.0, 5.0);
            debrisImpactDamage = b.comment("Damage multiplier for flying debris hitting entities.").defineInRange("debrisImpactDamage", 1.0, 0.0, 10.0);
            protectContainers = b.comment("Never break chests, barrels, shulker boxes and other containers.").define("protectContainers", true);
            protectBlockEntities = b.comment("Never break any block with a block entity (signs, furnaces, beds...).").define("protectBlockEntities", true);
            protectValuableBlocks = b.comment("Never break ore, mineral and precious blocks (diamond blocks, beacons...).").define("protectValuableBlocks", true);
            protectSpawnRadius = b.comment("No block damage within this many blocks of the world spawn.").defineInRange("protectSpawnRadius", 0, 0, 10000);
            protectVillages = b.comment("No block damage inside villages (near a bell or village meeting point).").define("protectVillages", false);
            protectPlayerBuilds = b.comment("No block damage to blocks that players placed (tracked per chunk while this mod is installed).").define("protectPlayerBuilds", false);
            // The default list protects the beds tag; an entry that starts with # names a tag, and
            // any other entry names a block id.
            protectedBlocks = b.comment("Extra block ids or #tags that are never broken.")
                    .defineList("protectedBlocks", List.of("#minecraft:beds"), () -> "", o -> o instanceof String);
            alwaysBreakableBlocks = b.comment("Block ids or #tags that are always breakable, even if another rule protects them.")
                    .defineList("alwaysBreakableBlocks", List.of(), () -> "", o -> o instanceof String);
            protectedAreas = b.comment("Protected boxes \"dimension x1 z1 x2 z2\" (no block damage inside), e.g. \"minecraft:overworld -100 -100 100 100\".")
                    .defineList("protectedAreas", List.of(), () -> "", o -> o instanceof String);
            deflectorRadius = b.comment("Radius in blocks of the Tornado Deflector, which turns away every tornado except the legendary ones.")
                    .defineInRange("deflectorRadius", 96.0, 16.0, 512.0);
            apexDeflectorRadius = b.comment("Radius in blocks of the Stormward Aegis (the endgame deflector), which turns away every tornado including the legendary ones.")
                    .defineInRange("apexDeflectorRadius", 160.0, 16.0, 768.0);
            hotAirBalloonNeedsFuel = b.comment("The burner of a hot air balloon burns fuel (coal, charcoal, blaze rods, coal blocks added to the balloon). Off: it fires without fuel.")
                    .define("hotAirBalloonNeedsFuel", true);
            // A double from 0 to 2 where 1 is normal, 0 means no extra allowance over an ordinary
            // tornado, and 2 doubles the ceiling.
            legendaryDestruction = b.comment("How destructive legendary tornadoes are: they get many more damage checks than ordinary tornadoes and tear through what they hit, as much as your processor allows (the extra work grows with its threads and backs off whenever the server's tick time rises). 0 = no more than an ordinary tornado, 1 = normal, 2 = twice the ceiling.")
                    .defineInRange("legendaryDestruction", 1.0, 0.0, 2.0);
        b.pop();

            // Opens the hurricanes section; several entries below, such as frequency, surgeScale
            // and eyewallReplacement, are defined without a comment call and so carry no text in
            // the file.
            b.comment("Tropical cyclones (tropical depressions, storms and Category 1-5 hurricanes)").push("hurricanes");
            hurricanes = b.define("enabled", true);
            hurricaneFrequency = b.defineInRange("frequency", 1.0, 0.0, 20.0);
            // Capped at 5, the highest hurricane category; 0 is also within range.
            maxHurricaneCategory = b.defineInRange("maxCategory", 5, 0, 5);
            cycloneNames = b.comment("What mature tropical cyclones are called (the same storm either way).")
                    .defineEnum("names", CycloneNames.HURRICANE);
            stormSurge = b.comment("Coastal storm surge and flooding.").define("stormSurge", true);
            surgeScale = b.defineInRange("surgeScale", 1.0, 0.0, 3.0);
            eyewallReplacement = b.define("eyewallReplacement", true);
            rapidIntensificationChance = b.defineInRange("rapidIntensificationChance", 0.15, 0.0, 1.0);
            // The file key is "debris", giving hurricanes.debris, while the field is named
            // hurricaneDebris.
            hurricaneDebris = b.comment("Hurricane-force wind tears light things off (leaves, flowers, glass panes, loose roof slabs and stairs, fences, signs, torches) and now and then throws one as flying debris that can hurt. Needs terrainDamage.").define("debris", true);
        b.pop();

            // Opens the disasters section. Each Disaster constructor below pushes and pops its own
            // subsection inside it, giving paths such as disasters.hail.enabled.
            b.comment("Other natural disasters").push("disasters");
            // Every Disaster call here passes true for enabled and 1.0 for frequency. Only
            // thunderstorms, sandstorms and heatwaves pass false for block damage.
            thunderstorms = new Disaster(b, "thunderstorms", "Ordinary and severe thunderstorms (lightning, heavy rain, gusts).", true, 1.0, false);
            // The subsection key is "hail", not hailstorms, so the file path is disasters.hail.
            hailstorms = new Disaster(b, "hail", "Hail from strong storms (breaks glass and crops, hurts the unsheltered).", true, 1.0, true);
            straightLineWinds = new Disaster(b, "straightLineWinds", "Damaging straight-line winds and derechos from squall lines.", true, 1.0, true);
            downbursts = new Disaster(b, "downbursts", "Sudden downbursts and microbursts under collapsing storms.", true, 1.0, true);
            blizzards = new Disaster(b, "blizzards", "Blizzards in cold places (heavy snow, wind, low visibility).", true, 1.0, true);
            sandstorms = new Disaster(b, "sandstorms", "Sandstorms and haboobs in deserts and badlands.", true, 1.0, false);
            heatwaves = new Disaster(b, "heatwaves", "Heatwaves (heat exhaustion in the sun, faster fire spread).", true, 1.0, false);
            droughts = new Disaster(b, "droughts", "Droughts (dry farmland, slow crops, high wildfire risk).", true, 1.0, true);
            flashFloods = new Disaster(b, "flashFloods", "Flash floods in valleys and along rivers under very heavy rain.", true, 1.0, true);
            riverFloods = new Disaster(b, "riverFloods", "Slow river floods after long rain.", true, 1.0, true);
            wildfires = new Disaster(b, "wildfires", "Lightning-started wildfires in dry places.", true, 1.0, true);
            earthquakes = new Disaster(b, "earthquakes", "Earthquakes (shaking, loose blocks falling, cracks).", true, 1.0, true);
            landslides = new Disaster(b, "landslides", "Landslides on steep, soaked or shaken slopes.", true, 1.0, true);
            tsunamis = new Disaster(b, "tsunamis", "Tsunamis from strong earthquakes under the sea.", true, 1.0, true);
            maxFireBlocks = b.comment("Most fire blocks the disaster system keeps burning at once (stops runaway fires).")
                    .defineInRange("maxFireBlocks", 120, 0, 4000);
            maxFloodOpsPerTick = b.comment("Most flood/surge block operations per tick.").defineInRange("maxFloodOpsPerTick", 24, 0, 1024);
            // Defaults to false, so out of the box floods are simulated water levels and no blocks
            // are placed.
            realFloodWater = b.comment("Floods and surges place a capped number of real (temporary) water blocks into empty space near players. Off: floods are simulated water levels that push, slow and drown without changing blocks.").define("realFloodWater", false);
            floodAirLoss = b.comment("How fast breath runs out under flood water compared with ordinary water (1 = the same).").defineInRange("floodAirLoss", 2.0, 1.0, 6.0);
            floodSwimSpeed = b.comment("Swimming and wading speed in flood water compared with ordinary water (1 = the same; lower also means stronger eddies and more pull downwards).").defineInRange("floodSwimSpeed", 0.65, 0.3, 1.0);
            floodSize = b.comment("How big floods are: 1 is the normal (large) size; it scales how far flash floods, river floods and flood commands spread (the radius) and how deep their water gets, 0.25 makes small puddles, 4 floods a whole region.")
                    .defineInRange("floodSize", 1.0, 0.25, 4.0);
            tsunamiDrawback = b.comment("Before each tsunami surge the sea draws back from the shore. Real water blocks near players are taken away for that (and put back when the wave comes; they are tracked and saved). Off: the sea level only changes for swimming and the wave, no blocks are touched.").define("tsunamiDrawback", true);
        b.pop();

            // Opens the events section; the enable flag and the chance for each event are separate
            // entries, with the chances defined right after their flags.
            b.comment("Special events (supernatural, layered onto the realistic weather)").push("events");
            solarEclipse = b.define("solarEclipse", true);
            // Read as an independent roll each day, a chance of 0.02 averages one eclipse every 50
            // days. The blood moon's 0.04 per night averages one every 25 nights.
            eclipseChance = b.comment("Chance per Minecraft day.").defineInRange("eclipseChance", 0.02, 0.0, 1.0);
            bloodMoon = b.define("bloodMoon", true);
            bloodMoonChance = b.comment("Chance per night.").defineInRange("bloodMoonChance", 0.04, 0.0, 1.0);
            auroraTempest = b.define("auroraTempest", true);
            auroraChance = b.comment("Chance per night (higher in cold biomes).").defineInRange("auroraChance", 0.03, 0.0, 1.0);
            eventMobCap = b.comment("Most event mobs alive at once per player.").defineInRange("eventMobCap", 8, 0, 64);
            eventMobDifficulty = b.comment("Health and damage multiplier for event mobs.").defineInRange("eventMobDifficulty", 1.0, 0.25, 5.0);
            eventMobsGriefing = b.comment("Event mobs may break blocks (Stormglass Golem slams). Never inside protected areas.").define("eventMobsGriefing", false);
            electronicsInterference = b.comment("Aurora Tempests temporarily scramble weather electronics (fictional).").define("electronicsInterference", true);
            // Has no comment of its own; the 0..600 second range goes with electronicsInterference
            // above.
            interferenceSeconds = b.defineInRange("interferenceSeconds", 20, 0, 600);
        b.pop();

            // Opens the instruments section; rangeScale below is defined without a comment call,
            // so it carries no text in the file.
            b.comment("Weather instruments, radar and warnings").push("instruments");
            instrumentRangeScale = b.defineInRange("rangeScale", 1.0, 0.25, 4.0);
            // In ticks: the default of 20 is one reading per second at 20 ticks per second, and
            // the bound of 200 is one reading every 10 seconds.
            instrumentUpdateTicks = b.comment("How often instruments take a reading.").defineInRange("updateTicks", 20, 1, 200);
            radarRange = b.comment("Doppler radar range in blocks.").defineInRange("radarRange", 1500, 200, 8000);
            advancedRadarRange = b.comment("Dual-polarization radar range in blocks.").defineInRange("advancedRadarRange", 2200, 200, 8000);
            sirenRange = b.comment("How far a tornado siren is heard.").defineInRange("sirenRange", 160, 16, 512);
            warningWindThreshold = b.comment("Wind speed (m/s) at which local sensors raise a danger alert.").defineInRange("warningWindThreshold", 30.0, 5.0, 120.0);
            watchRiskThreshold = b.comment("Severe-weather risk (0..1) at which forecast computers issue a watch.").defineInRange("watchRiskThreshold", 0.45, 0.0, 1.0);
            // Bounded from 2 to 512 kilobytes per second per player; the default is 24.
            networkBudgetKbPerSecond = b.comment("Network budget for weather data per player.").defineInRange("networkBudgetKbPerSecond", 24, 2, 512);
        b.pop();
        }
    }

    /** Per-disaster toggle group: enabled + maxSeverity + frequency + damage + biome denylist + dimensions. */
    public static final class Disaster {
        /**
         * Each field is assigned once by the constructor below. Because each Disaster pushes its
         * own subsection, fields of different instances never share a config path.
         */
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue frequency;
        public final ModConfigSpec.DoubleValue maxSeverity;
        public final ModConfigSpec.BooleanValue damage;
        public final ModConfigSpec.ConfigValue<List<? extends String>> biomeDenylist;
        public final ModConfigSpec.ConfigValue<List<? extends String>> dimensions;

        /**
         * The name is used both as the subsection key and inside the enabled entry's text. The
         * text "what" becomes the subsection's own comment, on sets the default of enabled, freq
         * the default frequency, and damageOn the default of damage. It must be called with the
         * builder positioned inside the section the subsection belongs to, which the disasters
         * push provides.
         */
        Disaster(ModConfigSpec.Builder b, String name, String what, boolean on, double freq, boolean damageOn) {
            b.comment(what).push(name);
            // Builds the text from the key name, so the hail subsection reads "Whether hail can
            // happen at all."
            enabled = b.comment("Whether " + name + " can happen at all.").define("enabled", on);
            frequency = b.comment("How often it happens compared with the default (0 = never, 1 = default, 5 = five times as often).")
                    .defineInRange("frequency", freq, 0.0, 20.0);
            // Every disaster gets the same 0..1 range with a default of 1.0, the value the text
            // describes as no limit.
            maxSeverity = b.comment("Upper limit of its strength, 0..1 of the possible range (1 = no limit).")
                    .defineInRange("maxSeverity", 1.0, 0.0, 1.0);
            damage = b.comment("Whether it may change or break blocks. It still shows and affects entities when off.")
                    .define("damage", damageOn);
            biomeDenylist = b.comment("Biome ids or #tags where it never happens (for example \"minecraft:plains\" or \"#minecraft:is_ocean\").")
                    .defineList("biomeDenylist", List.of(), () -> "", o -> o instanceof String);
            // A separate per-disaster list next to the general dimensions list, with the same
            // overworld default and the same string-only validator.
            dimensions = b.comment("Dimensions where it can happen.")
                    .defineList("dimensions", List.of("minecraft:overworld"), () -> "minecraft:overworld", o -> o instanceof String);
        // Returns the builder to the enclosing disasters section so the next Disaster, or
        // maxFireBlocks, is defined there and not nested inside this one.
        b.pop();
        }
    }

    // ==================== client spec ====================

    public static final ModConfigSpec CLIENT_SPEC;
    /**
     * Built from its own builder in a second static block, so the client entries never mix with
     * the server spec.
     */
    public static final Client CLIENT;

    static {
        // A separate builder, so the client tree is independent of the server one; again the
        // constructor must finish before build().
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        CLIENT = new Client(c);
        CLIENT_SPEC = c.build();
    }

    /**
     * Defines three sections, graphics, sound and accessibility, in that order, with the handle
     * fields grouped the same way.
     */
    public static final class Client {
        public final ModConfigSpec.EnumValue<GraphicsPreset> graphicsPreset;
        public final ModConfigSpec.BooleanValue firstRunDone;

        public final ModConfigSpec.BooleanValue volumetrics;
        public final ModConfigSpec.IntValue resolutionDivisor;
        public final ModConfigSpec.IntValue cloudSteps;
        public final ModConfigSpec.IntValue tornadoSteps;
        public final ModConfigSpec.EnumValue<StormDetail> stormDetail;
        public final ModConfigSpec.IntValue lightSteps;
        public final ModConfigSpec.BooleanValue temporalReuse;
        public final ModConfigSpec.IntValue cloudDistance;
        public final ModConfigSpec.IntValue detailDistance;
        public final ModConfigSpec.IntValue maxDetailedTornadoes;
        public final ModConfigSpec.BooleanValue cloudShadows;
        public final ModConfigSpec.BooleanValue particles;
        public final ModConfigSpec.DoubleValue particleDensity;
        public final ModConfigSpec.IntValue maxVisualDebris;
        public final ModConfigSpec.BooleanValue slantedRain;
        public final ModConfigSpec.BooleanValue foliageSway;
        public final ModConfigSpec.DoubleValue foliageSwayStrength;
        public final ModConfigSpec.BooleanValue shootingStars;
        public final ModConfigSpec.BooleanValue smoothCloudForming;
        public final ModConfigSpec.BooleanValue rainOnGlass;
        public final ModConfigSpec.BooleanValue adaptiveQuality;
        public final ModConfigSpec.IntValue targetFps;

        public final ModConfigSpec.DoubleValue weatherVolume;
        public final ModConfigSpec.DoubleValue sirenVolume;
        public final ModConfigSpec.DoubleValue thunderVolume;
        public final ModConfigSpec.IntValue thunderGapSeconds;

        public final ModConfigSpec.BooleanValue reduceFlashes;
        public final ModConfigSpec.DoubleValue cameraShake;
        public final ModConfigSpec.BooleanValue limitIntenseSound;
        public final ModConfigSpec.BooleanValue showWarningsHud;

        Client(ModConfigSpec.Builder b) {
            b.comment("Graphics").push("graphics");
            // Holds one of the GraphicsPreset constants by name; the default is HIGH.
            graphicsPreset = b.comment("LOW, BALANCED, HIGH, ULTRA or CUSTOM. Picking a preset in the settings screen fills in the values below.")
                    .defineEnum("preset", GraphicsPreset.HIGH);
            // Starts as false in a new file; the entry text describes it being set after the first
            // preset pick.
            firstRunDone = b.comment("Set after the first start picked a preset from the detected hardware.").define("firstRunDone", false);
            volumetrics = b.comment("Raymarched volumetric clouds and tornadoes. Off: a cheaper mesh/slice renderer shows the same storms.").define("volumetrics", true);
            // With the default divisor of 2, a 1920x1080 screen renders volumetrics at 960x540; at
            // the maximum of 6, at 320x180.
            resolutionDivisor = b.comment("Volumetrics are rendered at 1/N of the screen resolution and upscaled (2 = half, 3 = third, 4 = quarter).")
                    .defineInRange("resolutionDivisor", 2, 1, 6);
            // cloudSteps and tornadoSteps share the same 8..160 range and the same default of 48.
            cloudSteps = b.comment("Raymarch steps through clouds.").defineInRange("cloudSteps", 48, 8, 160);
            tornadoSteps = b.comment("Raymarch steps through a tornado.").defineInRange("tornadoSteps", 48, 8, 160);
            stormDetail = b.comment("How much work goes into the picture of a storm and its tornado: STANDARD,"
                        + " HIGH (the cloud of supercells and hurricanes turns and has its shapes: wall cloud,"
                        + " tiers, clear slot, eye; dust drawn in along the ground) or ULTRA (on top of that"
                        + " the funnel is drawn sharp at full resolution while a tornado is close, shades"
                        + " itself and has finer wisps). Visual only.")
                    .defineEnum("stormDetail", StormDetail.HIGH);
            // Kept far smaller than the view-march step counts: 1 to 12 steps, with a default of
            // 5.
            lightSteps = b.comment("Steps of the light (self-shadow) march.").defineInRange("lightSteps", 5, 1, 12);
            temporalReuse = b.comment("Reuse the previous frames (smoother, cheaper; may smear slightly on fast turns).").define("temporalReuse", true);
            cloudDistance = b.comment("How far volumetric clouds are drawn, in blocks.").defineInRange("cloudDistance", 3000, 500, 12000);
            detailDistance = b.comment("Distance within which tornadoes get full detail.").defineInRange("detailDistance", 1200, 100, 6000);
            // Has no comment of its own; it allows between 1 and 8 tornadoes at full detail at
            // once.
            maxDetailedTornadoes = b.defineInRange("maxDetailedTornadoes", 4, 1, 8);
            cloudShadows = b.comment("Storm clouds darken the ground beneath them.").define("cloudShadows", true);
            particles = b.comment("Decorative particles (dust, spray, debris specks). Tornadoes stay visible without them.").define("particles", true);
            particleDensity = b.defineInRange("particleDensity", 1.0, 0.0, 3.0);
            maxVisualDebris = b.comment("Most visual (non-colliding) debris blocks drawn around tornadoes.").defineInRange("maxVisualDebris", 280, 0, 2000);
            slantedRain = b.comment("Rain slants with the wind.").define("slantedRain", true);
            foliageSway = b.comment("Grass, flowers, crops and leaves sway in the wind (gently in calm weather, hard in storms).").define("foliageSway", true);
            foliageSwayStrength = b.comment("How far foliage sways compared with the default.").defineInRange("foliageSwayStrength", 1.0, 0.0, 2.0);
            shootingStars = b.comment("Shooting stars at night under a clear sky: now and then a meteor, rarely a fireball, and a few nights in a hundred a meteor shower. Visual only.").define("shootingStars", true);
            smoothCloudForming = b.comment("Clouds and storms build up smoothly: towers billow upward and spread out while they grow, and fade away gradually. Off: the older, quicker forming.").define("smoothCloudForming", true);
            rainOnGlass = b.comment("Raindrops gather and run down glass blocks and panes that the rain reaches.").define("rainOnGlass", true);
            adaptiveQuality = b.comment("Lower volumetric quality smoothly when FPS drops under the target (never changes gameplay).").define("adaptiveQuality", true);
            // The frame rate that adaptiveQuality aims for, bounded from 20 to 360 with a default
            // of 60.
            targetFps = b.defineInRange("targetFps", 60, 20, 360);
        b.pop();

            // All three volume settings share the range 0..2 with a default of 1.0, which allows
            // up to twice the default loudness.
            b.comment("Sound").push("sound");
            weatherVolume = b.defineInRange("weatherVolume", 1.0, 0.0, 2.0);
            sirenVolume = b.defineInRange("sirenVolume", 1.0, 0.0, 2.0);
            thunderVolume = b.comment("Loudness of thunder (close cracks, rolling and distant thunder).")
                    .defineInRange("thunderVolume", 1.0, 0.0, 2.0);
            // A minimum in seconds from 1 to 60; the entry text exempts nearby ground strikes from
            // it.
            thunderGapSeconds = b.comment("Shortest pause between two thunderclaps from flashes inside the clouds. Lightning that strikes the ground near you is always heard.")
                    .defineInRange("thunderGapSeconds", 7, 1, 60);
        b.pop();

            // Opens the accessibility section; of its four settings, only cameraShake is a
            // strength value, and the other three are on/off flags.
            b.comment("Accessibility").push("accessibility");
            reduceFlashes = b.comment("Soften lightning flashes and other bright flashes.").define("reduceFlashes", false);
            cameraShake = b.comment("Camera shake strength (earthquakes, tornado proximity). 0 = none.").defineInRange("cameraShake", 1.0, 0.0, 2.0);
            limitIntenseSound = b.comment("Keep thunder, tornado roar and sirens below a comfortable loudness.").define("limitIntenseSound", false);
            showWarningsHud = b.comment("Show received weather watches and warnings on screen.").define("showWarningsHud", true);
        b.pop();
        }
    }

    /**
     * Keeps the class from being instantiated; everything in it is reached through the static
     * specs and handle holders.
     */
    private DDConfig() {
    }
}
