// Stand-in for the game API: the huge fungus feature kind (the host places none; callers test for the kind).
package net.minecraft.world.level.levelgen.feature;

public abstract class HugeFungusFeature<FC> extends Feature<FC> {}
