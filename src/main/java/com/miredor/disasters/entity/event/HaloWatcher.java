/*
 * Runs a floating ranged mob that holds an offset from its target and, between cooldowns, charges
 * and fires a straight beam. BeamGoal outranks KeepDistanceGoal and claims the same MOVE and LOOK
 * flags, so during a charge it holds the mob nearly still and aims. The rest of the time
 * KeepDistanceGoal keeps it hovering about 11 blocks out, and DriftGoal wanders when there is no
 * target or it is leaving. beamCooldown links them: BeamGoal.start sets it and aiStep counts it
 * down. A charge tracks the target, freezes its aim for the last ten ticks, then damages each
 * non-event living entity along the line up to the first block.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Halo Watcher — a floating flyer that holds station around the target and
 * periodically fires a telegraphed beam. Blocks in the way stop the beam.
 */
public class HaloWatcher extends EventMonster {

    /**
     * A charge runs this many ticks from start to firing.
     */
    private static final int CHARGE_TICKS = 30;
    /**
     * Once charge is at or below this value the aim stops following the target, leaving the last
     * 10 ticks to step off the line.
     */
    private static final int LOCK_AT = 10;
    /**
     * Beam reach in blocks; BeamGoal only starts within RANGE − 4 = 22 blocks, leaving 4 blocks of
     * margin for the target to move during the charge.
     */
    private static final double RANGE = 26.0D;

    /**
     * Ticks until the next beam may start; it begins at 50, counts down in aiStep and is reset to
     * 80–129 when a charge begins.
     */
    private int beamCooldown = 50;

    public HaloWatcher(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // With acceleration 0.035, KeepDistanceGoal at modifier 1.0 adds 0.035 per tick toward its
        // point and DriftGoal at 0.6 adds 0.021.
        this.moveControl = new HoverMoveControl<>(this, 0.035D);
        this.setNoGravity(true);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 36.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new BeamGoal());
        this.goalSelector.addGoal(2, new KeepDistanceGoal());
        this.goalSelector.addGoal(5, new DriftGoal());
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    /** Telegraphed beam attack. */
    class BeamGoal extends Goal {
        /**
         * Ticks left in the current charge; canContinueToUse reads 0 as finished, which ends the
         * goal after firing.
         */
        private int charge;
        @Nullable
        private Vec3 aim;

        BeamGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = HaloWatcher.this.getTarget();
            // Starts only with the cooldown done, while not leaving, within 22 blocks and with
            // clear sight of the target.
            return t != null && t.isAlive() && HaloWatcher.this.beamCooldown <= 0
                    && !HaloWatcher.this.leaving()
                    && HaloWatcher.this.distanceTo(t) < RANGE - 4.0D
                    && HaloWatcher.this.hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            // Once started it runs through the charge even if sight is lost or the target moves
            // out of range; only charge reaching 0 or losing the target ends it.
            return this.charge > 0 && HaloWatcher.this.getTarget() != null
                    && HaloWatcher.this.getTarget().isAlive();
        }

        @Override
        public void start() {
            this.charge = CHARGE_TICKS;
            this.aim = null;
            // The cooldown is set at start rather than at firing, so it also runs down during the
            // 30-tick charge.
            HaloWatcher.this.beamCooldown = 80 + HaloWatcher.this.random.nextInt(50);
            HaloWatcher.this.setAnim(2, CHARGE_TICKS);
            HaloWatcher.this.level().playSound(null, HaloWatcher.this.getX(), HaloWatcher.this.getY(),
                    HaloWatcher.this.getZ(), DDSounds.WATCHER_CHARGE.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        }

        @Override
        public void stop() {
            this.charge = 0;
        }

        @Override
        public void tick() {
            LivingEntity t = HaloWatcher.this.getTarget();
            if (t == null || !(HaloWatcher.this.level() instanceof ServerLevel server)) {
                // Zeroing charge makes canContinueToUse end the goal.
                this.charge = 0;
                return;
            }
            // Scaling velocity by 0.6 each tick brings it almost to a stop while charging.
            HaloWatcher.this.setDeltaMovement(HaloWatcher.this.getDeltaMovement().scale(0.6D));
            // Decrementing first means charges 29 down to 0 are seen, so the beam fires on the
            // 30th tick.
            this.charge--;

            Vec3 eye = HaloWatcher.this.getEyePosition();
            // The aim follows a point at 55% of the target's height while charge is 11 or more,
            // and stays fixed from 10 down.
            if (this.charge > LOCK_AT || this.aim == null) {
                this.aim = t.position().add(0.0D, t.getBbHeight() * 0.55D, 0.0D).subtract(eye).normalize();
            }
            // Face the aim line so the eye reads as "about to shoot".
            HaloWatcher.this.getLookControl().setLookAt(eye.x + this.aim.x * 8.0D,
                    eye.y + this.aim.y * 8.0D, eye.z + this.aim.z * 8.0D, 60.0F, 60.0F);

            // The end point is recomputed every tick, even after the lock, so a block placed
            // across the line shortens the beam.
            Vec3 end = this.beamEnd(eye, this.aim);
            // Any positive charge only telegraphs; the beam fires only on the tick charge reaches
            // 0.
            if (this.charge > 0) {
                if (this.charge % 3 == 0) { // telegraph line, changes colour and thickens once the aim locks
                    DustParticleOptions line = new DustParticleOptions(
                            this.charge > LOCK_AT ? 0xC98A2B : 0xFFE9A8,
                            this.charge > LOCK_AT ? 0.5F : 0.8F);
                    // Dots start 1 block out and repeat every 1.25 blocks up to the end, e.g. 16
                    // dots for a 20-block line (1 through 19.75), drawn on charges 27, 24, down to
                    // 3.
                    double len = end.distanceTo(eye);
                    for (double f = 1.0D; f < len; f += 1.25D) {
                        Vec3 p = eye.add(this.aim.scale(f));
                        server.sendParticles(line, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    }
                }
                return;
            }

            // Fire.
            this.fire(server, eye, end, t);
        }

        /**
         * Traces block collision shapes from the eye for RANGE blocks, ignoring fluids, and
         * returns the first hit point, or the full-length point on a miss.
         */
        private Vec3 beamEnd(Vec3 eye, Vec3 dir) {
            Vec3 far = eye.add(dir.scale(RANGE));
            HitResult hit = HaloWatcher.this.level().clip(new ClipContext(eye, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, HaloWatcher.this));
            return hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        }

        private void fire(ServerLevel server, Vec3 eye, Vec3 end, LivingEntity target) {
            HaloWatcher.this.setAnim(1, 10);
            server.playSound(null, HaloWatcher.this.getX(), HaloWatcher.this.getY(), HaloWatcher.this.getZ(),
                    DDSounds.WATCHER_BEAM.get(), SoundSource.HOSTILE, 2.0F,
                    0.95F + HaloWatcher.this.random.nextFloat() * 0.1F);

            // dir spans eye to end, so its length is the blocked beam length, not RANGE.
            Vec3 dir = end.subtract(eye);
            double len = dir.length();
            // Trail points are spaced 0.3 blocks apart from 0.6 out, with flame added where the
            // truncated f × 10 is a multiple of 4.
            for (double f = 0.6D; f < len; f += 0.3D) {
                Vec3 p = eye.add(dir.scale(f / len));
                server.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
                if (((int) (f * 10.0D)) % 4 == 0) {
                    server.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.01D);
                }
            }
            // The burst marks the end point, whether that is a block face or full range.
            server.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 6, 0.2D, 0.2D, 0.2D, 0.0D);

            // Broad phase: entities in its own box swept along dir and grown by 1.5, excluding
            // itself, dead entities and any EventMonster.
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    HaloWatcher.this.getBoundingBox().expandTowards(dir).inflate(1.5D),
                    entity -> entity != HaloWatcher.this && entity.isAlive()
                            && !(entity instanceof EventMonster))) {
                // Narrow phase: an entity's box grown by 0.35 must cross the eye-to-end segment;
                // because end stops at the first block, entities behind cover are not hit.
                if (e.getBoundingBox().inflate(0.35D).clip(eye, end).isPresent()) {
                    // Damage is the attack damage attribute, 6 by default, applied to each entity
                    // found on the line.
                    float damage = (float) HaloWatcher.this.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    if (e.hurtServer(server, HaloWatcher.this.damageSources().mobProjectile(
                            HaloWatcher.this, HaloWatcher.this), damage)) {
                        // Ignition follows only when the damage actually landed.
                        e.igniteForSeconds(1.0F);
                    }
                }
            }
        }
    }

    /** Hold station about 11 blocks from the target, swaying sideways and bobbing above it. */
    class KeepDistanceGoal extends Goal {
        KeepDistanceGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = HaloWatcher.this.getTarget();
            // Runs whenever a live target exists and it is not leaving; BeamGoal takes over during
            // charges.
            return t != null && t.isAlive() && !HaloWatcher.this.leaving();
        }

        @Override
        public void tick() {
            LivingEntity t = HaloWatcher.this.getTarget();
            if (t == null) {
                return;
            }
            Vec3 to = HaloWatcher.this.position().subtract(t.position());
            double d = to.horizontalDistance();
            // Horizontal unit vector from target to watcher; when it is directly above (d <
            // 0.001), +X is used to avoid dividing by zero.
            Vec3 dir = d < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(to.x / d, 0.0D, to.z / d);
            Vec3 side = new Vec3(-dir.z, 0.0D, dir.x)
                    .scale(Math.sin(HaloWatcher.this.tickCount * 0.025D + HaloWatcher.this.getId()) * 4.0D);
            // E.g. a watcher 5 blocks east of its target aims 11 blocks east, up to 4 north or
            // south, and 2.7–4.3 above the target's feet.
            Vec3 goal = t.position().add(dir.scale(11.0D)).add(side)
                    .add(0.0D, 3.5D + Math.sin(HaloWatcher.this.tickCount * 0.05D) * 0.8D, 0.0D);
            HaloWatcher.this.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0D);
            HaloWatcher.this.getLookControl().setLookAt(t, 30.0F, 30.0F);
        }
    }

    class DriftGoal extends Goal {
        /**
         * Starts at 0, so the first tick picks a destination at once.
         */
        private int timer;

        DriftGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return HaloWatcher.this.getTarget() == null || HaloWatcher.this.leaving();
        }

        @Override
        public void tick() {
            if (--this.timer <= 0) {
                this.timer = 50 + HaloWatcher.this.random.nextInt(60);
                double ground = HaloWatcher.this.level().getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        HaloWatcher.this.getBlockX(), HaloWatcher.this.getBlockZ());
                // Vertically it steers toward 4 blocks above the motion-blocking ground, capped at
                // ±2 per pick, plus ±1 jitter, or 6 up when leaving; e.g. at Y 70 over ground 65,
                // 69 − 70 = −1, giving −1.5 to −0.5.
                double up = HaloWatcher.this.leaving() ? 6.0D
                        : Math.max(-2.0D, Math.min(2.0D, ground + 4.0D - HaloWatcher.this.getY()))
                                + (HaloWatcher.this.random.nextDouble() - 0.5D) * 2.0D;
                HaloWatcher.this.getMoveControl().setWantedPosition(
                        HaloWatcher.this.getX() + (HaloWatcher.this.random.nextDouble() - 0.5D) * 12.0D,
                        HaloWatcher.this.getY() + up,
                        HaloWatcher.this.getZ() + (HaloWatcher.this.random.nextDouble() - 0.5D) * 12.0D, 0.6D);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Held at 0 once reached; BeamGoal.canUse waits for 0.
        if (this.beamCooldown > 0) {
            this.beamCooldown--;
        }
        // Client-only flame ring: nextInt(1) is always 0, so while anim() returns 2, the value
        // BeamGoal.start passes to setAnim, it spawns every tick, otherwise on about one tick in
        // five.
        if (this.level().isClientSide() && this.random.nextInt(this.anim() == 2 ? 1 : 5) == 0) {
            // A random point on a 0.6-block circle at mid height, drifting outward at 0.02 per
            // tick.
            double a = this.random.nextDouble() * Math.PI * 2.0D;
            this.level().addParticle(ParticleTypes.SMALL_FLAME,
                    this.getX() + Math.cos(a) * 0.6D,
                    this.getY() + this.getBbHeight() * 0.5D,
                    this.getZ() + Math.sin(a) * 0.6D,
                    Math.cos(a) * 0.02D, 0.01D, Math.sin(a) * 0.02D);
        }
    }

    @Override
    protected ParticleOptions leaveParticle() {
        return ParticleTypes.END_ROD;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.WATCHER_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.WATCHER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.WATCHER_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }
}
