/*
 * Hooks the end of Entity.updateFluidInteraction and hands the entity and its fluid interaction to
 * FloodWater.apply.
 */
package com.miredor.disasters.mixin;

import com.miredor.disasters.disaster.FloodWater;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds flood water to the entity's fluids after vanilla's per-tick update: flood current and buoyancy. */
@Mixin(Entity.class)
public abstract class EntityFluidMixin {

    @Shadow private EntityFluidInteraction fluidInteraction;

    /**
     * TAIL runs after vanilla has filled in this tick's fluid interaction, so FloodWater.apply
     * works on those values.
     */
    @Inject(method = "updateFluidInteraction", at = @At("TAIL"))
    private void dynamicDisasters$floodWater(CallbackInfo ci) {
        // The double cast turns the mixin's this into the Entity it is merged into.
        FloodWater.apply(fluidInteraction, (Entity) (Object) this);
    }
}
