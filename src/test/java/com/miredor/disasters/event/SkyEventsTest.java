/*
 * Checks the per-level sky-event state in SkyEvents against a running game: the pure strength
 * curves, the dawn and dusk rolls (driven by setting the overworld clock), the event-mob spawner,
 * cleanup at an event's end, eclipse glasses and aurora interference. Each test either raises a
 * config chance and ticks, or calls begin directly, then reads kind, start and end or inspects the
 * world. setUp records the clock, routes SkyEventSync payloads into synced and enters the arena.
 * tearDown finishes any event, discards event mobs, resets the four changed config values,
 * restores the clock and leaves the arena, so no test inherits another's event.
 */
package com.miredor.disasters.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.entity.TestArena;
import com.miredor.disasters.entity.event.CrimsonHowler;
import com.miredor.disasters.entity.event.UmbraStalker;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.testing.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sky events on the stand-in server: the daily rolls, begin and finish, the event spawner, glasses, interference. */
class SkyEventsTest {

    /** Each roll happens on a day of its own, since a day's window rolls once. */
    private static long day = 40;

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    /**
     * Every SkyEventSync payload delivered during one test; the eclipse test reads the most recent
     * one.
     */
    private final List<DDPayloads.SkyEventSync> synced = new ArrayList<>();
    /**
     * Overworld clock when the test began, put back in tearDown because clock() moves time whole
     * days forward.
     */
    private long clock0;

    @BeforeEach
    void setUp() {
        // Registered again for each test because each test instance has its own synced list for
        // the handler to fill.
        NetworkRegistry.registerClientHandler(DDPayloads.SkyEventSync.TYPE, (p, ctx) -> synced.add(p));
        clock0 = level.getOverworldClockTime();
        TestArena.enter(game);
    }

    @AfterEach
    void tearDown() {
        // Ends any event a test began or rolled, so the next test starts with none running.
        SkyEvents.get(level).finish(level);
        // Searches 200 blocks around the player, well beyond the 64-block box the spawner test
        // counts in, so wandering event mobs are not left to count toward a later cap.
        for (Mob m : level.getEntitiesOfClass(Mob.class, game.player.getBoundingBox().inflate(200), m -> m instanceof EventMob)) m.discard();
        DDConfig.SERVER.eclipseChance.set(DDConfig.SERVER.eclipseChance.getDefault());
        DDConfig.SERVER.bloodMoonChance.set(DDConfig.SERVER.bloodMoonChance.getDefault());
        DDConfig.SERVER.auroraChance.set(DDConfig.SERVER.auroraChance.getDefault());
        DDConfig.SERVER.eventMobCap.set(DDConfig.SERVER.eventMobCap.getDefault());
        // clock() only ever advances the day, so the recorded time has to be set back explicitly.
        game.console("time set " + clock0);
        TestArena.leave(game);
    }

    private void clock(long timeOfDay) {
        // The pre-increment moves to an unused day each call: with day at 40, clock(1_000) sets 41
        // * 24,000 + 1,000 = 985,000. Because day is static, the next test's call lands on day 42.
        game.console("time set " + (++day * 24_000L + timeOfDay));
    }

    /** Runs the game for n ticks and returns what was printed meanwhile (chat lines among it). */
    private String ticked(int n) {
        // Output is captured only for these ticks; the finally puts the original stream back even
        // if a tick throws, or all later output would vanish into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before toString reads it.
        System.setOut(new PrintStream(out, true));
        try {
            game.tick(n);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void eventStrengthEasesInAndOutOfItsWindow() {
        // Arguments are kind, start, end and now: one tick before the start (999 against 1,000)
        // gives no strength.
        assertEquals(0f, SkyEvents.eclipseFactor(SkyEvents.Kind.ECLIPSE, 1_000, 5_200, 999));
        // Tick 3,100 is the midpoint of 1,000..5,200, where the eclipse is at full strength.
        assertEquals(1f, SkyEvents.eclipseFactor(SkyEvents.Kind.ECLIPSE, 1_000, 5_200, 3_100), 1e-6);
        // At 200 ticks in, it is still under a tenth, so the ramp-in is gradual.
        assertTrue(SkyEvents.eclipseFactor(SkyEvents.Kind.ECLIPSE, 1_000, 5_200, 1_200) < 0.1f);
        // A kind other than ECLIPSE gives 0 even at the midpoint.
        assertEquals(0f, SkyEvents.eclipseFactor(SkyEvents.Kind.AURORA, 1_000, 5_200, 3_100));
        assertEquals(1f, SkyEvents.nightFactor(SkyEvents.Kind.BLOOD_MOON, SkyEvents.Kind.BLOOD_MOON, 0, 10_000, 5_000), 1e-6);
        // At 600 ticks into a 10,000-tick event the ramp stands at one half.
        assertEquals(0.5f, SkyEvents.nightFactor(SkyEvents.Kind.BLOOD_MOON, SkyEvents.Kind.BLOOD_MOON, 0, 10_000, 600), 1e-6);
        // At the shortest event both ramps overlap: a quarter at the midpoint.
        assertEquals(0.25f, SkyEvents.nightFactor(SkyEvents.Kind.AURORA, SkyEvents.Kind.AURORA, 0, 1_200, 600), 1e-6);
        // When the two kinds differ, the factor is 0 even at the midpoint.
        assertEquals(0f, SkyEvents.nightFactor(SkyEvents.Kind.AURORA, SkyEvents.Kind.BLOOD_MOON, 0, 10_000, 5_000));
    }

    @Test
    void theEclipseIsRolledAtDawnRunsItsCourseAndEnds() {
        // A chance of 1.0 makes the dawn roll certain.
        DDConfig.SERVER.eclipseChance.set(1.0);
        clock(1_000);
        String begun = ticked(1);
        SkyEvents e = SkyEvents.get(level);
        assertEquals(SkyEvents.Kind.ECLIPSE, e.kind);
        // Rolled at dawn (tod 1,000), it starts at tod 5,000 and lasts 4,200 ticks.
        assertEquals(4_000 - 1, e.start - level.getGameTime());
        assertEquals(4_200, e.end - e.start);
        assertTrue(begun.contains(Component.translatable("dynamic_disasters.event.eclipse.start").getString()), begun);
        // The sync payload carries the kind as its ordinal.
        assertEquals(SkyEvents.Kind.ECLIPSE.ordinal(), synced.get(synced.size() - 1).kind());

        // The same day does not roll again once the event is over.
        e.end = level.getGameTime() - 1;
        // With end already behind the game time, this one tick ends the event and captures the
        // announcement.
        String ended = ticked(1);
        assertEquals(SkyEvents.Kind.NONE, e.kind);
        assertTrue(ended.contains(Component.translatable("dynamic_disasters.event.eclipse.end").getString()), ended);
        // A fresh get() sees NONE as well, so the end is recorded in the level's state and not
        // only on the held reference.
        assertEquals(SkyEvents.Kind.NONE, SkyEvents.get(level).kind);
    }

    @Test
    void atDuskTheAuroraIsRolledOnlyWhenTheBloodMoonIsNot() {
        // With no blood moon possible, the dusk roll falls through to the aurora.
        DDConfig.SERVER.bloodMoonChance.set(0.0);
        DDConfig.SERVER.auroraChance.set(1.0);
        clock(12_000);
        game.tick(1);
        SkyEvents e = SkyEvents.get(level);
        assertEquals(SkyEvents.Kind.AURORA, e.kind);
        assertEquals(7_000, e.end - e.start);
        // Clears the aurora so that the next dusk is free to roll.
        e.finish(level);

        // With both chances at 1.0 the blood moon is chosen, so it takes precedence over the
        // aurora.
        DDConfig.SERVER.bloodMoonChance.set(1.0);
        clock(12_000);
        game.tick(1);
        assertEquals(SkyEvents.Kind.BLOOD_MOON, e.kind);
        // It spans the night, to 800 ticks before tod 23,000 (counted from the tick it was rolled).
        assertEquals(22_200, e.end - e.start + Math.floorMod(level.getOverworldClockTime(), 24_000L));
    }

    @Test
    void theSpawnerPutsEventMobs24To48BlocksFromPlayersUnderTheCap() {
        // Read before anything spawns; tearDown restores it after the test lowers it to 0.
        int cap = DDConfig.SERVER.eventMobCap.get();
        SkyEvents e = SkyEvents.get(level);
        // Begun 5,000 ticks in the past, so the blood moon is already under way when ticking
        // starts.
        e.begin(level, SkyEvents.Kind.BLOOD_MOON, level.getGameTime() - 5_000, 10_000);
        var p = game.player;
        // On the open land at spawn, where the spawn columns are.
        p.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        p.setGameMode(GameType.CREATIVE);
        // Event mobs other tests left about would count toward the cap.
        level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(64), m -> m instanceof EventMob).forEach(Mob::discard);
        // Every event mob observed so far, so each one's distance is checked only on the tick it
        // first appears.
        java.util.Set<Mob> seen = new java.util.HashSet<>();
        for (int t = 0; t < 1_000; t++) {
            game.tick(1);
            List<Mob> mobs = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(64), m -> m instanceof EventMob);
            // The spawner counts after the mobs have moved this tick, so the cap holds whenever it
            // has just added one; between spawns, mobs may still walk in from beyond 64 blocks.
            if (!seen.containsAll(mobs)) assertTrue(mobs.size() <= cap, mobs.size() + " > " + cap);
            for (Mob m : mobs) {
                if (!seen.add(m)) continue;
                // Where it appeared: 24 to 48 blocks out, give or take the group's 2-block spread.
                double d = Math.sqrt(m.distanceToSqr(p.getX(), m.getY(), p.getZ()));
                // The 24–48 block band widened by 3 on each side for the group spread.
                assertTrue(d > 21 && d < 51, m + " at " + d);
            }
        }
        assertFalse(seen.isEmpty());

        // A cap of 0 turns event spawning off.
        seen.forEach(Mob::discard);
        DDConfig.SERVER.eventMobCap.set(0);
        // 300 ticks with a cap of 0 must spawn nothing near the player.
        game.tick(300);
        assertTrue(level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(64), m -> m instanceof EventMob).isEmpty());
    }

    @Test
    void theEndSendsNearMobsAwayAndDropsTheUnseen() {
        SkyEvents e = SkyEvents.get(level);
        // Begun at the current tick, so the howlers below exist while the blood moon is running.
        e.begin(level, SkyEvents.Kind.BLOOD_MOON, level.getGameTime(), 10_000);
        CrimsonHowler near = howler(10);
        CrimsonHowler far = howler(100);
        // Further out than the far howler and then named, so distance alone would have it dropped.
        CrimsonHowler named = howler(110);
        named.setCustomName(Component.literal("Rex"));
        e.finish(level);
        // The howler 10 blocks away is sent off rather than removed outright.
        assertTrue(near.leaving());
        // The howler 100 blocks away is removed.
        assertTrue(far.isRemoved());
        // The named howler is neither removed nor sent away.
        assertFalse(named.isRemoved());
        assertFalse(named.leaving());
    }

    /**
     * Adds a howler with the EVENT spawn reason, dx blocks east of the player, on top of the
     * highest motion-blocking block of that column.
     */
    private CrimsonHowler howler(int dx) {
        var p = game.player;
        int x = p.getBlockX() + dx, z = p.getBlockZ();
        CrimsonHowler h = DDEntities.CRIMSON_HOWLER.get().create(level, EntitySpawnReason.EVENT);
        h.snapTo(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 0, 0);
        level.addFreshEntity(h);
        return h;
    }

    @Test
    void eclipseGlassesClearTheDarkAndOutlineStalkers() {
        var p = game.player;
        // 200 ticks of darkness outlasts the 20 ticks this test runs, so only the glasses can
        // clear it.
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200));
        UmbraStalker u = DDEntities.UMBRA_STALKER.get().create(level, EntitySpawnReason.EVENT);
        // A stalker 12 blocks east, used to check the outline the glasses give.
        u.snapTo(p.getX() + 12, p.getY(), p.getZ(), 0, 0);
        level.addFreshEntity(u);
        game.tick(10);
        // Shows that the darkness stays without the glasses, so the later clearing is due to them.
        assertTrue(p.hasEffect(MobEffects.DARKNESS), "cleared without the glasses");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DDItems.ECLIPSE_GLASSES.get()));
        HostStart.playerLine(game.server, p, "use"); // put on
        game.tick(10);
        assertFalse(p.hasEffect(MobEffects.DARKNESS));
        assertTrue(u.hasEffect(MobEffects.GLOWING));
        // Removes the glasses so later tests don't start with them on.
        p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void aStrongAuroraInterferesInSurges() {
        SkyEvents e = SkyEvents.get(level);
        long now = level.getGameTime();
        // Bursts last interferenceSeconds * 20 ticks, so the expectation below follows the
        // configured length.
        int seconds = DDConfig.SERVER.interferenceSeconds.get();
        // 100 ticks into the third surge cycle: within the burst.
        e.begin(level, SkyEvents.Kind.AURORA, now - 3_600 - 100, 10_000);
        // Interference is expected only if 100 ticks falls inside that burst length.
        assertEquals(100 < seconds * 20, SkyEvents.interference(level, game.player.blockPosition()));
        // Past the burst of this cycle.
        e.begin(level, SkyEvents.Kind.AURORA, now - 3_600 - 1_700, 10_000);
        assertFalse(SkyEvents.interference(level, game.player.blockPosition()));
        // No aurora, no interference.
        e.begin(level, SkyEvents.Kind.BLOOD_MOON, now - 3_700, 10_000);
        assertFalse(SkyEvents.interference(level, game.player.blockPosition()));
    }
}
