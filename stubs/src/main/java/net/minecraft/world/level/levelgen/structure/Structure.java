// Stand-in for the game API: a configured structure: where it may start (its generation point) and its pieces.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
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

    /** Older shape: a structure without settings. */
    protected Structure() { this(new StructureSettings()); }

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public StructureSettings settings() { return settings; }

    /** The settings field of a structure's record codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return MapCodec.unit(StructureSettings::new).forGetter(Structure::settings);
    }

    /** Where this structure starts in the context's chunk, if anywhere. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The pieces of this structure starting in the context's chunk (empty when it does not start there). */
    public StructurePiecesBuilder generate(GenerationContext context) {
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        findGenerationPoint(context).ifPresent(stub -> stub.generator().accept(builder));
        return builder;
    }

    /** Where generation stands for one chunk of a level. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor, WorldgenRandom random) {}

    /** A start position and the code that adds the pieces there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** The pieces this stub adds, in a new builder. */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }

    /** The settings every structure shares (the stand-in keeps none). */
    public record StructureSettings() {}
}
