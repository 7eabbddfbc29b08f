// Stand-in for the game API: an entity type (factory, category, size, flags) and its builder.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow",
            Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4).updateInterval(20));
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> EVOKER_FANGS = register("evoker_fangs",
            Builder.<net.minecraft.world.entity.projectile.EvokerFangs>of(net.minecraft.world.entity.projectile.EvokerFangs::new, MobCategory.MISC).sized(0.5F, 0.8F).clientTrackingRange(6).updateInterval(2));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F).clientTrackingRange(16).updateInterval(Integer.MAX_VALUE));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = register("pillager",
            Builder.<net.minecraft.world.entity.monster.Pillager>of(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = register("skeleton",
            Builder.<net.minecraft.world.entity.monster.Skeleton>of(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.monster.Stray> STRAY = register("stray",
            Builder.<net.minecraft.world.entity.monster.Stray>of(net.minecraft.world.entity.monster.Stray::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> VINDICATOR = register("vindicator",
            Builder.<net.minecraft.world.entity.monster.Vindicator>of(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = register("boat",
            Builder.<net.minecraft.world.entity.vehicle.Boat>of(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = register("cow",
            Builder.<net.minecraft.world.entity.animal.Cow>of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F).clientTrackingRange(10));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<net.minecraft.world.entity.monster.Husk> HUSK = register("husk",
            Builder.<net.minecraft.world.entity.monster.Husk>of(net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = register("iron_golem",
            Builder.<net.minecraft.world.entity.animal.IronGolem>of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = register("pig",
            Builder.<net.minecraft.world.entity.animal.Pig>of(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.monster.Slime> SLIME = register("slime",
            Builder.<net.minecraft.world.entity.monster.Slime>of(net.minecraft.world.entity.monster.Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F).eyeHeight(0.325F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.animal.SnowGolem> SNOW_GOLEM = register("snow_golem",
            Builder.<net.minecraft.world.entity.animal.SnowGolem>of(net.minecraft.world.entity.animal.SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F).eyeHeight(1.7F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = register("spider",
            Builder.<net.minecraft.world.entity.monster.Spider>of(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = register("villager",
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf",
            Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F).clientTrackingRange(10));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie",
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>of((t, l) -> null, MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).updateInterval(2));

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                ResourceLocation.withDefaultNamespace(name), builder.build("minecraft:" + name));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private final ResourceLocation id;
    private String descriptionId;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, boolean fireImmune,
            int clientTrackingRange, int updateInterval, ResourceLocation id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    /** The registry key of the type, or the id it was built with. */
    public static ResourceLocation getKey(EntityType<?> type) {
        // For a type that is not registered, this gives the id it was built with; the game's
        // entity registry is defaulted, so its key lookup gives the pig key there instead.
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getResourceKey(type).<ResourceLocation>map(ResourceKey::location).orElse(type.id);
    }

    /**
     * Unlike the game, this makes no check against the level's enabled feature flags, so a
     * disabled type still gets an entity rather than null.
     */
    public T create(Level level) { return factory.create(this, level); }

    /** The newer era's form: create(level, EntitySpawnReason.X). */
    public T create(Level level, MobSpawnType reason) { return create(level); }

    /** The entity saved in the tag (by its "id"), loaded into the level; empty if the id is unknown. */
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
        // An unknown or missing id gives empty here without the warning the game logs.
        EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(tag.getString("id")));
        Entity entity = type == null || !tag.contains("id", 8) ? null : type.create(level);
        if (entity != null) entity.load(tag);
        return java.util.Optional.ofNullable(entity);
    }

    /** The saved entity and its saved passengers (riding it), each passed through the function; null if the id is unknown. */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> function) {
        // Unlike the game, an exception thrown while loading the entity or a passenger is not
        // caught and logged here; it propagates to the caller.
        return create(tag, level).map(function).map(entity -> {
            net.minecraft.nbt.ListTag passengers = tag.getList("Passengers", 10);
            for (int i = 0; i < passengers.size(); i++) {
                Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, function);
                if (passenger != null) passenger.startRiding(entity, true);
            }
            return entity;
        }).orElse(null);
    }

    /** The newer era's form, with a spawn request. */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level, EntitySpawnRequest request,
            java.util.function.Function<Entity, Entity> function) {
        return loadEntityRecursive(tag, level, function);
    }

    /** Makes the entity at pos as a spawn egg or command would, names it from the stack, and adds it to the level. */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player,
            net.minecraft.core.BlockPos pos, MobSpawnType spawnType, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, pos, spawnType, shouldOffsetY, shouldOffsetYMore);
        if (entity == null) return null;
        // Only the custom name is taken from the stack; unlike the game, the stack's entity data
        // is not applied, and the player argument, which the game uses for that, is ignored.
        if (stack != null) {
            Component name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
            if (name != null) entity.setCustomName(name);
        }
        level.addFreshEntity(entity);
        // Only direct passengers are added here, while the game adds the whole tree of passengers;
        // the game also has a new mob play its ambient sound, which this stub does not.
        for (Entity passenger : entity.getPassengers()) level.addFreshEntity(passenger);
        return entity;
    }

    public T create(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType spawnType, boolean shouldOffsetY,
            boolean shouldOffsetYMore) {
        T entity = create(level);
        if (entity == null) return null;
        double offset = 0.0D;
        if (shouldOffsetY) {
            boolean solidHere = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            boolean solidBelow = !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
            // The game derives the offset from the block collision shapes and the entity's box, so
            // a half slab at pos gives 0.5 there; here solidHere makes it 1, and the only other
            // results are -1 and 0.
            offset = solidHere ? 1.0D : shouldOffsetYMore && !solidBelow ? -1.0D : 0.0D;
        }
        entity.moveTo(pos.getX() + 0.5D, pos.getY() + offset, pos.getZ() + 0.5D, net.minecraft.util.Mth.wrapDegrees(level.getRandom().nextFloat() * 360.0F), 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            // The game takes the local difficulty at the mob's position, which grows with the
            // chunk's inhabited time and the moon phase; here both are fixed at zero.
            mob.finalizeSpawn(level, new net.minecraft.world.DifficultyInstance(level.getDifficulty(), level.getDayTime(), 0L, 0.0F), spawnType, null);
        }
        return entity;
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public boolean canSerialize() { return serialize; }

    public boolean fireImmune() { return fireImmune; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() { ResourceLocation key = getKey(this); return key == null ? "unregistered" : key.getPath(); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true, fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }

        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }

        public Builder<T> noSave() { serialize = false; return this; }

        public Builder<T> fireImmune() { fireImmune = true; return this; }

        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }

        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, fireImmune, clientTrackingRange, updateInterval,
                    id == null ? null : ResourceLocation.parse(id));
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, serialize, fireImmune, clientTrackingRange, updateInterval, key.location());
        }
    }
}
