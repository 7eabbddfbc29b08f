// Stand-in for the game API: StructureSet (minimal, made by S1 for the registries; the owner extends it).
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {}
