// Stand-in for the game API: how a block reacts to being pushed by a piston.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY, POPPED
}
