// Stand-in for the game API: UUID codecs (four ints, as the game stores them).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
        s -> {
            int[] a = s.toArray();
            return a.length == 4 ? DataResult.success(uuidFromIntArray(a)) : DataResult.error(() -> "Could not read UUID array: expected 4 ints, got " + a.length);
        },
        u -> IntStream.of(uuidToIntArray(u)));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(s -> {
        try { return DataResult.success(UUID.fromString(s)); } catch (IllegalArgumentException e) { return DataResult.error(() -> "Invalid UUID " + s); }
    }, UUID::toString);
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = ByteBufCodecs.UUID;

    private UUIDUtil() {}

    public static UUID uuidFromIntArray(int[] v) { return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL); }

    public static int[] uuidToIntArray(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

}
