// Stand-in for the game API: a place inside a world's folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
}
