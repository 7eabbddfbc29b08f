/*
 * Holds the per-frame attack counters, the phase and vehicle info, and the random source behind a
 * LegacyPoseContext. The counter setters update the local value and then forward it to an optional
 * sink. `phase` and `vehicle` return `this`, so they can be chained onto construction.
 */
package com.brirera.shincolle.client.model;

import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;

final class LegacyPoseDrawState {
    private int primary;
    private int secondary;
    private int phase;
    private int vehicleKind;
    private int vehicleEmotion;
    private boolean vehicleSneaking;
    private final IntConsumer primarySink;
    private final IntConsumer secondarySink;
    private final DoubleSupplier random;

    LegacyPoseDrawState(int primary, int secondary, IntConsumer primarySink,
                        IntConsumer secondarySink, DoubleSupplier random) {
        this.primary = primary;
        this.secondary = secondary;
        this.primarySink = primarySink;
        this.secondarySink = secondarySink;
        this.random = random;
    }

    int primary() { return primary; }
    int secondary() { return secondary; }
    int phase() { return phase; }
    LegacyPoseDrawState phase(int value) {
        phase = value;
        return this;
    }
    LegacyPoseDrawState vehicle(int kind, int emotion, boolean sneaking) {
        vehicleKind = kind;
        vehicleEmotion = emotion;
        vehicleSneaking = sneaking;
        return this;
    }
    /**
     * Kinds 1 and 2 are the Inazuma and Akatsuki vehicles; kind 3 is a player.
     */
    boolean combinedVehicle() { return vehicleKind == 1 || vehicleKind == 2; }
    boolean playerVehicle() { return vehicleKind == 3; }
    int vehicleEmotion() { return vehicleEmotion; }
    boolean vehicleSneaking() { return vehicleSneaking; }

    /**
     * The local copy is updated even without a sink, so `primary()` reflects the write either way.
     */
    void primary(int value) {
        primary = value;
        if (primarySink != null) primarySink.accept(value);
    }

    void secondary(int value) {
        secondary = value;
        if (secondarySink != null) secondarySink.accept(value);
    }

    float nextFloat() { return (float) random.getAsDouble(); }
}
