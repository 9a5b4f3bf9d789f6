// Stand-in of the host (Minecraft): a linear client interpolation over a number of steps (no-op here).
package net.minecraft.world.entity;

public class LinearInterpolationHandler extends InterpolationHandler {
    private LinearInterpolationHandler(Entity entity) {
        super(entity);
    }

    public static LinearInterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity);
    }
}
