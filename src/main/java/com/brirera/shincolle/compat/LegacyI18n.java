package com.brirera.shincolle.compat;

import net.minecraft.locale.Language;

/**
 * {@code I18n} compatibility shim.
 *
 * <p>Translates through {@link Language#getInstance()}, which is available
 * on both client and server.</p>
 */
public final class LegacyI18n {
    private LegacyI18n() {}

    /** Translation of {@code key}. */
    public static String translateToLocal(String key) {
        // With no translation, getOrDefault returns the key itself.
        return Language.getInstance().getOrDefault(key);
    }

    /**
     * Translation of {@code key} formatted with
     * {@link String#format(String, Object...)}.
     */
    public static String translateToLocalFormatted(String key, Object... args) {
        // On a missing key the key itself becomes the format pattern.
        final String pattern = Language.getInstance().getOrDefault(key);
        try {
            // Extra arguments are ignored; too few arguments or a bad specifier throw and fall
            // through to the catch.
            return String.format(pattern, args);
        } catch (Exception ignored) {
            // Pattern and arguments don't match: return the unformatted text.
            return pattern;
        }
    }

    /** Whether a translation exists for {@code key}. */
    public static boolean canTranslate(String key) {
        // Unlike translateToLocal, this tells a missing key apart from one whose translation
        // equals the key.
        return Language.getInstance().has(key);
    }
}
