// Stand-in for the game API: a server's structure templates (the host loads none; it is only handed along).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {}
