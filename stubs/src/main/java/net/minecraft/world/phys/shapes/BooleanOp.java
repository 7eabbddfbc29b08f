// Stand-in for the game API: how two shapes are joined.
package net.minecraft.world.phys.shapes;

public enum BooleanOp { OR, AND, ONLY_FIRST, NOT_SAME, FALSE, TRUE, ONLY_SECOND, SAME, NOT_OR, NOT_AND, FIRST, SECOND }
