// Stand-in for the game API: collects the pieces of one structure start.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) { pieces.add(piece); }

    public List<StructurePiece> pieces() { return List.copyOf(pieces); }

    public PiecesContainer build() { return new PiecesContainer(pieces()); }

    /** The finished pieces of one structure start. */
    public record PiecesContainer(List<StructurePiece> pieces) {}
}
