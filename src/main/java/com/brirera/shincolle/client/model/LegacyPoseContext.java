/*
 * Captures the animation inputs of one ship for a single render frame, so pose code can read them
 * through legacy-style getters instead of querying the entity. `from` fills every component from a
 * ShipEntity and a partial-tick age, and the shorter constructors fill the rest with zeros and
 * defaults. Attack tick counters, phase, vehicle data and random draws live in a shared
 * LegacyPoseDrawState, so the attack setters change what later getters return. When the context is
 * built from a playable ship, those setters also write back to the entity.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.NagatoEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;

import java.util.Random;
import java.util.function.DoubleSupplier;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;

/**
 * `riderType` holds the rider mask of an Akatsuki vehicle, `ridingState` is the code derived from
 * it by `ridingState`, and `identity` is the UUID hash.
 */
record LegacyPoseContext(
        int state,
        int emotion,
        int attackTicks,
        int ticks,
        boolean sitting,
        boolean sprinting,
        boolean sneaking,
        boolean riding,
        boolean shipMount,
        double depth,
        float swing,
        float headTilt,
        int caress,
        int identity,
        int riderType,
        int secondaryEmotion,
        int ridingState,
        int scaleLevel,
        float mountWalk,
        float mountAmount,
        DoubleSupplier headTiltSource,
        LegacyPoseDrawState drawState
) {
    /**
     * Builds a draw state with `attackTicks` as the primary counter, 0 as the secondary, and no
     * sinks, so attack setters stay local. Its Random is seeded with 0, so each context built this
     * way draws the same float sequence.
     */
    LegacyPoseContext(int state, int emotion, int attackTicks, int ticks, boolean sitting,
                      boolean sprinting, boolean sneaking, boolean riding, boolean shipMount,
                      double depth, float swing, float headTilt, int caress, int identity,
                      int riderType, int secondaryEmotion, int ridingState, int scaleLevel,
                      float mountWalk, float mountAmount, DoubleSupplier headTiltSource) {
        this(state, emotion, attackTicks, ticks, sitting, sprinting, sneaking, riding, shipMount,
                depth, swing, headTilt, caress, identity, riderType, secondaryEmotion, ridingState,
                scaleLevel, mountWalk, mountAmount, headTiltSource,
                new LegacyPoseDrawState(attackTicks, 0, null, null, new Random(0L)::nextFloat));
    }

    LegacyPoseContext(int state, int emotion, int attackTicks, int ticks, boolean sitting,
                      boolean sprinting, boolean sneaking, boolean riding, boolean shipMount,
                      double depth, float swing, float headTilt, int caress, int identity,
                      int riderType, int secondaryEmotion, int ridingState, int scaleLevel,
                      float mountWalk, float mountAmount) {
        // A null supplier makes `headTilt()` return the stored `headTilt` value.
        this(state, emotion, attackTicks, ticks, sitting, sprinting, sneaking, riding, shipMount,
                depth, swing, headTilt, caress, identity, riderType, secondaryEmotion, ridingState,
                scaleLevel, mountWalk, mountAmount, null);
    }

    LegacyPoseContext(int state, int emotion, int attackTicks, int ticks, boolean sitting,
                      boolean sprinting, boolean sneaking, boolean riding, boolean shipMount,
                      double depth, float swing, float headTilt) {
        this(state, emotion, attackTicks, ticks, sitting, sprinting, sneaking, riding, shipMount,
                depth, swing, headTilt, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The supplier wins over the stored value and is evaluated on every call, so a playable ship's
     * tilt is computed at read time rather than at capture.
     */
    public float headTilt() {
        return headTiltSource == null ? headTilt : (float) headTiltSource.getAsDouble();
    }

    /**
     * A null ship yields an all-zero context with a fixed-seed draw state, so rendering can
     * proceed without an entity.
     */
    static LegacyPoseContext from(ShipEntity ship, float ageInTicks) {
        if (ship == null) {
            return new LegacyPoseContext(0,0,0,0,false,false,false,false,false,0,0,0);
        }
        var playable = ship instanceof PlayableShipEntity p ? p : null;
        // Splits the age into whole ticks and a fraction, for example 12.25 into 12 and 0.25; only
        // the fraction feeds the attack and walk interpolation.
        int age = (int) ageInTicks;
        float partial = ageInTicks - age;
        // Swing takes the larger of the vanilla attack animation and the synced melee progress.
        // Caress becomes 1 while caress ticks are positive. The vehicle kind is 1 for Inazuma, 2
        // for Akatsuki, 3 for a player and 0 otherwise.
        return new LegacyPoseContext(
            playable == null ? 0 : playable.modelDisplayState(),
            playable == null ? 0 : playable.clientExpressionId(),
            playable == null ? 0
                : playable.rangedAttackPoseTicks(),
            ship.tickCount,
            playable != null && playable.isOrderedToWait(),
            LegacyHeldItems.sprinting(ship.isSprinting(), ship.walkAnimation.speed()),
            ship.isShiftKeyDown(),
            ship.isPassenger() || ship.seatedOnHimeMount(),
            ship.seatedOnHimeMount(),
            Math.max(ship.getFluidHeight(FluidTags.WATER), ship.getFluidHeight(FluidTags.LAVA)),
            playable == null ? ship.getAttackAnim(partial)
                : Math.max(ship.getAttackAnim(partial),
                    PlayableShipCombatPose.syncedMeleeProgress(
                        playable.meleeAttackPoseTicks())),
            0, playable != null && playable.caressPoseTicks() > 0 ? 1 : 0,
            ship.getUUID().hashCode(),
            ship.getVehicle() instanceof AkatsukiEntity vehicleAkatsuki
                ? vehicleAkatsuki.sixthDivisionRiderMask() : 0,
            playable == null ? 0 : playable.secondaryEmotion(),
            ridingState(ship), ship.scaleLevel(),
            ship.walkAnimation.position(partial), ship.walkAnimation.speed(partial),
            playable == null ? null : () -> playable.clientHeadTilt(ageInTicks),
            new LegacyPoseDrawState(
                playable == null ? 0
                    : playable.rangedAttackPoseTicks(),
                playable == null ? 0
                    : playable.clientBowAttackFrame(),
                playable == null ? null : playable::setClientRangedAttackPoseTicks,
                playable == null ? null : playable::setClientBowAttackFrame,
                ship.getRandom()::nextFloat)
                .phase(ship instanceof NagatoEntity nagato ? nagato.apPhase()
                    : ship instanceof CruiserSkillShipEntity cruiser ? cruiser.skillPhase() : 0)
                .vehicle(
                    ship.getVehicle() instanceof InazumaEntity ? 1
                        : ship.getVehicle() instanceof AkatsukiEntity ? 2
                        : ship.getVehicle() instanceof Player ? 3 : 0,
                    ship.getVehicle() instanceof PlayableShipEntity vehicle
                        ? vehicle.clientExpressionId() : 0,
                    ship.getVehicle() != null && ship.getVehicle().isShiftKeyDown()));
    }

    /**
     * For Inazuma, a rider mask of 7 gives 3 even when Raiden is combined; otherwise combined
     * gives 2, and a mask of 3 gives 1. An Akatsuki with bit 0 of its own mask set gives 1, and
     * every other ship gives 0.
     */
    private static int ridingState(ShipEntity ship) {
        if (ship instanceof InazumaEntity inazuma) {
            int mask = ship.getVehicle() instanceof AkatsukiEntity akatsuki
                ? akatsuki.sixthDivisionRiderMask() : 0;
            return mask == 7 ? 3 : inazuma.isRaidenCombined() ? 2 : mask == 3 ? 1 : 0;
        }
        return ship instanceof AkatsukiEntity akatsuki
            && (akatsuki.sixthDivisionRiderMask() & 1) != 0 ? 1 : 0;
    }


    /**
     * Index 0 is state, 1 is emotion, 5 is the draw-state phase, 6 is caress and 7 is secondary
     * emotion; any other index returns 0.
     */
    int getStateEmotion(int index) {
        return index == 0 ? state : index == 1 ? emotion : index == 5 ? drawState.phase()
            : index == 6 ? caress : index == 7 ? secondaryEmotion : 0;
    }


    /**
     * The index is ignored; every slot reports the UUID hash.
     */
    int getStateMinor(int i) {return identity;}

    int getScaleLevel() {return scaleLevel;}

    int getRiderType() {return riderType;}

    int getRidingState() {return ridingState;}


    /**
     * Reads from the draw state rather than the `attackTicks` component, so values written through
     * `setAttackTick` are seen here.
     */
    int getAttackTick() {return drawState.primary();}

    int getAttackTick2() {return drawState.secondary();}

    void setAttackTick(int value) {drawState.primary(value);}

    void setAttackTick2(int value) {drawState.secondary(value);}


    LegacyPoseDrawState getRand() {return drawState;}

    int getTickExisted() {return ticks;}


    boolean getIsSitting() {return sitting;}

    boolean getIsSprinting() {return sprinting;}

    boolean getIsSneaking() {return sneaking;}

    boolean getIsRiding() {return riding;}

    /**
     * The argument is ignored; the depth is the larger of the water and lava fluid heights.
     */
    double getShipDepth(int i) {return depth;}

    float getSwingTime(float i) {return swing;}


    /**
     * Tests bit `index` of `state`; for example, index 2 with state 5 (binary 101) returns true.
     */
    static boolean checkModelState(int index, int state) {
        return (state & (1 << index)) != 0;
    }
}
