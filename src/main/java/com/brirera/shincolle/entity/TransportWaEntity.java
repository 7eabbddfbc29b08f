/*
 * Runs a transport ship that, on the server, tops up its own grudge, light ammo and heavy ammo
 * every 128 ticks. Every 256 ticks it also hands fixed-size parcels of those stocks to nearby
 * ships with the same owner. Every 256th tick is also a 128th tick, so the ship restocks before it
 * delivers. Each transfer constant is both the level at or below which this ship refills and the
 * amount it gives up per delivery.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 運輸艦：定期補充自身存量，並補給附近同主艦船。 */
public final class TransportWaEntity extends PlayableShipEntity {

    /**
     * Grudge parcel per delivery; a receiver qualifies only below half of it (2700).
     */
    public static final int GRUDGE_TRANSFER = 5400;
    public static final int AMMO_TRANSFER = 540;
    public static final int HEAVY_AMMO_TRANSFER = 270;

    public TransportWaEntity(EntityType<? extends TransportWaEntity> type, Level level) {
        super(type, level, ShipDefinitions.TRANSPORT_WA);
        setAutoCollectionEnabled(true);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && tickCount % 128 == 0) {
            replenishTransferStock();
            if (tickCount % 256 == 0) {
                supplyNearbyShips();
            }
        }
    }

    private void replenishTransferStock() {
        if (getGrudge() <= GRUDGE_TRANSFER) {
            setGrudge(getGrudge() + GrudgeSupply.replenish(this));
        }
        if (getAmmo() <= AMMO_TRANSFER) {
            setAmmo(getAmmo() + ShipSupply.resupply(this, ShipSupply.Kind.LIGHT));
        }
        if (getHeavyAmmo() <= HEAVY_AMMO_TRANSFER) {
            setHeavyAmmo(getHeavyAmmo() + ShipSupply.resupply(this, ShipSupply.Kind.HEAVY));
        }
    }

    /** 補給範圍內存量不足的同主艦船；每 50 級多補給一艘，回傳補給艘數。 */
    public int supplyNearbyShips() {
        UUID owner = getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        // Ships served grows by one every 50 levels: levels 0 to 49 serve 1, and level 120 serves
        // 3.
        int remaining = getShipLevel() / 50 + 1;
        int supplied = 0;
        // Search radius grows with light attack range: a range of 10 gives 2 + 5 = 7 blocks around
        // the hitbox.
        double range = 2.0 + maximumLightAttackRange() * 0.5;
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class,
                getBoundingBox().inflate(range), s -> s != this && owner.equals(s.getOwnerUUID()))) {
            if (remaining == 0) break;
            boolean changed = false;
            // Grudge needs strictly more than one parcel, while both ammo checks below use >=, so
            // giving can empty ammo but never grudge.
            if (getGrudge() > GRUDGE_TRANSFER && ship.getGrudge() < GRUDGE_TRANSFER / 2) {
                setGrudge(getGrudge() - GRUDGE_TRANSFER);
                // The receiver gets a scaled amount that can differ from the full parcel removed
                // from this ship.
                ship.setGrudge(ship.getGrudge() + GrudgeSupply.scaledAmount(ship, GRUDGE_TRANSFER));
                changed = true;
            }
            if (getAmmo() >= AMMO_TRANSFER && ship.getAmmo() < AMMO_TRANSFER / 2) {
                setAmmo(getAmmo() - AMMO_TRANSFER);
                ship.setAmmo(ship.getAmmo() + ShipSupply.scaledAmount(ship, AMMO_TRANSFER));
                changed = true;
            }
            if (getHeavyAmmo() >= HEAVY_AMMO_TRANSFER && ship.getHeavyAmmo() < HEAVY_AMMO_TRANSFER / 2) {
                setHeavyAmmo(getHeavyAmmo() - HEAVY_AMMO_TRANSFER);
                ship.setHeavyAmmo(ship.getHeavyAmmo() + ShipSupply.scaledAmount(ship, HEAVY_AMMO_TRANSFER));
                changed = true;
            }
            // A receiver counts once toward the limit and earns one experience award, however many
            // of the three stocks it received.
            if (changed) {
                addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.COLLECTION) * 20);
                supplied++;
                remaining--;
            }
        }
        return supplied;
    }
}
