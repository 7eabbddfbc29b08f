// Stand-in for the game API: which kind of mover asks whether a block is pathfindable.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
