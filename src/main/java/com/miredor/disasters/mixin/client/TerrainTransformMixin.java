/*
 * Appends FoliageSway's wind uniform to the buffer that vanilla fills with terrain transform data,
 * right after vanilla's own write.
 */
package com.miredor.disasters.mixin.client;

import com.miredor.disasters.client.FoliageSway;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Writes the wind uniform after vanilla's terrain transform data. */
@Mixin(DynamicGpuData.TerrainTransform.class)
public abstract class TerrainTransformMixin {

    /**
     * Because this runs at TAIL, the wind data goes into the same buffer after vanilla's fields
     * rather than before them.
     */
    @Inject(method = "write", at = @At("TAIL"))
    private void dd$wind(ByteBuffer buffer, CallbackInfo ci) {
        FoliageSway.writeUniform(buffer);
    }
}
