// Stand-in of the host (Minecraft): a button that steps through values; its label reads "Name: Value".
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class CycleButton<T> extends AbstractWidget {

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final @Nullable Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> valueText, @Nullable Function<T, Tooltip> tooltips, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.tooltips = tooltips;
        this.onValueChange = onValueChange;
        show(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    /**
     * Labels are fixed English ON and OFF here, where Minecraft uses its translated on and off
     * texts.
     */
    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initial).withValues(true, false);
    }

    public T getValue() { return value; }

    /** Shows a value without telling the listener (as the host does). */
    public void setValue(T value) {
        show(value);
    }

    private void show(T value) {
        this.value = value;
        setMessage(Component.literal(name.getString() + ": " + valueText.apply(value).getString()));
        if (tooltips != null) setTooltip(tooltips.apply(value));
    }

    /**
     * The event is ignored, so a click always steps forward; Minecraft's button steps back when
     * shift is held.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int i = values.indexOf(value);
        T next = values.get((i + 1) % values.size());
        show(next);
        onValueChange.onValueChange(this, next);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values = List.of();
        private @Nullable Function<T, Tooltip> tooltips;

        Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = Arrays.asList(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initial, valueText, tooltips, onValueChange);
        }
    }
}
