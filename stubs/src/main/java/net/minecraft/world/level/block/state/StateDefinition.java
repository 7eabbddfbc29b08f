// Stand-in for the game API: a block's properties and the canonical state for each combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();
    private final Function<Map<Property<?>, Comparable<?>>, S> factory;

    StateDefinition(O owner, List<Property<?>> properties, Function<Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    /** Every state of the owner (each made on first use). */
    public java.util.List<S> getPossibleStates() {
        java.util.List<Map<Property<?>, Comparable<?>>> combos = new java.util.ArrayList<>(java.util.List.of(new LinkedHashMap<>()));
        for (Property<?> property : properties) {
            java.util.List<Map<Property<?>, Comparable<?>>> next = new java.util.ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) for (Comparable<?> value : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                m.put(property, value);
                next.add(m);
            }
            combos = next;
        }
        return combos.stream().map(this::state).toList();
    }

    /** The one state with these values (made on first use, so == compares states). */
    public S state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        S state = states.get(key);
        if (state == null) {
            state = factory.apply(key);
            states.put(key, state);
        }
        return state;
    }

    /** The state with every property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().iterator().next());
        return state(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            // A property already present is skipped here; the game's builder instead throws
            // IllegalArgumentException when a second property has the same name.
            for (Property<?> property : added) if (!properties.contains(property)) properties.add(property);
            return this;
        }

        /**
         * The game's create builds every state up front, but here the map fills only as states are
         * asked for.
         */
        public StateDefinition<O, S> create(Function<Map<Property<?>, Comparable<?>>, S> factory) { return new StateDefinition<>(owner, properties, factory); }
    }
}
