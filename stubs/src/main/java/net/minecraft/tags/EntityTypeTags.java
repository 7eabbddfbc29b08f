// Stand-in for the game API: vanilla entity_type tag keys (members are bound from data files or by the host).
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> UNDEAD = create("undead");
    public static final TagKey<EntityType<?>> SKELETONS = create("skeletons");
    public static final TagKey<EntityType<?>> RAIDERS = create("raiders");
    public static final TagKey<EntityType<?>> ARROWS = create("arrows");

    private EntityTypeTags() {}

    public static TagKey<EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
