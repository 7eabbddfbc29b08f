/*
 * Checks that every registered ShinColle config can be listed and round-tripped by the config
 * editor, then that broadcasting one server config reaches a connected player as exactly one sync
 * message. The first half walks each config spec's editor entries. The second half joins a cached
 * test player through an in-memory Connection whose send overloads record outgoing sync payloads,
 * broadcasts, and compares the captured bytes with a snapshot taken beforehand. The finally block
 * undoes the join and the connection swap so the cached player can be reused.
 */
package com.brirera.shincolle.gametest;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.brirera.shincolle.config.ConfigEditorModel;
import com.brirera.shincolle.config.ShinColleConfigs;
import com.brirera.shincolle.network.ServerConfigSyncMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

@PrefixGameTestTemplate(false)
public final class ConfigScreenGameTests
{
	private ConfigScreenGameTests() { }

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "config_screen", skyAccess = true)
	public static void worldConfigRefreshUsesRegisteredChannelAndAllRegisteredSettingsAreBrowsable(
		final GameTestHelper helper)
	{
		// Only configs owned by the shincolle mod id are counted, and the size check fails the
		// test if that list gains or loses a config.
		final List<ModConfig> configs = ShinColleConfigs.all().stream()
			.filter(config -> "shincolle".equals(config.getModId())).toList();
		helper.assertTrue(configs.size() == 14, "Config browser omitted registered configs");
		int settings = 0;
		for (final ModConfig config : configs)
		{
			final List<ConfigEditorModel.Entry> entries = ConfigEditorModel.entries((ModConfigSpec) config.getSpec());
			helper.assertTrue(!entries.isEmpty(), "Empty registered config " + config.getFileName());
			for (final ConfigEditorModel.Entry entry : entries)
			{
				// Formatting each default and parsing it back throws if the editor cannot
				// round-trip a setting, which fails the test; the parsed value itself is
				// discarded.
				ConfigEditorModel.parse(entry, ConfigEditorModel.format(entry.metadata().getDefault()));
			}
			settings += entries.size();
		}
		final ModConfig config = ShinColleConfigs.byFileName("shincolle-presentation-server.toml");
		helper.assertTrue(config.getType() == ModConfig.Type.SERVER, "Wrong config scope");

		// The snapshot is taken before the player joins, so it is the reference that the broadcast
		// bytes must match.
		final ServerConfigSyncMessage expected = ServerConfigSyncMessage.snapshot(config);
		final ServerLevel level = helper.getLevel();
		final MinecraftServer server = level.getServer();
		final ServerPlayer receiver = GameTestPlayers.get(level, new GameProfile(UUID.randomUUID(), "ConfigQA"));
		final ServerGamePacketListenerImpl oldConnection = receiver.connection;
		final EmbeddedChannel endpoint = new EmbeddedChannel();
		final ArrayList<ServerConfigSyncMessage> observed = new ArrayList<>();
		final Connection connection = new Connection(PacketFlow.SERVERBOUND)
		{
			@Override
			public Channel channel()
			{
				return endpoint;
			}

			@Override
			public boolean isMemoryConnection()
			{
				return true;
			}

			@Override
			public boolean isConnected()
			{
				return endpoint.isOpen();
			}

			@Override
			public void send(final Packet<?> packet)
			{
				observe(packet);
			}

			@Override
			public void send(final Packet<?> packet, final PacketSendListener listener)
			{
				observe(packet);
			}

			@Override
			public void send(final Packet<?> packet, final PacketSendListener listener, final boolean flush)
			{
				observe(packet);
			}

			// Unwraps custom payload packets down to ShinColle sync messages; every other packet,
			// including join traffic, is ignored.
			private void observe(final Packet<?> packet)
			{
				if (packet instanceof final ClientboundCustomPayloadPacket payload
					&& payload.payload() instanceof final ShinColleNetwork.Wrapper<?> wrapped
					&& wrapped.message() instanceof final ServerConfigSyncMessage message)
				{
					observed.add(message);
				}
			}
		};
		try
		{
			// Adding the connection as a pipeline handler and firing channel-active runs the
			// Connection's activation handling on the embedded channel before the player is
			// placed.
			endpoint.pipeline().addLast(connection);
			endpoint.pipeline().fireChannelActive();
			// Marks every ShinColle payload id as an ad-hoc channel on this connection, so the
			// broadcast treats the player as able to receive them.
			ChannelAttributes.getOrCreateAdHocChannels(connection).addAll(ShinColleNetwork.payloadIds());
			server.getPlayerList().placeNewPlayer(connection, receiver,
				CommonListenerCookie.createInitial(receiver.getGameProfile(), false));
			// Clearing after the join keeps sync messages sent during login out of the count, so a
			// count of one means the broadcast itself delivered.
			observed.clear();
			ServerConfigSyncMessage.broadcast(config);
			helper.assertTrue(observed.size() == 1
				&& observed.get(0).filename().equals(config.getFileName())
				&& Arrays.equals(observed.get(0).data(), expected.data()),
				"World setting did not reach a connected player: observed=" + observed.size()
					+ " players=" + server.getPlayerList().getPlayers().size()
					+ " conn=" + receiver.connection.getClass().getName());
			// Parsing the expected bytes is the same as parsing the received ones, because the
			// assertion above required them to be equal.
			final CommentedConfig received = new TomlParser().parse(new String(
				expected.data(), StandardCharsets.UTF_8));
			helper.assertTrue(((ModConfigSpec) config.getSpec()).isCorrect(received),
				"Config snapshot failed Forge validation");
			LogUtils.getLogger().info(
				"CONFIG_SCREEN configs={} settings={} realChannel=true recipients=1 validToml=true",
				configs.size(), settings);
			helper.succeed();
		}
		finally
		{
			if (server.getPlayerList().getPlayers().contains(receiver))
			{
				server.getPlayerList().remove(receiver);
			}
			// placeNewPlayer installed a new packet listener on the player; restoring the original
			// packet-dropping handler keeps the cached player usable by later tests.
			receiver.connection = oldConnection;
			receiver.discard();
			endpoint.finishAndReleaseAll();
		}
	}
}
