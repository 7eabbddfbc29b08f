package com.brirera.shincolle.entity.task;

/**
 * A ship's work task. NONE stays first: saves and menu buttons carry the ordinal, and 0 means no task.
 */
public enum ShipWorkMode {
    NONE, COOKING, FISHING, MINING, CRAFTING;

    private static final ShipWorkMode[] VALUES = values();

    /** Unknown ids read as NONE. */
    public static ShipWorkMode byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }

    /** The next task in order, wrapping from the last back to NONE. */
    public ShipWorkMode next() {
        return VALUES[(ordinal() + 1) % VALUES.length];
    }
}
