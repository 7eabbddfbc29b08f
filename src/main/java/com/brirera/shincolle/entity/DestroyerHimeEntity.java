/*
 * Gives the owner movement buffs. aiStep gates on side, tick and state, and applyOwnerAura repeats
 * the ring and grudge checks so it can be called directly and report whether it applied the buffs.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Destroyer Princess: every 128 ticks buffs a nearby owner while ring effects are active. */
public final class DestroyerHimeEntity extends PlayableShipEntity {
	public DestroyerHimeEntity(final EntityType<? extends DestroyerHimeEntity> entityType,
							   final Level level) {
		super(entityType, level, ShipDefinitions.DESTROYER_HIME);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Masking with 0x7f is zero once every 128 ticks.
		if (level().isClientSide() || (tickCount & 0x7f) != 0 || !ringEffectsActive() || getGrudge() <= 0)
			return;
		applyOwnerAura();
	}

	public boolean applyOwnerAura() {
		if (!ringEffectsActive() || getGrudge() <= 0) return false;
		final Player owner = getOwnerPlayer();
		if (owner == null || distanceToSqr(owner) >= 256D) return false;
		// At level 90 both effects last 170 ticks, with speed amplifier 90/45+1 = 3 and haste
		// amplifier 90/30 = 3.
		final int duration = 80 + getShipLevel();
		owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration,
				(getShipLevel() / 45) + 1, false, false));
		owner.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration,
				getShipLevel() / 30, false, false));
		return true;
	}
}
