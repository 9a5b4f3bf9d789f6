package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Bloodbound Marauder — a shielded knight of the blood-moon pack. It walks its target down
 * behind a braced shield that halves blows from the front, and attacks with a telegraphed
 * axe cleave: the axe goes up (anim 1), and the blow lands when the wind-up ends, on whatever
 * is still within reach.
 */
public class BloodboundMarauder extends EventMonster {

    /**
     * Wind-up of the cleave in ticks; the blow lands on the tick it counts down to 0.
     */
    private static final int WINDUP = 14;

    /** Ticks left of the cleave wind-up; 0 when no cleave is coming. */
    private int cleave;

    public BloodboundMarauder(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 32.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** The shield is braced while it has a target and is not swinging the axe. */
    boolean braced() {
        return this.isAggressive() && this.cleave <= 0 && !this.leaving();
    }

    /** Whether the point lies in front of the marauder, within about 60 degrees of its facing. */
    private boolean inFront(Vec3 from) {
        Vec3 to = from.subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
        // A point straight above or below has no horizontal direction and is not in front.
        if (to.lengthSqr() < 1.0E-4D) return false;
        Vec3 facing = this.getViewVector(1.0F).multiply(1.0D, 0.0D, 1.0D).normalize();
        return facing.dot(to.normalize()) > 0.5D;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The melee goal's hit only raises the axe; the blow lands when the wind-up runs out.
        // While a cleave is coming, further calls change nothing.
        if (this.cleave <= 0) {
            this.cleave = WINDUP;
            this.setAnim(1, WINDUP);
        }
        return true;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel server) || this.cleave <= 0) return;
        // Planted while the axe is up, so the wind-up can be read and dodged.
        this.getNavigation().stop();
        if (--this.cleave > 0) return;
        server.playSound(null, this.getX(), this.getY(), this.getZ(), DDSounds.MARAUDER_SWING.get(),
                SoundSource.HOSTILE, 1.2F, 0.85F + this.random.nextFloat() * 0.2F);
        LivingEntity target = this.getTarget();
        // A target that stepped out of reach or behind a wall during the wind-up is missed.
        if (target != null && target.isAlive() && this.isWithinMeleeAttackRange(target) && this.hasLineOfSight(target)) {
            super.doHurtTarget(server, target);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A braced shield takes half of a blow or shot that comes from the front.
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (from != null && this.braced() && this.inFront(from.position())) {
            amount *= 0.5F;
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SHIELD_BLOCK.value(),
                    SoundSource.HOSTILE, 1.0F, 0.8F + this.random.nextFloat() * 0.4F);
        }
        return super.hurtServer(level, source, amount);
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
        return DDSounds.MARAUDER_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.MARAUDER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.MARAUDER_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }
}
