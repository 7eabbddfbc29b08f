// Stand-in for the game API (newer shape): how an arm swing is animated and how long it takes.
package net.minecraft.world.item.component;

public record SwingAnimation(Type type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type { NONE, WHACK, STAB }
}
