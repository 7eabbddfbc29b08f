// Stand-in for the game API: a chunk's column coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos implements com.brirera.shincolle.compat.inject.ChunkPosExt {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    public static long asLong(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }

    /** Newer shape: the packed position of the chunk holding the block. */
    public static long pack(net.minecraft.core.BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Newer shape: the chunk holding the block. */
    public static ChunkPos containing(net.minecraft.core.BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Every chunk in the rectangle between the two corners. */
    public static java.util.stream.Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), z0 = Math.min(a.z, b.z), z1 = Math.max(a.z, b.z);
        return java.util.stream.IntStream.rangeClosed(z0, z1).boxed().flatMap(z -> java.util.stream.IntStream.rangeClosed(x0, x1).mapToObj(x -> new ChunkPos(x, z)));
    }

    /** Newer shape (a record): the column coordinates. */
    public int x() { return x; }

    public int z() { return z; }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return (x << 4) + 15; }

    public int getMaxBlockZ() { return (z << 4) + 15; }

    public int getMiddleBlockX() { return (x << 4) + 8; }

    public int getMiddleBlockZ() { return (z << 4) + 8; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override public int hashCode() { return 31 * x + z; }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
