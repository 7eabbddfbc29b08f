// Stand-in for the game API: a biome (found by key and tags; its climate is one base temperature).
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;

    /** A temperate biome (as plains). */
    public Biome() { this(0.8F); }

    public Biome(float baseTemperature) { this.baseTemperature = baseTemperature; }

    /** Colder with height above 17 blocks over the sea, as the game's biomes are. */
    public float getHeightAdjustedTemperature(net.minecraft.core.BlockPos pos, int seaLevel) {
        int above = pos.getY() - (seaLevel + 17);
        return above > 0 ? baseTemperature - above * 0.05F / 40.0F : baseTemperature;
    }

    /** Newer shape: whether snow falls here instead of rain. */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) { return getHeightAdjustedTemperature(pos, seaLevel) < 0.15F; }
}
