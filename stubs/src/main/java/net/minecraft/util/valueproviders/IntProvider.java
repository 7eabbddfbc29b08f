// Stand-in for the game API: a source of ints (for data-driven ranges).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
