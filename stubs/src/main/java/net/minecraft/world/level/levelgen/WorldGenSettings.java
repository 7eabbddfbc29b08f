// Stand-in for the game API: a world's generation settings.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {}
