// Stand-in for the game API (newer save shape): where an object writes its saved fields.
package net.minecraft.world.level.storage;

import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    /** Writes the value's fields, as the map codec lays them out, beside the fields already written. */
    <T> void store(MapCodec<T> codec, T value);

    default void putInt(String key, int value) { store(com.mojang.serialization.Codec.INT.fieldOf(key), value); }
}
