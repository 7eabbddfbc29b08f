package com.brirera.shincolle.worldgen.terrain;

import java.util.List;

/** Structure piece carrying terrain pads that TerrainShaper applies. */
public interface PadProvider {
    /**
     * Pads are in block coordinates and culled per chunk by reach().
     */
    List<Pad> pads();
}
