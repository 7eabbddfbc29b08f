// Stand-in for the game API: a level run by the server: the server's dimension, its players and its saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager(this);

    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }

    /** Whether the entities of the chunk (packed position) are loaded: every chunk is, here. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** The nearest structure of the tag: the host generates no structures, so none. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.core.BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, net.minecraft.core.BlockPos pos, int radius, boolean skipKnown) { return null; }
    private net.minecraft.core.BlockPos spawnPos = net.minecraft.core.BlockPos.ZERO;
    private final java.util.Set<Entity> present = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath().resolve(dimension == OVERWORLD ? "data"
                : "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath() + "/data"), registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerLevel getLevel() { return this; }

    public net.minecraft.core.BlockPos getSharedSpawnPos() { return spawnPos; }

    public void setDefaultSpawnPos(net.minecraft.core.BlockPos pos, float angle) { spawnPos = pos.immutable(); }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** Every position of the level is loaded and ticking here. */
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos pos) { return true; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The level's saved data, kept under the world folder. */
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Adds the entity (unless the join event is cancelled); it and the players in the level start seeing each other. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled() || !super.addFreshEntity(entity)) return false;
        present.add(entity);
        if (entity instanceof ServerPlayer player) {
            for (Entity other : getAllEntities()) if (other != player) other.startSeenByPlayer(player);
        } else {
            for (ServerPlayer player : players()) entity.startSeenByPlayer(player);
        }
        return true;
    }

    /** Entities tick; those removed leave the level (the leave event, and players stop seeing them). */
    @Override
    public void tickEntities() {
        super.tickEntities();
        java.util.Set<Entity> live = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        live.addAll(getAllEntities());
        for (Entity entity : new ArrayList<>(present)) {
            if (live.contains(entity)) continue;
            present.remove(entity);
            for (ServerPlayer player : players()) if (player != entity) entity.stopSeenByPlayer(player);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** The player leaves this level at once (changing dimension): it is marked removed and taken out of the level. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityImmediately(player);
        present.remove(player);
        for (Entity entity : getAllEntities()) entity.stopSeenByPlayer(player);
    }

    /** The entity with the id, or the part of a multipart entity with it. */
    public Entity getEntityOrPart(int id) {
        Entity entity = getEntity(id);
        if (entity != null) return entity;
        for (Entity other : getAllEntities()) {
            if (!other.isMultipartEntity()) continue;
            for (PartEntity<?> part : other.getParts()) if (part.getId() == id) return part;
        }
        return null;
    }

    // ---- sounds: heard by clients only; the server posts the play-sound event (listeners may change or cancel it)

    @Override
    public void playSeededSound(net.minecraft.world.entity.player.Player player, double x, double y, double z, net.minecraft.core.Holder<SoundEvent> sound,
                                SoundSource source, float volume, float pitch, long seed) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new net.minecraft.world.phys.Vec3(x, y, z), sound, source, volume, pitch));
    }

    @Override
    public void playSeededSound(net.minecraft.world.entity.player.Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, long seed) {
        playSeededSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch, seed);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    @Override
    public void playSound(Entity entity, net.minecraft.core.BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(entity instanceof net.minecraft.world.entity.player.Player player ? player : null, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch, random.nextLong());
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch, random.nextLong());
    }

    /** Particles are drawn by clients only; the number of players near enough to be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) if (sendParticles(player, type, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                             int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) return false;
        double range = longDistance ? 512.0D : 32.0D;
        if (player.distanceToSqr(x, y, z) >= range * range) return false;
        // The player's client (when one is joined) shows them: count 0 is one particle moving by the spread times speed.
        net.minecraft.world.entity.player.Player client = net.neoforged.neoforge.network.registration.NetworkRegistry.clientPlayers.apply(player);
        if (client != null) {
            if (count == 0) client.level().addParticle(type, longDistance, x, y, z, xDist * speed, yDist * speed, zDist * speed);
            for (int i = 0; i < count; i++) client.level().addParticle(type, longDistance, x, y, z, 0.0D, 0.0D, 0.0D);
        }
        return true;
    }
}
