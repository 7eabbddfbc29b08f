/*
 * Game-bus listener that refuses using a lead on a PlayableShipEntity unless the ship's
 * mayBeLeashedBy accepts the interacting player.
 */
package com.brirera.shincolle.entity;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class ShipLeashRules {
	private ShipLeashRules() {
	}

	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getTarget() instanceof PlayableShipEntity ship)) return;
		// Other items, or an accepted player, pass through; a refused lead is cancelled with FAIL.
		if (!event.getItemStack().is(Items.LEAD) || ship.mayBeLeashedBy(event.getEntity())) return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
	}
}
