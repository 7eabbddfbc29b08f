// Stand-in for the game API: a data format that also knows the registries.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    /**
     * Every operation goes straight to the delegate, and the provider is only held and returned,
     * unlike the game's RegistryOps, which gives registry lookups to registry-aware codecs.
     */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate, registries); }

    public HolderLookup.Provider registries() { return registries; }

    @Override public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out instanceof RegistryOps<U> r ? r.delegate : out, input); }

    @Override public T empty() { return delegate.empty(); }

    @Override public T createNumeric(Number n) { return delegate.createNumeric(n); }

    @Override public T createString(String s) { return delegate.createString(s); }

    @Override public T createBoolean(boolean b) { return delegate.createBoolean(b); }

    @Override public T createIntList(IntStream s) { return delegate.createIntList(s); }

    @Override public T createList(Stream<T> values) { return delegate.createList(values); }

    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }

    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
}
