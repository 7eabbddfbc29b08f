// Stand-in for the game API: marker of a mob control.
package net.minecraft.world.entity.ai.control;

public interface Control {
}
