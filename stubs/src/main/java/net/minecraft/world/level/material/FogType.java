// Stand-in for the game API: the medium the camera is in, for fog.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
