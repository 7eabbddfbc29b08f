// Stand-in for the game API: a world holding its block states, block entities and entities, ticked by its server.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements LevelAccessor, AutoCloseable, com.brirera.shincolle.compat.inject.LevelExt {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules(net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    protected long gameTime;
    protected long dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    @Override public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override @Nullable public MinecraftServer getServer() { return null; }

    /**
     * Always the empty registry access, unlike the game's level, which holds the loaded
     * registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    @Override public RandomSource getRandom() { return random; }

    @Override public long getGameTime() { return gameTime; }

    @Override public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    /**
     * Day here is the first half of each 24000-tick cycle (dayTime 30000 gives 6000, so day); the
     * game instead derives it from sky darkness and the dimension type.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }

    /** Newer name of isDay. */
    public boolean isBrightOutside() { return isDay(); }

    /** Tells comparators beside the block that its output changed (the stand-in has no comparators). */
    public void updateNeighbourForOutputSignal(BlockPos pos, net.minecraft.world.level.block.Block block) {}

    /** Whether any block touching the box holds a fluid. */
    public boolean containsAnyLiquid(net.minecraft.world.phys.AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7)))
            if (!getBlockState(pos).getFluidState().isEmpty()) return true;
        return false;
    }

    /** Newer shape: the registry lookup of a registry key. */
    public <T> net.minecraft.core.HolderLookup.RegistryLookup<T> holderLookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    /** Newer shape: the time of day of the overworld's clock. */
    public long getOverworldClockTime() { return getDayTime(); }

    @Override public Difficulty getDifficulty() { return difficulty; }

    public GameRules getGameRules() { return gameRules; }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    // ---- blocks

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        old.onRemove(this, pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        BlockEntity existing = blockEntities.get(pos);
        if (!state.hasBlockEntity()) {
            if (existing != null) removeBlockEntity(pos);
        } else if (existing != null) existing.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos other = pos.relative(direction);
            getBlockState(other).neighborChanged(this, other, block, pos, false);
        }
    }

    /**
     * Does nothing here; the game's server level sends the changed block to players watching it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    private final java.util.Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();

    /** The chunk column at chunk coordinates (every chunk is loaded). */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos); }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }

    /** Newer name of getRecipeManager. */
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return recipeManager; }

    protected net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome());

    /** The level's one biome (the stand-in has no biome map); setBiome changes it. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return biome; }

    public void setBiome(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) { this.biome = biome; }

    /**
     * Always true, as chunks are made on demand here; the game answers false for chunks that are
     * not loaded.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /**
     * Always true here; the game's server level refuses positions under spawn protection or
     * outside the world border.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    @Nullable public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = getBlockState(pos);
        if (blockEntity == null && state.hasBlockEntity()) blockEntity = getBlockEntity(pos);
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    @Nullable public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) { return getCapability(capability, pos, null, null, context); }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, long seed) {}

    public void playSeededSound(@Nullable Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, long seed) {}

    public BlockHitResult clip(ClipContext context) { return ClipContext.clip(this, context); }

    // ---- entities

    @Override public boolean addFreshEntity(Entity entity) {
        // A repeat is found by the list's equality test rather than by UUID as in the game.
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    @Override public List<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) if (!entity.isRemoved()) live.add(entity);
        return live;
    }

    @Override public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    @Nullable public Entity getEntityOrPart(int id) { return getEntity(id); }

    @Nullable public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    @Nullable public Entity getEntity(java.util.UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    private net.minecraft.world.damagesource.DamageSources damageSources;

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    /**
     * Does nothing here; the game sends the event to clients tracking the entity.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {}

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Only NONE keeps blocks and every other interaction destroys with drops; the game picks
        // the block interaction from the kind of explosion and game rules, and turns TRIGGER into
        // TRIGGER_BLOCK.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    /**
     * Sounds are dropped in this stub; the game plays them to nearby players.
     */
    public void playSound(@Nullable Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    /** The sound as a holder (some vanilla sounds are registry references). */
    public void playSound(@Nullable Player player, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { playSound(player, x, y, z, sound.value(), source, volume, pitch); }

    public void playSound(@Nullable Entity entity, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    /** Drops a stack as an item entity at the position. */
    public boolean spawnItem(double x, double y, double z, ItemStack stack) {
        return !stack.isEmpty() && addFreshEntity(new ItemEntity(this, x, y, z, stack));
    }

    // ---- ticking

    /** One tick: time advances, entities tick, removed ones leave, block entities with a ticker tick. */
    public void tick(BooleanSupplier hasTime) {
        // Only time, entities and block entities advance here, and hasTime is ignored; the game's
        // server tick also runs weather, chunk loading and scheduled block ticks.
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        tickEntities();
        tickBlockEntities();
    }

    /** Takes the entity out of this level at once (it moves to another level). */
    protected void removeEntityImmediately(Entity entity) { entities.remove(entity); }

    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entities)) if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        entities.removeIf(Entity::isRemoved);
    }

    /** Ticks the entity, then its riders through rideTick (which places them on their vehicle). */
    public void tickNonPassenger(Entity entity) {
        if (!isClientSide) entity.checkDespawn();
        if (entity.isRemoved()) return;
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : blockEntities()) {
            if (blockEntity.isRemoved()) continue;
            BlockState state = blockEntity.getBlockState();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
                if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    @Override public void close() {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
