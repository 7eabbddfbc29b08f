/*
 * Registers the faction villager entity type and gives it the vanilla villager default attributes,
 * so the type is spawnable as a living mob.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.entity.npc.EntityFactionVillager;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Registers the non-ship NPC entity types.
 */
public final class ModNpcs {

    /**
     * Null until init() runs, so callers must not read it earlier.
     */
    public static EntityType<EntityFactionVillager> FACTION_VILLAGER;

    private ModNpcs() {
    }

    public static void init() {
        // The same namespace and path feed both the registry entry and the key passed to build(),
        // and the two must match. The hitbox is 0.6 blocks wide and 1.95 tall, and clients track
        // it within 10 chunks.
        FACTION_VILLAGER = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("shincolle", "factionvillager"),
                EntityType.Builder.of(EntityFactionVillager::new, MobCategory.MISC)
                        .sized(0.6F, 1.95F).clientTrackingRange(10)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("shincolle", "factionvillager"))));
        // faction villagers use the vanilla villager attributes
        FabricDefaultAttributeRegistry.register(FACTION_VILLAGER, Villager.createAttributes());
    }
}
