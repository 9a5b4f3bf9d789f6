/*
 * Runs a flying hostile mob through a four-stage attack cycle kept in the mode and modeTicks
 * fields: it orbits above its target, dives, feeds after a successful bite, then climbs away and
 * orbits again. HuntGoal advances that cycle each tick while a live target exists and leaving() is
 * false, and RoamGoal drifts it around otherwise. doHurtTarget heals it by the damage a bite
 * deals, and hurtServer breaks a dive or feed into a climb. aiStep plays flap sounds outside dive
 * and feed, and pushes the mob upward while it is leaving.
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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Gorewing — aggro airborne raider. Circles high, dives at the target to bite,
 * and drinks from its hit to heal.
 */
public class Gorewing extends EventMonster {

    /**
     * Values for mode; HuntGoal.tick switches on them, and any value other than CIRCLE, DIVE or
     * DRINK falls into the climb branch.
     */
    private static final int CIRCLE = 0;
    private static final int DIVE = 1;
    private static final int DRINK = 2;
    private static final int CLIMB = 3;

    /**
     * Shared by HuntGoal, hurtServer and aiStep, so a hit taken mid-dive and the flap-sound check
     * both see the stage the goal is running.
     */
    private int mode = CIRCLE;
    /**
     * Countdown for the current stage, decremented once per HuntGoal tick before the switch; in
     * CIRCLE it can go negative while line of sight is blocked.
     */
    private int modeTicks;
    /**
     * Angle in radians of the circling point around the target; it grows by 0.07 per tick in
     * CIRCLE, so a full lap takes about 90 ticks.
     */
    private double orbit;

    public Gorewing(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // With acceleration 0.04, each tick adds speedModifier × 0.04 toward the wanted point,
        // e.g. 0.088 during a dive at modifier 2.2; the control also turns the body toward the
        // current target.
        this.moveControl = new HoverMoveControl<>(this, 0.04D);
        this.setNoGravity(true);
        this.xpReward = 8;
        // A random start angle spreads several gorewings around one target instead of stacking
        // them on the same orbit point.
        this.orbit = this.random.nextDouble() * Math.PI * 2.0D;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.6D)
                .add(Attributes.FOLLOW_RANGE, 36.0D);
    }

    @Override
    protected void registerGoals() {
        // HuntGoal runs with a live target unless leaving, and RoamGoal runs with no target or
        // while leaving, so a dead but still-set target leaves both idle.
        this.goalSelector.addGoal(1, new HuntGoal());
        this.goalSelector.addGoal(5, new RoamGoal());
        // A retaliation target comes first; otherwise the nearest player it can see is chosen.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    /**
     * Sets the stage and its countdown together, so no stage starts with a stale timer.
     */
    private void mode(int next, int ticks) {
        this.mode = next;
        this.modeTicks = ticks;
    }

    class HuntGoal extends Goal {

        HuntGoal() {
            // Claiming MOVE and LOOK keeps other goals from steering or turning it while hunting.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps the stage countdowns and the orbit speed steady.
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = Gorewing.this.getTarget();
            return t != null && t.isAlive() && !Gorewing.this.leaving();
        }

        @Override
        public void start() {
            // The first dive comes after 50–99 ticks of circling.
            Gorewing.this.mode(CIRCLE, 50 + Gorewing.this.random.nextInt(50));
        }

        @Override
        public void stop() {
            // Resetting to CIRCLE lets flap sounds play while roaming and keeps hits from
            // triggering the climb interrupt; start() gives a fresh timer next time.
            Gorewing.this.mode(CIRCLE, 0);
        }

        @Override
        public void tick() {
            LivingEntity t = Gorewing.this.getTarget();
            if (t == null || !(Gorewing.this.level() instanceof ServerLevel server)) {
                return;
            }

            // Decrementing here means every branch below tests the already-reduced value.
            Gorewing.this.modeTicks--;
            switch (Gorewing.this.mode) {
                case CIRCLE -> {
                    Gorewing.this.orbit += 0.07D;
                    // The goal point is 7 blocks out on the orbit and about 7 above the target,
                    // bobbing ±1 block over roughly 78 ticks.
                    Gorewing.this.getMoveControl().setWantedPosition(
                            t.getX() + Math.cos(Gorewing.this.orbit) * 7.0D,
                            t.getY() + 7.0D + Math.sin((double) Gorewing.this.tickCount * 0.08D),
                            t.getZ() + Math.sin(Gorewing.this.orbit) * 7.0D, 1.0D);
                    // It dives only when the timer has run out and the target is visible;
                    // otherwise it keeps circling with the timer below zero and dives on the first
                    // tick sight returns.
                    if (Gorewing.this.modeTicks <= 0 && Gorewing.this.hasLineOfSight(t)) {
                        Gorewing.this.mode(DIVE, 60);
                        Gorewing.this.setAnim(2, 60);
                        server.playSound(null, Gorewing.this.getX(), Gorewing.this.getY(), Gorewing.this.getZ(),
                                DDSounds.GOREWING_SWOOP.get(), SoundSource.HOSTILE, 1.5F,
                                0.9F + Gorewing.this.random.nextFloat() * 0.2F);
                    }
                }
                case DIVE -> {
                    // Heads for just under the target's eyes at modifier 2.2, the fastest of the
                    // stages.
                    Gorewing.this.getMoveControl().setWantedPosition(t.getX(),
                            t.getEyeY() - 0.3D, t.getZ(), 2.2D);
                    // A bite is tried once the boxes touch with 0.35 block of slack; if
                    // doHurtTarget reports no hit, it climbs instead of feeding.
                    if (Gorewing.this.getBoundingBox().inflate(0.35D).intersects(t.getBoundingBox())) {
                        if (Gorewing.this.doHurtTarget(server, t)) {
                            Gorewing.this.mode(DRINK, 40);
                            Gorewing.this.setAnim(3, 40);
                        } else {
                            Gorewing.this.mode(CLIMB, 45);
                            Gorewing.this.setAnim(0, 1);
                        }
                    } else if (Gorewing.this.modeTicks <= 0) {
                        Gorewing.this.mode(CLIMB, 45);
                        Gorewing.this.setAnim(0, 1);
                    }
                }
                case DRINK -> {
                    // Latch on behind the target and feed briefly.
                    Vec3 back = t.getLookAngle().scale(-0.6D);
                    Gorewing.this.getMoveControl().setWantedPosition(t.getX() + back.x,
                            t.getEyeY() + 0.1D, t.getZ() + back.z, 0.7D);
                    // Over 40 ticks the countdown reads 39 to 0, and multiples of 7 come up six
                    // times (35, 28, 21, 14, 7, 0), so a full feed within 2.5 blocks (6.25
                    // squared) restores up to 9 health.
                    if (Gorewing.this.modeTicks % 7 == 0 && Gorewing.this.distanceToSqr(t) < 6.25D) {
                        Gorewing.this.heal(1.5F);
                        server.sendParticles(new DustParticleOptions(0xB00E18, 1.0F),
                                Gorewing.this.getX(), Gorewing.this.getY() + 0.4D, Gorewing.this.getZ(),
                                4, 0.25D, 0.2D, 0.25D, 0.0D);
                    }
                    // Feeding ends when its time runs out or the target gets more than 4 blocks
                    // away (16 squared).
                    if (Gorewing.this.modeTicks <= 0
                            || Gorewing.this.distanceToSqr(t) > 16.0D) {
                        Gorewing.this.mode(CLIMB, 45);
                    }
                }
                default -> { // CLIMB
                    // The flee point is 5 blocks further out along the horizontal line from target
                    // to gorewing, 8 blocks above the target; the 0.1 floor on d avoids dividing
                    // by zero when it is directly overhead.
                    Vec3 away = Gorewing.this.position().subtract(t.position());
                    double d = Math.max(0.1D, away.horizontalDistance());
                    Gorewing.this.getMoveControl().setWantedPosition(
                            Gorewing.this.getX() + away.x / d * 5.0D,
                            t.getY() + 8.0D,
                            Gorewing.this.getZ() + away.z / d * 5.0D, 1.3D);
                    // After 45 ticks of climbing it circles for 60–119 ticks before the next dive.
                    if (Gorewing.this.modeTicks <= 0) {
                        Gorewing.this.mode(CIRCLE, 60 + Gorewing.this.random.nextInt(60));
                    }
                }
            }
            // Runs after every branch, so it faces the target in all stages.
            Gorewing.this.getLookControl().setLookAt(t, 30.0F, 30.0F);
        }
    }

    class RoamGoal extends Goal {
        /**
         * Starts at 0, so the first tick picks a destination at once.
         */
        private int timer;

        RoamGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return Gorewing.this.getTarget() == null || Gorewing.this.leaving();
        }

        @Override
        public void tick() {
            if (--this.timer <= 0) {
                this.timer = 30 + Gorewing.this.random.nextInt(50);
                double ground = Gorewing.this.level().getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        Gorewing.this.getBlockX(), Gorewing.this.getBlockZ());
                // Vertically it steers toward 7 blocks above the motion-blocking surface, capped
                // at 3 blocks per pick, plus ±1.5 jitter, or 8 straight up when leaving; e.g. at Y
                // 80 over ground 64, 71 − 80 = −9 clamps to −3, giving −4.5 to −1.5.
                double up = Gorewing.this.leaving() ? 8.0D
                        : Math.max(-3.0D, Math.min(3.0D, ground + 7.0D - Gorewing.this.getY()))
                                + (Gorewing.this.random.nextDouble() - 0.5D) * 3.0D;
                Gorewing.this.getMoveControl().setWantedPosition(
                        Gorewing.this.getX() + (Gorewing.this.random.nextDouble() - 0.5D) * 16.0D,
                        Gorewing.this.getY() + up,
                        Gorewing.this.getZ() + (Gorewing.this.random.nextDouble() - 0.5D) * 16.0D, 0.8D);
            }
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Health is recorded before the bite so the heal can match the damage dealt; a non-living
        // target records 0 and gets no heal.
        float before = target instanceof LivingEntity living ? living.getHealth() : 0.0F;
        boolean hit = super.doHurtTarget(level, target);
        // E.g. a target at 20 health dropping to 16 heals 4, and a hit that leaves health
        // unchanged still heals 1.
        if (hit && target instanceof LivingEntity livingHit) {
            // Lifesteal — heals by the damage dealt, at least one point.
            this.heal(Math.max(1.0F, before - livingHit.getHealth()));
            level.sendParticles(new DustParticleOptions(0xB00E18, 1.2F),
                    target.getX(), target.getEyeY() - 0.2D, target.getZ(), 10, 0.3D, 0.3D, 0.3D, 0.0D);
        }
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Only DIVE and DRINK are interrupted; a hit while circling or climbing leaves the cycle
        // running.
        if (hurt && (this.mode == DRINK || this.mode == DIVE)) {
            // Shaken off the prey when it takes a hit.
            this.mode(CLIMB, 50);
            this.setAnim(0, 1);
        }
        return hurt;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level() instanceof ServerLevel server) {
            if (this.tickCount % 13 == 0 && this.mode != DIVE && this.mode != DRINK && !this.isSilent()) {
                // Wing flaps, played from the server while not diving or drinking.
                server.playSound(null, this.getX(), this.getY(), this.getZ(),
                        DDSounds.GOREWING_FLAP.get(), SoundSource.HOSTILE, 0.45F,
                        0.9F + this.random.nextFloat() * 0.25F);
            }
        }
        if (this.leaving()) {
            // While leaving() holds, 0.02 upward is added each tick on top of RoamGoal's 8-block
            // climb picks, so it keeps rising.
            this.setDeltaMovement(this.getDeltaMovement().add(0.0D, 0.02D, 0.0D));
        }
    }

    @Override
    protected ParticleOptions leaveParticle() {
        return new DustParticleOptions(0x6A0A10, 1.0F);
    }

    @Override
    protected int leaveDuration() {
        return 80;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.GOREWING_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.GOREWING_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.GOREWING_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 110;
    }
}
