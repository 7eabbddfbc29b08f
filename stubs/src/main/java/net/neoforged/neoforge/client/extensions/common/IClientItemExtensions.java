// Stand-in for the NeoForge API: client-side extras of an item, here its own item renderer.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};
    Map<Item, IClientItemExtensions> REGISTERED = new HashMap<>();

    static IClientItemExtensions of(ItemStack stack) { return REGISTERED.getOrDefault(stack.getItem(), DEFAULT); }

    /** The renderer drawing the item; none draws nothing. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
