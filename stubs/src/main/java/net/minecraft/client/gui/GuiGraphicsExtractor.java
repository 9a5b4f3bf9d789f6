// Stand-in of the host (Minecraft): what a screen or HUD draws in one frame; shapes and images are dropped, text is kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Text calls ignore the font, position and colour, and nothing reads the pose stack, so placement
 * and transforms never show in drawnText; only non-empty strings are recorded, in call order.
 */
public class GuiGraphicsExtractor {

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The strings drawn so far, in drawing order (empty strings left out). */
    public List<String> drawnText() { return List.copyOf(drawnText); }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    private void keep(String text) {
        if (!text.isEmpty()) drawnText.add(text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        keep(text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        keep(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        keep(text.text());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        keep(text);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        keep(text.getString());
    }
}
