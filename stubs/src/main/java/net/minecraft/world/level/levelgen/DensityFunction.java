// Stand-in for the game API: a noise value at each block position.
package net.minecraft.world.level.levelgen;

@FunctionalInterface
public interface DensityFunction {
    double compute(FunctionContext context);

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}
}
