/*
 * Renders the text of an instrument block entity whose type is the wall display onto its front
 * face. extractRenderState copies the show flag, facing and newline-split lines into a State.
 * submit then positions and scales the pose, draws up to nine lines centred vertically, and
 * colours each line by keyword.
 */
package com.miredor.disasters.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.miredor.disasters.block.InstrumentBlock;
import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a wall display instrument's text lines on its front face.
 */
public class WallDisplayRenderer implements BlockEntityRenderer<InstrumentBlockEntity, WallDisplayRenderer.State> {
    /** Block units per text pixel. */
    private static final float SCALE = 0.0066f;

    /**
     * Nine lines at 10 text pixels each span 90 pixels, about 0.59 block at SCALE.
     */
    private static final int MAX_LINES = 9;
    /**
     * 132 text pixels span about 0.87 block, and the text starts at -66 to centre it.
     */
    private static final int LINE_WIDTH = 132;
    private final Font font;

    public WallDisplayRenderer(BlockEntityRendererProvider.Context ctx) {
        font = ctx.font();
    }

    /**
     * Filled on each extraction; facing and lines are read only when show is true.
     */
    public static class State extends BlockEntityRenderState {
        boolean show;
        Direction facing = Direction.NORTH;
        String[] lines = new String[0];
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(InstrumentBlockEntity be, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        // For any other instrument type show stays false, the other fields are left unchanged, and
        // submit draws nothing.
        state.show = be.type() == InstrumentType.WALL_DISPLAY;
        if (state.show) {
            state.facing = be.getBlockState().hasProperty(InstrumentBlock.FACING) ? be.getBlockState().getValue(InstrumentBlock.FACING) : Direction.NORTH;
            // An empty display shows "..." so the panel is never blank; String.split drops
            // trailing empty lines.
            state.lines = be.display.isEmpty() ? new String[]{"..."} : be.display.split("\n");
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        if (!state.show) return;
        pose.pushPose();
        // Move to the block centre, turn to the facing and step out to the panel face.
        pose.translate(0.5f, 0.5f, 0.5f);
        // Turns the local -Z axis toward the block's facing before stepping out to the panel.
        pose.rotate(Axis.YP.rotationDegrees(180 - state.facing.toYRot()));
        pose.translate(0, 0, -0.1915f);
        // Turn the text to face outward, then flip Y for glyph orientation.
        pose.rotate(Axis.YP.rotationDegrees(180));
        pose.scale(SCALE, -SCALE, SCALE);
        int shown = Math.min(MAX_LINES, state.lines.length);
        // Starts half the block height above the centre, e.g. 9 lines start at -45.
        float y = -(shown * 10) / 2f;
        for (int i = 0; i < shown; i++) {
            String line = state.lines[i];
            // Red wins for lines starting with TORNADO or DANGER or containing WARNING, then
            // yellow for WATCH, then white for the first line, and green for the rest.
            int color = line.startsWith("TORNADO") || line.startsWith("DANGER") || line.contains("WARNING") ? 0xFFFF5A50 : line.contains("WATCH") ? 0xFFFFD040 : i == 0 ? 0xFFFFFFFF : 0xFF7CFFB0;
            // Only the first wrapped segment of each line is shown.
            FormattedCharSequence seq = font.split(Component.literal(line), LINE_WIDTH)
                    .stream().findFirst().orElse(FormattedCharSequence.EMPTY);
            // 0xF000F0 is full-bright packed light, so the text does not darken with the block's
            // lighting.
            out.submitText(pose, -LINE_WIDTH / 2f, y, seq, false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, color, 0, 0);
            y += 10;
        }
        pose.popPose();
    }
}
