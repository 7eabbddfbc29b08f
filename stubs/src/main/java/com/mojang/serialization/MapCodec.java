// Stand-in for the DataFixerUpper API: encodes a value as fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields pass as a plain Map with string keys, whereas DataFixerUpper's MapCodec encodes into a
 * RecordBuilder and decodes from a MapLike.
 */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out);

    public abstract <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> in);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> fields = new LinkedHashMap<>();
                // A prefix that is not a map is silently dropped here, whereas DataFixerUpper
                // merges the fields into the prefix with mergeToMap and gives an error for such a
                // prefix.
                ops.getMapValues(prefix).result().ifPresent(s -> s.forEach(p -> fields.put(ops.getStringValue(p.getFirst()).getOrThrow(), p.getSecond())));
                return self.encodeFields(input, ops, fields).map(m -> {
                    Map<T, T> out = new LinkedHashMap<>();
                    m.forEach((k, v) -> out.put(ops.createString(k), v));
                    return ops.createMap(out);
                });
            }

            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(s -> {
                    Map<String, T> in = new LinkedHashMap<>();
                    // Keys that are not strings are skipped here, whereas a MapLike keeps entries
                    // with keys of any type.
                    s.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> in.put(k, p.getSecond())));
                    return self.decodeFields(ops, in).map(a -> Pair.of(a, input));
                });
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(S input, DynamicOps<T> ops, Map<String, T> out) { return self.encodeFields(from.apply(input), ops, out); }

            @Override public <T> DataResult<S> decodeFields(DynamicOps<T> ops, Map<String, T> in) { return self.decodeFields(ops, in).map(to); }
        };
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(S input, DynamicOps<T> ops, Map<String, T> out) {
                return from.apply(input).flatMap(a -> self.encodeFields(a, ops, out));
            }

            @Override public <T> DataResult<S> decodeFields(DynamicOps<T> ops, Map<String, T> in) { return self.decodeFields(ops, in).flatMap(a -> to.apply(a).map(s -> (S) s)); }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }

            @Override public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> in) { return DataResult.success(value.get()); }
        };
    }

    /** A codec whose values are maps, used as a map codec. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, input).flatMap(t -> ops.getMapValues(t).map(s -> {
                    s.forEach(p -> out.put(ops.getStringValue(p.getFirst()).getOrThrow(), p.getSecond()));
                    return out;
                }));
            }

            @Override public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> in) {
                Map<T, T> m = new LinkedHashMap<>();
                in.forEach((k, v) -> m.put(ops.createString(k), v));
                return codec.parse(ops, ops.createMap(m));
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops, Map<String, T> out) {
                if (optional && (input == null || Objects.equals(input, defaultValue))) return DataResult.success(out);
                return codec.encodeStart(ops, input).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }

            @Override public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> in) {
                T t = in.get(name);
                if (t == null) return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in MapLike" + in.keySet());
                return codec.parse(ops, t);
            }
        };
    }
}
