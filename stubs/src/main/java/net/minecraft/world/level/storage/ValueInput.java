// Stand-in for the game API (newer save shape): where an object reads its saved fields from.
package net.minecraft.world.level.storage;

import com.mojang.serialization.MapCodec;
import java.util.Optional;

public interface ValueInput {
    /** Reads a value from the fields, as the map codec lays them out; empty when they do not decode. */
    <T> Optional<T> read(MapCodec<T> codec);

    default int getIntOr(String key, int fallback) { return read(com.mojang.serialization.Codec.INT.fieldOf(key)).orElse(fallback); }
}
