// Stand-in of the host (Minecraft): a row of tab buttons across a screen.
package net.minecraft.client.gui.components.tabs;

import java.util.List;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Lays the tab buttons in one horizontal row; arrangeElements gives each button (width - 8) /
 * count pixels, at most 130, and centres the row, so a width of 320 with three buttons gives each
 * 104 and starts the row at x 4.
 */
public class MenuTabBar implements ContainerEventHandler, Renderable {

    protected final LinearLayout layout = LinearLayout.horizontal();
    private final TabManager tabManager;
    private final ImmutableList<TabButton> buttons;
    private final ImmutableList<Tab> tabs;
    private int width;
    private final int height;

    public MenuTabBar(int x, int y, int width, int height, TabManager tabManager, ImmutableList<TabButton> buttons,
            ImmutableList<Tab> tabs) {
        this.width = width;
        this.height = height;
        this.tabManager = tabManager;
        this.buttons = buttons;
        this.tabs = tabs;
        layout.setX(x);
        layout.setY(y);
        buttons.forEach(layout::addChild);
    }

    /** A tab's button; its width is set when the bar is laid out. */
    public static class MenuTabButton extends TabButton {
        public MenuTabButton(TabManager tabManager, Tab tab, int width, int height) {
            super(tabManager, tab, width, height);
        }
    }

    public void selectTab(int index, boolean playSound) {
        tabManager.setCurrentTab(tabs.get(index), playSound);
    }

    /** Shares the width out evenly to the buttons (at most 130 each), centred. */
    public void arrangeElements(int width) {
        this.width = width;
        int each = buttons.isEmpty() ? 0 : Math.min(130, (width - 8) / buttons.size());
        buttons.forEach(b -> b.setWidth(each));
        layout.setX((width - each * buttons.size()) / 2);
        layout.arrangeElements();
    }

    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(0, layout.getY(), width, height);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return buttons;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (TabButton b : buttons) b.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
