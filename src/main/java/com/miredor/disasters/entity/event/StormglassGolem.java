/*
 * Runs a slow, heavily armoured melee mob whose melee hits are turned into a delayed area slam.
 * The melee goal's hit calls doHurtTarget, which only arms an 18-tick telegraph in slamCooldown.
 * aiStep counts that down on the server and calls slam when it reaches zero. slam damages and
 * flings nearby living entities, breaks fragile blocks when griefing is on, and opens a 50-tick
 * discharged window. During that window hurtServer raises incoming damage by half and no new
 * telegraph can start, and a lightning strike restores full health and closes the window.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.registry.DDSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** STORMGLASS GOLEM — a heavy, tanky melee event mob. Instead of hitting
 *  directly, its attacks wind up into a ground SLAM that damages and flings
 *  everything nearby (and breaks fragile blocks when griefing is enabled),
 *  after which it takes extra damage for a while. Lightning fully heals it.
 */
public class StormglassGolem extends EventMonster {

    /**
     * Ticks left before the armed slam fires; while above zero the golem's navigation is stopped
     * every tick and doHurtTarget will not re-arm it.
     */
    private int slamCooldown;   // telegraph in progress
    /**
     * Ticks left of the post-slam window; above zero it scales incoming damage by 1.5, blocks a
     * new telegraph and hides the idle sparks.
     */
    private int discharged;     // slam aftermath: takes extra damage

    public StormglassGolem(EntityType<? extends Monster> t, Level l) {
        super(t, l);
        xpReward = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 120.0)
            .add(Attributes.ATTACK_DAMAGE, 9.0)
            .add(Attributes.MOVEMENT_SPEED, 0.22)
            .add(Attributes.ARMOR, 12.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0) // can't be shoved; can't be juggled
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.STEP_HEIGHT, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 1.5);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below is server logic; on the client the method ends here after the base
        // tick.
        if (!(level() instanceof ServerLevel sl)) return;
        // The early return also freezes both countdowns, so a slam that was already armed does not
        // fire while the golem is leaving.
        if (leaving()) {
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
            return;
        }
        if (slamCooldown > 0) {
            getNavigation().stop();
            // The pre-decrement makes the slam run on the tick the counter hits zero, 18 ticks
            // after doHurtTarget armed it.
            if (--slamCooldown == 0) slam(sl);
        }
        if (discharged > 0) {
            // When the window runs out by countdown, the overlay animation is cleared.
            if (--discharged == 0) setAnim(0, 1);
        }
        // Idle sparks appear every 10 ticks above the head, but only outside the discharged
        // window.
        if (tickCount % 10 == 0 && discharged <= 0) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.4, getZ(), 2, 0.6, 0.3, 0.6, 0.05);
        }
    }

    private void slam(ServerLevel sl) {
        final double r = 5.0;
        // The slam's base damage is the attack damage attribute (9 from createAttributes), so any
        // modifiers on that attribute carry into the slam.
        final float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        sl.playSound(null, getX(), getY(), getZ(), DDSounds.GOLEM_SLAM.get(), SoundSource.HOSTILE, 2.0f,
            0.9f + random.nextFloat() * 0.2f);
        // shockwave ring
        BlockState under = sl.getBlockState(blockPosition().below());
        // The ring uses particles of the block under the feet, or stone when that block is air.
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under.isAir() ? Blocks.STONE.defaultBlockState() : under),
            getX(), getY() + 0.1, getZ(), 80, r * 0.5, 0.1, r * 0.5, 0.2);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.3, getZ(), 60, r * 0.5, 0.3, r * 0.5, 0.4);
        // The box reaches 5 blocks sideways and 2 up and down beyond the hitbox; other golems are
        // filtered out, so a group of them never hurts each other.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(r, 2.0, r), e -> e != this && !(e instanceof StormglassGolem))) {
            double d = e.distanceTo(this);
            // This trims the square box to a radius of 6, dropping entities that sit in its
            // corners.
            if (d > r + 1) continue;
            // f falls from 1 at the golem to 0 at 6 blocks. At d=3, f=0.5, so the hit deals
            // 9*(0.4+0.3)=6.3 with a horizontal push of 0.9 and a lift of 0.375. At d=6 the damage
            // bottoms out at 3.6.
            float f = (float) (1.0 - d / (r + 1));
            if (e.hurtServer(sl, damageSources().mobAttack(this), dmg * (0.4f + 0.6f * f))) {
                // Knockback is applied only when the hit lands, and it points horizontally away
                // from the golem.
                Vec3 push = e.position().subtract(position()).multiply(1, 0, 1).normalize()
                    .scale(1.2 * f + 0.3);
                e.push(push.x, 0.45 * f + 0.15, push.z);
                e.needsSync = true; // send the knockback to the client
            }
        }
        if (DDConfig.SERVER.eventMobsGriefing.get()) {
            BlockPos c = blockPosition();
            // Scans a 5x5 footprint from feet level up two blocks, 75 positions in all.
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-2, 0, -2), c.offset(2, 2, 2))) {
                BlockState s = sl.getBlockState(p);
                if (s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS) || s.is(Blocks.GLASS)
                    || s.is(Blocks.GLASS_PANE) || s.is(BlockTags.IMPERMEABLE)) {
                    // Protected areas and blocks are skipped; destroyBlock drops the block's items
                    // and names the golem as the breaker.
                    if (Protection.areaProtected(sl, p) || Protection.protectedBlock(sl, p, s)) continue;
                    sl.destroyBlock(p, true, this);
                }
            }
        }
        // The window lasts as long as the slam animation set on the next line.
        discharged = 50;
        setAnim(3, 50); // marks the slam for overlay animation
    }

    @Override
    public boolean doHurtTarget(ServerLevel sl, Entity target) {
        // The telegraph is armed only when idle; calls that arrive during a telegraph or the
        // discharged window change nothing.
        if (slamCooldown <= 0 && discharged <= 0) {
            slamCooldown = 18;
            setAnim(2, 18); // marks the telegraph for overlay animation
        }
        // Returns true without dealing damage, so the melee hit only triggers the slam, and all
        // damage comes from slam.
        return true;
    }

    // GOLEM takes extra damage while discharged
    @Override
    public boolean hurtServer(ServerLevel sl, DamageSource src, float amount) {
        // For example, a 10-point hit becomes 15 before the base class applies armor.
        if (discharged > 0) amount *= 1.5f;
        return super.hurtServer(sl, src, amount);
    }

    @Override
    protected SoundEvent getAmbientSound() { return DDSounds.GOLEM_AMBIENT.get(); }
    @Override
    protected SoundEvent getHurtSound(DamageSource src) { return DDSounds.GOLEM_HURT.get(); }
    @Override
    protected SoundEvent getDeathSound() { return DDSounds.GOLEM_DEATH.get(); }

    /** Footsteps use the golem's own sound. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(DDSounds.GOLEM_STEP.get(), 1.0f, 1.0f);
    }

    // Lightning fully heals the golem and ends the discharge.
    @Override
    public void thunderHit(ServerLevel sl, LightningBolt bolt) {
        // super is not called, so the base class's own reaction to lightning does not run here.
        setHealth(getMaxHealth());
        discharged = 0;
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.5, getZ(), 50, 0.8, 1.2, 0.8, 0.3);
    }

    @Override
    protected int leaveDuration() { return 100; }
    @Override
    protected ParticleOptions leaveParticle() { return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()); }

    @Override
    public boolean causeFallDamage(double f, float d, DamageSource s) {
        // Returning false cancels any fall damage.
        return false; // immune to fall damage
    }
}
