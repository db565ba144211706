/*
 * Stores two values given once to the constructor and returns them unchanged through the Pair
 * getters.
 */
package com.company.product.dto;

/**
 * A {@link Pair} fixed at construction.
 */
public final class ImmutablePair<O, T> implements Pair<O, T> {

    private final O one;
    private final T two;

    /**
     * Either value may be null, since neither is checked.
     */
    public ImmutablePair(O one, T two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public O getOne() {
        return one;
    }

    @Override
    public T getTwo() {
        return two;
    }
}
