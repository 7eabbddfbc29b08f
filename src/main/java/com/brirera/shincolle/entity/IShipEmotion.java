package com.brirera.shincolle.entity;

/** The pose state the legacy models read from a unit. */
public interface IShipEmotion {

    boolean getIsSitting();

    boolean getIsRiding();

    boolean getIsSneaking();

    boolean getIsSprinting();

    /** 0 when not riding or carrying, above 0 otherwise. */
    int getRidingState();

    /** Water depth at the feet (0) or the head (1). */
    double getShipDepth(int part);

    /** Emotion of the given kind (1 = secondary face). */
    int getStateEmotion(int kind);

    /** Ticks left of the attack pose. */
    int getAttackTick();

    float getSwingTime(float partialTick);
}
