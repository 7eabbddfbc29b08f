/*
 * Two-run server probe that checks a ship entity and a player's admiral capability survive a full
 * save and a cold restart, selected by the system property shincolle.persistenceProbe. In "seed"
 * mode it places an Inazuma with fixed state at world spawn and gives a fake player a fixed
 * admiral id. It stores that player's serialized tag in a SavedData, saves everything and halts.
 * In "verify" mode it loads the spawn chunk and retries on every server tick until the entity
 * appears or the timeout passes. It then compares the ship's state and reloads the fake player
 * from the stored tag to check the admiral id. Results are logged with fixed markers, and any
 * failure halts the server and throws.
 */
package com.brirera.shincolle.testsupport;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Full server save and cold-load check, enabled by the persistence probe system property. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class PersistenceRestartProbe {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed UUIDs let the separate seed and verify runs refer to the same entity, owner, fake
     * player and admiral.
     */
    private static final UUID ENTITY_ID = UUID.fromString("6f26a289-c9b3-4b17-bd41-e50ea8eb9962");
    private static final UUID OWNER_ID = UUID.fromString("b73d1a42-3dd5-4b82-a8d7-7f5d27cc1e72");
    private static final UUID PLAYER_ID = UUID.fromString("4cc4298d-589f-43db-b70b-d856c338c5b7");
    private static final UUID ADMIRAL_ID = UUID.fromString("91caa104-c382-4321-841c-81dc169058bb");
    private static final String PLAYER_DATA_NAME = "shincolle_persistence_probe_player";
    private static final String MODE_PROPERTY = "shincolle.persistenceProbe";
    /**
     * Counted in server ticks after startup, so 200 ticks is about 10 seconds at 20 ticks per
     * second.
     */
    private static final int VERIFY_TIMEOUT_TICKS = 200;

    /**
     * Non-null only while verification is waiting for the entity. It is cleared before any pass or
     * fail result so the tick handler stops retrying.
     */
    private static MinecraftServer pendingVerifyServer;
    private static int verifyElapsedTicks;

    private PersistenceRestartProbe() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        String mode = System.getProperty(MODE_PROPERTY);
        // Without the property both handlers do nothing. A value other than seed or verify is
        // rejected at startup.
        if (mode == null) return;
        if ("seed".equals(mode)) {
            seed(event.getServer());
        } else if ("verify".equals(mode)) {
            pendingVerifyServer = event.getServer();
            verifyElapsedTicks = 0;
            ServerLevel level = pendingVerifyServer.overworld();
            // Load the spawn chunk where the probe entity was saved.
            level.getChunkAt(level.getSharedSpawnPos());
            // Tries once straight away, since the entity may already be present after the chunk
            // load. Otherwise onServerTick keeps retrying.
            verifyWhenLoaded(pendingVerifyServer);
        } else {
            throw new IllegalArgumentException("Unknown persistence probe mode: " + mode);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (pendingVerifyServer == null) return;
        // Incremented before the retry, so the timeout check in verifyWhenLoaded sees the number
        // of ticks since startup.
        verifyElapsedTicks++;
        verifyWhenLoaded(pendingVerifyServer);
    }

    private static void seed(MinecraftServer server) {
        ServerLevel level = server.overworld();
        Entity oldEntity = level.getEntity(ENTITY_ID);
        // Re-seeding a world that already holds the probe entity removes it first, so the new ship
        // can take the same UUID.
        if (oldEntity != null) oldEntity.discard();
        InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
        if (ship == null) {
            failAndStop(server, "could not create Inazuma");
            return;
        }
        ship.setUUID(ENTITY_ID);
        // Keeps the ship from despawning between the save and the reload.
        ship.setPersistenceRequired();
        ship.setOwnerUUID(OWNER_ID);
        ship.setOrderedToWait(true);
        // Grudge 19 and ammo 11, together with the owner and waiting flag, are the values
        // verifyWhenLoaded compares after the restart.
        ship.setGrudge(19);
        ship.setAmmo(11);
        ship.setHeavyAmmo(7);
        ship.setPos(level.getSharedSpawnPos().getCenter());
        if (!level.addFreshEntity(ship)) {
            failAndStop(server, "could not add Inazuma to the world");
            return;
        }

        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(PLAYER_ID, "shincolle-persistence-probe"));
        // A missing capability becomes null here and fails the seed.
        AdmiralData admiral = AdmiralCapabilities.get(player).orElse(null);
        if (admiral == null) {
            failAndStop(server, "admiral capability was not attached during seed");
            return;
        }
        CompoundTag admiralTag = new CompoundTag();
        // The admiral data is filled from a tag holding only AdmiralId, so the capability ends up
        // with ADMIRAL_ID.
        admiralTag.putUUID("AdmiralId", ADMIRAL_ID);
        admiral.deserializeNBT(server.registryAccess(), admiralTag);

        // Store the fake player's data in a SavedData so it can be reloaded after the restart.
        CompoundTag playerTag = new CompoundTag();
        // verifyWhenLoaded passes this tag to player.load, so the admiral id is read back from the
        // tag rather than from the live fake player.
        player.saveWithoutId(playerTag);
        ProbePlayerData persistedPlayer = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ProbePlayerData::new, ProbePlayerData::load, null),
                PLAYER_DATA_NAME);
        persistedPlayer.playerTag = playerTag;
        // Without setDirty, the save below would not write the SavedData to disk.
        persistedPlayer.setDirty();

        // Flushes and forces the save so all data is on disk before the immediate halt.
        server.saveEverything(false, true, true);
        LOGGER.info("SHINCOLLE_PERSISTENCE_SEED_OK entity={} admiral={}", ENTITY_ID, ADMIRAL_ID);
        // Halting ends the run, so the verify run starts from a cold load of what was just
        // written.
        server.halt(false);
    }

    private static void verifyWhenLoaded(MinecraftServer server) {
        ServerLevel level = server.overworld();
        Entity loaded = level.getEntity(ENTITY_ID);
        if (loaded == null) {
            // Until the timeout, a missing entity just means its chunk has not loaded yet. It is
            // retried next tick.
            if (verifyElapsedTicks >= VERIFY_TIMEOUT_TICKS) {
                pendingVerifyServer = null;
                failAndStop(server, "saved Inazuma was not loaded within "
                        + VERIFY_TIMEOUT_TICKS + " ticks after restart");
            }
            return;
        }

        // Cleared before the checks so a pass or fail happens only once, even though failAndStop
        // throws.
        pendingVerifyServer = null;
        if (!(loaded instanceof InazumaEntity ship)) {
            failAndStop(server, "saved entity had unexpected type: " + loaded.getType());
            return;
        }
        // Heavy ammo is set during seed but is not part of this comparison.
        boolean valid = OWNER_ID.equals(ship.getOwnerUUID())
                && ship.isOrderedToWait()
                && ship.getGrudge() == 19
                && ship.getAmmo() == 11;
        if (!valid) {
            failAndStop(server, "state mismatch: " + ship.persistentState());
            return;
        }

        // Uses the same name and factory as seed. If nothing was saved, computeIfAbsent builds a
        // fresh object with an empty tag, and the admiral check below then fails.
        ProbePlayerData persistedPlayer = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ProbePlayerData::new, ProbePlayerData::load, null),
                PLAYER_DATA_NAME);
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(PLAYER_ID, "shincolle-persistence-probe"));
        player.load(persistedPlayer.playerTag);
        AdmiralData admiral = AdmiralCapabilities.get(player).orElse(null);
        if (admiral == null || !ADMIRAL_ID.equals(admiral.admiralId())) {
            failAndStop(server, "admiral capability did not survive restart");
            return;
        }
        LOGGER.info("SHINCOLLE_PERSISTENCE_VERIFY_OK state={} admiral={}",
                ship.persistentState(), admiral.admiralId());
        server.halt(false);
    }

    /**
     * Logs the failure marker, halts the server, then throws. When called during startup, the
     * exception leaves the ServerStartedEvent handler; when called during a tick, it leaves the
     * tick handler.
     */
    private static void failAndStop(MinecraftServer server, String message) {
        LOGGER.error("SHINCOLLE_PERSISTENCE_VERIFY_FAILED {}", message);
        server.halt(false);
        throw new IllegalStateException(message);
    }

    /**
     * Holds the fake player's serialized tag under the "Player" key of a world SavedData file.
     */
    private static final class ProbePlayerData extends SavedData {
        private static final String PLAYER_TAG = "Player";
        private CompoundTag playerTag = new CompoundTag();

        private static ProbePlayerData load(CompoundTag tag, HolderLookup.Provider registries) {
            ProbePlayerData data = new ProbePlayerData();
            // If the key is absent, getCompound returns an empty tag rather than null.
            data.playerTag = tag.getCompound(PLAYER_TAG);
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Writes a copy, so the tag on disk is separate from the instance held in the field.
            tag.put(PLAYER_TAG, playerTag.copy());
            return tag;
        }
    }
}
