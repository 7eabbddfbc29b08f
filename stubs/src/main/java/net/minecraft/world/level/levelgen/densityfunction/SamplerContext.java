// Stand-in for the game API: options for sampling a level's noise (whether results are cached).
package net.minecraft.world.level.levelgen.densityfunction;

public record SamplerContext(boolean caches) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private boolean caches;

        public Builder enableCaches() { caches = true; return this; }

        public SamplerContext build() { return new SamplerContext(caches); }
    }
}
