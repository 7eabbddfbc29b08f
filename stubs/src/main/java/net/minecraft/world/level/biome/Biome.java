// Stand-in for the game API: a biome (found by key and tags; it carries no climate in the stand-in).
package net.minecraft.world.level.biome;

public class Biome {}
