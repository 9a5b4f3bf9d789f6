// Stand-in of the host (Minecraft): a thrown or fired entity with an owner; hits what lies on its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {

    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    public void setOwner(Entity owner) { this.owner = owner; }

    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && !target.isSpectator() && target.isPickable() && target != owner;
    }

    /** What the step from here by the velocity hits first: an entity in the swept box, else a block, else a miss. */
    protected HitResult findHit(Vec3 from, Vec3 to) {
        HitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        AABB swept = getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0);
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, swept, this::canHitEntity)) {
            var hit = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < bestD) { bestD = d; best = e; }
            }
        }
        return best != null ? new EntityHitResult(best) : block;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult e) onHitEntity(e);
        else if (result instanceof BlockHitResult b) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult hit) {}

    protected void onHitBlock(BlockHitResult hit) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    /**
     * The owner is not saved here, so it is lost on reload, whereas the game stores the owner's
     * id.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
}
