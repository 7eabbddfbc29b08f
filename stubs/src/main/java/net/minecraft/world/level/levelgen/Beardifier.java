// Stand-in for the game API: the density that fits terrain around structure pieces (the host adds none).
package net.minecraft.world.level.levelgen;

public class Beardifier implements DensityFunction {
    @Override public double compute(FunctionContext context) { return 0; }
}
