package com.company.product.dto;

/**
 * Two values returned together.
 */
public interface Pair<O, T> {

    /**
     * One and two mean position only.
     */
    O getOne();

    T getTwo();
}
