package com.brirera.shincolle.particle;

import java.util.Locale;

/**
 * Supported combat-text payloads. The particle type carries the message kind;
 * the client decides how to draw it.
 */
public enum CombatText {
    MISS,
    CRITICAL,
    DOUBLE_HIT,
    TRIPLE_HIT,
    DODGE;

    /** Wire/codec identifier for the text payload. */
    public String id() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so every id parses
        // back to the same constant.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Resolve an id back; unknown falls back to {@link #MISS}. */
    public static CombatText parse(String id) {
        try {
            // Only unknown names fall back to MISS; a null id throws.
            return CombatText.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MISS;
        }
    }
}
