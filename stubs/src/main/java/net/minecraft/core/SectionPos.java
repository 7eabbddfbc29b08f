// Stand-in for the game API: a 16x16x16 section position.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static int blockToSectionCoord(int v) { return v >> 4; }

    public static int blockToSectionCoord(double v) { return net.minecraft.util.Mth.floor(v) >> 4; }

    public static int sectionRelative(int v) { return v & 15; }

    public static int sectionToBlockCoord(int v) { return v << 4; }

    public static int sectionToBlockCoord(int v, int offset) { return (v << 4) + offset; }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }

    public int minBlockX() { return getX() << 4; }

    public int minBlockY() { return getY() << 4; }

    public int minBlockZ() { return getZ() << 4; }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }

    public BlockPos center() { return origin().offset(8, 8, 8); }
}
