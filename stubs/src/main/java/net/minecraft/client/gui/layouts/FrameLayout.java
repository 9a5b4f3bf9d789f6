// Stand-in of the host (Minecraft): a layout that holds no widgets of its own here.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class FrameLayout implements Layout {

    private int x;
    private int y;

    @Override
    public void visitWidgets(Consumer<AbstractWidget> consumer) {
    }

    @Override
    public void arrangeElements() {
    }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public void setX(int x) { this.x = x; }

    @Override
    public void setY(int y) { this.y = y; }
}
