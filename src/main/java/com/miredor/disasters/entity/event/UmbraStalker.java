/*
 * A hostile mob that chases its target but stops moving while that target looks at it. It
 * teleports behind the target when unseen and takes damage when it stands in strong block light.
 * Each server tick, aiStep counts down the teleport timer and tracks the light burn. The freeze
 * goal and the teleport check both use watchedBy, so they agree on what counts as being watched.
 * Every call to slipBehind, whether it succeeds or fails, resets the teleport timer.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// Umbra Stalker — lurks just outside torchlight and freezes while its target watches it.
public class UmbraStalker extends EventMonster {

    /**
     * Ticks left before the next teleport attempt; starting at 80 means a fresh spawn waits 80
     * ticks before its first try.
     */
    private int teleportCooldown = 80;
    /**
     * Counts consecutive ticks at block light 11 or more and is cleared in darker spots, so the
     * burn only lands after 20 unbroken bright ticks.
     */
    private int lightBurn;

    public UmbraStalker(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Holds perfectly still while its target is looking at it.
        goalSelector.addGoal(1, new FreezeWhenWatchedGoal());
        // The freeze goal at priority 1 claims MOVE and LOOK, so it preempts this melee goal while
        // the stalker is watched.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // View cone plus line of sight; the cone widens as the watcher gets closer.
    boolean watchedBy(LivingEntity e) {
        Vec3 view = e.getViewVector(1.0F).normalize();
        Vec3 to = new Vec3(getX() - e.getX(), getEyeY() - e.getEyeY(), getZ() - e.getZ());
        double d = to.length();
        // When the eyes coincide there is no direction to normalise, so this counts as watched.
        if (d < 0.001) return true;
        // The threshold is 1 - 0.06 / max(0.5, d/8). At d ≤ 4 it is 0.88, about 28° either side of
        // the view line; at d = 16 it is 0.97, about 14°.
        return view.dot(to.scale(1.0 / d)) > (1.0 - 0.06 / Math.max(0.5, d / 8.0)) && e.hasLineOfSight(this);
    }

    class FreezeWhenWatchedGoal extends Goal {
        FreezeWhenWatchedGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // A squared distance above 6 is roughly 2.45 blocks, so a target closer than that gets
            // attacked even while it looks.
            return t != null && distanceToSqr(t) > 6 && watchedBy(t);
        }

        @Override
        public void start() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            getNavigation().stop();
            // Only horizontal speed is zeroed, so falling and floating still work.
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // super.aiStep runs first so base movement and AI always happen. Teleport and burn logic
        // are skipped on the client and once the mob is leaving.
        if (!(level() instanceof ServerLevel server) || leaving()) return;
        LivingEntity target = getTarget();

        if (teleportCooldown > 0) {
            teleportCooldown--;
        } else if (target != null && !watchedBy(target)) {
            double d = distanceTo(target);
            // The cooldown is not reset when the range check fails, so at zero it retests every
            // tick until the target is 7–28 blocks away and unseen.
            if (d > 7 && d < 28) slipBehind(server, target);
        }

        // Burns in torchlight.
        int blockLight = server.getBrightness(LightLayer.BLOCK, blockPosition());
        if (blockLight >= 11) {
            if (++lightBurn >= 20) {
                lightBurn = 0;
                // Each 20-tick cycle at light 11 or more deals 2 magic damage and applies Slowness
                // II (amplifier 1) for 40 ticks.
                hurtServer(server, damageSources().magic(), 2.0f);
                addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            }
        } else {
            lightBurn = 0;
        }
    }

    private void slipBehind(ServerLevel server, LivingEntity target) {
        // This is the reverse of the target's horizontal look direction, 3 to 5.5 blocks long.
        Vec3 back = target.getViewVector(1.0F).multiply(1, 0, 1).normalize().scale(-(3.0 + random.nextDouble() * 2.5));
        for (int i = 0; i < 6; i++) {
            // Each of the six tries jitters the spot by up to ±1.5 blocks on both axes.
            double x = target.getX() + back.x + (random.nextDouble() - 0.5) * 3;
            double z = target.getZ() + back.z + (random.nextDouble() - 0.5) * 3;
            BlockPos pos = BlockPos.containing(x, target.getY(), z);
            if (!server.getBlockState(pos.below()).isFaceSturdy(server, pos.below(), Direction.UP)) {
                int top = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
                // Without a sturdy floor, the spot snaps to the heightmap top, but is dropped if
                // that is more than 3 blocks up or down.
                if (Math.abs(top - pos.getY()) > 3) continue;
                pos = new BlockPos(pos.getX(), top, pos.getZ());
            }
            // Spots at block light 10 or more are skipped, so it never lands where the light burn
            // in aiStep could start.
            if (server.getBrightness(LightLayer.BLOCK, pos) >= 10) continue;
            // The departure point is saved so ink can puff there after the move.
            double ox = getX(), oy = getY(), oz = getZ();
            if (randomTeleport(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, false, cand -> false)) {
                server.sendParticles(ParticleTypes.SQUID_INK, ox, oy + 1.2, oz, 20, 0.3, 0.8, 0.3, 0.02);
                server.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.2, getZ(), 20, 0.3, 0.8, 0.3, 0.02);
                server.playSound(null, getX(), getY(), getZ(), DDSounds.STALKER_TELEPORT.get(), SoundSource.HOSTILE, 1.0F, 0.9F + random.nextFloat() * 0.2F);
                // After a success the next attempt waits 110 to 189 ticks.
                teleportCooldown = 110 + random.nextInt(80);
                return;
            }
        }
        // When all six candidates fail, it retries after a short 30-tick wait.
        teleportCooldown = 30;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit && target instanceof LivingEntity le) {
            // A landed hit gives Darkness for 60 ticks, with this mob as the source.
            le.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
            setAnim(1, 10);
        }
        return hit;
    }

    @Override
    protected ParticleOptions leaveParticle() {
        return ParticleTypes.SQUID_INK;
    }

    @Override
    protected int leaveDuration() {
        return 40;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return DDSounds.STALKER_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return DDSounds.STALKER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return DDSounds.STALKER_DEATH.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }
}
