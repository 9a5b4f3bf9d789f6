// Stand-in of the host (Minecraft): widgets in a row or a column with spacing.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements Layout {

    private final boolean horizontal;
    private final List<AbstractWidget> children = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;

    private LinearLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(true);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    public int getWidth() {
        if (!horizontal) return children.stream().mapToInt(AbstractWidget::getWidth).max().orElse(0);
        return children.stream().mapToInt(AbstractWidget::getWidth).sum() + spacing * Math.max(0, children.size() - 1);
    }

    public int getHeight() {
        if (horizontal) return children.stream().mapToInt(AbstractWidget::getHeight).max().orElse(0);
        return children.stream().mapToInt(AbstractWidget::getHeight).sum() + spacing * Math.max(0, children.size() - 1);
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> consumer) {
        children.forEach(consumer);
    }

    @Override
    public void arrangeElements() {
        // Children go edge to edge from x or y with no per-child alignment settings, which
        // Minecraft's layout also applies across the row.
        int at = horizontal ? x : y;
        for (AbstractWidget w : children) {
            if (horizontal) {
                w.setPosition(at, y);
                at += w.getWidth() + spacing;
            } else {
                w.setPosition(x, at);
                at += w.getHeight() + spacing;
            }
        }
    }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public void setX(int x) {
        this.x = x;
        arrangeElements();
    }

    @Override
    public void setY(int y) {
        this.y = y;
        arrangeElements();
    }
}
