/*
 * Looks up an extra footing value by model class simple name, giving 0 for unlisted classes.
 */
package com.brirera.shincolle.client.model;

import java.util.Map;

/** Extra entity-anchor footing for specific legacy models. */
final class LegacyModelFooting {
    private static final Map<String, Float> BY_MODEL = Map.of("BattleshipReModel", 1.5625f);

    private LegacyModelFooting() {}

    static float forModel(Class<?> type) {
        return BY_MODEL.getOrDefault(type.getSimpleName(), 0f);
    }
}
