// Stand-in for the game API: a reference to a registry entry (or a direct value).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    default boolean is(Holder<T> other) { return equals(other) || isBound() && other.isBound() && value() == other.value(); }

    Stream<TagKey<T>> tags();

    Optional<ResourceKey<T>> unwrapKey();

    Kind kind();

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }

        @Override public boolean is(ResourceLocation id) { return false; }

        @Override public boolean is(ResourceKey<T> key) { return false; }

        @Override public boolean is(TagKey<T> tag) { return false; }

        @Override public Stream<TagKey<T>> tags() { return Stream.of(); }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

        @Override public Kind kind() { return Kind.DIRECT; }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        /**
         * Adds to the tags already held and never removes any, unlike the game's reference, which
         * replaces its whole tag set each time tags are bound.
         */
        public void addTag(TagKey<T> tag) { tags.add(tag); }

        @Override public boolean isBound() { return value != null; }

        @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }

        /**
         * Also matches a different key object with the same string form, unlike the game, which
         * matches a key here only by identity.
         */
        @Override public boolean is(ResourceKey<T> other) { return key == other || key.toString().equals(other.toString()); }

        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public Kind kind() { return Kind.REFERENCE; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
