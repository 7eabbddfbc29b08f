// Stand-in for the game API: told when a simple container changes.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
