// Stand-in for DataFixerUpper's DataResult: either a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    /**
     * An error here never carries a partial result, unlike DataFixerUpper's, whose errors can hold
     * one.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    @Override public String toString() {
        return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error.get() + "]";
    }
}
