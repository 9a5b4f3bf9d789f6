/*
 * Defines a projectile that speeds up along its firing direction and removes itself after about
 * 100 server ticks. On any hit, onHit's super call hands entity hits to onHitEntity first. So
 * damage and effects land before the spark burst and removal. An entity hit deals 4 damage and
 * applies Slowness and Glowing. A bolt owned by an AuroraWisp leaves other AuroraWisps untouched.
 */
package com.miredor.disasters.entity.event;

import com.miredor.disasters.registry.DDItems;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Arcane charge fired by {@link AuroraWisp}. Sparks on hit, slows and marks what it strikes,
 * and never damages other wisps when fired by one.
 */
public class AuroraBolt extends AbstractHurtingProjectile implements ItemSupplier {
    /**
     * Age in server ticks, advanced only on the server in tick.
     */
    private int life;

    public AuroraBolt(EntityType<? extends AuroraBolt> type, Level level) {
        super(type, level);
        this.accelerationPower = 0.06D;
    }

    public AuroraBolt(EntityType<? extends AuroraBolt> type, LivingEntity owner, Vec3 dir, Level level) {
        super(type, owner, dir, level);
        this.accelerationPower = 0.06D;
    }

    @Override
    public void tick() {
        super.tick();
        // The pre-increment means the bolt is discarded on the tick life reaches 101, about five
        // seconds of flight.
        if (!level().isClientSide() && ++life > 100) discard();
    }

    @Override
    protected boolean shouldBurn() {
        // Returning false keeps the projectile from being set alight as it flies.
        return false;
    }

    @Override
    protected ParticleOptions getTrailParticle() {
        return ParticleTypes.END_ROD;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (!(level() instanceof ServerLevel server)) return;
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        if (owner instanceof AuroraWisp && target instanceof AuroraWisp) return;
        // The damage source credits the owner only when it is a living entity; otherwise the bolt
        // alone is the source.
        target.hurtServer(server, damageSources().mobProjectile(this,
            owner instanceof LivingEntity living ? living : null), 4.0F);
        if (target instanceof LivingEntity le) {
            // Slowness lasts 50 ticks and Glowing 100, both at the lowest level, with the owner
            // recorded as their source.
            le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 0), owner);
            le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), owner);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level() instanceof ServerLevel server) {
            // Both the sparks and the removal happen only on the server; 14 sparks spread 0.2
            // blocks around the impact point.
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 14, 0.2D, 0.2D, 0.2D, 0.2D);
            discard();
        }
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack((ItemLike) DDItems.AURORA_DUST.get());
    }
}
