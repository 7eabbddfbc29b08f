// Stand-in for the game API: a few ints a menu keeps in step between server and client.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
