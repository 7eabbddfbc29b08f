// Stand-in for the game API: the newer era's name of MobSpawnType; its constants are the MobSpawnType ones (one thing, two names).
package net.minecraft.world.entity;

public final class EntitySpawnReason {
    public static final MobSpawnType NATURAL = MobSpawnType.NATURAL;
    public static final MobSpawnType CHUNK_GENERATION = MobSpawnType.CHUNK_GENERATION;
    public static final MobSpawnType SPAWNER = MobSpawnType.SPAWNER;
    public static final MobSpawnType STRUCTURE = MobSpawnType.STRUCTURE;
    public static final MobSpawnType BREEDING = MobSpawnType.BREEDING;
    public static final MobSpawnType MOB_SUMMONED = MobSpawnType.MOB_SUMMONED;
    public static final MobSpawnType EVENT = MobSpawnType.EVENT;
    public static final MobSpawnType CONVERSION = MobSpawnType.CONVERSION;
    public static final MobSpawnType SPAWN_EGG = MobSpawnType.SPAWN_EGG;
    public static final MobSpawnType COMMAND = MobSpawnType.COMMAND;
    public static final MobSpawnType LOAD = MobSpawnType.LOAD;

    private EntitySpawnReason() {}
}
