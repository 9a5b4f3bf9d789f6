/*
 * Renders a deflector block entity's rotor as an item model spun about the vertical axis.
 * extractRenderState copies what a frame needs into a State: whether the block's ENGAGED property
 * is set, a spin angle that DeflectorVisuals gives for this position and partial tick, and a rotor
 * model chosen by apex status and engagement. submit then reads only that State. It centers and
 * rotates the pose, then hands the model on with a light value.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.miredor.disasters.block.TornadoDeflectorBlock;
import com.miredor.disasters.block.entity.DeflectorBlockEntity;
import com.miredor.disasters.client.DeflectorVisuals;
import com.miredor.disasters.registry.DDBlocks;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The spinning rotor on deflector blocks, drawn from item models. The spin is a pose rotation;
 * engaged rotors render at full brightness.
 */
public class DeflectorRenderer implements BlockEntityRenderer<DeflectorBlockEntity, DeflectorRenderer.State> {
    private final ItemModelResolver itemModelResolver;

    public DeflectorRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemModelResolver = ctx.itemModelResolver();
    }

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit; the rotor render state
     * is created once with the State and refilled on each extraction.
     */
    public static class State extends BlockEntityRenderState {
        final ItemStackRenderState rotor = new ItemStackRenderState();
        float angle;
        boolean engaged;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DeflectorBlockEntity be, State state, float partialTicks, Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        // Blocks whose state lacks the ENGAGED property count as not engaged, so getValue is only
        // reached when the property exists.
        state.engaged = be.getBlockState().hasProperty(TornadoDeflectorBlock.ENGAGED)
                && be.getBlockState().getValue(TornadoDeflectorBlock.ENGAGED);
        state.angle = DeflectorVisuals.angle(be.getBlockPos(), partialTicks);
        // Four rotor items: aegis variants for apex deflectors and plain deflector variants
        // otherwise, each with a separate engaged form.
        Item item = be.isApex()
                ? (state.engaged ? DDBlocks.AEGIS_ROTOR_ON.get() : DDBlocks.AEGIS_ROTOR.get())
                : (state.engaged ? DDBlocks.DEFLECTOR_ROTOR_ON.get() : DDBlocks.DEFLECTOR_ROTOR.get());
        itemModelResolver.updateForTopItem(state.rotor, new ItemStack(item), ItemDisplayContext.FIXED,
                be.getLevel(), null, 0);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        // An empty rotor state has nothing to draw, so the method returns before any pose is
        // pushed.
        if (state.rotor.isEmpty()) {
            return;
        }
        pose.pushPose();
        // Moving to the block center before rotating makes the rotor spin in place about its own
        // vertical axis instead of around the block corner; the push/pop pair keeps both changes
        // off the caller's pose.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.rotate(Axis.YP.rotationDegrees(state.angle));
        // Engaged rotors render at full brightness.
        int light = state.engaged ? 15728880 : state.lightCoords;
        state.rotor.submit(pose, out, light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
