// Stand-in for the game API: the item and count a stack is made from (newer API).
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public record ItemStackTemplate(Holder<Item> item, int count) {}
