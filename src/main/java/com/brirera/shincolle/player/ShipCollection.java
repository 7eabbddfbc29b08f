/*
 * Keeps each player's client copy of discovered ship types current. discover records a ship's
 * definition id on the server and syncs only when AdmiralData reports the id as new. The login,
 * respawn and dimension-change hooks push the full set again. The ids are sorted before sending,
 * so the packet order does not depend on the set's iteration order.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.network.CollectionSyncMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "shincolle")
public final class ShipCollection {
	private ShipCollection() {
	}

	public static void discover(final Player player, final PlayableShipEntity ship) {
		// Null ships and client-side calls are ignored, so discovery is recorded only on the
		// server.
		if (ship == null || player.level().isClientSide) {
			return;
		}
		AdmiralCapabilities.get(player).ifPresent(data -> {
			if (data.discoverShip(ship.definition().id())) {
				sync(player);
			}
		});
	}

	public static void sync(final Player player) {
		// FakePlayer is a ServerPlayer with no real client connection, so it is excluded from
		// sending.
		if (player instanceof ServerPlayer server && !(player instanceof FakePlayer)) {
			AdmiralCapabilities.get(player).ifPresent(data -> ShinColleNetwork.sendTo(server,
					new CollectionSyncMessage(data.discoveredShips().stream().sorted().toList())));
		}
	}

	@SubscribeEvent
	public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
		sync(event.getEntity());
	}

	@SubscribeEvent
	public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
		sync(event.getEntity());
	}

	@SubscribeEvent
	public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		sync(event.getEntity());
	}
}
