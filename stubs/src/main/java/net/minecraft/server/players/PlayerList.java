// Stand-in for the game API: the players on the server and its operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    /** The player joins over a new in-memory connection (the client end receives its packets). */
    public void placeNewPlayer(ServerPlayer player) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.setReceiver(packet -> NetworkRegistry.receiveOnClient(player, packet));
        placeNewPlayer(connection, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }

    /** The player joins over the given connection: placed in its level, listed, remembered by the profile cache; the logged-in event follows. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        // No join message is broadcast here, unlike the game, which announces each joining player
        // to everyone online.
        load(player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The player leaves: the logged-out event, then it is saved and taken out of its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        for (net.minecraft.world.entity.Entity entity : player.serverLevel().getAllEntities()) if (entity != player) entity.stopSeenByPlayer(player);
        player.discard();
    }

    /** After death (or leaving the End) the player is replaced by a new one: the clone event, then the respawn event. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        player.discard();
        // The new player is not moved to a respawn point here, unlike the game, which places it at
        // its bed, anchor or the world spawn.
        ServerPlayer fresh = new ServerPlayer(server, player.serverLevel(), player.getGameProfile());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        players.add(fresh);
        fresh.serverLevel().addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** The player's saved data (world/playerdata/<uuid>.dat), read into it when it exists; null otherwise. */
    public CompoundTag load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException exception) {
            // Read errors propagate as unchecked exceptions in this stub; the game logs the
            // failure and goes on without the saved data.
            throw new UncheckedIOException(exception);
        }
    }

    protected void save(ServerPlayer player) {
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveAll() { players.forEach(this::save); }

    private Path playerFile(ServerPlayer player) { return server.getWorldPath().resolve("playerdata").resolve(player.getUUID() + ".dat"); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        // The overlay flag is ignored here, so every player gets the message as chat, whereas the
        // game shows it above the hotbar when the flag is set.
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }
}
