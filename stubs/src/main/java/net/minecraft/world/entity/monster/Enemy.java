// Stand-in for the game API: marker of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
