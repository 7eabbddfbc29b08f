// Stand-in for the game API: what hovering over a text shows.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        /**
         * Untyped here, whereas the game gives item and entity hover values their own types.
         */
        public static final Action<Object> SHOW_ITEM = new Action<>("show_item");
        public static final Action<Object> SHOW_ENTITY = new Action<>("show_entity");
        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
