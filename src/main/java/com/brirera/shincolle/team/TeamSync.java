/*
 * Sends each player a snapshot of every team plus that player's own remaining cooldown. On login
 * it refreshes the joining player's stored leader name if they lead a team, then rebroadcasts to
 * everyone, so all clients see the change and the new player gets the current state.
 */
package com.brirera.shincolle.team;

import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.TeamSyncMessage;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Pushes team state from the server to clients. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class TeamSync {
	private TeamSync() {}

	public static void sendTo(ServerPlayer player) {
		ShipTeams teams = ShipTeams.get(player.server);
		// Ally and ban sets are copied into lists so the message does not hold live views of the
		// saved data.
		List<TeamSyncMessage.TeamView> views = teams.teams().stream()
				.map(team -> new TeamSyncMessage.TeamView(team.id(), team.name(),
						team.leaderName(), List.copyOf(team.allies()),
						List.copyOf(team.banned())))
				.toList();
		long cooldown = teams.cooldownRemaining(
				player.getUUID(), player.server.overworld().getGameTime());
		// Remaining ticks are a long; they are capped at Integer.MAX_VALUE before the int cast so
		// a large value cannot wrap negative.
		ShinColleNetwork.sendTo(player, new TeamSyncMessage(views, (int) Math.min(Integer.MAX_VALUE, cooldown)));
	}

	public static void sendToAll(MinecraftServer server) {
		server.getPlayerList().getPlayers().forEach(TeamSync::sendTo);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// refresh a renamed leader name before anyone sees it
			ShipTeams teams = ShipTeams.get(player.server);
			teams.refreshLeaderName(player.getUUID(), player.getGameProfile().getName());
			sendToAll(player.server);
		}
	}
}
