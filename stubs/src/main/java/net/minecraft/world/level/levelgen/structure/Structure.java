// Stand-in for the game API: a configured structure: where it may start (its generation point) and its pieces.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public StructureSettings settings() { return settings; }

    /** The settings field of a structure's record codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return MapCodec.unit(StructureSettings::new).forGetter(Structure::settings);
    }

    /** The biomes it may start in. */
    public HolderSet<Biome> biomes() { return settings.biomes(); }

    /** Where it starts in the context's chunk, if the biome there is valid (a structure whose settings name no
     *  biomes, as the stand-in's settings codec reads none, starts in any). */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> biomes().size() == 0 || !(context.heightAccessor() instanceof Level level)
                || context.validBiome().test(level.getBiome(stub.position())));
    }

    /** Where this structure starts in the context's chunk, if anywhere. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** Where generation stands for one chunk of a level. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, Climate.Sampler sampler,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome, WorldgenRandom random) {
        /** Newer shape; the random is seeded from the world seed and the chunk. */
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, Climate.Sampler sampler,
                                 RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                 LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, sampler, randomState, structureTemplateManager, seed, chunkPos, heightAccessor,
                    validBiome, largeFeatureRandom(seed, chunkPos));
        }

        private static WorldgenRandom largeFeatureRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            return random;
        }
    }

    /** A start position and the code that adds the pieces there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** The pieces this stub adds, in a new builder. */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }

    /** The settings every structure shares: the biomes it may start in (none named: any). */
    public record StructureSettings(HolderSet<Biome> biomes) {
        public StructureSettings() { this(HolderSet.empty()); }
    }
}
