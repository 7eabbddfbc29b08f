// Stand-in for the game API: a block position.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BlockPos extends Vec3i {
    public static final Codec<BlockPos> CODEC = Vec3i.CODEC.xmap(v -> new BlockPos(v.getX(), v.getY(), v.getZ()), p -> p);
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of((buf, pos) -> buf.writeLong(pos.asLong()), buf -> BlockPos.of(buf.readLong()));
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_OFFSET = Y_BITS + XZ_BITS, Z_OFFSET = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) { return ((long) x & XZ_MASK) << X_OFFSET | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_OFFSET; }

    public static int getX(long packed) { return (int) (packed << 64 - X_OFFSET - XZ_BITS >> 64 - XZ_BITS); }

    public static int getY(long packed) { return (int) (packed << 64 - Y_BITS >> 64 - Y_BITS); }

    public static int getZ(long packed) { return (int) (packed << 64 - Z_OFFSET - XZ_BITS >> 64 - XZ_BITS); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public static long offset(long packed, Direction d) { return asLong(getX(packed) + d.getStepX(), getY(packed) + d.getStepY(), getZ(packed) + d.getStepZ()); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    @Override public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    @Override public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    @Override public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }

    @Override public BlockPos above() { return relative(Direction.UP); }

    @Override public BlockPos above(int n) { return relative(Direction.UP, n); }

    @Override public BlockPos below() { return relative(Direction.DOWN); }

    @Override public BlockPos below(int n) { return relative(Direction.DOWN, n); }

    public BlockPos west() { return relative(Direction.WEST); }

    public BlockPos west(int n) { return relative(Direction.WEST, n); }

    public BlockPos east() { return relative(Direction.EAST); }

    public BlockPos east(int n) { return relative(Direction.EAST, n); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    @Override public BlockPos relative(Direction d, int n) { return n == 0 ? this : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }

    public BlockPos relative(Direction.Axis axis, int n) { return n == 0 ? this : new BlockPos(getX() + (axis == Direction.Axis.X ? n : 0), getY() + (axis == Direction.Axis.Y ? n : 0), getZ() + (axis == Direction.Axis.Z ? n : 0)); }

    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }

    public BlockPos immutable() { return this; }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
            Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) { return StreamSupport.stream(betweenClosed(a, b).spliterator(), false); }

    /** Every position of the box; like the game, one mutable position is reused (call immutable() to keep one). */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private final int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
            private final long total = (long) w * h * d;
            private long index;

            @Override public boolean hasNext() { return w > 0 && h > 0 && d > 0 && index < total; }

            @Override public BlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                int i = (int) (index % w), j = (int) (index / w % h), k = (int) (index / w / h);
                index++;
                return cursor.set(x0 + i, y0 + j, z0 + k);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        @Override public BlockPos offset(int dx, int dy, int dz) { return super.offset(dx, dy, dz).immutable(); }

        @Override public BlockPos relative(Direction d, int n) { return super.relative(d, n).immutable(); }

        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }

        @Override public BlockPos above() { return new BlockPos(getX(), getY() + 1, getZ()); }

        @Override public BlockPos below() { return new BlockPos(getX(), getY() - 1, getZ()); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }

        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }

        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }

        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }

        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }

        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
    }
}
