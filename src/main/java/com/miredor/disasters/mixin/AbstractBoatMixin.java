package com.miredor.disasters.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.miredor.disasters.disaster.FloodWater;

import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets boats float on flood water:
 *
 *  - {@code checkInWater}: counts a boat over flood water as in water and records the flood surface;
 *  - {@code getWaterLevelAbove}: raises the reported water level to the flood surface when it is higher.
 */
@Mixin(AbstractBoat.class)
public abstract class AbstractBoatMixin {

    /**
     * Vanilla's floating height; writing it changes where the boat settles.
     */
    @Shadow
    private double waterLevel;

    /** Float on the measured flood surface. Only adds to the in-water result — real water
     *  keeps floating exactly as vanilla computed it. */
    @ModifyReturnValue(method = "checkInWater", at = @At("RETURN"))
    private boolean dynamicDisasters$floodWater(boolean inWater) {
        // A vanilla true result is passed through and its waterLevel is left untouched.
        if (inWater) return true;
        double surface = FloodWater.boatWaterLevel((AbstractBoat) (Object) this);
        // NaN means no flood water under the boat.
        if (Double.isNaN(surface)) return false;
        // The surface is recorded before returning true, so the floating code uses the flood
        // height.
        waterLevel = surface;
        return true;
    }

    /** Uses the flood surface when it lies above the vanilla water level. */
    @ModifyReturnValue(method = "getWaterLevelAbove", at = @At("RETURN"))
    private float dynamicDisasters$floodSurface(float above) {
        double surface = FloodWater.boatWaterLevel((AbstractBoat) (Object) this);
        // This only ever raises the level; NaN or a lower surface keeps vanilla's value.
        return Double.isNaN(surface) || surface <= above ? above : (float) surface;
    }
}
