// Stand-in for the game API: access to all registries (built-in ones and data-driven ones).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return this.registry(key); }

    /** The registry itself (it is a lookup too), as in the newer API. */
    @Override default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return registryOrThrow(key); }

    default Stream<Registry<?>> registries() { return Stream.empty(); }

    interface Frozen extends RegistryAccess {}

    /** The built-in registries, plus data-driven ones (damage types, enchantments, biomes...) made empty on first use. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

        @Override @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r == null) r = dynamic.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<Object>>) k));
            return Optional.of((Registry<E>) r);
        }

        @Override public Stream<Registry<?>> registries() { return Stream.concat(BuiltInRegistries.REGISTRY.stream(), dynamic.values().stream()); }
    }
}
