package com.gu.option;

import java.util.NoSuchElementException;

/**
 * Stand-in for com.gu:option (1.3), which no registry here serves: only what the directory chooser
 * (net.rdrei.android.dirchooser) calls. An Option holds one value or none.
 */
public class Option<T> {

    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    /** Some value, or none for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("get on none");
        }
        return value;
    }

    /** Hands the value, if there is one, to the function. */
    public void foreach(UnitFunction<? super T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
