// Stand-in for the game API: the huge mushroom feature kind (the host places none; callers test for the kind).
package net.minecraft.world.level.levelgen.feature;

public abstract class AbstractHugeMushroomFeature<FC> extends Feature<FC> {}
