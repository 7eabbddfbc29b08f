package com.brirera.shincolle.spawn;

import com.brirera.shincolle.player.MarriageRingEvents;

import net.minecraft.world.entity.player.Player;

/** Whether a player carries a marriage ring anywhere in the inventory, which gates some spawns. */
public final class MarriageRingPossession {
	private MarriageRingPossession() {}

	public static boolean hasRing(final Player player) {
		return !MarriageRingEvents.firstRing(player).isEmpty();
	}
}
