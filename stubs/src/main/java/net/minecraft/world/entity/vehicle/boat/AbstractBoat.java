// Stand-in of the host (Minecraft): a boat; floats at the water level it finds under it.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class AbstractBoat extends VehicleEntity {

    private double waterLevel;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    public void setInitialPos(double x, double y, double z) {
        snapTo(x, y, z);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean canBeCollidedWith(Entity other) { return true; }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 2; }

    /** The first rider steers the boat. */
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity rider ? rider : null;
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    /** Whether water touches the bottom of the boat; records its surface in waterLevel. */
    private boolean checkInWater() {
        AABB box = getBoundingBox();
        boolean in = false;
        waterLevel = -Double.MAX_VALUE;
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.minY + 0.001); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    var fluid = level().getFluidState(p);
                    if (fluid.is(FluidTags.WATER)) {
                        float top = y + fluid.getHeight(level(), p);
                        waterLevel = Math.max(top, waterLevel);
                        in |= box.minY < top;
                    }
                }
        return in;
    }

    /** The height (absolute) of the surface of the water standing over the boat's bottom; its bottom where none. */
    public float getWaterLevelAbove() {
        AABB box = getBoundingBox();
        float surface = (float) box.minY;
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                for (int y = Mth.floor(box.minY); ; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    var fluid = level().getFluidState(p);
                    if (!fluid.is(FluidTags.WATER)) break;
                    surface = Math.max(surface, y + fluid.getHeight(level(), p));
                }
            }
        return surface;
    }

    /**
     * In water, floats half sunk at the surface of the water over its bottom (rising to it from under water); moved
     * only on the side that moves it (the client of a player who rides it first).
     */
    @Override
    public void tick() {
        super.tick();
        if (!isLocalInstanceAuthoritative()) return;
        if (checkInWater()) {
            double target = Math.max(waterLevel, getWaterLevelAbove()) - getBbHeight() * 0.5;
            double dy = (target - getY()) * 0.1;
            setDeltaMovement(getDeltaMovement().x * 0.9, dy, getDeltaMovement().z * 0.9);
        } else {
            applyGravity();
        }
        move(MoverType.SELF, getDeltaMovement());
    }
}
