package com.miredor.disasters.mixin;

import com.miredor.disasters.sim.flood.FloodSims;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the flood sims about every block state change in a server level (they rescan on a watertightness change). */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    @Inject(method = "onBlockStateChange", at = @At("TAIL"))
    private void dynamicDisasters$floodRescan(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        FloodSims.onBlockChanged((ServerLevel) (Object) this, pos, oldState, newState);
    }
}
