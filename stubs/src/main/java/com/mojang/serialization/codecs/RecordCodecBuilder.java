// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec made of field codecs, each with its getter.
package com.mojang.serialization.codecs;

import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> field;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> field) {
        this.getter = getter;
        this.field = field;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).field.codec();
    }

    private void write(O record, Map<String, Object> out) {
        field.encodeInto(getter.apply(record), out);
    }

    private F read(Map<String, ?> in) {
        return field.decodeFrom(in);
    }

    /** Handed to the builder function; groups the fields. */
    public static final class Instance<O> {
        private Instance() {}

        /**
         * Takes exactly six fields, where DataFixerUpper overloads group for one to sixteen.
         */
        public <F1, F2, F3, F4, F5, F6> Group6<O, F1, F2, F3, F4, F5, F6> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new Group6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    /** Six fields; apply() names the constructor that rebuilds the record from them. */
    public record Group6<O, F1, F2, F3, F4, F5, F6>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> constructor) {
            MapCodec<O> all = new MapCodec<>() {
                @Override public void encodeInto(O value, Map<String, Object> out) {
                    f1.write(value, out);
                    f2.write(value, out);
                    f3.write(value, out);
                    f4.write(value, out);
                    f5.write(value, out);
                    f6.write(value, out);
                }

                @Override public O decodeFrom(Map<String, ?> in) {
                    return constructor.apply(f1.read(in), f2.read(in), f3.read(in), f4.read(in), f5.read(in), f6.read(in));
                }
            };
            return new RecordCodecBuilder<>(Function.identity(), all);
        }
    }
}
