// Stand-in for the game's StreamCodec: writes a value to a network buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** A value of one field: written with the field's codec, rebuilt with the constructor. */
    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                  Function<T1, C> constructor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) { return constructor.apply(c1.decode(buf)); }

            @Override public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); }
        };
    }

    /** A value of two fields, written in order. */
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                      StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                      BiFunction<T1, T2, C> constructor) {
        return new StreamCodec<>() {
            @Override public C decode(B buf) {
                T1 a = c1.decode(buf);
                T2 b = c2.decode(buf);
                return constructor.apply(a, b);
            }

            @Override public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
            }
        };
    }
}
