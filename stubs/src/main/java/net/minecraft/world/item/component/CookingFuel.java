// Stand-in for the game API: the item component saying how long a stack burns in a furnace (newer API).
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public record CookingFuel(ResolvableInt burnTime) {}
