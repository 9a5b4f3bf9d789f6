// Stand-in of the host (Minecraft): a widget with a place, a label, a tooltip and an active flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class AbstractWidget implements Renderable, GuiEventListener {

    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private @Nullable Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public int getRight() { return x + width; }

    public int getBottom() { return y + height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public @Nullable Tooltip getTooltip() { return tooltip; }

    public void setTooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isActive() { return active && visible; }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    /**
     * Clicks the widget as a player would, at this fraction of its width (0.5 is the middle); a widget scrolled out
     * of view is taken as scrolled to. An inactive widget takes no click.
     */
    public void clickAt(double fraction) {
        if (!active) return;
        MouseButtonEvent event = new MouseButtonEvent(x + fraction * width, y + height / 2.0, 0, 0);
        onClick(event, false);
        onRelease(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) graphics.text(net.minecraft.client.Minecraft.getInstance().font, message, x, y, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
