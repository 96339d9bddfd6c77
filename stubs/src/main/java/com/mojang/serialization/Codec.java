// Stand-in for DataFixerUpper's Codec: turns a value into a data format and back. The built-in codecs
// work on plain Java values (see DynamicOps); a codec may also implement encodeStart/parse itself.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** The value as a plain Java value (String, Number, Boolean, List, Map). */
    default Object encodeJava(A value) { return encodeStart(JavaOps.INSTANCE, value).getOrThrow(); }

    /** The value read back from a plain Java value; throws IllegalStateException on bad data. */
    default A decodeJava(Object plain) { return parse(JavaOps.INSTANCE, plain).getOrThrow(); }

    /** A codec from two plain-value functions; a function that throws gives an error result. */
    static <A> Codec<A> ofJava(Function<? super A, Object> write, Function<Object, ? extends A> read) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                try {
                    return DataResult.success(ops.fromJava(write.apply(input)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot encode " + input + ": " + e);
                }
            }

            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try {
                    return DataResult.success(read.apply(ops.toJava(input)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot decode " + input + ": " + e);
                }
            }
        };
    }

    Codec<Integer> INT = ofJava(v -> v, o -> ((Number) Objects.requireNonNull(o)).intValue());
    Codec<Long> LONG = ofJava(v -> v, o -> ((Number) Objects.requireNonNull(o)).longValue());
    Codec<Float> FLOAT = ofJava(v -> v, o -> ((Number) Objects.requireNonNull(o)).floatValue());
    Codec<Double> DOUBLE = ofJava(v -> v, o -> ((Number) Objects.requireNonNull(o)).doubleValue());
    /** Formats without booleans (tags) keep them as the numbers 1 and 0. */
    Codec<Boolean> BOOL = ofJava(v -> v, o -> o instanceof Number n ? n.intValue() != 0 : (Boolean) Objects.requireNonNull(o));
    Codec<String> STRING = ofJava(v -> v, o -> (String) Objects.requireNonNull(o));

    /** A map written as an object; keys are written with the key codec and must come out as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return ofJava(m -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : m.entrySet()) out.put((String) keys.encodeJava(e.getKey()), values.encodeJava(e.getValue()));
            return out;
        }, o -> {
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) out.put(keys.decodeJava(e.getKey()), values.decodeJava(e.getValue()));
            return out;
        });
    }

    default Codec<List<A>> listOf() {
        return ofJava(l -> {
            List<Object> out = new ArrayList<>();
            for (A a : l) out.add(encodeJava(a));
            return out;
        }, o -> {
            List<A> out = new ArrayList<>();
            for (Object e : (List<?>) o) out.add(decodeJava(e));
            return out;
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return ofJava(s -> encodeJava(from.apply(s)), o -> to.apply(decodeJava(o)));
    }

    /** A required field of a record. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(A value, Map<String, Object> out) { out.put(name, self.encodeJava(value)); }

            @Override public A decodeFrom(Map<String, ?> in) {
                if (!in.containsKey(name)) throw new IllegalArgumentException("No key " + name);
                return self.decodeJava(in.get(name));
            }
        };
    }

    /** A field that may be missing. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(Optional<A> value, Map<String, Object> out) {
                value.ifPresent(v -> out.put(name, self.encodeJava(v)));
            }

            @Override public Optional<A> decodeFrom(Map<String, ?> in) {
                Object o = in.get(name);
                return o == null ? Optional.empty() : Optional.of(self.decodeJava(o));
            }
        };
    }

    /** A field that reads as the default when missing, and is left out when it equals the default. */
    default MapCodec<A> optionalFieldOf(String name, A def) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encodeInto(A value, Map<String, Object> out) {
                if (!Objects.equals(value, def)) out.put(name, self.encodeJava(value));
            }

            @Override public A decodeFrom(Map<String, ?> in) {
                Object o = in.get(name);
                return o == null ? def : self.decodeJava(o);
            }
        };
    }
}
