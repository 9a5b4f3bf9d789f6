/*
 * Runs FloodBoats.use at the start of every boat item's use; a non-null result is returned in
 * place of vanilla's, while null lets vanilla's use carry on unchanged.
 */
package com.miredor.disasters.mixin;

import com.miredor.disasters.disaster.FloodBoats;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Places a boat on the flood surface the player aims at; without flood water vanilla's use runs. */
@Mixin(BoatItem.class)
public abstract class BoatItemMixin {

    /**
     * The boat type this item makes, read from the BoatItem field so the flood path spawns the
     * same kind of boat.
     */
    @Shadow @Final private EntityType<? extends AbstractBoat> entityType;

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void dynamicDisasters$floodBoat(Level level, Player player, InteractionHand hand,
                                            CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = FloodBoats.use(level, player, hand, entityType);
        // Setting the return value on the cancellable callback ends use here, so vanilla's own
        // placement does not also run.
        if (result != null) cir.setReturnValue(result);
    }
}
