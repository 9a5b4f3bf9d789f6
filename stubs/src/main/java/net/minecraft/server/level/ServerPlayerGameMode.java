// Stand-in of the host (Minecraft): a server player's use of items and breaking of blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Uses the held stack as a right click in the air does. */
    public InteractionResult useItem(Player player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }

    /** Breaks the block as the player's mining does: BlockEvent.BreakEvent first, then the block goes (drops unless creative). */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        if (level.getBlockState(pos).isAir()) return false;
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player));
        return level.destroyBlock(pos, !player.isCreative(), player);
    }
}
