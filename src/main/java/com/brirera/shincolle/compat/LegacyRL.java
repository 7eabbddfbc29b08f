/*
 * Builds identifiers after lowercasing each part, so mixed-case input still yields valid
 * identifiers.
 */
package com.brirera.shincolle.compat;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * {@link Identifier} factories that lowercase their input.
 */
public final class LegacyRL {
    private LegacyRL() {}

    public static Identifier of(String location) {
        // Locale.ROOT keeps lowercasing independent of the system locale, e.g. no Turkish dotless
        // i.
        return Identifier.parse(location.toLowerCase(Locale.ROOT));
    }

    public static Identifier of(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(
                namespace.toLowerCase(Locale.ROOT), path.toLowerCase(Locale.ROOT));
    }
}
