// Stand-in for the game API: an enchantment (data-driven in the game: looked up by key in the ENCHANTMENT registry).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() { return maxLevel; }
}
