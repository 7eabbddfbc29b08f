/*
 * Registers two structure types, whose codecs are supplied lazily, their piece types and two road
 * feature types, then adds placed road features to every overworld biome. The static type and
 * piece fields stay null until init runs, so it must be called during mod setup before any
 * structure or piece is used or loaded from saved data. The placed features are named only by key,
 * so their configuration comes from data entries with the same identifiers.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.worldgen.road.RoadFeature;
import com.brirera.shincolle.worldgen.road.RoadSnowFeature;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Registers the mod's structure types, structure pieces and road features, and adds the
 * road features to overworld biomes.
 */
public final class ModStructures
{
    /** The citadel structure type. */
    public static StructureType<CitadelStructure> CITADEL;
    /**
     * Assigned in init; pieces saved under the citadel id are rebuilt through CitadelPiece::new.
     */
    public static StructurePieceType CITADEL_PIECE;
    /** The site structure type and its piece. */
    public static StructureType<SiteStructure> SITE;
    public static StructurePieceType SITE_PIECE;

    public static final RoadFeature ROADS = new RoadFeature();
    /**
     * Key of the placed roads feature; addFeature attaches it by this key, so a placed feature
     * with id shincolle:roads must exist in data.
     */
    public static final ResourceKey<PlacedFeature> ROADS_PLACED = ResourceKey.create(
            Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("shincolle", "roads"));

    public static final RoadSnowFeature ROADS_SNOW = new RoadSnowFeature();
    public static final ResourceKey<PlacedFeature> ROADS_SNOW_PLACED = ResourceKey.create(
            Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("shincolle", "roads_snow"));

    private ModStructures() { }

    public static void init()
    {
        // Each structure type shares its Identifier with its piece type; they live in separate
        // registries, so the ids do not clash.
        CITADEL = Registry.register(BuiltInRegistries.STRUCTURE_TYPE,
                Identifier.fromNamespaceAndPath("shincolle", "citadel"), () -> CitadelStructure.CODEC);
        // The cast selects the context-less piece form, which rebuilds a piece from its saved tag
        // alone.
        CITADEL_PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
                Identifier.fromNamespaceAndPath("shincolle", "citadel"),
                (StructurePieceType.ContextlessType) CitadelPiece::new);
        SITE = Registry.register(BuiltInRegistries.STRUCTURE_TYPE,
                Identifier.fromNamespaceAndPath("shincolle", "site"), () -> SiteStructure.CODEC);
        SITE_PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
                Identifier.fromNamespaceAndPath("shincolle", "site"),
                (StructurePieceType.ContextlessType) SitePiece::new);

        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                Identifier.fromNamespaceAndPath("shincolle", "roads"), RoadFeature.CODEC);
        // Roads run in the local-modifications step of every overworld biome.
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.LOCAL_MODIFICATIONS, ROADS_PLACED);

        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                Identifier.fromNamespaceAndPath("shincolle", "roads_snow"), RoadSnowFeature.CODEC);
        // Snow roads use the top-layer step, the last decoration step, so they run after the roads
        // placed earlier in the same chunk.
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION, ROADS_SNOW_PLACED);
    }
}
