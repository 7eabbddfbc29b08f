// Stand-in for the game API: a set of holders (a tag's members or a plain list).
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() { return contents().size(); }

    default Holder<T> get(int i) { return contents().get(i); }

    default boolean contains(Holder<T> h) { return contents().contains(h); }

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        public void bind(List<Holder<T>> contents) { this.contents = new ArrayList<>(contents); }

        @Override public List<Holder<T>> contents() { return contents; }
    }
}
