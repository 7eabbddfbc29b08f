/*
 * Carrier that adds level-scaled aircraft capacity on top of the base formula and emits smoke on
 * the client. On the server, every 128 ticks, it gives strength to ships with the same owner
 * within 16 blocks while ring effects are active and grudge remains.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Carrier with level-scaled extra aircraft, smoke particles and a strength aura for owned ships. */
public final class CarrierWoEntity extends CarrierShipEntity
{
    public CarrierWoEntity(EntityType<? extends CarrierWoEntity> type, Level level)
    {
        super(type, level, ShipDefinitions.CARRIER_WO);
    }

    @Override
    protected int aircraftCapacityForLevel() { return super.aircraftCapacityForLevel() + (int) (getShipLevel() * 0.25F); }

    @Override
    protected int heavyAircraftCapacityForLevel() { return super.heavyAircraftCapacityForLevel() + (int) (getShipLevel() * 0.15F); }

    @Override
    public void aiStep()
    {
        super.aiStep();
        if (level().isClientSide())
        {
            // Two smoke puffs, one on each side of the head, appear every 4 ticks unless the ship
            // is ordered to wait. The return keeps client ticks out of the aura code.
            if (tickCount % 4 == 0 && !isOrderedToWait())
            {
                level().addParticle(ParticleTypes.SMOKE, getX() + 0.55, getEyeY() + 0.35, getZ() + 0.2, 0.0, 0.05, 0.0);
                level().addParticle(ParticleTypes.SMOKE, getX() - 0.55, getEyeY() + 0.35, getZ() + 0.2, 0.0, 0.05, 0.0);
            }
            return;
        }
        if (tickCount % 128 == 0 && ringEffectsActive() && getGrudge() > 0) strengthenOwnedShips();
    }

    /** Gives strength to nearby ships of the same owner. */
    private void strengthenOwnedShips()
    {
        UUID owner = getOwnerUUID();
        if (owner == null) return;
        // Level 80 gives amplifier 1 for 110 ticks. Duration is 30 plus the level, so below level
        // 98 the effect ends before the next 128-tick pulse.
        int amplifier = getShipLevel() / 80;
        int duration = 30 + getShipLevel();
        // The carrier itself passes the owner filter, so it strengthens itself too.
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class,
            getBoundingBox().inflate(16.0), candidate -> owner.equals(candidate.getOwnerUUID())))
        {
            ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, amplifier, false, false));
        }
    }
}
