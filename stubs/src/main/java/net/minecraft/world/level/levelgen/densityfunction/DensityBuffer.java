// Stand-in for the game API: the density values of a DensityVolume.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) { values = new float[size]; }

    public void addTo(int index, float value) { values[index] += value; }
}
