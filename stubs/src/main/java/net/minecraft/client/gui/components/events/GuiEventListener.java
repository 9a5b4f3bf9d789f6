// Stand-in of the host (Minecraft): something on a screen that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }
}
