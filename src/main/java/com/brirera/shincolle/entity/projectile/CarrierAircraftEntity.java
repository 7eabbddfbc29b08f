/*
 * A carrier-launched aircraft projectile that reports back to a CarrierShipEntity owner through
 * the light or the heavy aircraft pool. Hitting an entity, hitting a block or passing 200 ticks
 * calls recover on the pool, with an amount from config based on the carrier's attack speed. Being
 * shot down calls loseAircraft instead. A returned flag stops a second recovery or loss once one
 * has taken effect, and the flag is saved along with the variant and the heavy flag.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.init.ModEntities;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class CarrierAircraftEntity extends TypedCombatProjectileEntity {
    private static final int RECOVERY_TICKS = 100;

    public boolean heavy() {
        return heavy;
    }

    public void setHeavy(boolean heavy) {
        this.heavy = heavy;
    }

    /**
     * True after the carrier has recovered or lost this aircraft; saved so a reloaded aircraft
     * does not count again.
     */
    private boolean returned;
    /**
     * Chooses which of the carrier's two aircraft pools this aircraft belongs to.
     */
    private boolean heavy;
    private AircraftVariant variant = AircraftVariant.AIRPLANE;

    public CarrierAircraftEntity(EntityType<? extends CarrierAircraftEntity> type, Level level) {
        super(type, level, AttackType.AIRCRAFT);
    }

    public CarrierAircraftEntity(Level level, LivingEntity owner) {
        this(ModEntities.CARRIER_AIRCRAFT.get(), level);
        setOwnerAndDefaults(owner);
    }

    public AircraftVariant variant() {
        return variant;
    }

    public void setVariant(AircraftVariant variant) {
        this.variant = java.util.Objects.requireNonNull(variant);
    }

    @Override
    protected boolean canBeShotDown() {
        return true;
    }

    @Override
    protected void onShotDown() {
        // A downed aircraft frees its slot on the carrier that launched it. It is marked returned,
        // so it is never recovered by a later path.
        if (!returned && getOwner() instanceof CarrierShipEntity carrier) {
            (heavy ? carrier.heavyAircraft() : carrier.aircraft()).loseAircraft();
        }
        returned = true;
        discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Runs after the base hit handling; unlike the block-hit path, this method does not
        // discard the aircraft itself.
        returnToCarrier();
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        super.onHitBlock(hit);
        returnToCarrier();
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        // Server side only: after 200 ticks the aircraft tries to return and is removed either
        // way.
        if (!level().isClientSide() && tickCount > 200) {
            returnToCarrier();
            discard();
        }
    }

    private void returnToCarrier() {
        if (!returned && getOwner() instanceof CarrierShipEntity carrier) {
            // Stores recover's result, so a false result leaves returned unset and a later path
            // can try again.
            returned = (heavy ? carrier.heavyAircraft() : carrier.aircraft())
                    .recover(ShipRuntimeConfig.aircraftRecovery(carrier.legacyAttackSpeed()));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved as an ordinal, so reordering AircraftVariant changes what old saves load as.
        tag.putInt("AircraftVariant", variant.ordinal());
        tag.putBoolean("HeavyAircraft", heavy);
        tag.putBoolean("ReturnedToCarrier", returned);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        int variantId = tag.getInt("AircraftVariant");
        // An ordinal outside the enum's range falls back to AIRPLANE.
        variant = variantId >= 0 && variantId < AircraftVariant.values().length
                ? AircraftVariant.values()[variantId]
                : AircraftVariant.AIRPLANE;
        heavy = tag.getBoolean("HeavyAircraft");
        returned = tag.getBoolean("ReturnedToCarrier");
    }
}
