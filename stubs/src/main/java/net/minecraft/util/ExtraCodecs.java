// Stand-in for the game API: codec helpers; here only the id-to-codec table filled late by mods.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> values = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate id " + id);
            return this;
        }

        /** The value registered under the id, or null. */
        public V getValue(I id) { return values.get(id); }
    }
}
