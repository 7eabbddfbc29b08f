/*
 * Supplies fake server players for tests: each (level, profile) pair maps to one cached Player
 * whose packet handler discards all sends and never ticks. The Player blocks damage, death,
 * ticking and client messages, and resolves its server through the lifecycle hooks rather than the
 * level passed at construction.
 */
package com.brirera.shincolle.gametest;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Test players, cached per level and profile, that cannot be hurt and drop
 * every outgoing packet.
 */
final class GameTestPlayers
{
	private record Key(ServerLevel level, GameProfile profile) { }

	/**
	 * Keys compare by record equality, and entries are never removed, so each call with a new
	 * random-UUID profile creates and keeps another player.
	 */
	private static final Map<Key, ServerPlayer> PLAYERS = new HashMap<>();

	private GameTestPlayers() { }

	/**
	 * Synchronized so concurrent callers cannot corrupt the shared HashMap or create two players
	 * for one key.
	 */
	static synchronized ServerPlayer get(final ServerLevel level, final GameProfile profile)
	{
		return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new Player(key.level(), key.profile()));
	}

	private static final class Player extends ServerPlayer
	{
		Player(final ServerLevel level, final GameProfile profile)
		{
			super(level.getServer(), level, profile, ClientInformation.createDefault());
			// Gives the player a packet-dropping Handler as its connection, so sends addressed to
			// it go nowhere.
			connection = new Handler(level.getServer(), this);
		}

		@Override
		public boolean isInvulnerableTo(final DamageSource source)
		{
			return true;
		}

		@Override
		public boolean canHarmPlayer(final net.minecraft.world.entity.player.Player player)
		{
			return false;
		}

		@Override
		public void die(final DamageSource source) { }

		@Override
		public void tick() { }

		@Override
		public void displayClientMessage(final Component message, final boolean actionBar) { }

		@Override
		public MinecraftServer getServer()
		{
			return ServerLifecycleHooks.getCurrentServer();
		}
	}

	private static final class Handler extends ServerGamePacketListenerImpl
	{
		Handler(final MinecraftServer server, final ServerPlayer player)
		{
			// This Connection is never attached to a channel; it only satisfies the superclass
			// constructor, since the send overrides return without using it.
			super(server, new Connection(PacketFlow.SERVERBOUND), player,
				CommonListenerCookie.createInitial(player.getGameProfile(), false));
		}

		@Override
		public void send(final Packet<?> packet) { }

		@Override
		public void send(final Packet<?> packet, final PacketSendListener listener) { }

		@Override
		public void tick() { }

		/**
		 * Reporting no channels makes callers that check hasChannel treat this player as unable to
		 * receive custom payloads.
		 */
		@Override
		public boolean hasChannel(final ResourceLocation payloadId)
		{
			return false;
		}

		@Override
		public void resetPosition() { }

		@Override
		public void disconnect(final Component message) { }
	}
}
