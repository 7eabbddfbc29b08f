// Stand-in for the game API: a mirroring of a structure or block.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
