// Stand-in for the game API: a level's seeded noise. The host's level has no generated terrain: its density is
// solid below the sea level it is made with and air above, or below the ground a test sets per column.
package net.minecraft.world.level.levelgen;

public class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private volatile java.util.function.IntBinaryOperator ground;

    public RandomState(long seed, int seaLevel) {
        this.seed = seed;
        DensityFunction flat = context -> (ground == null ? seaLevel : ground.applyAsInt(context.blockX(), context.blockZ())) - 1 - context.blockY() + 0.5D;
        this.router = new NoiseRouter(flat, flat);
    }

    /** Host side (tests): the surface height of each column (null: the sea level). */
    public void setGround(java.util.function.IntBinaryOperator ground) { this.ground = ground; }

    public NoiseRouter router() { return router; }

    public net.minecraft.world.level.biome.Climate.Sampler createClimateSampler(net.minecraft.world.level.levelgen.densityfunction.SamplerContext context) {
        return new net.minecraft.world.level.biome.Climate.Sampler(this);
    }
}
