// Stand-in for the game API: ConfiguredFeature (minimal, made by S1 for the registries; the owner extends it).
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<FC, F> {}
