/*
 * Hostile event mob that hunts players with custom AI goals layered over vanilla melee and
 * wandering. The fields howlCooldown, pounceCooldown and recover are counted down in aiStep and
 * read by the goals: HowlGoal rallies idle howlers once per target, PounceGoal leaps from
 * mid-range, and RecoverGoal holds the mob still after strikes, hits taken and pounces. The
 * setTarget override keeps howledForTarget in step with target changes. Once the inherited leaving
 * state is set, the attack goals stop starting and FleeAtDawnGoal runs the mob off until
 * EventMonster discards it.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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

/**
 * Crimson Howler — hostile wolf-like event mob.
 * <p>Behavior:
 * <ul>
 *   <li>When it gets a target it <b>howls</b> — which draws every other
 *       Crimson Howler within range without a target onto that target.</li>
 *   <li>Winds up a <b>pounce</b>, then leaps at the target.</li>
 *   <li>After a strike or a hit it briefly stands still — a tired howler is a
 *       killable howler.</li>
 *   <li>Runs away from the nearest player while leaving after its event ends.</li>
 * </ul>
 */
public class CrimsonHowler extends EventMonster {

    /**
     * Ticks until the mob may howl again; set to 600 by each howl and lowered by one per aiStep.
     */
    private int howlCooldown = 0;
    /**
     * Whether a howl was already spent on the current target; setTarget clears it only when the
     * target becomes null, so switching straight from one target to another allows no second howl.
     */
    private boolean howledForTarget = false;
    /**
     * Starts at 60, so a freshly spawned howler cannot pounce during its first 60 ticks.
     */
    private int pounceCooldown = 60;
    /** Ticks left standing still after a strike or a hit. */
    private int recover = 0;

    public CrimsonHowler(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        // Set after the super call, which assigns the base value of 10.
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // EventMonster.finalizeSpawn may later multiply MAX_HEALTH and ATTACK_DAMAGE by the
        // configured difficulty; STEP_HEIGHT 1.0 lets it walk up full blocks.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 22.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: fleeing at 1 outranks every goal but floating, howl and recover share
        // 2, and pounce at 3 sits above the vanilla melee at 4, so a ready pounce is chosen over a
        // plain chase.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new FleeAtDawnGoal());
        this.goalSelector.addGoal(2, new HowlGoal());
        this.goalSelector.addGoal(2, new RecoverGoal());
        this.goalSelector.addGoal(3, new PounceGoal());
        this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.05D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        // The class argument makes it ignore damage dealt by other howlers, and setAlertOthers
        // hands the attacker to nearby howlers.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, CrimsonHowler.class).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- Goals ----------------------------------------------------------

    /** Stands, throws back its head and howls — calls the pack onto the target. */
    class HowlGoal extends Goal {
        private int ticks;

        HowlGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return getTarget() != null && !howledForTarget && howlCooldown <= 0 && !leaving();
        }

        @Override
        public boolean canContinueToUse() {
            return this.ticks > 0;
        }

        @Override
        public void start() {
            // Forty ticks of standing still, matching the ANIM_SPECIAL length set below.
            this.ticks = 40;
            howledForTarget = true;
            howlCooldown = 600;
            getNavigation().stop();
            setAnim(ANIM_SPECIAL, 40);
            level().playSound(null, getX(), getY(), getZ(), DDSounds.HOWLER_HOWL.get(),
                    SoundSource.HOSTILE, 3.0F, 0.9F + random.nextFloat() * 0.2F);
            LivingEntity target = getTarget();
            for (CrimsonHowler h : level().getEntitiesOfClass(CrimsonHowler.class,
                    getBoundingBox().inflate(32.0D))) {
                // Only howlers without a target are recruited, so those already fighting keep
                // their own; the caller itself is skipped.
                if (h != CrimsonHowler.this && h.getTarget() == null && target != null) {
                    h.setTarget(target);
                    // Set after setTarget so recruited howlers do not answer with a howl of their
                    // own and start a chain of rallies.
                    h.howledForTarget = true;
                }
            }
        }

        @Override
        public void tick() {
            this.ticks--;
            getNavigation().stop();
            if (getTarget() != null) {
                // Looking three blocks above the target's eyes tilts the head back for the howl.
                getLookControl().setLookAt(getTarget().getX(),
                        getTarget().getEyeY() + 3.0D, getTarget().getZ());
            }
        }
    }

    /** Stands still, facing its target, while recovering after a strike or a hit. */
    class RecoverGoal extends Goal {

        RecoverGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // With no canContinueToUse override this is rechecked while running, so the goal ends
            // once aiStep runs recover down to zero or leaving starts.
            return recover > 0 && !leaving();
        }

        @Override
        public void start() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            getNavigation().stop();
            LivingEntity target = getTarget();
            if (target != null) {
                getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
        }
    }


    /** Crouches, then launches an arcing leap straight at the target. */
    class PounceGoal extends Goal {
        private int windup;

        PounceGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            // recover > 0 blocks a new pounce while still tired from the last leap or a hit, and
            // onGround blocks starting one mid-air.
            if (target == null || pounceCooldown > 0 || recover > 0 || leaving() || !onGround()) {
                return false;
            }
            // Squared distance: 9 and 49 are 3 and 7 blocks.
            double d = distanceToSqr(target);
            // only at mid-range (3 to 7 blocks) and with line of sight
            return d >= 9.0D && d <= 49.0D && hasLineOfSight(target);
        }

        @Override
        public boolean canContinueToUse() {
            return this.windup > 0 && getTarget() != null;
        }

        @Override
        public void start() {
            this.windup = 18;
            // The 110 to 179 tick cooldown starts at the wind-up, not the leap, and aiStep counts
            // it down meanwhile.
            pounceCooldown = 110 + random.nextInt(70);
            getNavigation().stop();
            setAnim(ANIM_TIRED, 18);
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) {
                this.windup = 0;
                return;
            }
            getNavigation().stop();
            getLookControl().setLookAt(target, 60.0F, 30.0F);
            if (--this.windup == 0) {
                Vec3 toward = new Vec3(target.getX() - getX(), 0.0D, target.getZ() - getZ());
                // The 0.1 floor keeps the division below finite when the target stands directly
                // above or below.
                double len = Math.max(0.1D, toward.length());
                Vec3 dir = toward.scale(1.0D / len);
                // scale the leap with distance, capped
                double speed = Math.min(0.95D, 0.35D + len * 0.09D);
                setDeltaMovement(dir.x * speed, 0.36D, dir.z * speed);
                needsSync = true;
                setAnim(ANIM_ATTACK, 12);
                // aiStep lowers recover only on the ground, so these 26 ticks start after landing.
                recover = 26;
            }
        }
    }

    /** Runs off while leaving after its event has ended. */
    class FleeAtDawnGoal extends Goal {

        FleeAtDawnGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Without a canContinueToUse override it runs as long as leaving holds, that is until
            // EventMonster discards the mob.
            return leaving();
        }

        @Override
        public void start() {
            // Clearing the target also resets howledForTarget through the setTarget override.
            setTarget(null);
        }

        @Override
        public void tick() {
            // run away from the nearest player if there is one, otherwise straight on
            Player p = level().getNearestPlayer(CrimsonHowler.this, 64.0D);
            Vec3 away = p == null ? getLookAngle()
                    : position().subtract(p.position()).normalize();
            Vec3 dest = position().add(away.scale(16.0D));
            // A fresh path 16 blocks out is requested every tick at 1.5 times speed, so the
            // heading follows a moving player.
            getNavigation().moveTo(dest.x, dest.y, dest.z, 1.5D);
        }
    }

    // ---- Combat & state -------------------------------------------------

    @Override
    public void setTarget(LivingEntity target) {
        LivingEntity old = getTarget();
        // Example: with howledForTarget true, a switch from one player to another keeps it true,
        // while a switch to null sets it false.
        if (target != old) {
            // losing the target allows a new howl for the next one
            this.howledForTarget = target != null && this.howledForTarget;
        }
        super.setTarget(target);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.howlCooldown > 0) this.howlCooldown--;
        if (this.pounceCooldown > 0) this.pounceCooldown--;
        // recover stays frozen while airborne, so leap or knockback airtime does not shorten the
        // recovery.
        if (recover > 0 && onGround()) recover--;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity entity) {
        boolean hit = super.doHurtTarget(level, entity);
        // Math.max keeps a longer recovery, such as the 26 ticks from a pounce, from being cut
        // short.
        if (hit) {
            setAnim(ANIM_ATTACK, 8);
            // briefly tires after a hit
            recover = Math.max(recover, 18);
        }
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage with an entity source counts, so falls or fire do not stagger it; Math.max
        // keeps any longer recovery.
        boolean hurt = super.hurtServer(level, source, amount);
        // a hit from an attacker leaves it briefly staggered
        if (hurt && source.getEntity() != null) {
            recover = Math.max(recover, 12);
        }
        return hurt;
    }

    // ---- Presentation & sounds ------------------------------------------

    @Override
    protected int leaveDuration() {
        // Leaves over 200 ticks instead of the base 60, giving FleeAtDawnGoal time to run the mob
        // off.
        return 200;
    }

    @Override
    protected ParticleOptions leaveParticle() {
        // dark crimson dust
        return new DustParticleOptions(0x6A0A10, 1.0F);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.HOWLER_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.HOWLER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.HOWLER_DEATH.get();
    }
}
