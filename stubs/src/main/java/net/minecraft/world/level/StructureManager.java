// Stand-in for the game API: the structures of a level (the host generates none).
package net.minecraft.world.level;

public class StructureManager implements com.brirera.shincolle.mixin.StructureManagerAccessor {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    @Override public LevelAccessor shincolle$getLevel() { return level; }

    /** The starts of matching structures kept in the chunk. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> startsForStructure(int chunkX, int chunkZ,
            java.util.function.Predicate<net.minecraft.world.level.levelgen.structure.Structure> test) {
        if (!(level instanceof WorldGenLevel gen)) return java.util.List.of();
        java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> out = new java.util.ArrayList<>();
        gen.getChunk(new net.minecraft.core.BlockPos(chunkX << 4, 0, chunkZ << 4)).getAllStarts()
                .forEach((structure, start) -> { if (test.test(structure)) out.add(start); });
        return out;
    }
}
