// Stand-in of the host (Minecraft): a block's model ready to draw (headless: nothing is drawn).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class BlockModelRenderState {

    boolean empty = true;

    public boolean isEmpty() { return empty; }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
