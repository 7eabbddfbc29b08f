// Stand-in for the game API: a box ticked and unticked by pressing, telling a listener each change.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A press flips the ticked state, then passes the new value to the listener if one was set; the
 * builder sizes the box as 17 pixels plus a 4-pixel gap plus the label's width.
 */
public class Checkbox extends AbstractButton {
    private boolean selected;
    @Nullable private final OnValueChange onValueChange;

    private Checkbox(int x, int y, int width, Component message, boolean selected, @Nullable OnValueChange onValueChange) {
        super(x, y, width, 17, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) { return new Builder(message, font); }

    public boolean selected() { return selected; }

    @Override
    public void onPress() {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        @Nullable private OnValueChange onValueChange;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() { return new Checkbox(x, y, 17 + 4 + font.width(message.getString()), message, selected, onValueChange); }
    }
}
