// Stand-in for the game API: a point in space.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
