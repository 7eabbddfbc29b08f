// Stand-in for the game API: the density functions that shape the terrain.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity) {}
