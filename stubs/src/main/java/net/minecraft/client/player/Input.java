// Stand-in for the game API: the movement keys the local player holds this tick.
package net.minecraft.client.player;

public class Input {
    public boolean jumping;
}
