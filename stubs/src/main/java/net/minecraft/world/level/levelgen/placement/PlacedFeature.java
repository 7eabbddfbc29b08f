// Stand-in for the game API: PlacedFeature (minimal, made by S1 for the registries; the owner extends it).
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {}
