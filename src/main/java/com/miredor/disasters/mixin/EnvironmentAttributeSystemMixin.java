/*
 * Hooks the end of the static addDynamicLayers method of the environment attribute system and
 * passes the same builder and level to SkyAttributes. SkyAttributes can then add the mod's sky
 * event layers after vanilla's.
 */
package com.miredor.disasters.mixin;

import com.miredor.disasters.event.SkyAttributes;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the mod's sky event layers after the vanilla dynamic layers.
 */
@Mixin(EnvironmentAttributeSystem.class)
public abstract class EnvironmentAttributeSystemMixin {

    /**
     * TAIL runs once vanilla's own dynamic layers are already in the builder, so anything
     * SkyAttributes adds comes after them.
     */
    @Inject(at = @At("TAIL"), method = "addDynamicLayers")
    private static void dynamicDisasters$skyEvents(EnvironmentAttributeSystem.Builder builder,
                                                    Level level, CallbackInfo ci) {
        SkyAttributes.add(builder, level);
    }
}
