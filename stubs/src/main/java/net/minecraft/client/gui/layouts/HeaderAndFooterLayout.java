// Stand-in of the host (Minecraft): a screen split into header, contents and footer.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class HeaderAndFooterLayout implements Layout {

    private final Screen screen;
    private final List<LinearLayout> footer = new ArrayList<>();
    private int headerHeight = 33;
    private int footerHeight = 33;

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public <T extends LinearLayout> T addToFooter(T layout) {
        footer.add(layout);
        return layout;
    }

    public int getHeaderHeight() { return headerHeight; }

    public void setHeaderHeight(int headerHeight) { this.headerHeight = headerHeight; }

    public int getFooterHeight() { return footerHeight; }

    public int getContentHeight() { return screen.height - headerHeight - footerHeight; }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> consumer) {
        footer.forEach(l -> l.visitWidgets(consumer));
    }

    /** Centres each footer row in the footer band. */
    @Override
    public void arrangeElements() {
        // Only the footer is placed, as this layout keeps no header or contents widgets;
        // Minecraft's also places those.
        for (LinearLayout l : footer) {
            l.setX((screen.width - l.getWidth()) / 2);
            l.setY(screen.height - footerHeight + (footerHeight - l.getHeight()) / 2);
        }
    }

    @Override
    public int getX() { return 0; }

    @Override
    public int getY() { return 0; }

    @Override
    public void setX(int x) {
    }

    @Override
    public void setY(int y) {
    }
}
