// Stand-in of the host (Minecraft): places widgets.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Places a group of widgets and visits each of them.
 */
public interface Layout {

    void visitWidgets(Consumer<AbstractWidget> consumer);

    void arrangeElements();

    int getX();

    int getY();

    void setX(int x);

    void setY(int y);
}
