// Stand-in of the host (Minecraft): a slider over 0..1; a click sets the value from where it lands.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double v = Math.max(0.0, Math.min(1.0, (event.x() - (getX() + 4)) / (double) (width - 8)));
        if (v != value) {
            value = v;
            applyValue();
        }
        updateMessage();
    }
}
