// Stand-in for the game API: reading and writing a stack's enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /**
     * Always ENCHANTMENTS here; the game writes enchanted books' stored enchantments instead.
     */
    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(DataComponents.ENCHANTMENTS, enchantments);
    }
}
