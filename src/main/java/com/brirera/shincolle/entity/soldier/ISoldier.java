package com.brirera.shincolle.entity.soldier;

/**
 * Shared contract of soldiers: a packed look value and a surrender state.
 */
public interface ISoldier {

    int SHIP_CLASS = 80;

    /** Bit set in the saved look once a look has been written. */
    long HAS_LOOK = 0x4000000000000000L;

    /**
     * getLook includes the HAS_LOOK bit, and hasLook depends on setLook setting that bit.
     */
    long getLook();
    void setLook(long compressedLook);

    /** Only implementers with a real surrender state override this. */
    default boolean isSurrendered() { return false; }

    /** Whether a look has been written to this soldier. */
    default boolean hasLook() { return (getLook() & HAS_LOOK) != 0; }
}
