package com.brirera.shincolle.client.model;

/**
 * Dead-pose capability for legacy ship models.
 */
interface LegacyDeadPoseModel {
    /**
     * Implementations return true only when a dead pose exists for this scale level and was
     * applied.
     */
    boolean poseDead(int scaleLevel);
}
