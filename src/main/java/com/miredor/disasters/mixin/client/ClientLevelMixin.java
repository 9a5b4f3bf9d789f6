package com.miredor.disasters.mixin.client;

import com.miredor.disasters.client.GlassRain;
import com.miredor.disasters.client.RainVisuals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side hooks for cold precipitation kinds, glass rain block updates and weather effect
 * ticking.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    // Where vanilla would snow, let the mod pick a different kind of cold precipitation.
    @Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true)
    private void dd$winterKinds(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // Only snow results are replaced; rain and none pass through unchanged.
        if (cir.getReturnValue() == Biome.Precipitation.SNOW) {
            Biome.Precipitation falling = RainVisuals.inCold(pos);
            // The return value is overwritten only when the mod picks a different kind.
            if (falling != Biome.Precipitation.SNOW) cir.setReturnValue(falling);
        }
    }

    /** Tells the glass rain effect where a block changed. */
    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void dd$glassChanged(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // At HEAD, so every block change is reported, even ones whose vanilla handling returns
        // early.
        GlassRain.blockChanged(pos);
    }

    /** Skips vanilla's weather effects whenever the mod's rain visuals handle them. */
    @Inject(method = "tickWeatherEffects", at = @At("HEAD"), cancellable = true)
    private void dd$rainEffects(CallbackInfo ci) {
        // tickEffects runs on every call; vanilla's weather tick is skipped only when it returns
        // true.
        if (RainVisuals.tickEffects((ClientLevel) (Object) this)) {
            ci.cancel();
        }
    }
}
