// Stand-in for the game API: a block state property over (some of) an enum's values.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        // No duplicate check here; the game throws IllegalArgumentException when two values share
        // a serialized name.
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public Collection<T> getPossibleValues() { return values; }

    @Override public String getName(T value) { return value.getSerializedName(); }

    @Override public Optional<T> getValue(String name) {
        for (T value : values) if (value.getSerializedName().equals(name)) return Optional.of(value);
        return Optional.empty();
    }
}
