// Stand-in of the host (Minecraft): the in-game GUI: the HUD layers and the open screen; keeps the text of the last frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class Gui {

    /** A HUD layer as the mod registers it. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }

    public record NamedLayer(Identifier id, Layer layer) {
    }

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final List<NamedLayer> layers = new ArrayList<>();
    private @Nullable Screen screen;
    private List<String> lastHudText = List.of();
    private List<String> lastScreenText = List.of();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() { return screen; }

    /** Opens a screen (null closes it); the old one is told it was removed. */
    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void addLayer(Identifier id, Layer layer) {
        layers.add(new NamedLayer(id, layer));
    }

    public void tick() {
        if (screen != null) screen.tick();
    }

    public void resize() {
        if (screen != null) screen.resize(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** Draws one frame: the HUD layers (unless hidden), then the open screen; keeps the text each drew. */
    public void extractFrame(DeltaTracker delta) {
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        GuiGraphicsExtractor hudGraphics = new GuiGraphicsExtractor(w, h);
        if (!hud.isHidden() && minecraft.level != null) {
            for (NamedLayer l : layers) l.layer().render(hudGraphics, delta);
        }
        lastHudText = hudGraphics.drawnText();
        if (screen != null) {
            GuiGraphicsExtractor screenGraphics = new GuiGraphicsExtractor(w, h);
            screen.extractRenderState(screenGraphics, -1, -1, delta.getGameTimeDeltaPartialTick(false));
            lastScreenText = screenGraphics.drawnText();
        } else {
            lastScreenText = List.of();
        }
    }

    /** The strings the HUD layers drew in the last frame, in drawing order. */
    public List<String> lastHudText() { return lastHudText; }

    /** The strings the open screen drew in the last frame, in drawing order. */
    public List<String> lastScreenText() { return lastScreenText; }
}
