package com.gu.option;

/** Stand-in for com.gu:option (1.3), which no registry here serves: a function that returns nothing. */
public interface UnitFunction<T> {
    void apply(T value);
}
