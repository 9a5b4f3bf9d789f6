// Stand-in of the host (Minecraft): an options page: title, a list of options and a Done footer; back to its parent on close.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class OptionsSubScreen extends Screen {

    protected final @Nullable Screen lastScreen;
    protected final Options options;
    protected @Nullable OptionsList list;
    protected final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    protected abstract void addOptions();

    @Override
    protected void init() {
        // No title or Done button is added here, unlike Minecraft's page, which puts the title in
        // the header and a Done button that closes the page in the footer.
        this.list = addRenderableWidget(new OptionsList(minecraft, width, this));
        addOptions();
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        if (list != null) list.updateSize(width, layout);
    }

    @Override
    public void removed() {
        options.save();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractMenuBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
