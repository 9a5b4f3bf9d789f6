package com.miredor.disasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.miredor.disasters.entity.DebrisEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Flying debris: the block state the entity carries, drawn as its block model and tumbling about
 * its centre with the entity's spin.
 */
public class DebrisRenderer extends EntityRenderer<DebrisEntity, DebrisRenderer.State> {
    private static final BlockDisplayContext DISPLAY = BlockDisplayContext.create();
    /** Drawn at the size of the 0.9 block hitbox. */
    private static final float SIZE = 0.9F;

    public DebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
    }

    public static class State extends EntityRenderState {
        final BlockModelRenderState block = new BlockModelRenderState();
        float spinX;
        float spinZ;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DebrisEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        Minecraft.getInstance().getBlockModelResolver().update(state.block, entity.getBlockState(), DISPLAY);
        // The entity adds spinSpeed × speed each tick (0.7 of it about Z); the frame adds the
        // share of the next step that has passed, so the tumble does not step at tick rate.
        float step = entity.spinSpeed * (float) entity.getDeltaMovement().length() * partialTicks;
        state.spinX = (entity.spinX + step) % 360F;
        state.spinZ = (entity.spinZ + step * 0.7F) % 360F;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // A block with no model (air) has nothing to draw.
        if (!state.block.isEmpty()) {
            poseStack.pushPose();
            // The entity stands on its bottom face; tumble about the middle of the box.
            poseStack.translate(0.0F, SIZE / 2, 0.0F);
            poseStack.rotateDegrees(Axis.XP, state.spinX);
            poseStack.rotateDegrees(Axis.ZP, state.spinZ);
            poseStack.scale(SIZE, SIZE, SIZE);
            // recenter the unit cube
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            state.block.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }
}
