// Stand-in for the game API: whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);

    boolean isAdvanced();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }
    }
}
