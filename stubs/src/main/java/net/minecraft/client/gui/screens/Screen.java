// Stand-in of the host (Minecraft): a screen: title, widgets (children) and what it draws.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements ContainerEventHandler, Renderable {

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    private boolean initialized;

    /** Opened: takes the client and the GUI size; builds its widgets the first time, places them again later. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) rebuildWidgets();
        else repositionElements();
        initialized = true;
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        // No focus is kept here; Minecraft's rebuild also clears the focused element and sets the
        // initial focus after init.
        children.clear();
        renderables.clear();
        init();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Every widget on the screen, depth first in child order (those inside lists and tab bars, not the containers). */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        collect(children, out);
        return out;
    }

    private static void collect(List<? extends GuiEventListener> nodes, List<AbstractWidget> out) {
        for (GuiEventListener n : nodes) {
            if (n instanceof ContainerEventHandler c) collect(c.children(), out);
            else if (n instanceof AbstractWidget w) out.add(w);
        }
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Closes the screen (escape). */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Told when another screen replaces this one or it closes. */
    public void removed() {
    }

    protected void extractMenuBackground(GuiGraphicsExtractor graphics) {
        extractMenuBackground(graphics, 0, 0, width, height);
    }

    /**
     * Draws nothing here; Minecraft's fills the given area with the menu background.
     */
    protected void extractMenuBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
