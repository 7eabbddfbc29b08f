// Stand-in for the game API: the kinds of click on a menu slot.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
