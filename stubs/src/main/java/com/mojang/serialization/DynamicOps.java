// Stand-in for DataFixerUpper's DynamicOps: a data format codecs write to and read from. Here a
// format only converts from and to plain Java values (String, Number, Boolean, List, Map<String, ?>).
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** Turns a plain Java value into this format. */
    default T fromJava(Object plain) {
        throw new UnsupportedOperationException(this + " cannot write plain values");
    }

    /** Turns a value of this format into a plain Java value. */
    default Object toJava(T value) {
        throw new UnsupportedOperationException(this + " cannot read plain values");
    }
}
