// Stand-in for DataFixerUpper's MapCodec: writes a value as some keys of an object (a record's field, or a whole record).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    /** Adds this value's keys to an object being written. */
    public abstract void encodeInto(A value, Map<String, Object> out);

    /** Reads this value from an object's keys; throws on missing or bad data. */
    public abstract A decodeFrom(Map<String, ?> in);

    /** This field of a record, read from the record with the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    /** The value written as an object of its own. */
    public Codec<A> codec() {
        return Codec.ofJava(v -> {
            Map<String, Object> out = new LinkedHashMap<>();
            encodeInto(v, out);
            return out;
        }, o -> {
            @SuppressWarnings("unchecked")
            Map<String, ?> m = (Map<String, ?>) o;
            return decodeFrom(m);
        });
    }
}
