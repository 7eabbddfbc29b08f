// Stand-in for the DataFixerUpper API: builds a map codec from fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

    public static <O> Codec<O> create(Function<Instance<O>, MapCodec<O>> builder) { return mapCodec(builder).codec(); }

    @SuppressWarnings("unchecked")
    static <O> MapCodec<O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encodeFields(O input, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> f : fields) {
                    RecordCodecBuilder<O, Object> g = (RecordCodecBuilder<O, Object>) f;
                    DataResult<Map<String, T>> r = g.codec.encodeFields(g.getter.apply(input), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }

            @Override public <T> DataResult<O> decodeFields(DynamicOps<T> ops, Map<String, T> in) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decodeFields(ops, in);
                    // Decoding stops at the first field that fails and returns only that field's
                    // message; DataFixerUpper's builder goes on through every field, joining the
                    // messages and keeping partial results.
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(ctor.apply(values));
            }
        };
    }

    /**
     * group here takes at most four fields, whereas DataFixerUpper's Instance goes up to sixteen.
     */
    @SuppressWarnings("unchecked")
    public static final class Instance<O> {
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> a) { return new P1<>(List.of(a)); }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) { return new P2<>(List.of(a, b)); }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c) { return new P3<>(List.of(a, b, c)); }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c, RecordCodecBuilder<O, F4> d) { return new P4<>(List.of(a, b, c, d)); }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, F1>(List<RecordCodecBuilder<O, ?>> f) {
        public MapCodec<O> apply(Instance<O> i, Function<F1, O> c) { return build(f, v -> c.apply((F1) v[0])); }
    }

    @SuppressWarnings("unchecked")
    public record P2<O, F1, F2>(List<RecordCodecBuilder<O, ?>> f) {
        public MapCodec<O> apply(Instance<O> i, BiFunction<F1, F2, O> c) { return build(f, v -> c.apply((F1) v[0], (F2) v[1])); }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, F1, F2, F3>(List<RecordCodecBuilder<O, ?>> f) {
        public MapCodec<O> apply(Instance<O> i, Function3<F1, F2, F3, O> c) { return build(f, v -> c.apply((F1) v[0], (F2) v[1], (F3) v[2])); }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, F1, F2, F3, F4>(List<RecordCodecBuilder<O, ?>> f) {
        public MapCodec<O> apply(Instance<O> i, Function4<F1, F2, F3, F4, O> c) { return build(f, v -> c.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3])); }
    }
}
