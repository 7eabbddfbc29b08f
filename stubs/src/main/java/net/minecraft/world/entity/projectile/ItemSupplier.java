// Stand-in for the game API: an entity shown as an item (thrown items, fireballs).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
