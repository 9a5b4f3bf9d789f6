package com.miredor.disasters.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The storm handbook: using it opens the hazard guide. */
public class HandbookItem extends Item {

    public HandbookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The guide is a client screen, so only the client side opens it; both sides consume the use.
        if (level.isClientSide()) {
            com.miredor.disasters.client.ClientHooks.openGuide();
        }
        return InteractionResult.SUCCESS;
    }
}
