// Stand-in of the host (Minecraft): a projectile that flies straight on, speeding up along its heading.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {

    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 dir, Level level) {
        this(type, level);
        setOwner(owner);
        snapTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(dir.normalize().scale(accelerationPower));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected boolean shouldBurn() { return true; }

    protected ParticleOptions getTrailParticle() { return ParticleTypes.SMOKE; }

    protected float getInertia() { return 0.95F; }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        HitResult hit = findHit(from, from.add(v));
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            if (isRemoved()) return;
        }
        setPos(from.add(v));
        Vec3 dir = v.lengthSqr() < 1.0E-7 ? Vec3.ZERO : v.normalize();
        // Inertia stays the same in water here, unlike in the game; no fire or trail particles are
        // made, though shouldBurn and getTrailParticle exist.
        setDeltaMovement(v.add(dir.scale(accelerationPower)).scale(getInertia()));
    }
}
