// Stand-in for the game API: an int that is fixed or worked out when used (newer API).
package net.minecraft.world.level.storage.loot.providers.number.ints;

public interface ResolvableInt {
    record Constant(int value) implements ResolvableInt {}
}
