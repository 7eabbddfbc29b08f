// Stand-in for the game API: a button that steps through values when pressed, telling a listener each new value.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.CommonComponents;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Component name;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.values = values;
        this.name = name;
        this.index = index;
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) { return new Builder<>(List.of(true, false), initial); }

    public T getValue() { return values.get(index); }

    @Override
    public void onPress() {
        // The stub always steps forward, unlike Minecraft, which steps back one value while Shift
        // is held.
        index = (index + 1) % values.size();
        onValueChange.onValueChange(this, getValue());
    }

    /** The button's label: its name and the value (on/off for booleans). */
    @Override
    public Component getMessage() {
        T value = getValue();
        Component shown = value instanceof Boolean b ? (b ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF) : Component.literal(String.valueOf(value));
        return Component.empty().append(name).append(": ").append(shown);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final T initial;

        Builder(List<T> values, T initial) {
            this.values = values;
            this.initial = initial;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(initial)), onValueChange);
        }
    }
}
