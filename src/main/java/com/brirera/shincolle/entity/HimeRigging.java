package com.brirera.shincolle.entity;

/**
 * Size and rider seat offsets of a hime rigging.
 */
public record HimeRigging(float width, float height,
        float forward, float up, float riderForward,
        float riderUp, float riderLeft) {
    /**
     * Static, so it is not a record component and not compared by equals.
     */
    public static final float VIEW_LIFT = 0.29F;
}
