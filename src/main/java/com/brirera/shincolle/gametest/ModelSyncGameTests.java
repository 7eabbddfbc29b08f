/*
 * Game tests that check which players receive the ship's SecondaryEmotionMessage snapshots, and
 * when they receive them. Each test spawns an Atago ship with AI and gravity turned off. It then
 * joins two fake players whose outgoing packets are captured in memory instead of being sent. The
 * test drives the ship by setting tickCount before calling aiStep, by changing grudge, by loading
 * NBT, or by applying ModelSyncRequestMessage. After each step it asserts the count and content of
 * the captured messages. The buffers are cleared between steps, so each assertion sees only what
 * the latest step produced.
 */
package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.ModelSyncRequestMessage;
import com.brirera.shincolle.network.SecondaryEmotionMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.ship.ShipCache;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/**
 * With false, template names are not prefixed by the class name, so each test uses the plain
 * minecraft:empty structure named in its annotation.
 */
@PrefixGameTestTemplate(false)
public final class ModelSyncGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "model_sync", skyAccess = true)
    public static void ownerInitialMenuAndFuelSnapshotsDifferFromPublicRequests(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final AtagoEntity ship = ModEntities.ATAGO.get().create(level);
        final Vec3 center = h.absolutePos(new BlockPos(2, 20, 2)).getCenter();
        try (Capture owner = new Capture(h, "ModelOwner"); Capture viewer = new Capture(h, "ModelViewer")) {
            owner.player.teleportTo(level, center.x + 1, center.y, center.z, 0F, 0F);
            viewer.player.teleportTo(level, center.x + 56D, center.y, center.z, 0F, 0F);
            ship.setNoAi(true);
            ship.setNoGravity(true);
            ship.setPos(center);
            ship.setGrudge(10000);
            ship.setOwnerUUID(owner.player.getUUID());
            level.addFreshEntity(ship);
            // Flushes any dirty entity data left by spawning, so the check below sees only what
            // startExpression marked dirty; the test expects it to mark nothing.
            ship.getEntityData().packDirty();
            ship.startExpression(ShipExpressionState.SHY);
            h.assertTrue(ship.getEntityData().packDirty() == null, "Primary expression is still automatically delivered as metadata");

            clear(owner, viewer);
            // Setting tickCount and calling aiStep once runs that tick's periodic checks directly,
            // without waiting for the server to reach it.
            ship.tickCount = 16;
            ship.aiStep();
            h.assertTrue(owner.messages.size() == 1 && viewer.messages.isEmpty(), "Successful registration did not sync its owner");

            clear(owner, viewer);
            // Tick 127 must stay silent while tick 128 must send exactly one owner-only message,
            // which pins the owner sync to the 128 boundary. Tick 256 then proves it does not
            // repeat.
            ship.tickCount = 127;
            ship.aiStep();
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty(), "Initial owner sync ran early");
            ship.tickCount = 128;
            ship.aiStep();
            h.assertTrue(owner.messages.size() == 1 && viewer.messages.isEmpty(), "128-tick AllMisc emotion reset was not owner-only");
            clear(owner, viewer);
            ship.tickCount = 256;
            ship.aiStep();
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty(), "Initial owner sync repeated");

            // The viewer stands 56 blocks away, inside the 64-block reach named by the later
            // assertion, so a public pulse is expected to reach both players.
            ship.syncSecondaryEmotion(4);
            h.assertTrue(owner.messages.size() == 1 && viewer.messages.size() == 1, "Public pulse did not reach both nearby players");
            clear(owner, viewer);
            // Constructing the menu is the trigger under test; only the owner should get a
            // message, and it must carry emotion 0.
            new ShipEquipmentMenu(19, owner.player.getInventory(), ship);
            h.assertTrue(owner.messages.size() == 1 && owner.messages.get(0).emotion() == 0 && viewer.messages.isEmpty(),
                "Menu AllMisc did not restore owner secondary without resetting another viewer");

            clear(owner, viewer);
            // apply returns whether a snapshot was sent; a non-owner within range is allowed to
            // request one, and both players then receive it.
            h.assertTrue(new ModelSyncRequestMessage(ship.getId()).apply(viewer.player),
                "A nonowner could not request the public model state");
            h.assertTrue(owner.messages.size() == 1 && viewer.messages.size() == 1 && viewer.messages.get(0).emotion() == 0,
                "Request_SyncModel did not broadcast the authoritative reset");

            clear(owner, viewer);
            // At 65 blocks the viewer is past the 64-block reach. A request from it, and a request
            // for an entity id that does not exist (Integer.MAX_VALUE), must both return false and
            // send nothing.
            viewer.player.teleportTo(level, center.x + 65D, center.y, center.z, 0F, 0F);
            h.assertTrue(!new ModelSyncRequestMessage(ship.getId()).apply(viewer.player)
                && !new ModelSyncRequestMessage(Integer.MAX_VALUE).apply(owner.player)
                && owner.messages.isEmpty(), "Absent or out-of-range request sent a snapshot");
            // Moves the viewer back within range so the later public request can succeed.
            viewer.player.teleportTo(level, center.x + 56D, center.y, center.z, 0F, 0F);

            ship.startExpression(ShipExpressionState.ANGRY);
            ship.setOrderedToWait(true);
            clear(owner, viewer);
            // Only setGrudge(0) runs here, with no aiStep, so the fuel message must come from the
            // grudge change itself. It must report the sitting flag set just above while leaving
            // the ANGRY expression in place.
            ship.tickCount = 257;
            ship.setGrudge(0);
            h.assertTrue(ship.expression() == ShipExpressionState.ANGRY && owner.messages.size() == 1
                    && owner.messages.get(0).primary() == 6
                    && owner.messages.get(0).noFuel() && owner.messages.get(0).sitting() && viewer.messages.isEmpty(),
                "Fuel AllMisc changed primary early, omitted flags, or broadcast to nonowners");
            clear(owner, viewer);
            // At tick 320 the expression is expected to switch to HUNGRY without any message; the
            // explicit request below is what exposes the new primary and the fuel flag.
            ship.tickCount = 320;
            ship.aiStep();
            h.assertTrue(ship.expression() == ShipExpressionState.HUNGRY && owner.messages.isEmpty() && viewer.messages.isEmpty(),
                "Atago periodic roll broadcast despite the original override");
            h.assertTrue(new ModelSyncRequestMessage(ship.getId()).apply(viewer.player)
                    && viewer.messages.size() == 1 && viewer.messages.get(0).primary() == 5
                    && viewer.messages.get(0).noFuel(), "Model request omitted hungry primary or the fuel flag");

            clear(owner, viewer);
            // Restoring grudge is expected to send one owner-only message with noFuel cleared.
            ship.setGrudge(10000);
            h.assertTrue(owner.messages.size() == 1 && !owner.messages.get(0).noFuel() && viewer.messages.isEmpty(),
                "Fuel recovery did not reset the owner flag");

            clear(owner, viewer);
            // With the owner 65 blocks away, a direct owner snapshot must reach nobody.
            owner.player.teleportTo(level, center.x + 65D, center.y, center.z, 0F, 0F);
            ship.syncOwnerEmotionSnapshot();
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty(), "Owner AllMisc crossed 64 blocks");
            LogUtils.getLogger().info("MODEL_SYNC ownerInitial128Once=true menuOwnerOnly=true fuelOwnerOnly=true publicNonownerRequest=true metadataPrimaryAbsent=true");
            h.succeed();
        } finally {
            // Runs even when an assertion throws, so the ship is not left in the cache or the
            // world for later tests in the batch.
            ShipCache.get(level.getServer()).remove(ship.getUUID());
            ship.discard();
        }
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "model_sync", skyAccess = true)
    public static void savedFuelAndFacesRestoreWithoutPartialSnapshots(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final AtagoEntity ship = ModEntities.ATAGO.get().create(level);
        final Vec3 center = h.absolutePos(new BlockPos(2, 20, 2)).getCenter();
        try (Capture owner = new Capture(h, "LoadOwner"); Capture viewer = new Capture(h, "LoadViewer")) {
            owner.player.teleportTo(level, center.x + 1, center.y, center.z, 0F, 0F);
            viewer.player.teleportTo(level, center.x + 2, center.y, center.z, 0F, 0F);
            ship.setNoAi(true);
            ship.setNoGravity(true);
            ship.setPos(center);
            ship.setGrudge(10000);
			ship.setOwnerUUID(owner.player.getUUID());
			ship.setOrderedToWait(true);
            level.addFreshEntity(ship);
            ship.startExpression(ShipExpressionState.ANGRY);

            // Starts from the ship's own saved fields, then overwrites selected keys so the loaded
            // state differs from the live one on every value that is checked.
            final CompoundTag full = new CompoundTag();
            ship.addAdditionalSaveData(full);
            full.putInt("Grudge", 0);
            full.putBoolean("NoFuel", true);
            full.putInt("Expression", 7);
            full.putInt("Morale", 3400);
			full.putBoolean("OrderedToWait", false);
            // The cooldown is zeroed before each load so the later emoteCooldown() == 0 check
            // shows that loading did not trigger an emote.
            ship.setEmoteCooldown(0);
            clear(owner, viewer);
            // Loading must neither send messages nor act as a live fuel change. Grudge, NoFuel,
            // Expression 7, Morale and OrderedToWait must all come back exactly as written.
            ship.readAdditionalSaveData(full);
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty() && ship.emoteCooldown() == 0,
                "NBT load emitted a partial face snapshot or a fuel reaction");
            h.assertTrue(ship.getGrudge() == 0 && ship.hasNoFuel() && ship.expression() == ShipExpressionState.SHY
                    && ship.getMorale() == 3400 && !ship.isOrderedToWait(),
                "Saved state was overwritten by a synthetic fuel event");

			// The first request after loading must carry the full restored state: primary 7 as
			// stored, noFuel set and not sitting.
			new ModelSyncRequestMessage(ship.getId()).apply(viewer.player);
			h.assertTrue(viewer.messages.size() == 1 && viewer.messages.get(0).primary() == 7
				&& viewer.messages.get(0).noFuel() && !viewer.messages.get(0).sitting(),
				"The next model request did not contain the completely restored state");
			clear(owner, viewer);
			// Tick 64 is the ship's first aiStep in this test. The owner message is expected to
			// still carry the saved primary 7, even though the same step changes the expression to
			// HUNGRY.
			ship.tickCount = 64;
			ship.aiStep();
			h.assertTrue(ship.expression() == ShipExpressionState.HUNGRY && owner.messages.size() == 1
				&& owner.messages.get(0).primary() == 7 && viewer.messages.isEmpty(),
				"Registration did not sync saved primary before the same-tick 64 update");

            // The second load reverses fuel, expression and sitting, to check that recovering fuel
            // through NBT is also silent.
            full.putInt("Grudge", 10000);
			full.putBoolean("NoFuel", false);
			full.putInt("Expression", 2);
			full.putInt("Morale", 3000);
			full.putBoolean("OrderedToWait", true);
            ship.setEmoteCooldown(0);
            clear(owner, viewer);
            ship.readAdditionalSaveData(full);
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty() && ship.emoteCooldown() == 0
                    && !ship.hasNoFuel() && ship.expression() == ShipExpressionState.CRY
                    && ship.getMorale() == 3000,
                "Fuel recovery during NBT load emitted a synthetic event or old primary");
			new ModelSyncRequestMessage(ship.getId()).apply(viewer.player);
			h.assertTrue(viewer.messages.size() == 1 && viewer.messages.get(0).primary() == 2
				&& !viewer.messages.get(0).noFuel() && viewer.messages.get(0).sitting(),
				"Restored recovery snapshot is incomplete");
            LogUtils.getLogger().info("MODEL_LOAD partialSnapshot=false syntheticFuelReaction=false savedMoralePreserved=true savedPrimaryBefore64=true");
            h.succeed();
        } finally {
            ShipCache.get(level.getServer()).remove(ship.getUUID());
            ship.discard();
        }
    }

    /**
     * Checks that owner registration retries on a 16-tick cadence until an owner exists, then
     * stops. It also checks that the cache entry refreshes at tick 256 without sending any
     * snapshot.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "model_sync", skyAccess = true)
    public static void registrationRetriesAndPeriodicCacheDoesNotResetObservers(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final AtagoEntity ship = ModEntities.ATAGO.get().create(level);
        final ShipCache cache = ShipCache.get(level.getServer());
        final Vec3 center = h.absolutePos(new BlockPos(2, 20, 2)).getCenter();
        try (Capture owner = new Capture(h, "CacheOwner"); Capture viewer = new Capture(h, "CacheViewer")) {
            owner.player.teleportTo(level, center.x + 1, center.y, center.z, 0F, 0F);
            viewer.player.teleportTo(level, center.x + 2, center.y, center.z, 0F, 0F);
            ship.setNoAi(true);
            ship.setNoGravity(true);
            ship.setPos(center);
            ship.setGrudge(10000);
            level.addFreshEntity(ship);
            ship.setCustomName(Component.literal("Before"));
            clear(owner, viewer);

            // There is no owner yet, so the attempts at ticks 15 and 16 must leave no cache entry
            // and send nothing.
            ship.tickCount = 15;
            ship.aiStep();
            ship.tickCount = 16;
            ship.aiStep();
            h.assertTrue(cache.find(ship.getUUID()).isEmpty() && owner.messages.isEmpty() && viewer.messages.isEmpty(),
                "Ownerless registration succeeded or sent an owner snapshot");

            // After the owner is set, tick 31 must still not register; tick 32 must register and
            // send exactly one owner-only message.
            ship.setOwnerUUID(owner.player.getUUID());
            ship.tickCount = 31;
            ship.aiStep();
            h.assertTrue(cache.find(ship.getUUID()).isEmpty() && owner.messages.isEmpty(), "Registration ignored the retry boundary");
            ship.tickCount = 32;
            ship.aiStep();
            h.assertTrue(cache.find(ship.getUUID()).isPresent() && owner.messages.size() == 1 && viewer.messages.isEmpty(),
                "Successful UUID/cache registration did not send exactly one owner snapshot");
            clear(owner, viewer);
            ship.tickCount = 64;
            ship.aiStep();
            h.assertTrue(owner.messages.isEmpty() && viewer.messages.isEmpty(), "Successful registration retried");
            // Tick 128 is run and its messages discarded, so the later checks cover only the cache
            // refresh.
            ship.tickCount = 128;
            ship.aiStep();
            clear(owner, viewer);

            // Renaming after the ship is cached lets the name stored in the cache show whether a
            // refresh has happened: it must still be Before at 255 and After at 256.
            ship.setCustomName(Component.literal("After"));
            ship.tickCount = 255;
            ship.aiStep();
            h.assertTrue(cache.find(ship.getUUID()).orElseThrow().name().equals("Before"),
                "Periodic cache refreshed before 256");
            ship.tickCount = 256;
            ship.aiStep();
            final ShipCache.Entry entry = cache.find(ship.getUUID()).orElseThrow();
            h.assertTrue(entry.name().equals("After") && entry.data().getInt("Grudge") == ship.getGrudge()
                    && owner.messages.isEmpty() && viewer.messages.isEmpty(),
                "256 cache refresh was stale or reset a viewer's expression");
            h.assertTrue(cache.find(ship.getUUID()).orElseThrow().owner().equals(owner.player.getUUID()),
                "Cache lost the owner UUID");
            LogUtils.getLogger().info("MODEL_REGISTRATION retry16Fail32Success=true stopsAfterSuccess=true cache256AfterUpkeep=true cacheRefreshNoSnapshot=true");
            h.succeed();
        } finally {
            cache.remove(ship.getUUID());
            ship.discard();
        }
    }

    /**
     * Empties each capture's buffer, so the next assertion counts only messages sent after this
     * call.
     */
    private static void clear(final Capture... captures) {
        for (Capture capture : captures) capture.messages.clear();
    }

    /**
     * Joins a fake player to the server over an in-memory connection. Only the
     * SecondaryEmotionMessage payloads sent to that player are collected, in arrival order.
     * Closing it removes the player.
     */
    private static final class Capture implements AutoCloseable {
        private final MinecraftServer server;
        private final ServerPlayer player;
        /**
         * The player's listener from before the join, put back in close.
         */
        private final ServerGamePacketListenerImpl originalConnection;
        /**
         * An in-memory Netty channel that stands in for the network socket.
         */
        private final EmbeddedChannel endpoint = new EmbeddedChannel();
        private final List<SecondaryEmotionMessage> messages = new ArrayList<>();

        Capture(final GameTestHelper h, final String name) {
            server = h.getLevel().getServer();
            player = GameTestPlayers.get(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
            originalConnection = player.connection;
            // All three send overloads skip the channel and pass the packet to observe, so nothing
            // is encoded or written and listeners are never notified.
            final Connection connection = new Connection(PacketFlow.SERVERBOUND) {
                public Channel channel() { return endpoint; }
                public boolean isMemoryConnection() { return true; }
                public boolean isConnected() { return endpoint.isOpen(); }
                public void send(final Packet<?> packet) { observe(packet); }
                public void send(final Packet<?> packet, final PacketSendListener listener) { observe(packet); }
                public void send(final Packet<?> packet, final PacketSendListener listener, final boolean flush) { observe(packet); }
                // Ignores every packet that is not a custom payload carrying the mod's Wrapper
                // around a SecondaryEmotionMessage.
                private void observe(final Packet<?> packet) {
                    if (!(packet instanceof ClientboundCustomPayloadPacket payload)) return;
                    if (payload.payload() instanceof ShinColleNetwork.Wrapper<?> wrapper
                            && wrapper.message() instanceof SecondaryEmotionMessage message) {
                        messages.add(message);
                    }
                }
            };
            // Installs the connection as a handler on the embedded channel and fires
            // channel-active, so the connection goes through its activation before the player
            // joins.
            endpoint.pipeline().addLast(connection);
            endpoint.pipeline().fireChannelActive();
            // Adds the mod's payload ids to the connection's ad hoc channel set, so they count as
            // channels this connection accepts.
            ChannelAttributes.getOrCreateAdHocChannels(connection).addAll(ShinColleNetwork.payloadIds());
            // Joining through the player list replaces player.connection with a new game listener
            // bound to the capturing connection.
            server.getPlayerList().placeNewPlayer(connection, player,
                CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void close() {
            // Removes the player only if it is still listed, so closing after the player has
            // already left does not remove it twice.
            if (server.getPlayerList().getPlayers().contains(player)) server.getPlayerList().remove(player);
            player.connection = originalConnection;
            player.discard();
            // Closes the embedded channel and releases any messages still queued in it.
            endpoint.finishAndReleaseAll();
        }
    }
}
