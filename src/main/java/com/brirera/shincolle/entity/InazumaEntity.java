/*
 * Defines the player-side Inazuma, which carries Ikazuchi as a seated passenger. positionRider
 * seats each Ikazuchi at a point offset from Inazuma's body and copies Inazuma's facing onto it.
 * Any other passenger falls back to the inherited placement. Landed damage unseats every Ikazuchi
 * and, when Inazuma itself rides an Akatsuki, asks that Akatsuki to dismount its division.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.state.ShipExpressionState;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Player-side Inazuma, which can carry Ikazuchi as a passenger.
 */
public final class InazumaEntity extends PlayableShipEntity {
    /**
     * Shared by the constructor and createAttributes, so stats and attributes come from one
     * definition.
     */
    public static final ShipDefinition DEFINITION = ShipDefinitions.INAZUMA;

    public InazumaEntity(final EntityType<? extends InazumaEntity> type, final Level level) {
        super(type, level, DEFINITION);
    }

    /** Creates Inazuma's default attributes. */
    public static AttributeSupplier.Builder createAttributes() {
        return ShipEntity.createAttributes(DEFINITION);
    }

    /** @return whether Ikazuchi is riding Inazuma */
    public boolean isRaidenCombined() {
        return this.getPassengers().stream().anyMatch(IkazuchiEntity.class::isInstance);
    }

    @Override
    protected void positionRider(final Entity passenger, final Entity.MoveFunction move) {
        if (passenger instanceof IkazuchiEntity && this.hasPassenger(passenger)) {
            final double yaw = Math.toRadians(this.yBodyRot);
            // A bored expression lowers the seat by another 0.15, so waiting and bored together
            // gives 0.19 + 0.15 = 0.34 below Inazuma's Y.
            final double emotionOffset = this.expression() == ShipExpressionState.BORED ? -0.15 : 0.0;
            // The horizontal offset follows body yaw: at yaw 0 X is unchanged and Z drops by 0.2.
            move.accept(
                passenger,
                this.getX() + 0.2 * Math.sin(yaw),
                // The seat is lower while Inazuma is ordered to wait.
                this.getY() + (this.isOrderedToWait() ? -0.19 : 0.23) + emotionOffset,
                this.getZ() - 0.2 * Math.cos(yaw)
            );
            // Keep the rider facing the same way as Inazuma.
            passenger.setYRot(this.getYRot());
            // yBodyRot exists only on LivingEntity, hence the pattern match.
            if (passenger instanceof LivingEntity living) {
                living.yBodyRot = this.yBodyRot;
                living.setYHeadRot(this.getYHeadRot());
            }
            return;
        }
        super.positionRider(passenger, move);
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        final boolean damaged = super.hurt(source, amount);
        if (damaged) {
            if (this.getVehicle() instanceof AkatsukiEntity akatsuki) {
                akatsuki.dismountSixthDivision();
            }
            // Iterates a copy because stopRiding removes the passenger from this list during the
            // loop.
            for (final Entity passenger : List.copyOf(this.getPassengers())) {
                if (passenger instanceof IkazuchiEntity) {
                    passenger.stopRiding();
                }
            }
        }
        return damaged;
    }
}
