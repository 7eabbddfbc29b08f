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
    private final java.nio.file.Path folder;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager(this);

    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }

    /** The level's rules, as the newer package's type. */
    @Override public net.minecraft.world.level.gamerules.GameRules getGameRules() { return (net.minecraft.world.level.gamerules.GameRules) super.getGameRules(); }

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
        this.folder = server.getWorldPath().resolve(dimension == OVERWORLD ? ""
                : "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerLevel getLevel() { return this; }

    public net.minecraft.core.BlockPos getSharedSpawnPos() { return spawnPos; }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** Every position of the level is loaded and ticking here. */
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos pos) { return true; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The world seed. */
    @Override public long getSeed() { return server.getWorldGenSettings().options().seed(); }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);

    public net.minecraft.world.level.StructureManager structureManager() { return structureManager; }

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() { return templates; }

    /** The level's saved data, kept under the world folder. */
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** Writes the level's entities (players aside: the player list keeps them) to entities.dat in the level's folder. */
    public void saveEntities() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Entity entity : getAllEntities()) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            if (!(entity instanceof net.minecraft.world.entity.player.Player) && entity.save(tag)) list.add(tag);
        }
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("Entities", list);
        try {
            java.nio.file.Files.createDirectories(folder);
            net.minecraft.nbt.NbtIo.writeCompressed(root, folder.resolve("entities.dat"));
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /** Adds the entities saved by saveEntities back to the level (the host does this as the server starts). */
    public void loadEntities() {
        java.nio.file.Path file = folder.resolve("entities.dat");
        if (!java.nio.file.Files.exists(file)) return;
        try {
            net.minecraft.nbt.ListTag list = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getList("Entities", 10);
            for (int i = 0; i < list.size(); i++) net.minecraft.world.entity.EntityType.create(list.getCompound(i), this).ifPresent(this::addFreshEntity);
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /** Adds or removes the chunk from the level's saved forced chunks; whether anything changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        net.minecraft.world.level.ForcedChunksSavedData data = dataStorage.computeIfAbsent(net.minecraft.world.level.ForcedChunksSavedData.factory(), "chunks");
        long chunk = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = add ? data.getChunks().add(chunk) : data.getChunks().remove(chunk);
        if (changed) data.setDirty();
        return changed;
    }

    /** The sky darkness is read from the day time when asked, so there is nothing to recompute. */
    public void updateSkyBrightness() {}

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
    public void playSound(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch, random.nextLong());
    }

    /** Particles are drawn by clients only; the number of players near enough to be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) if (sendParticles(player, type, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        return sent;
    }

    /** Newer shape: with whether the particle limit is overridden and whether it always shows. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
                                                              int count, double xDist, double yDist, double zDist, double speed) {
        return sendParticles(player, type, overrideLimiter, x, y, z, count, xDist, yDist, zDist, speed);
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
