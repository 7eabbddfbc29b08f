/*
 * Keeps a pool of twin gun mounts that light attacks spend and the server tick loop refills.
 * aiStep and fireLightAttack share the mounts counter. aiStep adds one mount on a 128-tick clock
 * and fireLightAttack takes one away, while the save methods store the counter under its own key.
 * The same 128-tick clock drives the speed aura for the owner's ships.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Battleship Ta: light attacks use up twin gun mounts (max 6), which regenerate one every 128 ticks.
 * With ring effects active it grants speed to the owner's ships nearby.
 */
public final class BattleshipTaEntity extends PlayableShipEntity {
    /**
     * Stays between 0 and 6 because of the regeneration cap, the zero check before firing and the
     * clamp on load.
     */
    private int mounts = 6;

    public BattleshipTaEntity(EntityType<? extends BattleshipTaEntity> type, Level level) {
        super(type, level, ShipDefinitions.BATTLESHIP_TA);
    }

    @Override
    public CombatRates combatRates() {
        // Adds 0.1 to the first of the three rates returned by the base class and leaves the other
        // two unchanged.
        return super.combatRates().plus(new CombatRates(0.1, 0.0, 0.0));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            return;
        }
        // Fires on ticks 0, 128, 256 and so on, and a ship that already has 6 mounts gains
        // nothing.
        if (tickCount % 128 == 0 && mounts < 6) {
            mounts++;
        }
        if (tickCount % 128 == 0 && ringEffectsActive() && getOwnerUUID() != null) {
            // Both values scale with level: at level 160 the effect lasts 210 ticks at amplifier
            // 2. The search does not exclude this ship, so it also boosts itself when it has the
            // same owner.
            int duration = 50 + getShipLevel();
            int amplifier = getShipLevel() / 80;
            for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class,
                    getBoundingBox().inflate(16.0), s -> getOwnerUUID().equals(s.getOwnerUUID()))) {
                ship.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, false, false));
            }
        }
    }

    @Override
    public boolean fireLightAttack(Entity target) {
        int cost = lightAttackAmmoCost();
        // With a cost of 2 the shot needs at least 8 ammo, even though only 6 are taken here.
        if (mounts <= 0 || getAmmo() < cost * 4) {
            return false;
        }
        // take the extra ammo up front and refund it if the shot fails
        setAmmo(getAmmo() - cost * 3);
        if (!super.fireLightAttack(target)) {
            // The refund restores the count from before the deduction, so a failed shot costs
            // neither ammo nor a mount.
            setAmmo(getAmmo() + cost * 3);
            return false;
        }
        mounts--;
        ShipEmoteReactions.attack(this);
        return true;
    }

    public int twinGunMounts() {
        return mounts;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("TaTwinGunMounts", mounts);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, so such a save loads with no mounts, and stored values above 6
        // are cut to 6.
        mounts = Math.max(0, Math.min(6, tag.getInt("TaTwinGunMounts")));
    }
}
