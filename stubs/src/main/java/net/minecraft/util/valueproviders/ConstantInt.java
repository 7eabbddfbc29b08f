// Stand-in for the game API: always the same int.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantInt extends IntProvider {
    public static final ConstantInt ZERO = new ConstantInt(0);
    private final int value;

    private ConstantInt(int value) { this.value = value; }

    public static ConstantInt of(int value) { return value == 0 ? ZERO : new ConstantInt(value); }

    public int getValue() { return value; }

    @Override public int sample(RandomSource random) { return value; }

    @Override public int getMinValue() { return value; }

    @Override public int getMaxValue() { return value; }
}
