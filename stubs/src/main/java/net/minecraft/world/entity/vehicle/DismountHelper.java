// Stand-in of the host (Minecraft): whether a rider fits at a spot when stepping off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    /** The rider's box in that pose, standing at the spot, touches no block. */
    public static boolean canDismountTo(Level level, Vec3 at, LivingEntity rider, Pose pose) {
        return level.noCollision(rider, rider.getDimensions(pose).makeBoundingBox(at.x, at.y, at.z));
    }
}
