// Stand-in for the DataFixerUpper API: encodes a value to a data format and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

public interface Codec<A> {
    /**
     * Each encoder in this stub ignores the prefix and returns only the new value; DataFixerUpper
     * merges the value into the prefix.
     */
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input)); }

        @Override public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) { return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty())); }
    };
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);
    Codec<Double> DOUBLE = numeric(Number::doubleValue);
    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createBoolean(input)); }

        @Override public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input).map(b -> Pair.of(b, ops.empty())); }
    };
    Codec<IntStream> INT_STREAM = new Codec<>() {
        @Override public <T> DataResult<T> encode(IntStream input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createIntList(input)); }

        @Override public <T> DataResult<Pair<IntStream, T>> decode(DynamicOps<T> ops, T input) { return ops.getIntStream(input).map(s -> Pair.of(s, ops.empty())); }
    };
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) { return DataResult.success(input.convert(ops).getValue()); }

        @Override public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty())); }
    };

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    private static <N extends Number> Codec<N> numeric(Function<Number, N> f) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createNumeric(input)); }

            @Override public <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(n -> Pair.of(f.apply(n), ops.empty())); }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return from.apply(input).flatMap(a -> self.encode(a, ops, prefix)); }

            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() { return list(this); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, false, null); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, true, defaultValue); }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) s::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // The first bad element fails the whole list with that element's message
                        // and no partial result; DataFixerUpper reports the bad elements and keeps
                        // the decoded ones as a partial result.
                        if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> key, Codec<V> value) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = key.encodeStart(ops, e.getKey()), v = value.encodeStart(ops, e.getValue());
                    if (k.isError()) return k;
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(s -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) s::iterator) {
                        DataResult<K> k = key.parse(ops, p.getFirst());
                        DataResult<V> v = value.parse(ops, p.getSecond());
                        // One bad key or value fails the whole map with no partial result;
                        // DataFixerUpper keeps the good entries as a partial result.
                        if (k.isError() || v.isError()) return DataResult.error(() -> "Bad map entry " + p);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }
        };
    }

    static <E> Codec<E> stringResolver(Function<E, String> toString, Function<String, E> fromString) {
        return STRING.flatXmap(s -> Optional.ofNullable(fromString.apply(s)).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown element name:" + s)),
            e -> Optional.ofNullable(toString.apply(e)).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Element with unknown name: " + e)));
    }
}
