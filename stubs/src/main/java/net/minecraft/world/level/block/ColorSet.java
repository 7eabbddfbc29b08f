// Stand-in for the game API (newer shape): one block or item in each of the sixteen dye colours.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

public final class ColorSet<T> {
    private final Map<DyeColor, T> values = new EnumMap<>(DyeColor.class);

    private ColorSet() {}

    /** Makes (and so registers) the colours in dye order. */
    public static <T> ColorSet<T> of(Function<DyeColor, T> factory) {
        ColorSet<T> set = new ColorSet<>();
        for (DyeColor color : DyeColor.values()) set.values.put(color, factory.apply(color));
        return set;
    }

    public T pick(DyeColor color) { return values.get(color); }

    public T white() { return pick(DyeColor.WHITE); }
    public T orange() { return pick(DyeColor.ORANGE); }
    public T lightBlue() { return pick(DyeColor.LIGHT_BLUE); }
    public T yellow() { return pick(DyeColor.YELLOW); }
    public T gray() { return pick(DyeColor.GRAY); }
    public T lightGray() { return pick(DyeColor.LIGHT_GRAY); }
    public T cyan() { return pick(DyeColor.CYAN); }
    public T purple() { return pick(DyeColor.PURPLE); }
    public T blue() { return pick(DyeColor.BLUE); }
    public T brown() { return pick(DyeColor.BROWN); }
    public T green() { return pick(DyeColor.GREEN); }
    public T red() { return pick(DyeColor.RED); }
    public T black() { return pick(DyeColor.BLACK); }
}
