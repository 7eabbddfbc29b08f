package com.brirera.shincolle.particle;

import static com.brirera.shincolle.particle.ShipEmotion.*;

import com.brirera.shincolle.entity.state.ShipMorale;

import java.util.function.IntUnaryOperator;

/**
 * Chooses the emote of each server reaction. The roll returns a value in [0, bound) and picks
 * one emote of the matching set with equal chance.
 */
public final class LegacyEmoteChoice {
    private LegacyEmoteChoice() {}

    /** Excited and happy ships sound cheerful, a married one may add a heart; tired ones droop. */
    public static ShipEmotion idle(boolean hostile, ShipMorale.State state, boolean married, IntUnaryOperator roll) {
        if (hostile) return pick(roll, SMIRK, ELLIPSIS, HMPH, LAUGH);
        return switch (state) {
            case EXCITED, HAPPY -> married ? pick(roll, NOTE, CONTENT, BLINK, HEART) : pick(roll, NOTE, CONTENT, BLINK);
            case NORMAL -> pick(roll, QUESTION, ELLIPSIS, SEARCHING, NOD);
            case TIRED -> pick(roll, DROP, SWEAT, ELLIPSIS);
            case EXHAUSTED -> pick(roll, ORZ, CRY, DROP);
        };
    }

    public static ShipEmotion attack(boolean hostile, ShipMorale.State state, IntUnaryOperator roll) {
        if (hostile) return pick(roll, ANGER, SMIRK, LAUGH);
        return switch (state) {
            case EXCITED -> pick(roll, STARRY, LAUGH, NOTE);
            case HAPPY, NORMAL -> pick(roll, EXCLAMATION, ANGER, SMIRK);
            case TIRED, EXHAUSTED -> pick(roll, SWEAT, DROP, ORZ);
        };
    }

    /** A hit on the ship's sensitive body part embarrasses her before anything else. */
    public static ShipEmotion damaged(boolean hostile, ShipMorale.State state, int body, int sensitive,
            IntUnaryOperator roll) {
        if (body == sensitive) return pick(roll, BLUSH, AWKWARD, SHOCKED);
        if (hostile) return pick(roll, ANGER, INTERROBANG, HMPH);
        return state == ShipMorale.State.TIRED || state == ShipMorale.State.EXHAUSTED
                ? pick(roll, CRY, ORZ, DROP) : pick(roll, SWEAT, ANGER, INTERROBANG, SHOCKED);
    }

    /** Running out of fuel, or getting it back. */
    public static ShipEmotion fuel(boolean empty, IntUnaryOperator roll) {
        return empty ? pick(roll, CRY, ORZ, DROP) : pick(roll, NOTE, HEART, CONTENT);
    }

    /** A meal eaten, or refused because the ship is full. */
    public static ShipEmotion feed(boolean passed, IntUnaryOperator roll) {
        return passed ? pick(roll, HEART, DROOL, HMPH) : pick(roll, CROSS, SPEECHLESS, AWKWARD);
    }

    public static ShipEmotion ammunition(boolean passed, IntUnaryOperator roll) {
        return passed ? pick(roll, NOD, CONTENT, NOTE) : pick(roll, SWEAT, QUESTION, ELLIPSIS);
    }

    /** A fellow ship sunk nearby, or a failed cook. */
    public static ShipEmotion shock(boolean hostile, IntUnaryOperator roll) {
        return hostile ? pick(roll, SHOCKED, ANGER, ELLIPSIS) : pick(roll, SHOCKED, SURPRISE, CRY);
    }

    private static ShipEmotion pick(IntUnaryOperator roll, ShipEmotion... choices) {
        return choices[roll.applyAsInt(choices.length)];
    }
}
