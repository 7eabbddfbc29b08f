/*
 * On the server, every 128 ticks this carrier refreshes night vision on itself. When ring effects
 * are active and grudge remains, it also gives haste to ships with the same owner within 16
 * blocks. It plays a laser sound for light attacks and supplies fixed rigging values.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Carrier with a laser attack sound, night vision and a haste aura for owned ships. */
public final class CarrierWDEntity extends CarrierShipEntity
{
    private static final HimeRigging RIGGING = new HimeRigging(1.9F, 2.1F, 0.25F, 1.1F, 0.14F, -0.39F, 0.0F);

    public CarrierWDEntity(EntityType<? extends CarrierWDEntity> type, Level level)
    {
        super(type, level, ShipDefinitions.CARRIER_WD);
    }

    @Override
    protected void playLightAttackSound()
    {
        // The null player means no nearby client is left out of the sound.
        level().playSound(null, getX(), getY(), getZ(),
            com.brirera.shincolle.init.ModSounds.SHIP_LASER.get(), getSoundSource(),
            com.brirera.shincolle.config.ShipPresentationConfig.attackVolume() * 1.0F, getVoicePitch() * 0.85F);
        // nextInt(10) > 7 passes only on 8 or 9, a 2 in 10 chance of a voice line.
        if (random.nextInt(10) > 7) com.brirera.shincolle.sound.ShipVoices.play(this, 1);
    }

    @Override
    public void aiStep()
    {
        super.aiStep();
        if (!level().isClientSide() && tickCount % 128 == 0)
        {
            // 150 ticks outlasts the 128-tick interval, so the effect never lapses between
            // refreshes. The two false flags make it non-ambient and hide its particles.
            addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 150, 0, false, false));
            if (ringEffectsActive() && getGrudge() > 0) applyHasteAura();
        }
    }

    /** Gives haste to nearby ships of the same owner; returns how many ships were affected. */
    public int applyHasteAura()
    {
        UUID owner = getOwnerUUID();
        // An unowned carrier gives no aura.
        if (owner == null) return 0;
        // Example: level 70 gives 120 ticks of haste at amplifier 1; below level 70 the amplifier
        // is 0. The carrier itself passes the owner filter and is counted.
        int duration = 50 + getShipLevel();
        int amplifier = getShipLevel() / 70;
        int applied = 0;
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class,
            getBoundingBox().inflate(16.0), candidate -> owner.equals(candidate.getOwnerUUID())))
        {
            ship.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration, amplifier, false, false));
            applied++;
        }
        return applied;
    }

    @Override public HimeRigging himeRigging() { return RIGGING; }
}
