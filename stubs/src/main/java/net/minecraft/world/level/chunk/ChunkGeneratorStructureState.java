// Stand-in for the game API: the structure sets a level's generator places, with the seed they are placed by.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public long getLevelSeed() { return levelSeed; }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
}
