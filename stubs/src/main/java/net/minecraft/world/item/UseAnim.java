// Stand-in for the game API: the animation while an item is used (drawing does nothing).
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH }
