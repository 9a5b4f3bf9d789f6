/*
 * Checks the event mobs one behaviour at a time on the TestArena floor, with the player centred
 * there and facing +z. near creates a mob with the EVENT spawn reason at an offset from the
 * player, lifted to the surface plus up. It adds the mob to the level, records it in spawned and
 * targets the player. tearDown discards every recorded entity, resets eventMobDifficulty and
 * leaves the arena. Most tests call tick() on one mob by hand instead of running the server, so
 * only that mob's goals act while the player stands still.
 */
package com.miredor.disasters.entity.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.entity.TestArena;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ten event mobs on the stand-in server: difficulty scaling, the visible leave, and each one's own move against
 * the player, run by its goals and ticks.
 */
class EventMobsTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final ServerPlayer p = game.player;
    /**
     * Every entity a test creates or finds goes here, including dropped items and bolts, so
     * tearDown can discard them.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @BeforeEach
    void setUp() {
        TestArena.enter(game);
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(Entity::discard);
        DDConfig.SERVER.eventMobDifficulty.set(DDConfig.SERVER.eventMobDifficulty.getDefault());
        TestArena.leave(game);
    }

    /** A mob of the type on the ground at (dx, dz) from the player, added to the level, aimed at the player. */
    private <T extends Mob> T near(EntityType<T> type, double dx, double up, double dz) {
        T m = type.create(level, EntitySpawnReason.EVENT);
        // Math.floor rather than a bare cast, so negative coordinates pick the right heightmap
        // column: -0.5 floors to -1, where a cast would give 0.
        int x = (int) Math.floor(p.getX() + dx), z = (int) Math.floor(p.getZ() + dz);
        // The heightmap gives the first air block above the surface; up raises flyers above it.
        m.snapTo(p.getX() + dx, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + up, p.getZ() + dz, 0, 0);
        level.addFreshEntity(m);
        spawned.add(m);
        m.setTarget(p);
        return m;
    }

    private static void tick(Entity e, int n) {
        // Stops early once the entity is removed, so n is an upper bound.
        for (int i = 0; i < n && !e.isRemoved(); i++) e.tick();
    }

    @Test
    void finalizeSpawnScalesHealthAndDamageOnce() {
        // At difficulty 1.5 the plain howler's 22 max health becomes 22 × 1.5 = 33, and an attack
        // damage of 4 becomes 6.
        DDConfig.SERVER.eventMobDifficulty.set(1.5);
        CrimsonHowler h = near(DDEntities.CRIMSON_HOWLER.get(), 6, 0, 6);
        h.finalizeSpawn(level, level.getCurrentDifficultyAt(h.blockPosition()), EntitySpawnReason.EVENT, null);
        // The second call must not scale again: two scalings would give 22 × 1.5 × 1.5 = 49.5
        // instead of 33.
        h.finalizeSpawn(level, level.getCurrentDifficultyAt(h.blockPosition()), EntitySpawnReason.EVENT, null);
        assertEquals(33f, h.getMaxHealth(), 1e-4);
        assertEquals(33f, h.getHealth(), 1e-4);
        assertEquals(6.0, h.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);

        // Difficulty 1.0 leaves the 22 unscaled.
        DDConfig.SERVER.eventMobDifficulty.set(1.0);
        CrimsonHowler plain = near(DDEntities.CRIMSON_HOWLER.get(), 6, 0, -6);
        plain.finalizeSpawn(level, level.getCurrentDifficultyAt(plain.blockPosition()), EntitySpawnReason.EVENT, null);
        assertEquals(22f, plain.getMaxHealth(), 1e-4);
    }

    @Test
    void anEndedEventSendsMobsAwayVisibly() {
        StormglassGolem g = near(DDEntities.STORMGLASS_GOLEM.get(), 8, 0, 0);
        // Starts the leave; the golem must still exist after 99 ticks and be removed on the 100th.
        g.onEventEnd();
        assertTrue(g.leaving());
        tick(g, 99);
        assertFalse(g.isRemoved(), "still leaving after 99 ticks");
        tick(g, 1);
        assertTrue(g.isRemoved(), "gone after its 100 leave ticks");
    }

    @Test
    void aGolemKilledWithKillDropsItsShardsAndACore() {
        StormglassGolem g = near(DDEntities.STORMGLASS_GOLEM.get(), 0, 0, 8);
        // Killed with the /kill command, so its drops come through the normal death path.
        game.run("/kill @e[type=dynamic_disasters:stormglass_golem]");
        Map<Item, Integer> drops = new HashMap<>();
        for (ItemEntity i : level.getEntitiesOfClass(ItemEntity.class, g.getBoundingBox().inflate(1))) {
            // Counts are summed per item, since one drop may be split across several item
            // entities.
            drops.merge(i.getItem().getItem(), i.getItem().getCount(), Integer::sum);
            // Drops are recorded so tearDown discards them.
            spawned.add(i);
        }
        assertEquals(1, drops.get(DDItems.CHARGED_CORE.get()));
        int shards = drops.get(DDItems.STORMGLASS_SHARD.get());
        assertTrue(shards >= 1 && shards <= 3, "shards " + shards);
    }

    @Test
    void umbraStalkerFreezesWhileWatchedAndDarkensWhatItHits() {
        // The player looks along +z at the stalker.
        UmbraStalker u = near(DDEntities.UMBRA_STALKER.get(), 0, 0, 10);
        Vec3 at = u.position();
        tick(u, 20);
        // After 20 ticks under the player's gaze, x and z are unchanged to within 0.001.
        assertEquals(at.x, u.getX(), 1e-3);
        assertEquals(at.z, u.getZ(), 1e-3);
        assertTrue(u.doHurtTarget(level, p));
        assertTrue(p.hasEffect(MobEffects.DARKNESS));
        assertEquals(1, u.anim());
    }

    @Test
    void eclipseMothDivesAtItsTargetAndWeakensIt() {
        // A torch in hand makes the player the light the moth circles, so it stays near until it dives.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));
        EclipseMoth m = near(DDEntities.ECLIPSE_MOTH.get(), 3, 3, 3);
        // Up to 600 ticks, or 30 seconds, ending as soon as Weakness appears.
        for (int i = 0; i < 600 && !p.hasEffect(MobEffects.WEAKNESS); i++) {
            m.tick();
            // Reset every tick, so the player's hurt cooldown never blocks one of the moth's hits.
            p.damageCooldownTime = 0;
        }
        assertTrue(p.hasEffect(MobEffects.WEAKNESS));
        assertTrue(p.getHealth() < p.getMaxHealth());
    }

    @Test
    void sunEaterLashesFromMidRangeAndReelsTheTargetIn() {
        SunEater s = near(DDEntities.SUN_EATER.get(), 0, 0, 15);
        // Ticks until the player's upward motion reaches 0.3, at most 200 ticks, from 15 blocks
        // away.
        for (int i = 0; i < 200 && p.getDeltaMovement().y < 0.3; i++) s.tick();
        // The reel replaces the target's motion: 0.36 up and toward the mouth (+z).
        assertEquals(0.36, p.getDeltaMovement().y, 1e-9);
        assertTrue(p.getDeltaMovement().z > 0.4);
        assertTrue(p.hasEffect(MobEffects.DARKNESS));
    }

    @Test
    void haloWatcherChargesAndFiresABurningBeam() {
        HaloWatcher w = near(DDEntities.HALO_WATCHER.get(), 0, 4, 10);
        // A beam can miss: the aim locks before the shot, while the watcher still drifts.
        for (int i = 0; i < 600 && p.getHealth() == p.getMaxHealth(); i++) w.tick();
        assertEquals(p.getMaxHealth() - 6f, p.getHealth(), 1e-4);
        assertTrue(p.isOnFire());
    }

    @Test
    void crimsonHowlerCallsThePackOntoItsTarget() {
        CrimsonHowler caller = near(DDEntities.CRIMSON_HOWLER.get(), 6, 0, 0);
        CrimsonHowler pack = near(DDEntities.CRIMSON_HOWLER.get(), 12, 0, 0);
        // The second howler's target is cleared, so only the call can give it one; a single tick
        // of the caller must set it to the player.
        pack.setTarget(null);
        caller.tick();
        assertEquals(EventMonster.ANIM_SPECIAL, caller.anim());
        assertEquals(p, pack.getTarget());
    }

    @Test
    void gorewingDrinksWhatItBites() {
        Gorewing g = near(DDEntities.GOREWING.get(), 1, 0, 0);
        // With health at 8 the heal has room: a bite dealing d must leave the gorewing at 8 + d.
        g.setHealth(8f);
        assertTrue(g.doHurtTarget(level, p));
        assertTrue(p.getHealth() < p.getMaxHealth());
        assertEquals(8f + (p.getMaxHealth() - p.getHealth()), g.getHealth(), 1e-4);
    }

    @Test
    void bloodShamanEmpowersThePackUntilItDies() {
        BloodShaman s = near(DDEntities.BLOOD_SHAMAN.get(), 0, 0, 14);
        CrimsonHowler ally = near(DDEntities.CRIMSON_HOWLER.get(), 3, 0, 14);
        // Ticks the shaman until its ally has Regeneration, at most 200; Resistance and attack
        // damage raised from 4 to 5 must come with it.
        for (int i = 0; i < 200 && !ally.hasEffect(MobEffects.REGENERATION); i++) s.tick();
        assertTrue(ally.hasEffect(MobEffects.RESISTANCE));
        assertEquals(5.0, ally.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        // The shaman's death must strip Regeneration and bring attack damage back to 4.
        s.die(level.damageSources().playerAttack(p));
        assertFalse(ally.hasEffect(MobEffects.REGENERATION));
        assertEquals(4.0, ally.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
    }

    @Test
    void bloodboundMarauderCleavesAfterAWindUpAndShieldsItsFront() {
        // 1.2 blocks along +z, within reach of the player.
        BloodboundMarauder m = near(DDEntities.BLOODBOUND_MARAUDER.get(), 0, 0, 1.2);
        m.setYRot(180); // facing the player, along -z
        assertTrue(m.doHurtTarget(level, p));
        assertEquals(1, m.anim());
        assertEquals(p.getMaxHealth(), p.getHealth(), "no damage before the axe comes down");
        // After 14 ticks of wind-up the blow must have cost exactly 7.
        tick(m, 14);
        assertEquals(p.getMaxHealth() - 7f, p.getHealth(), 1e-4);

        // Aggressive and facing the player for the front hit; yaw 0 below turns its back.
        m.setAggressive(true);
        m.setYRot(180);
        float before = m.getHealth();
        m.hurtServer(level, level.damageSources().playerAttack(p), 10f);
        float front = before - m.getHealth();
        // Cleared so the second hit isn't blocked by the hurt cooldown.
        m.damageCooldownTime = 0;
        m.setYRot(0); // now its back is to the player
        before = m.getHealth();
        m.hurtServer(level, level.damageSources().playerAttack(p), 10f);
        float back = before - m.getHealth();
        // A front hit removes half of a hit from behind: if the back hit takes 10, the front one
        // must have taken 5.
        assertEquals(back / 2, front, 1e-4);
    }

    @Test
    void auroraWispShootsBoltsAtItsTarget() {
        AuroraWisp w = near(DDEntities.AURORA_WISP.get(), 0, 4, 8);
        // After 60 ticks of the wisp alone, bolts are sought within TestArena.R, 24 blocks, of the
        // player.
        for (int i = 0; i < 60; i++) w.tick();
        List<AuroraBolt> bolts = level.getEntitiesOfClass(AuroraBolt.class, p.getBoundingBox().inflate(TestArena.R));
        assertFalse(bolts.isEmpty());
        assertEquals(w, bolts.get(0).getOwner());
        // Recorded so tearDown discards the bolts.
        spawned.addAll(bolts);
    }

    @Test
    void stormglassGolemSlamsAfterATelegraphAndMendsInLightning() {
        StormglassGolem g = near(DDEntities.STORMGLASS_GOLEM.get(), 0, 0, 2);
        assertTrue(g.doHurtTarget(level, p));
        assertEquals(p.getMaxHealth(), p.getHealth(), "no damage during the telegraph");
        tick(g, 18);
        assertTrue(p.getHealth() < p.getMaxHealth() - 5f, "slammed: " + p.getHealth());

        // Discharged after the slam: hits land 1.5 times as hard.
        float before = g.getHealth();
        // 4 damage × 1.5 = 6 health lost.
        g.hurtServer(level, level.damageSources().generic(), 4f);
        assertEquals(6f, before - g.getHealth(), 1e-4);

        // One tick of a lightning bolt spawned on the golem must bring it back to full health.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        bolt.snapTo(g.getX(), g.getY(), g.getZ());
        level.addFreshEntity(bolt);
        bolt.tick();
        assertEquals(g.getMaxHealth(), g.getHealth());
    }

    @Test
    void auroraBoltHurtsSlowsAndMarksButSparesWisps() {
        AuroraWisp w = near(DDEntities.AURORA_WISP.get(), 0, 2, 6);
        // Aimed along the unit vector from the wisp's eye to the player's eye.
        AuroraBolt b = bolt(w, p.getEyePosition().subtract(w.getEyePosition()).normalize());
        tick(b, 100);
        assertTrue(b.isRemoved(), "ended on the hit");
        // The one hit costs exactly 4 health and applies Slowness and Glowing.
        assertEquals(p.getMaxHealth() - 4f, p.getHealth(), 1e-4);
        assertTrue(p.hasEffect(MobEffects.SLOWNESS));
        assertTrue(p.hasEffect(MobEffects.GLOWING));

        AuroraWisp other = near(DDEntities.AURORA_WISP.get(), 4, 2, 6);
        // Aimed at a second wisp 4 blocks along x; the bolt must end without hurting or slowing
        // it.
        AuroraBolt atWisp = bolt(w, other.getEyePosition().subtract(w.getEyePosition()).normalize());
        tick(atWisp, 100);
        assertTrue(atWisp.isRemoved());
        assertEquals(other.getMaxHealth(), other.getHealth());
        assertFalse(other.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void anAuroraBoltThatHitsNothingExpiresAfterFiveSeconds() {
        AuroraWisp w = near(DDEntities.AURORA_WISP.get(), 0, 2, 6);
        // Fired straight up to meet nothing: still there after 100 ticks, gone on the 101st, five
        // seconds at 20 ticks a second.
        AuroraBolt b = bolt(w, new Vec3(0, 1, 0));
        tick(b, 100);
        assertFalse(b.isRemoved());
        tick(b, 1);
        assertTrue(b.isRemoved());
    }

    /** A bolt the wisp fires along dir, as its attack goal does. */
    private AuroraBolt bolt(AuroraWisp w, Vec3 dir) {
        // w is passed as the owner, the one auroraWispShootsBoltsAtItsTarget reads back through
        // getOwner.
        AuroraBolt b = new AuroraBolt(DDEntities.AURORA_BOLT.get(), w, dir, level);
        // Starts 0.6 blocks along dir from the wisp, at its eye height.
        b.setPos(w.getX() + dir.x * 0.6, w.getEyeY() + dir.y * 0.6, w.getZ() + dir.z * 0.6);
        level.addFreshEntity(b);
        spawned.add(b);
        return b;
    }
}
