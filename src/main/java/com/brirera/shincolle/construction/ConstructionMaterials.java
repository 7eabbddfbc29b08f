/*
 * Holds the four construction material counts, refusing negatives, and checks whether one set
 * covers another.
 */
package com.brirera.shincolle.construction;

public record ConstructionMaterials(int grudge, int abyssium, int ammo, int polymetal) {

    public static final int LEGACY_MINIMUM_PER_MATERIAL = 16;

    public ConstructionMaterials {
        if (grudge < 0 || abyssium < 0 || ammo < 0 || polymetal < 0) {
            throw new IllegalArgumentException("construction material counts cannot be negative");
        }
    }

    /**
     * Every component must be at least the required one; equal counts pass, and a single short
     * material fails the whole check.
     */
    public boolean contains(ConstructionMaterials required) {
        return this.grudge >= required.grudge
                && this.abyssium >= required.abyssium
                && this.ammo >= required.ammo
                && this.polymetal >= required.polymetal;
    }
}
