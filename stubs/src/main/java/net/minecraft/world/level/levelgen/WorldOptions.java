// Stand-in for the game API: a world's generation options (seed, structures, bonus chest).
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
