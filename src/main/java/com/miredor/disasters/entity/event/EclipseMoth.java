/*
 * Flying event mob steered entirely through its move control. CircleLightGoal periodically picks a
 * light point with findLight and orbits it, or jitters about when none is found, while DiveGoal,
 * at higher priority, now and then takes over for an approach-and-retreat strike on the target.
 * Both goals feed wanted positions to the hover move control set in the constructor. A landed hit
 * goes through the doHurtTarget override, which adds Weakness and particles, and once leaving
 * starts aiStep pushes the moth upward until EventMonster discards it.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Eclipse Moth — flying event mob. Hovers and orbits any light source in range
 * (holding a torch/lantern makes the player the light). It dives at its target;
 * on contact it applies Weakness I for 4 sec. While leaving it drifts upward.
 */
public class EclipseMoth extends EventMonster {

    /**
     * A fixed point, so a torch-holding player is only re-followed each time findLight runs again.
     */
    private @Nullable Vec3 lightTarget;
    /**
     * Ticks of circling left before the next light search; starting at 0 makes the first tick
     * search at once.
     */
    private int lightSearch;

    public EclipseMoth(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        // Both goals steer by setWantedPosition on this move control, and with gravity off the
        // moth stays airborne.
        this.moveControl = new HoverMoveControl<>(this, 0.06D);
        this.setNoGravity(true);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.6D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new DiveGoal());
        this.goalSelector.addGoal(3, new CircleLightGoal());
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean causeFallDamage(final double fallDistance, final float damageModifier,
                                   final DamageSource source) {
        // Returning false means it never takes fall damage.
        return false;
    }

    // ---- Flight behavior -----------------------------------------------

    /** True when the player holds a light source in either hand. */
    static boolean holdsLight(final Player p) {
        // Checks the main hand, then the off hand; either one is enough.
        for (ItemStack s : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
            if (s.is(Items.TORCH) || s.is(Items.SOUL_TORCH) || s.is(Items.LANTERN)
                    || s.is(Items.SOUL_LANTERN) || s.is(Items.GLOWSTONE)
                    || s.is(Items.SEA_LANTERN) || s.is(Items.SHROOMLIGHT)
                    || s.is(Items.JACK_O_LANTERN) || s.is(Items.REDSTONE_TORCH)
                    || s.is(ItemTags.CANDLES)) {
                return true;
            }
        }
        return false;
    }

    /** A nearby player holding a light, otherwise a bright block from random samples around the moth. */
    private @Nullable Vec3 findLight(ServerLevel level) {
        Player p = level.getNearestPlayer(this, 20.0D);
        // A light-holding player within 20 blocks wins over any block, and the moth aims at their
        // eyes.
        if (p != null && holdsLight(p)) return p.getEyePosition();
        BlockPos base = blockPosition();
        for (int i = 0; i < 48; i++) {
            // Offsets span -12 to 12 horizontally and -8 to 4 vertically; the first bright sample
            // is returned, so one hit among 48 tries suffices.
            BlockPos q = base.offset(random.nextInt(25) - 12, random.nextInt(13) - 8, random.nextInt(25) - 12);
            // isLoaded skips samples in unloaded chunks before their block state is read; only
            // emission of 12 or more counts.
            if (level.isLoaded(q) && level.getBlockState(q).getLightEmission(level, q) >= 12) {
                return Vec3.atCenterOf(q);
            }
        }
        return null;
    }

    /**
     * Circles whatever light was found — a torch-holding player or a glowing
     * block. With no light in range it drifts around on its own.
     */
    class CircleLightGoal extends Goal {
        private double angle;

        CircleLightGoal() {
            // Claims only MOVE, so DiveGoal, also on MOVE at priority 1, displaces it while
            // diving.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // always active; the dive goal takes precedence
            return true;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel server)) return;
            // The countdown only runs while this goal ticks, so time spent diving delays the next
            // search.
            if (--lightSearch <= 0) {
                lightSearch = 40 + random.nextInt(40);
                lightTarget = findLight(server);
            }
            // no light: drift toward a random nearby point
            Vec3 c = lightTarget != null ? lightTarget
                    : position().add((random.nextDouble() - 0.5D) * 6.0D,
                    (random.nextDouble() - 0.4D) * 3.0D,
                    (random.nextDouble() - 0.5D) * 6.0D);
            // slightly randomized orbit speed each tick
            angle += 0.12D + random.nextDouble() * 0.05D;
            // Radius swings between 1.0 and 2.2 blocks around a light; with none it is 0, so the
            // moth heads straight for this tick's random point, which lies within 3 blocks
            // sideways and from 1.2 below to 1.8 above.
            double r = lightTarget != null
                    ? 1.6D + Math.sin(tickCount * 0.07D) * 0.6D : 0.0D;
            // Each step adds 0.12 to 0.17 radians, about 43 ticks per lap at the 0.145 average,
            // while height bobs 0.8 around a point half a block above the center.
            getMoveControl().setWantedPosition(
                    c.x + Math.cos(angle) * r,
                    c.y + Math.sin(tickCount * 0.11D) * 0.8D + 0.5D,
                    c.z + Math.sin(angle) * r, 1.0D);
        }
    }

    /** Swoops at the target, strikes on contact, then pulls away and up. */
    class DiveGoal extends Goal {
        private int phase;
        private int timer;

        DiveGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // 400 is 20 blocks squared; the 1 in 40 roll makes dives occasional rather than
            // constant while a target is in reach.
            return t != null && t.isAlive() && distanceToSqr(t) < 400.0D && random.nextInt(40) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            // Phase 2 is set only when the retreat timer runs out, which ends the goal and lets
            // circling resume.
            return this.phase < 2 && getTarget() != null && getTarget().isAlive();
        }

        @Override
        public void start() {
            this.phase = 0;
            // Up to 50 ticks to reach the target before retreating anyway.
            this.timer = 50;
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            if (this.phase == 0) {
                // head for just below the target's eyes
                getMoveControl().setWantedPosition(t.getX(),
                        t.getEyeY() - 0.4D, t.getZ(), 1.8D);
                // The moth's box grown by 0.4 blocks counts as contact, so it strikes just before
                // touching; doHurtTarget needs the ServerLevel.
                if (getBoundingBox().inflate(0.4D).intersects(t.getBoundingBox())
                        && level() instanceof ServerLevel server) {
                    doHurtTarget(server, t);
                    this.phase = 1;
                    this.timer = 25;
                }
                // Also runs on the tick of a hit, so after contact the retreat gets 24 ticks, not
                // 25.
                if (--this.timer <= 0) { this.phase = 1; this.timer = 25; }
            } else {
                // pull away from the target and climb above it
                getMoveControl().setWantedPosition(
                        getX() + (getX() - t.getX()), t.getY() + 5.0D,
                        getZ() + (getZ() - t.getZ()), 1.4D);
                // The wanted point mirrors the target through the moth, so it keeps backing off
                // horizontally, and sits 5 blocks above the target's feet.
                if (--this.timer <= 0) this.phase = 2;
            }
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity entity) {
        boolean hit = super.doHurtTarget(level, entity);
        // Weakness and particles apply only when the hit landed on a living entity; passing this
        // names the moth as the effect's source.
        if (hit && entity instanceof LivingEntity le) {
            le.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), this);
            level.sendParticles(ParticleTypes.WAX_OFF,
                    entity.getX(), entity.getEyeY(), entity.getZ(), 12, 0.4D, 0.4D, 0.4D, 0.05D);
            setAnim(ANIM_ATTACK, 8);
        }
        return hit;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The 0.02 is added to whatever motion remains each tick, so the climb builds up over the
        // 80 leaving ticks.
        if (leaving()) {
            // drifts upward while leaving
            setDeltaMovement(getDeltaMovement().add(0.0D, 0.02D, 0.0D));
        }
    }

    @Override
    protected ParticleOptions leaveParticle() {
        // Same particle as the hit effect.
        return ParticleTypes.WAX_OFF;
    }

    @Override
    protected int leaveDuration() {
        // 80 ticks instead of the base 60.
        return 80;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.MOTH_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource damageSource) {
        return DDSounds.MOTH_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.MOTH_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // frequent buzzing
        return 60;
    }
}
