// Stand-in for the game API: the newer era's holder of the game's entity types; each constant is the EntityType one (one thing, two names).
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.monster.Husk> HUSK = EntityType.HUSK;
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = EntityType.IRON_GOLEM;
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = EntityType.LIGHTNING_BOLT;
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> OAK_BOAT = EntityType.BOAT;
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = EntityType.PILLAGER;
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = EntityType.SKELETON;
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = EntityType.SPIDER;
    public static final EntityType<net.minecraft.world.entity.monster.Stray> STRAY = EntityType.STRAY;
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> VINDICATOR = EntityType.VINDICATOR;
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = EntityType.ZOMBIE;

    private EntityTypes() {}
}
