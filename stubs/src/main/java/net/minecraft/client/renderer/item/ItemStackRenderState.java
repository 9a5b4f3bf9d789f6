// Stand-in of the host (Minecraft): an item's model ready to draw (headless: whether there is one).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class ItemStackRenderState {

    boolean empty = true;

    public boolean isEmpty() { return empty; }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
