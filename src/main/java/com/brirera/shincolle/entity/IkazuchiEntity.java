/*
 * Manages a player-side destroyer that pairs with an Inazuma of the same owner by riding it. On
 * the server, aiStep re-checks an existing pairing each tick and breaks it when either ship lacks
 * grudge, is held by a crane or the mount dies, or when the owners differ. While paired, it raises
 * morale every 32 ticks. Every 128 ticks it renews a strength effect on the nearby owner and tries
 * to pair again. Landed damage ends the pairing, or hands the dismount to an Akatsuki when riding
 * one.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Player-side Ikazuchi, which can ride a nearby Inazuma of the same owner.
 */
public final class IkazuchiEntity extends PlayableShipEntity {
    public IkazuchiEntity(final EntityType<? extends IkazuchiEntity> type, final Level level) {
        super(type, level, ShipDefinitions.IKAZUCHI);
    }

    /** @return whether this ship is riding an Inazuma */
    public boolean isRaidenCombined() {
        return this.getVehicle() instanceof InazumaEntity;
    }

    /**
     * Mounts the first free Inazuma of the same owner within range, if this
     * ship is healthy enough and not otherwise occupied.
     */
    public boolean tryRaidenCombine() {
        // Refuses on the client, and whenever this ship already rides or carries something, is
        // waiting, is craned, has no grudge or no owner, or is at half health or below. With 20
        // max health, 10 health is refused and 10.5 passes.
        if (this.level().isClientSide() || !this.isAlive() || this.isPassenger()
                || this.isVehicle() || this.isOrderedToWait() || this.craneState() > 0
                || this.getGrudge() <= 0 || this.getHealth() <= this.getMaxHealth() * 0.5F
                || this.getOwnerUUID() == null) {
            return false;
        }
        final UUID owner = this.getOwnerUUID();
        // Searches a box grown by 4 blocks on every side. Candidates must share the owner, have no
        // rider and no mount, have grudge and not be craned. If startRiding refuses one candidate,
        // the loop moves on to the next.
        for (final InazumaEntity inazuma : this.level().getEntitiesOfClass(
                InazumaEntity.class, this.getBoundingBox().inflate(4.0), candidate ->
                        candidate.isAlive() && owner.equals(candidate.getOwnerUUID())
                                && !candidate.isPassenger() && !candidate.isVehicle()
                                && candidate.getGrudge() > 0
                                && candidate.craneState() == 0)) {
            if (this.startRiding(inazuma)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives a nearby owner a short strength effect; aiStep renews it
     * periodically.
     */
    public boolean applyOwnerStrength() {
        final Player owner = this.getOwnerPlayer();
        // The range test compares squared distance against 256, so an owner exactly 16 blocks away
        // is refused.
        if (this.level().isClientSide() || !this.isAlive() || !this.ringEffectsActive()
                || this.getGrudge() <= 0 || owner == null
                || this.distanceToSqr(owner) >= 16.0 * 16.0) {
            return false;
        }
        // Duration is 80 ticks plus level and amplifier is level / 50, so level 100 gives 180
        // ticks at amplifier 2, which outlasts the 128-tick renewal.
        owner.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                80 + this.getShipLevel(), this.getShipLevel() / 50, false, false));
        return true;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Follow the mount's rotation while seated on Inazuma.
        if (this.getVehicle() instanceof InazumaEntity inazuma) {
            // Runs before the client-side return, so client and server both hold the copied
            // current and previous yaw.
            this.setYRot(inazuma.getYRot());
            this.yRotO = inazuma.yRotO;
            this.yBodyRot = inazuma.yBodyRot;
            this.yBodyRotO = inazuma.yBodyRotO;
        }
        if (this.level().isClientSide()) {
            return;
        }

        if (this.isRaidenCombined()) {
            final InazumaEntity inazuma = (InazumaEntity) this.getVehicle();
            // The pairing is dropped if this ship has no owner or a different owner than Inazuma.
            if (this.getGrudge() <= 0 || inazuma.getGrudge() <= 0
                    || !inazuma.isAlive() || this.craneState() > 0
                    || inazuma.craneState() > 0 || this.getOwnerUUID() == null
                    || !this.getOwnerUUID().equals(inazuma.getOwnerUUID())) {
                this.stopRiding();
            } else if (this.tickCount % 32 == 0 && this.getMorale() < 7650) {
                this.addMorale(100);
            }
        }
        // tryRaidenCombine refuses while already riding, so this only pairs a free ship.
        if (this.tickCount % 128 == 0) {
            this.applyOwnerStrength();
            this.tryRaidenCombine();
        }
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        final boolean damaged = super.hurt(source, amount);
        // Only damage that lands breaks a pairing. Riding an Akatsuki delegates the dismount to it
        // instead of calling stopRiding here.
        if (damaged && this.getVehicle() instanceof AkatsukiEntity akatsuki) {
            akatsuki.dismountSixthDivision();
        } else if (damaged && this.isRaidenCombined()) {
            this.stopRiding();
        }
        return damaged;
    }
}
