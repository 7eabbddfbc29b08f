// Stand-in for the NeoForge API: a registry entry known by its key before it is registered; bound once it is.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Looks its key up in the built-in registries on first use and keeps the holder it finds; value()
 * throws until the entry is registered, while isBound, is(TagKey) and tags() give false or an
 * empty stream instead.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    /** The registered value; fails while the entry is not registered yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T value() {
        bind(true);
        if (holder == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) holder.value();
    }

    @Override public T get() { return value(); }

    @SuppressWarnings("unchecked")
    protected final void bind(boolean throwOnMissingRegistry) {
        if (holder != null) return;
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
        if (registry == null) {
            if (throwOnMissingRegistry) throw new IllegalStateException("Registry not present for " + this + ": " + key.registry());
            return;
        }
        holder = registry.getHolder(key).orElse(null);
    }

    public ResourceLocation getId() { return key.location(); }

    @Override
    public boolean isBound() {
        bind(false);
        return holder != null && holder.isBound();
    }

    @Override public boolean is(ResourceLocation id) { return id.equals(key.location()); }

    @Override public boolean is(ResourceKey<R> resourceKey) { return resourceKey == key || resourceKey.toString().equals(key.toString()); }

    @Override
    public boolean is(TagKey<R> tag) {
        bind(false);
        return holder != null && holder.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        bind(false);
        return holder != null ? holder.tags() : Stream.empty();
    }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public Kind kind() { return Kind.REFERENCE; }

    @Override public boolean equals(Object obj) { return this == obj || obj instanceof Holder<?> h && h.kind() == Kind.REFERENCE && h.unwrapKey().map(k -> k.toString().equals(key.toString())).orElse(false); }

    @Override public int hashCode() { return key.toString().hashCode(); }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
