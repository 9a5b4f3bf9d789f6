// Stand-in of the host (Minecraft): straight-line navigation: steers the move control toward the goal until there.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;
    private Entity targetEntity;
    private double x, y, z;
    private double speedModifier;
    private boolean active;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * This stub always returns true and heads in a straight line with no pathfinding, while the
     * game returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.x = x;
        this.y = y;
        this.z = z;
        this.speedModifier = speed;
        this.active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.targetEntity = entity;
        return true;
    }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public void stop() { active = false; targetEntity = null; }

    public boolean isDone() { return !active; }


    public void tick() {
        if (!active) return;
        if (targetEntity != null) {
            x = targetEntity.getX();
            y = targetEntity.getY();
            z = targetEntity.getZ();
        }
        double dx = x - mob.getX(), dz = z - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() * 0.5);
        if (targetEntity == null && dx * dx + dz * dz < reach * reach && Math.abs(y - mob.getY()) < 1.5) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(x, y, z, speedModifier);
    }
}
