package com.tellalin.vast;

/**
 * A value that may be absent, e.g. the result of parsing a number that may not be one.
 */
public final class Maybe<T> {
    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    /**
     * of(null) gives an absent value, the same as empty().
     */
    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(value);
    }

    public static <T> Maybe<T> empty() {
        return new Maybe<>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
