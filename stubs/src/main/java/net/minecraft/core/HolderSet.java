// Stand-in for the game API: a set of holders (a tag's members or a plain list).
package net.minecraft.core;

import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default int size() { return contents().size(); }

    default Holder<T> get(int i) { return contents().get(i); }

    default boolean contains(Holder<T> h) { return contents().contains(h); }

    default Optional<Holder<T>> getRandomElement(RandomSource r) { return contents().isEmpty() ? Optional.empty() : Optional.of(get(r.nextInt(size()))); }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    @SafeVarargs
    static <T> Direct<T> direct(java.util.function.Function<T, Holder<T>> f, T... values) {
        List<Holder<T>> l = new ArrayList<>();
        for (T v : values) l.add(f.apply(v));
        return new Direct<>(l);
    }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        public void bind(List<Holder<T>> contents) { this.contents = new ArrayList<>(contents); }

        @Override public List<Holder<T>> contents() { return contents; }

        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
