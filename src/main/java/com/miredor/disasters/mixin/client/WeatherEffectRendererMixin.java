package com.miredor.disasters.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.miredor.disasters.client.RainVisuals;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the mod's rain visuals into vanilla's weather renderer: extra render state,
 * a replacement rain texture and replacement geometry for full-alpha columns.
 */
@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherEffectRendererMixin {

    @Shadow @Final private TextureManager textureManager;
    /**
     * Null until vanilla has loaded its rain texture.
     */
    @Shadow private @Nullable AbstractTexture rainTexture;

    /**
     * At TAIL, so vanilla's weather state is filled before the mod adds its own.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void dd$rainQuads(ClientLevel level, float partialTickDuration,
                              Vec3 cameraPos, WeatherRenderState weatherRenderState, CallbackInfo ci) {
        RainVisuals.extract(level, partialTickDuration, cameraPos, weatherRenderState);
    }

    /** Swaps in the mod's rain texture when one is set and vanilla has a rain texture loaded. */
    @Inject(method = "prepare", at = @At("TAIL"))
    private void dd$rainTexture(Vec3 cameraPos, WeatherRenderState weatherRenderState, CallbackInfo ci) {
        Identifier texture = RainVisuals.texture();
        // With no mod texture, or before vanilla has loaded one, the vanilla texture stays in
        // place.
        if (texture != null && rainTexture != null) {
            rainTexture = this.textureManager.getTexture(texture);
        }
    }

    /** Builds the geometry itself for full-alpha columns while the mod's rain is drawing. */
    @Inject(method = "prepareInstances", at = @At("HEAD"), cancellable = true)
    private void dd$rainGeometry(VertexConsumer buffer, List<WeatherEffectRenderer.ColumnInstance> instances,
                                 Vec3 cameraPos, float instanceAlpha, int textureIndex, float currentTime,
                                 CallbackInfo ci) {
        // Only full-alpha batches are taken over, and only while the mod's rain is drawing; other
        // alpha levels stay vanilla.
        if (instanceAlpha == 1.0F && RainVisuals.drawing()) {
            RainVisuals.build(buffer, instances);
            // Cancelled so vanilla does not add its own vertices for the same columns as well.
            ci.cancel();
        }
    }
}
