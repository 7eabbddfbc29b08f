/*
 * Starts the test host's level, then checks registration and data. The structure type and piece
 * type registered are the same objects ModStructures holds, and the six site structure sets and
 * named structures load from data. Both road placed features must be added for an overworld plains
 * biome. A second test checks that territories are on and that their file exists in the world's
 * root folder.
 */
package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.worldgen.CitadelStructure;
import com.brirera.shincolle.worldgen.ModStructures;
import com.brirera.shincolle.worldgen.SiteStructure;
import com.brirera.shincolle.worldgen.Territory;

import java.nio.file.Files;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** What the start registers and decides for world generation, with the data that names it. */
class WorldStartTest {
    static { TestHost.level(); }

    static ResourceLocation id(String path) { return ResourceLocation.parse("shincolle:" + path); }

    @Test void typesRegisteredAndDataLoaded() {
        // assertSame requires the registry entry to be the very instance ModStructures holds, not
        // an equal copy.
        assertSame(ModStructures.SITE, BuiltInRegistries.STRUCTURE_TYPE.get(id("site")));
        assertSame(ModStructures.CITADEL_PIECE, BuiltInRegistries.STRUCTURE_PIECE.get(id("citadel")));
        assertNotNull(BuiltInRegistries.FEATURE_TYPE.get(id("roads_snow")));
        var sets = Gen.level().registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        // Each missing set fails with its own name as the message.
        for (String s : new String[] {"citadels", "cities", "ports", "camps", "labs", "weapons"}) assertTrue(sets.containsKey(id(s)), s);
        assertInstanceOf(CitadelStructure.class, Gen.structure("citadel_kanmusu_large"));
        // The data for warship_abyssal_2 must give kind warship and size 2.
        SiteStructure w = (SiteStructure) Gen.structure("warship_abyssal_2");
        assertEquals("warship", w.kind);
        assertEquals(2, w.size);
        // The selection context answers as plains in the overworld, so additions tied to either
        // fail to appear if their selector rejects this pair.
        var added = BiomeModifications.additionsFor(new BiomeSelectionContext() {
            public ResourceKey<Biome> getBiomeKey() { return Biomes.PLAINS; }
            public boolean canGenerateIn(ResourceKey<Level> d) { return d == Level.OVERWORLD; }
        }).stream().map(a -> a.feature()).toList();
        assertTrue(added.contains(ModStructures.ROADS_PLACED) && added.contains(ModStructures.ROADS_SNOW_PLACED));
    }

    @Test void territoriesChosenOnceForTheFreshWorld() {
        assertTrue(Territory.on());
        // The territories file sits in the world root as shincolle_territories.txt.
        assertTrue(Files.exists(TestHost.SERVER.getWorldPath(LevelResource.ROOT).resolve("shincolle_territories.txt")));
    }
}
