/*
 * Builds the hover tooltip for a tornado deflector's item. The constructor copies the block's apex
 * flag once, and each tooltip request reads the matching radius from the server config and puts
 * it, rounded, into the first line. The apex version then adds one gray line, and the plain
 * version adds a gray line and a red line.
 */
package com.miredor.disasters.item;

import com.miredor.disasters.block.TornadoDeflectorBlock;
import com.miredor.disasters.config.DDConfig;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Block item for tornado deflectors; the tooltip shows the configured radius. */
public class DeflectorItem extends BlockItem {

    private final boolean apex;

    public DeflectorItem(TornadoDeflectorBlock block, Properties properties) {
        super(block, properties);
        // The flag is read once at construction, so each item keeps the tooltip style of the block
        // it was built with.
        this.apex = block.isApex();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // The radius is fetched from the config on every call rather than stored; Math.round then
        // turns a value such as 12.6 into 13 for display.
        double radius = apex
                ? DDConfig.SERVER.apexDeflectorRadius.get()
                : DDConfig.SERVER.deflectorRadius.get();
        if (apex) {
            tooltip.accept(Component.translatable("tooltip.dynamic_disasters.aegis.1", Math.round(radius))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.accept(Component.translatable("tooltip.dynamic_disasters.aegis.2")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.accept(Component.translatable("tooltip.dynamic_disasters.deflector.1", Math.round(radius))
                    .withStyle(ChatFormatting.AQUA));
            tooltip.accept(Component.translatable("tooltip.dynamic_disasters.deflector.2")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("tooltip.dynamic_disasters.deflector.3")
                    .withStyle(ChatFormatting.RED));
        }
    }
}
