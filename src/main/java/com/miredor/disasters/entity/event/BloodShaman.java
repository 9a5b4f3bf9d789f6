/*
 * Defines a caster monster that supports nearby CrimsonHowler, BloodboundMarauder and Gorewing
 * mobs and hexes its target from range. Goals run in priority order: float, channel a 30-tick
 * rite, hex, flee players within 7 blocks, close in beyond 13 blocks, then stroll and look. aiStep
 * counts down the rite and hex cooldowns and the rite's 200-tick duration. The empowered list
 * records which allies got the rite's attack bonus, so endRite can withdraw it when the duration
 * ends, on death and on removal.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.registry.DDSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Support caster of the crimson horde. It hexes enemies at range and performs a rite that
 * heals, protects and strengthens nearby crimson allies for a while.
 */
public class BloodShaman extends EventMonster {
    /**
     * Channel length in ticks before the rite takes effect.
     */
    private static final int RITE_TICKS = 30;
    private static final double RITE_RADIUS = 16.0D;
    /**
     * Duration in ticks of both the rite's potion effects and its attack bonus, so they lapse
     * together.
     */
    private static final int RITE_LASTS = 200;
    /**
     * A fixed modifier id lets a repeated rite update the bonus rather than stack it, and lets
     * endRite remove it by id.
     */
    private static final Identifier RITE_BONUS =
        DynamicDisasters.id("blood_rite");

    private int riteLeft;
    private int riteCooldown = 80;
    private int hexCooldown = 60;
    /**
     * Allies currently holding the attack modifier; endRite empties it.
     */
    private final List<LivingEntity> empowered = new ArrayList<>();

    public BloodShaman(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 26.0D)
            .add(Attributes.ATTACK_DAMAGE, 3.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.25D)
            .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new RiteGoal());
        this.goalSelector.addGoal(2, new HexGoal());
        this.goalSelector.addGoal(3, new AvoidEntityGoal<>(this, Player.class, 7.0F, 1.0D, 1.25D));
        this.goalSelector.addGoal(4, new ApproachGoal());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private List<Mob> allies(ServerLevel level) {
        // The box reaches 16 blocks horizontally and 8 vertically beyond the shaman's bounds. Only
        // living mobs of the three crimson types count, never the shaman itself.
        return level.getEntitiesOfClass(Mob.class,
            getBoundingBox().inflate(RITE_RADIUS, 8.0D, RITE_RADIUS),
            m -> m != this && m.isAlive()
                && (m instanceof CrimsonHowler || m instanceof BloodboundMarauder || m instanceof Gorewing));
    }

    /** Channels a rite that heals, protects and strengthens every nearby crimson ally for a while. */
    class RiteGoal extends Goal {
        private int ticks;

        RiteGoal() {
            // Claiming MOVE, LOOK and JUMP keeps lower-priority goals, including the hex, from
            // acting while the shaman channels.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            if (riteCooldown > 0 || leaving() || getTarget() == null
                || !(level() instanceof ServerLevel server)) return false;
            // With no allies in range, the scan is retried after 20 ticks rather than every tick.
            if (allies(server).isEmpty()) {
                riteCooldown = 20;
                return false;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // The channel runs to completion even if the target is lost or allies move away
            // midway.
            return ticks > 0;
        }

        @Override
        public void start() {
            ticks = RITE_TICKS;
            // A cooldown of 200 to 279 ticks is set when channeling starts, so it overlaps the
            // 30-tick channel.
            riteCooldown = 200 + random.nextInt(80);
            getNavigation().stop();
            setAnim(2, 36);
            level().playSound(null, getX(), getY(), getZ(), DDSounds.SHAMAN_CAST.get(),
                SoundSource.HOSTILE, 1.8F, 0.95F + random.nextFloat() * 0.1F);
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel server)) return;
            getNavigation().stop();
            ticks--;
            // Particles spiral at radius 0.9 and rise 0.07 blocks per tick, from 0.37 above the
            // feet on the first tick to 2.4 on the last.
            double a = ticks * 0.6D;
            server.sendParticles(new DustParticleOptions(0xC2101C, 1.1F),
                getX() + Math.cos(a) * 0.9D, getY() + 0.3D + (RITE_TICKS - ticks) * 0.07D,
                getZ() + Math.sin(a) * 0.9D, 2, 0.05D, 0.05D, 0.05D, 0.0D);
            if (ticks > 0) return;

            // Rite complete: empower the nearby allies.
            endRite(false);
            // Set after endRite, because endRite zeroes riteLeft and clears any earlier rite's
            // allies so none are listed twice.
            riteLeft = RITE_LASTS;
            // Allies are gathered again at completion, so mobs that arrived during the channel are
            // included and those that left are not.
            for (Mob m : allies(server)) {
                m.addEffect(new MobEffectInstance(MobEffects.REGENERATION, RITE_LASTS, 0), BloodShaman.this);
                m.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, RITE_LASTS, 0), BloodShaman.this);
                AttributeInstance attack = m.getAttribute(Attributes.ATTACK_DAMAGE);
                if (attack != null) {
                    // Adds a flat +1 attack damage; being transient, it is not saved with the
                    // ally.
                    attack.addOrUpdateTransientModifier(new AttributeModifier(RITE_BONUS, 1.0D,
                        AttributeModifier.Operation.ADD_VALUE));
                }
                empowered.add(m);
                server.sendParticles(new DustParticleOptions(0xC2101C, 1.4F), m.getX(),
                    m.getY() + m.getBbHeight() * 0.6D, m.getZ(), 14,
                    m.getBbWidth() * 0.5D, m.getBbHeight() * 0.4D, m.getBbWidth() * 0.5D, 0.0D);
            }
        }
    }

    /** At range, hexes the target: damage plus weakness. */
    class HexGoal extends Goal {
        /**
         * Wind-up counter; the hex lands on the 12th tick after start, when it reaches 0.
         */
        private int ticks;

        HexGoal() {
            // Only LOOK is claimed, so the hex can run alongside the flee or approach goals.
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && hexCooldown <= 0 && !leaving()
                && distanceToSqr(t) < 16.0D * 16.0D && hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && getTarget() != null;
        }

        @Override
        public void start() {
            ticks = 12;
            // The 110 to 159 tick cooldown starts at wind-up, so it is spent even if the hex
            // fizzles.
            hexCooldown = 110 + random.nextInt(50);
            setAnim(1, 16);
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null || !(level() instanceof ServerLevel server)) {
                // Zeroing ticks ends the goal through canContinueToUse.
                ticks = 0;
                return;
            }
            getLookControl().setLookAt(t, 40.0F, 40.0F);
            if (--ticks > 0) return;
            // The cast sound plays even if sight was lost during the wind-up; only the beam and
            // damage are skipped then.
            server.playSound(null, getX(), getY(), getZ(), DDSounds.SHAMAN_HEX.get(),
                SoundSource.HOSTILE, 1.4F, 0.9F + random.nextFloat() * 0.2F);
            if (!hasLineOfSight(t)) return;
            Vec3 from = position().add(0, getBbHeight() * 0.9D, 0);
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.6D, 0);
            Vec3 d = to.subtract(from);
            double len = d.length();
            // Beam particles are placed every half block from 0.9 of the shaman's height to 0.6 of
            // the target's. For example, a 4.2-block gap yields 8 particles at 0.5 through 4.0.
            for (double f = 0.5D; f < len; f += 0.5D) {
                Vec3 p = from.add(d.scale(f / len));
                server.sendParticles(ParticleTypes.CRIMSON_SPORE, p.x, p.y, p.z, 1,
                    0.05D, 0.05D, 0.05D, 0.0D);
            }
            // Damage equals the shaman's attack attribute (3 base); Weakness for 80 ticks is
            // applied only when the hit is accepted.
            if (t.hurtServer(server, damageSources().mobAttack(BloodShaman.this),
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), BloodShaman.this);
            }
        }
    }

    /**
     * Starts when the target is beyond 13 blocks and keeps walking until within 10, so it does not
     * toggle at one range. The higher-priority flee goal backs away from players inside 7 blocks.
     */
    class ApproachGoal extends Goal {
        private int repath;

        ApproachGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && !leaving() && distanceToSqr(t) > 13.0D * 13.0D;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && distanceToSqr(t) > 10.0D * 10.0D;
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            // repath starts at 0, so the first tick paths at once; the path is then refreshed
            // every 10 ticks to follow a moving target.
            if (t != null && --repath <= 0) {
                repath = 10;
                getNavigation().moveTo(t, 1.0D);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Cooldowns tick down here, so they run whether or not any goal is active.
        if (riteCooldown > 0) riteCooldown--;
        if (hexCooldown > 0) hexCooldown--;
        // When the rite's 200 ticks run out, the attack bonus is removed; the potion effects were
        // given the same duration.
        if (riteLeft > 0 && --riteLeft == 0) endRite(false);
        if (level().isClientSide() && random.nextInt(6) == 0) {
            level().addParticle(ParticleTypes.CRIMSON_SPORE,
                getRandomX(0.4D), getY() + getBbHeight() + 0.3D, getRandomZ(0.4D), 0.0D, 0.01D, 0.0D);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // On death, allies also lose Regeneration and Resistance, not just the attack bonus.
        endRite(true);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Runs before super.remove so bonuses are withdrawn on any removal; after a death the list
        // is already empty.
        endRite(false);
        super.remove(reason);
    }

    private void endRite(boolean effects) {
        for (LivingEntity m : empowered) {
            // Dead allies are skipped, but the list is still cleared afterwards.
            if (!m.isAlive()) continue;
            AttributeInstance attack = m.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) attack.removeModifier(RITE_BONUS);
            if (effects) {
                m.removeEffect(MobEffects.REGENERATION);
                m.removeEffect(MobEffects.RESISTANCE);
            }
        }
        empowered.clear();
        riteLeft = 0;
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
        return DDSounds.SHAMAN_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.SHAMAN_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.SHAMAN_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 130;
    }
}
