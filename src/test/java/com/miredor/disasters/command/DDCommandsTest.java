/*
 * Runs /disasters commands through g.run on the TestGame's server and checks both the reply text
 * and the state the commands change. That state is the WeatherManager's systems and tornadoes,
 * SkyEvents, payloads sent to the client and the server config. clean empties the weather and sky
 * event before each test and puts the player at x 0.5, z 0.5 with yaw 0. Yaw 0 looks toward +z, so
 * a spawn "120 blocks ahead" lands at z 120.5. one runs a command and insists on exactly one reply
 * line. last takes the system at the end of systems(), so it is the newest only if spawns append
 * there.
 */
package com.miredor.disasters.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.RainStyle;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.sim.model.Units;
import com.miredor.disasters.testing.TestGame;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /disasters commands as the player types them, through the mod's registration on the launcher's server. */
class DDCommandsTest {

    private TestGame g;
    private WeatherManager m;

    @BeforeEach
    void clean() {
        // Fetched again each test so the fields always point at the live game and its weather
        // manager.
        g = TestGame.get();
        m = WeatherManager.get(g.level());
        g.run("/disasters clear");
        g.run("/disasters event stop");
        // Only x, z and the look are reset; y is kept from wherever the player stood.
        g.player.snapTo(0.5, g.player.getY(), 0.5, 0, 0);
    }

    private String one(String command) {
        List<String> out = g.run(command);
        // The whole output is the failure message, so an unexpected extra line is visible.
        assertEquals(1, out.size(), out.toString());
        return out.get(0);
    }

    private SystemState last() {
        // Throws if there are no systems at all.
        return m.systems().get(m.systems().size() - 1);
    }

    @Test
    void infoReportsTheAirAtThePlayer() {
        String out = one("/disasters info");
        // Info reports temperature, pressure and CAPE at the player and ends with the season.
        assertTrue(out.startsWith("Temp ") && out.contains(" hPa, CAPE ") && out.endsWith("spring"), out);
    }

    @Test
    void listCountsAndDescribesWhatIsSimulated() {
        g.run("/disasters spawn storm supercell 300 instant");
        g.run("/disasters spawn tornado 2 rope 100 instant");
        List<String> out = g.run("/disasters list");
        // The tornado command brings a parent storm of its own, so two systems stand beside one
        // tornado.
        assertEquals("2 systems, 1 tornadoes", out.get(0));
        assertTrue(out.get(1).matches(" #\\d+ supercell  300 blocks away, .*"), out.get(1));
        // The third line of the list is the tornado, naming its parent's cell type and its look.
        assertTrue(out.get(3).matches(" tornado #\\d+ \\(supercell, rope\\) 100 blocks away, .* phase 1"), out.get(3));
    }

    @Test
    void tornadoGathersOrTouchesDownAsAsked() {
        assertTrue(one("/disasters spawn tornado").startsWith("A storm is gathering and a tornado will form"));
        TornadoState t = m.tornadoes().get(0);
        // With no arguments the tornado gathers: age -300 and phase 0 until it touches down, 260
        // blocks ahead at z 260.5.
        assertEquals(-300, t.age);
        assertEquals(0, t.phase);
        assertEquals(260.5, t.z, 1e-6);
        SystemState parent = m.system(t.parent);
        assertEquals(CellType.SUPERCELL, parent.cellType);
        // The parent storm carries the command flag and is a supercell.
        assertTrue(parent.has(SystemState.FLAG_COMMAND));

        // ef, look, distance, instant: the cone's fixed core radius (the mended Float literal) and the EF band.
        // A random first tornado may come with a satellite, so each new one is found by the count before it.
        int n = m.tornadoes().size();
        // EF3, cone, 120 blocks, instant: it starts in phase 1 at z 120.5.
        assertTrue(one("/disasters spawn tornado 3 cone 120 instant").startsWith("Spawned a tornado 120 blocks ahead: "));
        t = m.tornadoes().get(n);
        assertEquals(1, t.phase);
        // A cone has a fixed radius of 14, and since the spawn is instant the core already matches
        // it.
        assertEquals(14f, t.targetRadius);
        assertEquals(t.targetRadius, t.coreRadius);
        // The peak wind falls in the EF3 band.
        assertEquals(3, Units.efFor(t.peakWind));
        assertEquals(120.5, t.z, 1e-6);
        n = m.tornadoes().size();
        g.run("/disasters spawn tornado 1 wedge 200");
        // A wedge targets a radius of 70, even when it is not spawned instantly.
        assertEquals(70f, m.tornadoes().get(n).targetRadius);
        n = m.tornadoes().size();
        g.run("/disasters spawn tornado 2 satellite 300 instant");
        // Recorded so the failing commands below can be shown to add no tornado.
        int all = m.tornadoes().size();
        assertEquals(n + 2, m.tornadoes().size());
        // The satellite adds two tornadoes: the main one at n and, at n + 1, one whose satelliteOf
        // is the main one's id.
        assertEquals(m.tornadoes().get(n).id, m.tornadoes().get(n + 1).satelliteOf);

        // Usage errors leave the world alone.
        assertTrue(one("/disasters spawn tornado 7").startsWith("Integer must not be more than 5, found 7"));
        assertTrue(one("/disasters spawn tornado 2 cone 9000").startsWith("Double must not be more than 5000.0"));
        assertTrue(one("/disasters spawn").startsWith("Unknown or incomplete command (expected tornado|storm|hurricane|disaster)"));
        assertEquals(all, m.tornadoes().size());
    }

    @Test
    void legendaryTornadoesSpawnByName() {
        // Each row pairs the command's legend name with the name shown in the reply and in
        // legendName.
        String[][] legends = {{"elreno", "El Reno"}, {"moore", "Bridge Creek-Moore"}, {"jarrell", "Jarrell"},
                {"joplin", "Joplin"}, {"tristate", "Tri-State"}};
        for (String[] l : legends) {
            String out = one("/disasters spawn tornado " + l[0] + " 500 instant");
            assertTrue(out.startsWith(l[1] + " tornado 500 blocks ahead: "), out);
            TornadoState t = m.tornadoes().get(m.tornadoes().size() - 1);
            assertEquals(l[1], t.legendName());
            assertEquals(1, t.phase);
            // Clearing between legends keeps the newest tornado the one just spawned.
            g.run("/disasters clear");
        }
        one("/disasters spawn tornado pilger");
        // Pilger comes as a pair of tornadoes.
        assertEquals(2, m.tornadoes().size());
        TornadoState a = m.tornadoes().get(0), b = m.tornadoes().get(1);
        // The first tornado's p_twin holds the second one's id.
        assertEquals(b.id, a.p_twin);
        assertTrue(b.age < a.age, "the twin comes down later");
    }

    @Test
    void firenadoFeedsOnAWildfireNearby() {
        g.run("/disasters spawn tornado firenado");
        // With no wildfire near, parent is -1.
        assertEquals(-1, m.tornadoes().get(0).parent, "no fire near: a firenado of its own");
        g.run("/disasters clear");
        assertTrue(one("/disasters spawn disaster wildfire").startsWith("Spawned wildfire #"));
        SystemState fire = last();
        String out = one("/disasters spawn tornado firenado instant");
        // With a wildfire near, the firenado spawns 40 blocks ahead and takes the fire as its
        // parent.
        assertTrue(out.startsWith("Spawned a firenado 40 blocks ahead: "), out);
        TornadoState t = m.tornadoes().get(0);
        assertTrue(t.isFirenado());
        assertEquals(fire.id, t.parent);
    }

    @Test
    void stormsOfEveryTypeSpawn() {
        assertTrue(one("/disasters spawn storm squall").startsWith("Spawned a squall line 900 blocks ahead."));
        // A squall line spawns as several systems.
        assertTrue(m.systems().size() > 1);
        for (SystemState s : m.systems()) {
            assertEquals(CellType.SQUALL_SEGMENT.ordinal(), (int) s.p2, "each cell becomes a squall segment");
            // Every segment shares the first system's group.
            assertEquals(m.systems().get(0).group, s.group);
        }
        // Each command name maps to the RainStyle its system stores in p2; freezing rain and
        // wintry mix both store LIGHT, and sleet stores STEADY.
        String[][] rain = {{"rain", "STEADY"}, {"drizzle", "DRIZZLE"}, {"lightrain", "LIGHT"}, {"heavyrain", "SOAKING"},
                {"showers", "SHOWERS"}, {"freezingrain", "LIGHT"}, {"sleet", "STEADY"}, {"wintrymix", "LIGHT"}};
        for (String[] r : rain) {
            assertTrue(one("/disasters spawn storm " + r[0]).startsWith("Spawned " + r[0] + " #"));
            assertEquals(SystemKind.RAIN_SYSTEM, last().kind);
            assertEquals(RainStyle.valueOf(r[1]).ordinal(), (int) last().p2, r[0]);
        }
        // After the loop the newest system is the wintry mix, whose p3 is 1.0.
        assertEquals(1.0f, last().p3, "wintry mix marks its precipitation type");
        g.run("/disasters spawn storm blizzard 400 instant");
        assertEquals(SystemKind.BLIZZARD, last().kind);
        // An instant blizzard starts at its peak intensity.
        assertEquals(last().peak, last().intensity);
        g.run("/disasters spawn storm sandstorm");
        assertEquals(SystemKind.SANDSTORM, last().kind);
        // A sandstorm spawned without instant starts at intensity 0.04.
        assertEquals(0.04f, last().intensity);
        for (String[] c : new String[][] {{"cumulus", "CUMULUS"}, {"multicell", "MULTICELL"}, {"supercell", "SUPERCELL"},
                {"ordinary", "ORDINARY"}, {"hail", "ORDINARY"}}) {
            g.run("/disasters spawn storm " + c[0] + " 700");
            // Each of these names, hail included, spawns a storm cell system.
            assertEquals(SystemKind.STORM_CELL, last().kind);
        }
        g.run("/disasters spawn storm supercell 300 instant");
        assertEquals(CellType.SUPERCELL, last().cellType);
        // An instant supercell starts at its peak intensity.
        assertEquals(last().peak, last().intensity);
    }

    @Test
    void hurricaneCategorySetsItsStrength() {
        String out = one("/disasters spawn hurricane 3");
        // With no distance given, a hurricane spawns 2200 blocks ahead.
        assertTrue(out.startsWith("Spawned a ") && out.endsWith(" 2200 blocks ahead."), out);
        assertEquals(SystemKind.TROPICAL_CYCLONE, last().kind);
        // Category 3 stores CAT_MIN[2] + 3 in p3, so the array is indexed by category minus one.
        assertEquals((float) (Units.CAT_MIN[2] + 3.0), last().p3);
        g.run("/disasters spawn hurricane -1 3000");
        // Category -1 stores 14 in p3, and the distance 3000 lands at z 3000.5.
        assertEquals(14f, last().p3);
        assertEquals(3000.5, last().z, 1e-6);
        g.run("/disasters spawn hurricane 0");
        // Category 0 stores 25 in p3.
        assertEquals(25f, last().p3);
    }

    @Test
    void disastersSpawnByTypeAndAnUnknownOneFails() {
        // River flood and flash flood are both FLOOD systems; other fields tell them apart.
        String[][] kinds = {{"heatwave", "HEATWAVE"}, {"drought", "DROUGHT"}, {"flood", "FLOOD"}, {"riverflood", "FLOOD"},
                {"wildfire", "WILDFIRE"}, {"downburst", "DOWNBURST"}, {"tsunami", "TSUNAMI"}};
        List<SystemState> spawned = new ArrayList<>();
        for (String[] k : kinds) {
            assertTrue(one("/disasters spawn disaster " + k[0]).startsWith("Spawned " + k[0] + " #"), k[0]);
            spawned.add(last());
            assertEquals(SystemKind.valueOf(k[1]), last().kind);
            assertTrue(last().has(SystemState.FLAG_COMMAND));
        }
        // Entries 2 and 3 are the flash and river floods, and p3 must be under 2600 for the first
        // and at least 6000 for the second.
        assertTrue(spawned.get(2).p3 < 2600 && spawned.get(3).p3 >= 6000, "a flash flood crests sooner than a river flood");
        // The total after the seven disasters, each carrying the command flag.
        int before = m.systems().size();
        // Without a magnitude an earthquake reports M6.0.
        assertEquals("Earthquake M6.0 near you.", one("/disasters spawn disaster earthquake"));
        assertEquals("Earthquake M7.5 near you.", one("/disasters spawn disaster earthquake 7.5"));
        // At the origin no slope is steep enough for a landslide.
        assertEquals("No slope steep enough within 48 blocks.", one("/disasters spawn disaster landslide"));
        // The stand-in's steep hills lie between x -700 and -400.
        g.player.snapTo(-550.5, 140, 0.5, 0, 0);
        g.tick(1);
        assertEquals("Landslide started on a nearby slope.", one("/disasters spawn disaster landslide"));
        // Back to the surface at the origin, where the other tests expect the player.
        g.player.snapTo(0.5, g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        assertEquals("Unknown disaster lava", one("/disasters spawn disaster lava"));
        // The earthquakes, the landslide and the unknown name leave the count of flagged systems
        // where the total stood before them.
        assertEquals(before, m.systems().stream().filter(s -> s.has(SystemState.FLAG_COMMAND)).count());
    }

    @Test
    void anEarthquakeAndALandslideLeaveTheListPastTheirLifetime() {
        // The stand-in's steep hills lie between x -700 and -400.
        g.player.snapTo(-550.5, 140, 0.5, 0, 0);
        g.tick(1);
        one("/disasters spawn disaster earthquake 5");
        SystemState quake = last();
        assertEquals("Landslide started on a nearby slope.", one("/disasters spawn disaster landslide"));
        SystemState slide = last();
        assertEquals(SystemKind.LANDSLIDE, slide.kind);
        // Ticks past the longer of the two lifetimes plus 40, so both should be gone.
        g.tick(Math.max(quake.lifetime, slide.lifetime) + 40);
        // The list output is the failure message if either system lingers.
        assertTrue(!m.systems().contains(quake) && !m.systems().contains(slide), g.run("/disasters list").toString());
        g.player.snapTo(0.5, g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
    }

    @Test
    void chaseSendsStormsAfterPlayersAndStops() {
        // With nothing within 4000 blocks, chase only explains how to spawn something.
        assertEquals("No storm or tornado within 4000 blocks to send. Summon one with /disasters spawn first.", one("/disasters chase"));
        g.run("/disasters spawn storm supercell 600 instant");
        g.run("/disasters spawn storm multicell 1500 instant");
        // The supercell spawned first, at 600 blocks, sits at index 0.
        SystemState near = m.systems().get(0);
        assertTrue(one("/disasters chase").startsWith("A supercell (600 blocks away) is now chasing you: it should pass over you in about "));
        // Chasing a player sets the chase mode to 1.
        assertEquals(1, near.chase.mode);
        // chase here aims the storm at the player's current spot instead of the player.
        assertTrue(one("/disasters chase here").startsWith("A supercell (600 blocks away) is heading for the spot where you stand now"));
        assertTrue(one("/disasters chase player Dev").contains("is now chasing you"));
        // An unknown name is rejected by the player argument.
        assertEquals("No player was found", one("/disasters chase player Nobody"));
        assertEquals("2 storms and tornadoes within 4000 blocks are now heading for you.", one("/disasters chase all"));
        // chase all gives the 1500-block multicell a chase too.
        assertNotNull(m.systems().get(1).chase);
        g.run("/disasters spawn tornado 2 rope 300 instant");
        assertTrue(one("/disasters chase").startsWith("An EF2-potential tornado (300 blocks away) is now chasing you"),
                "a tornado in reach wins over storms");
        // stop clears the chase of every chaser, setting the supercell's chase back to null.
        assertTrue(one("/disasters chase stop").endsWith(" storms and tornadoes stopped chasing and travel with the wind again."));
        assertNull(near.chase);
        // A second stop finds nothing to stop.
        assertEquals("Nothing was chasing anyone.", one("/disasters chase stop"));
    }

    @Test
    void skyEventsStartReplaceAndStop() {
        SkyEvents sky = SkyEvents.get(g.level());
        assertEquals("Started eclipse for 2 min.", one("/disasters event start eclipse 2"));
        assertEquals(SkyEvents.Kind.ECLIPSE, sky.kind);
        // Two minutes at 20 ticks a second is 2400 ticks.
        assertEquals(2400, sky.end - sky.start);
        // Without a length, a sky event lasts 6 minutes and replaces the running one.
        assertEquals("Started bloodmoon for 6 min.", one("/disasters event start bloodmoon"));
        assertEquals(SkyEvents.Kind.BLOOD_MOON, sky.kind);
        g.run("/disasters event start aurora 1.5");
        assertEquals(SkyEvents.Kind.AURORA, sky.kind);
        // 1.5 minutes gives 1800 ticks.
        assertEquals(1800, sky.end - sky.start);
        assertEquals("Unknown event rainbow (eclipse, bloodmoon, aurora)", one("/disasters event start rainbow"));
        // An unknown event name leaves the aurora running.
        assertEquals(SkyEvents.Kind.AURORA, sky.kind);
        assertEquals("Sky event stopped.", one("/disasters event stop"));
        assertEquals(SkyEvents.Kind.NONE, sky.kind);
    }

    @Test
    void meteorCommandsReachThePlayersClient() {
        List<DDPayloads.MeteorCommand> got = new ArrayList<>();
        // Collects every meteor payload sent to the client for the checks below.
        NetworkRegistry.registerClientHandler(DDPayloads.MeteorCommand.TYPE, (p, ctx) -> got.add(p));
        // A shower lasts 5 minutes unless a length is given.
        assertEquals("Meteor shower for 5 min (seen at night under a clear sky).", one("/disasters meteors shower"));
        assertEquals("Meteor shower for 2.5 min (seen at night under a clear sky).", one("/disasters meteors shower 2.5"));
        assertEquals("Fireball thrown (seen at night under a clear sky).", one("/disasters meteors fireball"));
        assertEquals("Meteor shower stopped.", one("/disasters meteors stop"));
        // A player without operator rights starts none.
        ServerPlayer guest = new ServerPlayer(g.level(), "Guest");
        g.server.getCommands().performPrefixedCommand(guest.createCommandSourceStack(), "/disasters meteors shower");
        // Only four payloads: shower 5, shower 2.5, fireball and stop; the guest's command sent
        // none.
        assertEquals(List.of(new DDPayloads.MeteorCommand(1, 5f), new DDPayloads.MeteorCommand(1, 2.5f),
                new DDPayloads.MeteorCommand(2, 0f), new DDPayloads.MeteorCommand(0, 0f)), got);
        // Swaps in a handler that does nothing, so later payloads are not added to this test's
        // list.
        NetworkRegistry.registerClientHandler(DDPayloads.MeteorCommand.TYPE, (p, ctx) -> {});
    }

    @Test
    void clearEmptiesThisDimension() {
        g.run("/disasters spawn storm supercell 300 instant");
        g.run("/disasters spawn tornado 1 rope 100 instant");
        assertEquals("Cleared all weather systems in this dimension.", one("/disasters clear"));
        // Clearing removes both the systems and the tornadoes.
        assertTrue(m.systems().isEmpty() && m.tornadoes().isEmpty());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void presetsApplyAndSaveAndAnUnknownNameFails() throws Exception {
        java.util.Map<ModConfigSpec.ConfigValue, Object> was = new java.util.HashMap<>();
        // Snapshots every server config value so the finally block can restore them.
        DDConfig.SERVER_SPEC.getValues().values().forEach(v -> was.put(v, v.get()));
        try {
            assertEquals("Applied gameplay preset CALM_SURVIVAL", one("/disasters preset calm_survival"));
            assertEquals(2, DDConfig.SERVER.maxEF.get());
            // Applying a preset also writes the synced config file.
            assertTrue(Files.readString(g.runDir.resolve("config/dynamic_disasters-synced.toml")).contains("maxEF = 2"));
            assertEquals("Unknown preset NOPE", one("/disasters preset nope"));
            // An unknown preset leaves maxEF at the value the last preset set.
            assertEquals(2, DDConfig.SERVER.maxEF.get());
            assertEquals("Applied gameplay preset DISASTER_SURVIVAL", one("/disasters preset Disaster_Survival"));
            // Preset names match regardless of case, so mixed case works.
            assertEquals(5, DDConfig.SERVER.maxEF.get());
        } finally {
            was.forEach(ModConfigSpec.ConfigValue::set);
            // Saves the restored values so later tests read the original config file.
            DDConfig.SERVER_SPEC.save();
        }
    }
}
