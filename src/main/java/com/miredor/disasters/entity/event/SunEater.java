/*
 * Runs a medium-sized mob with a ranged tongue pull and a surrounding aura of Darkness. LashGoal
 * outranks the melee goal and claims movement and look. When a visible target is 4 to 11 blocks
 * away and the shared lashCooldown has run out, it halts the mob for a 22-tick windup. It then
 * draws the tongue and, unless the target is blocking, sets the target's velocity toward the mouth
 * and applies Darkness. aiStep counts lashCooldown down and, on the server, refreshes Darkness on
 * nearby players every 20 ticks, while targets closer than 4 blocks are left to the ordinary melee
 * bite.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** SUN EATER — an event mob with a tongue lash: at medium range it winds
 *  up, then the tongue snakes out and, unless blocked by a shield, reels
 *  the target in and gives it Darkness. Point-blank it just bites. Nearby
 *  players are kept under Darkness while it is around.
 */
public class SunEater extends EventMonster {

    /**
     * A lash can only start inside 4 to 11 blocks, but the thrust still lands out to 13 (LASH_MAX
     * + 2) if the target backs off during the windup.
     */
    private static final double LASH_MIN = 4.0, LASH_MAX = 11.0;
    /**
     * Starting at 60 delays the first lash by 60 ticks after spawn; start resets it to between 120
     * and 179.
     */
    private int lashCooldown = 60;

    public SunEater(EntityType<? extends Monster> t, Level l) {
        super(t, l);
        xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 34.0)
            .add(Attributes.ATTACK_DAMAGE, 5.0)
            .add(Attributes.MOVEMENT_SPEED, 0.21)
            .add(Attributes.FOLLOW_RANGE, 28.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
            .add(Attributes.ARMOR, 4.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new LashGoal());
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Tongue lunge: telegraph (stops in place), then the thrust — a
     *  particle tongue reaches out, and on contact the tongue latches:
     *  yank the target toward the mouth and inflict Darkness. */
    class LashGoal extends Goal {
        /**
         * Ticks left of the telegraph; reaching zero fires the thrust, and canContinueToUse then
         * ends the goal.
         */
        private int windup;

        /**
         * Claiming MOVE and LOOK keeps the lower-priority melee and stroll goals from steering
         * during the lash.
         */
        LashGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; } // windup + thrust count ticks

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            if (t == null || !t.isAlive() || lashCooldown > 0 || leaving()) return false;
            double d = distanceTo(t);
            return d >= LASH_MIN && d <= LASH_MAX && hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            // windup reaches zero on the thrust tick, so the goal ends right after it; a target
            // that dies or is lost cancels it early.
            return windup > 0 && getTarget() != null && getTarget().isAlive();
        }

        @Override
        public void start() {
            windup = 22;
            // The cooldown starts counting at the windup, so the 120 to 179 ticks include the
            // 22-tick telegraph.
            lashCooldown = 120 + random.nextInt(60);
            getNavigation().stop();
            setAnim(2, 30); // whole windup+thrust beat
            playSound(DDSounds.SUN_EATER_AMBIENT.get(), 1.4f, 0.7f);
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            // Zeroing windup makes canContinueToUse return false, so the goal stops on the next
            // check.
            if (t == null || !(level() instanceof ServerLevel sl)) { windup = 0; return; }
            getNavigation().stop();
            getLookControl().setLookAt(t, 40f, 40f);
            // From 22 the counter returns on 21 through 1, so the thrust happens on the 22nd tick.
            if (--windup > 0) return; // telegraph
            // THRUST: tongue particles line from mouth to target
            Vec3 mouth = position().add(0, getBbHeight() * 0.55, 0);
            // The vector runs from mouth height (55% of the mob's height) to the middle of the
            // target.
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(mouth);
            double dist = to.length();
            sl.playSound(null, getX(), getY(), getZ(), DDSounds.SUN_EATER_LASH.get(),
                SoundSource.HOSTILE, 1.6f, 0.9f + random.nextFloat() * 0.2f);
            // The lash sound has already played, so a miss is still heard; the thrust misses
            // beyond 13 blocks or without line of sight.
            if (dist > LASH_MAX + 2 || !hasLineOfSight(t)) return; // fully dodged → missed
            var tongue = new DustParticleOptions(0xFF9A2E, 1.3f);
            // One particle is placed every 0.4 blocks starting 0.5 out; at dist 8 that gives 19
            // particles, at 0.5, 0.9, up to 7.7.
            for (double f = 0.5; f < dist; f += 0.4) {
                Vec3 p = mouth.add(to.scale(f / dist));
                sl.sendParticles(tongue, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
            }
            // A blocking target still sees the tongue but gets neither the pull nor Darkness.
            if (t.isBlocking()) {
                sl.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.SHIELD_BLOCK.value(),
                    SoundSource.PLAYERS, 1f, 0.8f); // caught it on the shield
                return;
            }
            // REEL: pull target toward the mouth and blind them
            Vec3 pull = to.scale(-1.0 / dist);
            // Pull speed grows with distance up to a cap: dist 6 gives 0.45+0.66=1.11, and from
            // about 9.55 blocks on it is 1.5.
            double speed = Math.min(1.5, 0.45 + dist * 0.11);
            // This replaces the target's velocity outright, with a fixed 0.36 upward lift.
            t.setDeltaMovement(pull.x * speed, 0.36, pull.z * speed);
            // Marks the target so the new velocity is sent to the client.
            t.needsSync = true;
            t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), SunEater.this);
            sl.sendParticles(ParticleTypes.SQUID_INK, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                10, 0.3, 0.4, 0.3, 0.02);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The cooldown ticks down on both client and server, before the side split.
        if (lashCooldown > 0) lashCooldown--;
        if (!(level() instanceof ServerLevel sl)) {
            if (random.nextInt(4) == 0) // ink smoke leaking from the maw
                level().addParticle(ParticleTypes.SMOKE, getRandomX(0.6), getY() + getBbHeight() * (0.4 + random.nextDouble() * 0.6),
                    getRandomZ(0.6), 0, 0.02, 0);
            return;
        }
        // Every 20 ticks, players within 6 blocks of the hitbox get 70 ticks of ambient Darkness
        // without particles, excluding creative and spectator players; because 70 is longer than
        // 20, the effect is renewed before it wears off.
        if (tickCount % 20 == 0 && !leaving()) {
            for (Player p : sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(6),
                p -> !p.isCreative() && !p.isSpectator()))
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, true, false), this);
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel sl, Entity target) {
        boolean hit = super.doHurtTarget(sl, target);
        // The bite animation plays only when the hit lands.
        if (hit) setAnim(1, 10); // bite-based melee (non-lash fallback)
        return hit;
    }

    @Override
    protected ParticleOptions leaveParticle() { return ParticleTypes.SQUID_INK; }
    @Override
    protected int leaveDuration() { return 70; }

    @Override
    protected SoundEvent getAmbientSound() { return DDSounds.SUN_EATER_AMBIENT.get(); }
    @Override
    protected SoundEvent getHurtSound(DamageSource s) { return DDSounds.SUN_EATER_HURT.get(); }
    @Override
    protected SoundEvent getDeathSound() { return DDSounds.SUN_EATER_DEATH.get(); }

    @Override
    public int getAmbientSoundInterval() { return 140; }
}
