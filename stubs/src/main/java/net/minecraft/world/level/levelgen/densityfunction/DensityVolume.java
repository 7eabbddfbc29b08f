// Stand-in for the game API: a box of block positions sampled as one array (x fastest, then y, then z).
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
    public int blockX(int ix) { return minX + ix; }

    public int blockY(int iy) { return minY + iy; }

    public int blockZ(int iz) { return minZ + iz; }

    public int indexUnchecked(int ix, int iy, int iz) { return (iz * sizeY + iy) * sizeX + ix; }
}
