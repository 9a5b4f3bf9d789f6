// Stand-in of the host (Minecraft): moves a client copy of an entity toward the position its server entity was last
// seen at, a share each tick over a number of steps.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    protected final Entity entity;
    private final int steps;
    private int left;
    private Vec3 target = Vec3.ZERO;
    private float targetYRot, targetXRot;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    protected InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = Math.max(1, steps);
    }

    /** A new position and rotation to reach over the steps. */
    public void interpolateTo(Vec3 pos, float yRot, float xRot) {
        this.target = pos;
        this.targetYRot = yRot;
        this.targetXRot = xRot;
        this.left = steps;
    }

    /** One step toward the target (nothing once it is reached). */
    public void interpolate() {
        if (left <= 0) return;
        double f = 1.0 / left;
        entity.setPos(Mth.lerp(f, entity.getX(), target.x), Mth.lerp(f, entity.getY(), target.y),
                Mth.lerp(f, entity.getZ(), target.z));
        entity.setYRot(entity.getYRot() + (float) (Mth.wrapDegrees(targetYRot - entity.getYRot()) * f));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * f));
        left--;
    }
}
