package com.miredor.disasters.entity.event;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/**
 * Shared flight navigation for the event flyers: accelerate toward the wanted
 * point, slow down near it, and face the heading (or the target when it has one).
 * The goals steer each engagement by setting the wanted position.
 */
public class HoverMoveControl<T extends Mob> extends MoveControl {

    private final double accel;

    public HoverMoveControl(T mob, double accel) {
        super(mob);
        this.accel = accel;
    }

    @Override
    public void tick() {
        // With no wanted point, momentum fades by 10% per tick.
        if (this.operation != Operation.MOVE_TO) {
            this.mob.setDeltaMovement(this.mob.getDeltaMovement().scale(0.9D));
            return;
        }

        Vec3 delta = new Vec3(this.wantedX - this.mob.getX(),
                this.wantedY - this.mob.getY(),
                this.wantedZ - this.mob.getZ());
        double len = delta.length();
        // Arrival is within half the box's average side. It then switches to WAIT and halves
        // speed, so goals must keep setting points to keep it moving.
        if (len < this.mob.getBoundingBox().getSize() * 0.5D) {
            this.operation = Operation.WAIT;
            this.mob.setDeltaMovement(this.mob.getDeltaMovement().scale(0.5D));
            return;
        }

        // Keeps 92% of velocity and adds speedModifier × accel along the unit direction. Terminal
        // speed is about that gain / 0.08. Example: 2.2 × 0.04 / 0.08 = 1.1 blocks per tick.
        this.mob.setDeltaMovement(this.mob.getDeltaMovement().scale(0.92D)
                .add(delta.scale(this.speedModifier * this.accel / len)));

        Vec3 look = this.mob.getTarget() != null
                ? this.mob.getTarget().position().subtract(this.mob.position())
                : this.mob.getDeltaMovement();
        // Skips turning when the horizontal look vector is nearly zero, where atan2 would give an
        // unstable heading.
        if (look.horizontalDistanceSqr() > 1.0E-4D) {
            this.mob.setYRot(-(float) Mth.atan2(look.x, look.z) * (180.0F / (float) Math.PI));
            this.mob.yBodyRot = this.mob.getYRot();
        }
    }
}
