/*
 * Defines a gravity-free monster that flies via HoverMoveControl and targets first whoever hurt
 * it, then the nearest visible player. KeepDistanceGoal steers it to a swaying point about nine
 * blocks from its target and fires AuroraBolts whenever shootCooldown runs out. DriftGoal wanders
 * instead when there is no target or the wisp is leaving. Both goals claim MOVE and their start
 * conditions exclude each other, so at most one steers at a time. On the client, aiStep adds a
 * falling particle trail.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Floating arcane wisp. It drifts, keeps its distance from its target and fires
 * {@link AuroraBolt}s at it.
 */
public class AuroraWisp extends EventMonster {
    /**
     * Ticks until the next bolt. It starts at 40, so a fresh wisp waits two seconds, and it only
     * counts down while KeepDistanceGoal ticks.
     */
    private int shootCooldown = 40;

    public AuroraWisp(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.moveControl = new HoverMoveControl<>(this, 0.05D);
        setNoGravity(true);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 8.0D)
            .add(Attributes.ATTACK_DAMAGE, 2.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.30D)
            .add(Attributes.FLYING_SPEED, 0.50D)
            .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new KeepDistanceGoal());
        this.goalSelector.addGoal(5, new DriftGoal());
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    /** Hovers a comfortable distance around its target and periodically looses a bolt. */
    class KeepDistanceGoal extends Goal {
        KeepDistanceGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = AuroraWisp.this.getTarget();
            return t != null && t.isAlive() && !AuroraWisp.this.leaving();
        }

        @Override
        public void tick() {
            LivingEntity t = AuroraWisp.this.getTarget();
            if (t == null || !(AuroraWisp.this.level() instanceof ServerLevel server)) return;
            Vec3 to = AuroraWisp.this.position().subtract(t.position());
            double d = to.horizontalDistance();
            // Horizontal unit vector from target to wisp. When the wisp is within 0.001 blocks of
            // being directly above the target, the +x axis is used instead of dividing by zero.
            Vec3 dir = d < 0.001D ? new Vec3(1, 0, 0) : new Vec3(to.x / d, 0, to.z / d);
            double want = 9.0D;
            double ang = AuroraWisp.this.tickCount * 0.02D;
            // Sideways offset perpendicular to dir, swinging up to 3 blocks either way over a
            // period of about 314 ticks.
            Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(Math.sin(ang) * 3.0D);
            // Example: target at (0,64,0) and wisp at (10,70,0) give dir (1,0,0). The goal is then
            // x 9, z between -3 and 3, and y between 67 and 69, bobbing 1 block around 4 blocks
            // up.
            Vec3 goal = t.position().add(dir.scale(want)).add(side)
                .add(0, 4.0D + Math.sin(AuroraWisp.this.tickCount * 0.05D), 0);
            AuroraWisp.this.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0D);
            AuroraWisp.this.getLookControl().setLookAt(t, 30.0F, 30.0F);

            // The decrement runs before the other checks, so the cooldown keeps falling, below
            // zero if needed, while sight or range is lacking. A shot fires on the first tick the
            // target is both in sight and closer than 20 blocks.
            if (--AuroraWisp.this.shootCooldown <= 0 && AuroraWisp.this.hasLineOfSight(t)
                && AuroraWisp.this.distanceTo(t) < 20.0F) {
                // Next shot in 50 to 79 ticks.
                AuroraWisp.this.shootCooldown = 50 + AuroraWisp.this.random.nextInt(30);
                Vec3 aim = t.getEyePosition().subtract(AuroraWisp.this.getEyePosition()).normalize();
                AuroraBolt bolt = new AuroraBolt(DDEntities.AURORA_BOLT.get(), AuroraWisp.this, aim, server);
                // The bolt starts 0.6 blocks out along the aim line, at the wisp's eye height.
                bolt.setPos(AuroraWisp.this.getX() + aim.x * 0.6D, AuroraWisp.this.getEyeY() + aim.y * 0.6D,
                    AuroraWisp.this.getZ() + aim.z * 0.6D);
                server.addFreshEntity(bolt);
                AuroraWisp.this.setAnim(1, 10);
                server.playSound(null, AuroraWisp.this.getX(), AuroraWisp.this.getY(), AuroraWisp.this.getZ(),
                    DDSounds.WISP_ZAP.get(), SoundSource.HOSTILE, 1.0F, 1.0F + AuroraWisp.this.random.nextFloat() * 0.3F);
            }
        }
    }

    /** Aimless drift when the wisp has no target or is leaving. */
    class DriftGoal extends Goal {
        /**
         * Ticks until a new wander point is chosen; it starts at 0, so the first tick picks one.
         */
        private int timer;

        DriftGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return AuroraWisp.this.getTarget() == null || AuroraWisp.this.leaving();
        }

        @Override
        public void tick() {
            if (--timer <= 0) {
                timer = 40 + AuroraWisp.this.random.nextInt(60);
                // A leaving wisp always climbs 6 blocks per step; otherwise the vertical step
                // falls between -1.6 and 2.4, biased upward.
                double up = AuroraWisp.this.leaving() ? 6.0D : (AuroraWisp.this.random.nextDouble() - 0.4D) * 4.0D;
                // The horizontal step is up to 6 blocks either way on x and z, taken at 0.6 speed.
                AuroraWisp.this.getMoveControl().setWantedPosition(
                    AuroraWisp.this.getX() + (AuroraWisp.this.random.nextDouble() - 0.5D) * 12.0D,
                    AuroraWisp.this.getY() + up,
                    AuroraWisp.this.getZ() + (AuroraWisp.this.random.nextDouble() - 0.5D) * 12.0D, 0.6D);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // On roughly one client tick in three, a particle drifts slowly down from a random spot on
        // the body.
        if (level().isClientSide() && random.nextInt(3) == 0) {
            level().addParticle(random.nextBoolean() ? ParticleTypes.END_ROD : ParticleTypes.GLOW,
                getRandomX(0.6D), getRandomY(), getRandomZ(0.6D),
                (random.nextDouble() - 0.5D) * 0.02D, -0.02D, (random.nextDouble() - 0.5D) * 0.02D);
        }
    }

    @Override
    protected ParticleOptions leaveParticle() {
        return ParticleTypes.END_ROD;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.WISP_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.WISP_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.WISP_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 100;
    }
}
