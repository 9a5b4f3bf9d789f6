/*
 * Launches a weather balloon when the item is used on a block whose block entity is a
 * balloon-launcher instrument, handing the player, that block entity and the held stack to
 * StationLogic on the server.
 */
package com.miredor.disasters.item;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.instrument.StationLogic;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** A weather balloon, launched by using it on a balloon launcher instrument. */
public class WeatherBalloonItem extends Item {

    public WeatherBalloonItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Any other block returns PASS, so the game goes on with its other use handling.
        if (!(ctx.getLevel().getBlockEntity(ctx.getClickedPos()) instanceof InstrumentBlockEntity be)
                || be.type() != InstrumentType.BALLOON_LAUNCHER) {
            return InteractionResult.PASS;
        }
        // The client also returns SUCCESS but skips the launch, and nothing is launched when the
        // context has no player.
        if (!ctx.getLevel().isClientSide() && ctx.getPlayer() != null) {
            StationLogic.launchBalloon(ctx.getPlayer(), be, ctx.getItemInHand());
        }
        return InteractionResult.SUCCESS;
    }
}
