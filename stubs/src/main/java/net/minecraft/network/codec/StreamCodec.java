// Stand-in for the game API: a two-way network encoding of a value.
package net.minecraft.network.codec;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }

            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buf, v) -> encoder.encode(v, buf), decoder);
    }

    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buf, v) -> {
            if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
        }, buf -> value);
    }

    static <B, V> StreamCodec<B, V> recursive(UnaryOperator<StreamCodec<B, V>> factory) {
        StreamCodec<B, V>[] self = new StreamCodec[1];
        StreamCodec<B, V> lazy = of((buf, v) -> self[0].encode(buf, v), buf -> self[0].decode(buf));
        self[0] = factory.apply(lazy);
        return self[0];
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }

    default <O extends io.netty.buffer.ByteBuf> StreamCodec<O, V> mapStream(Function<O, ? extends B> f) {
        StreamCodec<B, V> self = this;
        return of((buf, v) -> self.encode(f.apply(buf), v), buf -> self.decode(f.apply(buf)));
    }

    default <S extends B> StreamCodec<S, V> cast() {
        @SuppressWarnings("unchecked") StreamCodec<S, V> c = (StreamCodec<S, V>) this;
        return c;
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> op) { return op.apply(this); }

    default <U> StreamCodec<B, U> dispatch(Function<? super U, ? extends V> type, Function<? super V, ? extends StreamCodec<? super B, ? extends U>> codec) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override public U decode(B buf) { return codec.apply(self.decode(buf)).decode(buf); }

            @Override @SuppressWarnings("unchecked")
            public void encode(B buf, U value) {
                V t = type.apply(value);
                self.encode(buf, t);
                ((StreamCodec<B, U>) codec.apply(t)).encode(buf, value);
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, java.util.function.Function<T1, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                return ctor.apply(v1);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
            }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, java.util.function.BiFunction<T1, T2, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                return ctor.apply(v1, v2);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, com.mojang.datafixers.util.Function3<T1, T2, T3, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                return ctor.apply(v1, v2, v3);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4, com.mojang.datafixers.util.Function4<T1, T2, T3, T4, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                return ctor.apply(v1, v2, v3, v4);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4, StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5, com.mojang.datafixers.util.Function5<T1, T2, T3, T4, T5, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4, StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5, StreamCodec<? super B, T6> c6, java.util.function.Function<C, T6> g6, com.mojang.datafixers.util.Function6<T1, T2, T3, T4, T5, T6, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                T6 v6 = c6.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5, v6);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
                c6.encode(buf, g6.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4, StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5, StreamCodec<? super B, T6> c6, java.util.function.Function<C, T6> g6, StreamCodec<? super B, T7> c7, java.util.function.Function<C, T7> g7, com.mojang.datafixers.util.Function7<T1, T2, T3, T4, T5, T6, T7, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                T6 v6 = c6.decode(buf);
                T7 v7 = c7.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5, v6, v7);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
                c6.encode(buf, g6.apply(value));
                c7.encode(buf, g7.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, java.util.function.Function<C, T1> g1, StreamCodec<? super B, T2> c2, java.util.function.Function<C, T2> g2, StreamCodec<? super B, T3> c3, java.util.function.Function<C, T3> g3, StreamCodec<? super B, T4> c4, java.util.function.Function<C, T4> g4, StreamCodec<? super B, T5> c5, java.util.function.Function<C, T5> g5, StreamCodec<? super B, T6> c6, java.util.function.Function<C, T6> g6, StreamCodec<? super B, T7> c7, java.util.function.Function<C, T7> g7, StreamCodec<? super B, T8> c8, java.util.function.Function<C, T8> g8, com.mojang.datafixers.util.Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> ctor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                T3 v3 = c3.decode(buf);
                T4 v4 = c4.decode(buf);
                T5 v5 = c5.decode(buf);
                T6 v6 = c6.decode(buf);
                T7 v7 = c7.decode(buf);
                T8 v8 = c8.decode(buf);
                return ctor.apply(v1, v2, v3, v4, v5, v6, v7, v8);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
                c4.encode(buf, g4.apply(value));
                c5.encode(buf, g5.apply(value));
                c6.encode(buf, g6.apply(value));
                c7.encode(buf, g7.apply(value));
                c8.encode(buf, g8.apply(value));
            }
        };
    }

    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }
}
