// Stand-in for the game API: vanilla structure tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = create("village");

    private StructureTags() {}

    public static TagKey<Structure> create(String name) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name)); }
}
