// Stand-in of the host (Minecraft): collects what a frame draws; headless, custom geometry is run into a no-op consumer and the rest dropped.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeCollector {

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(pose.last(), VertexConsumer.NONE);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, Identifier texture, int light, int overlay,
            int outlineColor) {
        model.setupAnim(state);
    }

    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
    }
}
