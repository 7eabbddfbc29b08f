/*
 * Lets an owned Akatsuki carry Hibiki, Inazuma and Ikazuchi as passengers in a fixed order,
 * tracked as a three-bit mask of who is aboard. On the server, aiStep dismounts everyone each tick
 * when the mask is out of order or any ship is unfit, grants morale while anyone rides, and every
 * 128 ticks calls trySixthDivisionCombine. That method boards the nearest eligible same-owner
 * ships found through nearestEligible. positionRider seats each rider at a set offset behind her,
 * and any hit that lands on her breaks the formation.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.state.ShipExpressionState;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Akatsuki: owned ship that can carry the rest of her destroyer division. */
public final class AkatsukiEntity extends PlayableShipEntity {
    public AkatsukiEntity(EntityType<? extends AkatsukiEntity> type, Level level) {
        super(type, level, ShipDefinitions.AKATSUKI);
    }

    /**
     * Bit 0 is Hibiki, bit 1 Inazuma and bit 2 Ikazuchi; a passenger of any other type adds
     * nothing, so Hibiki and Ikazuchi aboard gives 0b101.
     */
    public int sixthDivisionRiderMask() {
        int mask = 0;
        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof HibikiEntity) {
                mask |= 1;
            } else if (passenger instanceof InazumaEntity) {
                mask |= 1 << 1;
            } else if (passenger instanceof IkazuchiEntity) {
                mask |= 1 << 2;
            }
        }
        return mask;
    }

    public boolean isFullSixthDivisionCombined() {
        return this.sixthDivisionRiderMask() == 0b111;
    }

    /**
     * Boards at most one ship of each kind per call and returns true if anyone newly boarded. Only
     * masks 0b000, 0b001 and 0b011 can grow, so boarding follows Hibiki, then Inazuma, then
     * Ikazuchi.
     */
    public boolean trySixthDivisionCombine() {
        if (this.level().isClientSide() || !this.isAlive() || this.isPassenger()
                || this.isOrderedToWait() || this.craneState() > 0 || this.getGrudge() <= 0
                || this.getHealth() <= this.getMaxHealth() * 0.5F || this.getOwnerUUID() == null) {
            return false;
        }
        int mask = this.sixthDivisionRiderMask();
        // Rejects a full formation and every mask that is not a prefix of that order, such as
        // Inazuma aboard without Hibiki.
        if (mask == 0b111 || mask == 0b010 || mask == 0b100 || mask == 0b101 || mask == 0b110) {
            return false;
        }
        boolean changed = false;
        // Hibiki is required: if she is missing and none is found or her boarding fails, the call
        // gives up before trying the others.
        if ((mask & 1) == 0) {
            HibikiEntity hibiki = this.nearestEligible(HibikiEntity.class);
            if (hibiki == null || !hibiki.startRiding(this, true)) {
                return false;
            }
            changed = true;
            mask |= 1;
        }
        if ((mask & (1 << 1)) == 0) {
            InazumaEntity inazuma = this.nearestEligible(InazumaEntity.class);
            if (inazuma != null && inazuma.startRiding(this, true)) {
                changed = true;
                mask |= 1 << 1;
            }
        }
        // Ikazuchi boards only once the mask is exactly 0b011. From 0b000, if Hibiki boards but no
        // Inazuma is found, the mask stays 0b001 and Ikazuchi is skipped, yet the call still
        // returns true.
        if (mask == 0b011) {
            IkazuchiEntity ikazuchi = this.nearestEligible(IkazuchiEntity.class);
            if (ikazuchi != null && ikazuchi.startRiding(this, true)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Searches 6 blocks out horizontally and 5 vertically for a free, unmounted, active ship of
     * the given type with this ship's owner, and returns the closest by squared distance or null.
     * It calls getOwnerUUID().equals directly, so it relies on the caller having checked that the
     * owner is set.
     */
    private <T extends PlayableShipEntity> T nearestEligible(Class<T> type) {
        return this.level().getEntitiesOfClass(type, this.getBoundingBox().inflate(6.0D, 5.0D, 6.0D),
                        candidate -> candidate.isAlive() && !candidate.isPassenger() && !candidate.isVehicle()
                                && !candidate.isOrderedToWait() && candidate.craneState() == 0
                                && candidate.getGrudge() > 0
                                && this.getOwnerUUID().equals(candidate.getOwnerUUID()))
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    public void dismountSixthDivision() {
        // stopRiding removes the rider from this ship's passenger list, so the loop walks a copy
        // rather than the list it is changing.
        for (Entity passenger : List.copyOf(this.getPassengers())) {
            if (passenger instanceof HibikiEntity || passenger instanceof InazumaEntity
                    || passenger instanceof IkazuchiEntity) {
                passenger.stopRiding();
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide()) return;
        int mask = this.sixthDivisionRiderMask();
        // Objects.equals lets two unset owners match, so an ownerless rider on an ownerless
        // Akatsuki is not counted as invalid here.
        boolean invalidRider = this.getPassengers().stream()
                .filter(PlayableShipEntity.class::isInstance)
                .map(PlayableShipEntity.class::cast)
                .anyMatch(rider -> rider.getGrudge() <= 0 || rider.isOrderedToWait()
                        || rider.craneState() > 0
                        || !Objects.equals(this.getOwnerUUID(), rider.getOwnerUUID()));
        // The mask shapes 0b001, 0b011 and 0b111 survive. Any other non-empty mask, or an unfit
        // Akatsuki or rider, sends all division riders off, and the mask is zeroed so no morale is
        // granted this tick.
        if (mask == 0b010 || mask == 0b100 || mask == 0b101 || mask == 0b110
                || this.getGrudge() <= 0 || this.isOrderedToWait() || this.craneState() > 0 || invalidRider) {
            this.dismountSixthDivision();
            mask = 0;
        }
        // Every 32 ticks with anyone aboard, Akatsuki and each ship rider under 7650 morale gain
        // 100; the check comes before the add, so 7600 becomes 7700.
        if (this.tickCount % 32 == 0 && mask > 0) {
            if (this.getMorale() < 7650) this.addMorale(100);
            for (Entity passenger : this.getPassengers()) {
                if (passenger instanceof PlayableShipEntity rider && rider.getMorale() < 7650)
                    rider.addMorale(100);
            }
        }
        if (this.tickCount % 128 == 0) this.trySixthDivisionCombine();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Passengers that are not currently aboard fall back to the default placement.
        if (!this.hasPassenger(passenger)) {
            super.positionRider(passenger, move);
            return;
        }
        double forward;
        double y;
        if (passenger instanceof HibikiEntity) {
            forward = -0.2D;
            y = this.isOrderedToWait() ? -0.23D : 0.23D;
        } else if (passenger instanceof InazumaEntity) {
            forward = -0.48D;
            y = this.isOrderedToWait() ? 0.02D : 0.78D;
        } else if (passenger instanceof IkazuchiEntity && (this.sixthDivisionRiderMask() & (1 << 1)) != 0) {
            forward = -0.68D;
            boolean inazumaBored = this.getPassengers().stream()
                    .filter(InazumaEntity.class::isInstance)
                    .map(InazumaEntity.class::cast)
                    .anyMatch(inazuma -> inazuma.expression() == ShipExpressionState.BORED);
            // Height drops while Akatsuki waits, and by 0.1 more when Inazuma looks bored, so 1.28
            // becomes 1.18 when not waiting.
            y = (this.isOrderedToWait() ? 0.52D : 1.28D) + (inazumaBored ? -0.1D : 0.0D);
        } else {
            super.positionRider(passenger, move);
            return;
        }
        // A negative forward value places the rider behind along the body yaw. At yBodyRot 0, sin
        // is 0 and cos is 1, so Hibiki sits at z − 0.2 with x unchanged.
        double angle = Math.toRadians(this.yBodyRot);
        move.accept(passenger, this.getX() - forward * Math.sin(angle),
                this.getY() + y, this.getZ() + forward * Math.cos(angle));
        // Riders face the same way as Akatsuki's body and head.
        passenger.setYRot(this.getYRot());
        if (passenger instanceof LivingEntity living) {
            living.yBodyRot = this.yBodyRot;
            living.setYHeadRot(this.getYHeadRot());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean damaged = super.hurt(source, amount);
        // Any damage that lands breaks up the formation; a later 128-tick attempt can regroup it
        // only while health is above half.
        if (damaged) this.dismountSixthDivision();
        return damaged;
    }
}
