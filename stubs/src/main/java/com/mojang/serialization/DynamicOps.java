// Stand-in for the DataFixerUpper API: how to build and read one data format (NBT, JSON).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createString(String s);

    T createBoolean(boolean b);

    T createList(Stream<T> values);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createInt(int v) { return createNumeric(v); }

    default T createIntList(IntStream s) { return createList(s.mapToObj(this::createInt)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.collect(Collectors.toList());
            int[] a = new int[l.size()];
            for (int i = 0; i < a.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Not an int list: " + input);
                a[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(a));
        });
    }

    /**
     * This is a default here, whereas DataFixerUpper leaves convertTo abstract for each format to
     * implement; this version tries map, then list, then number, then string, so booleans arrive
     * as numbers.
     */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) return (U) input;
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            Map<U, U> m = new LinkedHashMap<>();
            map.getOrThrow().forEach(p -> m.put(convertTo(out, p.getFirst()), convertTo(out, p.getSecond())));
            return out.createMap(m);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)));
        DataResult<Number> n = getNumberValue(input); // before strings: JSON numbers also read as strings
        if (n.isSuccess()) return out.createNumeric(n.getOrThrow());
        DataResult<String> s = getStringValue(input);
        if (s.isSuccess()) return out.createString(s.getOrThrow());
        return out.empty();
    }
}
