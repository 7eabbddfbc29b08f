/*
 * Feeds combat rations to a ship, either from a player's hand or from the ship's own cargo. Both
 * paths share one apply step that plays the voice, adds saturation, morale and grudge, may strip
 * harmful effects and triggers the happy expression and emote. Hand feeding checks ownership, then
 * the item type, then fullness, and returns which check failed. Cargo feeding consumes only the
 * first ration it finds.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.state.ShipExpressionState;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CombatRationTransaction {
	public enum Result {
		SUCCESS,
		NOT_OWNER,
		FULL,
		INVALID_RATION
	}

	private CombatRationTransaction() {}

	public static Result feed(PlayableShipEntity ship, Player player, ItemStack ration) {
		// A ship with no owner is rejected too, so equals is never called on null.
		if (ship.getOwnerUUID() == null || !ship.getOwnerUUID().equals(player.getUUID())) return Result.NOT_OWNER;
		if (!(ration.getItem() instanceof CombatRationItem item)) return Result.INVALID_RATION;
		// A full ship still plays the refusal emote, and the ration is kept.
		if (ship.foodState().isFull()) {
			ShipEmoteReactions.feed(ship, false);
			return Result.FULL;
		}
		apply(ship, item.variant());
		// Players in creative mode keep their ration.
		if (!player.getAbilities().instabuild) ration.shrink(1);
		return Result.SUCCESS;
	}

	public static boolean feedFromCargo(PlayableShipEntity ship) {
		if (ship.foodState().isFull()) return false;
		for (int i = 0; i < ship.cargo().getSlots(); i++) {
			ItemStack stack = ship.cargo().getStackInSlot(i);
			if (!(stack.getItem() instanceof CombatRationItem item) || stack.isEmpty()) continue;
			apply(ship, item.variant());
			stack.shrink(1);
			// Writes the stack back into the slot so the cargo handler records the change, and
			// stores the empty constant once the stack is drained.
			ship.cargo().setStackInSlot(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
			return true;
		}
		return false;
	}

	private static void apply(PlayableShipEntity ship, CombatRationItem.Variant variant) {
		ship.playFeedVoice();
		ship.addFoodSaturation(CombatRationItem.FOOD_SATURATION);
		ship.addMorale(variant.morale());
		// Grudge rises by fuel plus a random amount from 0 to fuel inclusive. For the rice ball,
		// fuel 900 gives a gain between 900 and 1800.
		ship.setGrudge(ship.getGrudge() + variant.fuel() + ship.getRandom().nextInt(variant.fuel() + 1));
		if (variant.clearsEffects()) {
			// Collects the harmful effects into a list before removing any, so the active-effect
			// collection is not changed while it is being streamed.
			List<MobEffectInstance> harmful = ship.getActiveEffects().stream()
					.filter(effect -> !effect.getEffect().value().isBeneficial())
					.toList();
			harmful.forEach(effect -> ship.removeEffect(effect.getEffect()));
		}
		ship.startExpression(ShipExpressionState.HAPPY);
		ShipEmoteReactions.feed(ship, true);
	}
}
