// Stand-in of the host (Minecraft): the scrolling list of an options screen: header lines and rows of one or two widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class OptionsList extends AbstractWidget implements ContainerEventHandler {

    private static final int ROW_HEIGHT = 25;

    /** A header line (widgets null) or a row of one or two widgets. */
    private record Row(@Nullable Component header, @Nullable AbstractWidget left, @Nullable AbstractWidget right) {
    }

    private final List<Row> rows = new ArrayList<>();
    private double scroll;

    /**
     * The client and screen are ignored, so the list sits at y 0 with height 0 until updateSize;
     * Minecraft's constructor takes its height and top from the screen's layout.
     */
    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(0, 0, width, 0, Component.empty());
    }

    public void addHeader(Component text) {
        rows.add(new Row(text, null, null));
    }

    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        rows.add(new Row(null, left, right));
        place();
    }

    public void clearEntries() {
        rows.clear();
        scroll = 0;
    }

    /** Fills the space between the layout's header and footer. */
    public void updateSize(int width, HeaderAndFooterLayout layout) {
        this.width = width;
        this.height = layout.getContentHeight();
        setY(layout.getHeaderHeight());
        setScrollAmount(scroll);
    }

    public double scrollAmount() { return scroll; }

    public int maxScrollAmount() {
        return Math.max(0, rows.size() * ROW_HEIGHT + 4 - height);
    }

    public void setScrollAmount(double amount) {
        scroll = Math.max(0, Math.min(maxScrollAmount(), amount));
        place();
    }

    /** Puts the row widgets in two 150-wide columns around the middle, moved by the scroll. */
    private void place() {
        int mid = width / 2;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = getY() + 4 + i * ROW_HEIGHT - (int) scroll;
            if (r.left() != null) {
                r.left().setPosition(mid - 155, y);
                r.left().visible = y + 20 > getY() && y < getBottom();
            }
            if (r.right() != null) {
                r.right().setPosition(mid + 5, y);
                r.right().visible = y + 20 > getY() && y < getBottom();
            }
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        List<AbstractWidget> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.left() != null) out.add(r.left());
            if (r.right() != null) out.add(r.right());
        }
        return out;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        setScrollAmount(scroll - scrollY * ROW_HEIGHT / 2.0);
        return true;
    }

    /** Draws the rows in view. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Rows partly in view are drawn whole, with no clipping, background or scrollbar, while
        // Minecraft's list clips its rows to its own area.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int y = getY() + 4 + i * ROW_HEIGHT - (int) scroll;
            if (y + 20 <= getY() || y >= getBottom()) continue;
            if (r.header() != null) graphics.centeredText(Minecraft.getInstance().font, r.header(), width / 2, y + 6, 0xFFFFFFFF);
            if (r.left() != null) r.left().extractRenderState(graphics, mouseX, mouseY, partialTick);
            if (r.right() != null) r.right().extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
