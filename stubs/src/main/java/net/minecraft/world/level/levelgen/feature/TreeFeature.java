// Stand-in for the game API: the tree feature kind (the host places none; callers test for the kind).
package net.minecraft.world.level.levelgen.feature;

public abstract class TreeFeature<FC> extends Feature<FC> {}
