// Stand-in for the game API: the item model predicates registered per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {}

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
        return property;
    }

    /** The predicate, or null when the item has none of that name. */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        return PROPERTIES.getOrDefault(stack.getItem(), Map.of()).get(name);
    }
}
