// Stand-in of the host (Minecraft): a block's shape, as boxes within the unit cube.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {

    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) { case X -> b.minX; case Y -> b.minY; case Z -> b.minZ; };
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; };
    }

    /** The top (or far side) along the axis over the given point of the other two, within the cube. */
    public double max(Direction.Axis axis, double u, double v) {
        double best = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            boolean in = switch (axis) {
                case X -> u >= b.minY && u <= b.maxY && v >= b.minZ && v <= b.maxZ;
                case Y -> u >= b.minX && u <= b.maxX && v >= b.minZ && v <= b.maxZ;
                case Z -> u >= b.minX && u <= b.maxX && v >= b.minY && v <= b.maxY;
            };
            if (in) best = Math.max(best, switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; });
        }
        return best;
    }

    public boolean isFullBlock() {
        return boxes.size() == 1 && boxes.get(0).minX <= 0 && boxes.get(0).minY <= 0 && boxes.get(0).minZ <= 0
                && boxes.get(0).maxX >= 1 && boxes.get(0).maxY >= 1 && boxes.get(0).maxZ >= 1;
    }
}
