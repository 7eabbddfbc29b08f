package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MidwayHimeEntity extends CarrierShipEntity {
    public MidwayHimeEntity(EntityType<? extends MidwayHimeEntity> type, Level level) { super(type, level, ShipDefinitions.MIDWAY_HIME); }
    @Override public void aiStep() {
        super.aiStep();
        // Runs every 128 ticks on the server; the aura also needs ring effects and remaining
        // Grudge.
        if (!level().isClientSide() && (tickCount & 127) == 0) { applyPassiveRegeneration(); if (ringEffectsActive() && getGrudge() > 0) applyAbsorptionAura(); }
    }

    /**
     * Restores 9% of maximum health plus 1 while Grudge remains and health
     * is not full.
     * @return {@code true} when health was healed
     */
    public boolean applyPassiveRegeneration() {
        if (getGrudge() <= 0 || getHealth() >= getMaxHealth()) return false;
        // Example: with 200 maximum health this heals 19.
        heal(getMaxHealth() * 0.09F + 1.0F);
        return true;
    }

    /**
     * Grants Absorption to the owner's ships and the owner within 16 blocks.
     * Duration is 50 ticks plus the ship level; the amplifier rises every
     * 50 ship levels.
     * @return number of owner ships/player affected
     */
    public int applyAbsorptionAura() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        int duration = 50 + getShipLevel();
        // Example: level 120 gives amplifier 2, Absorption III.
        int strength = getShipLevel() / 50;
        int affected = 0;
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(16.0D), candidate -> owner.equals(candidate.getOwnerUUID()))) {
            ship.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration, strength, false, false));
            affected++;
        }
        Player player = getOwnerPlayer();
        // The owner is matched by bounding-box overlap with the inflated box, not by distance.
        if (player != null && getBoundingBox().inflate(16.0D).intersects(player.getBoundingBox())) {
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration, strength, false, false));
            affected++;
        }
        return affected;
    }
    @Override public HimeRigging himeRigging() { return RIGGING; }
    private static final HimeRigging RIGGING = new HimeRigging(2.5F, 2.9F, 0F, 2.0F, -0.3F, 0.5F, 0F);
}
