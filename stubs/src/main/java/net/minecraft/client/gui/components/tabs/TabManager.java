// Stand-in of the host (Minecraft): which tab is selected; swaps the tabs' widgets in and out.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

import org.jspecify.annotations.Nullable;

public class TabManager {

    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private final Consumer<Tab> onSelected;
    private final Consumer<Tab> onDeselected;
    private @Nullable Tab current;

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget,
            Consumer<Tab> onSelected, Consumer<Tab> onDeselected) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
        this.onSelected = onSelected;
        this.onDeselected = onDeselected;
    }

    public @Nullable Tab getCurrentTab() { return current; }

    /**
     * playSound is ignored here and reselecting the current tab swaps its widgets out and in
     * again; Minecraft plays a click and skips a reselect.
     */
    public void setCurrentTab(Tab tab, boolean playSound) {
        if (current != null) {
            current.visitChildren(removeWidget);
            onDeselected.accept(current);
        }
        current = tab;
        tab.visitChildren(addWidget);
        onSelected.accept(tab);
    }
}
