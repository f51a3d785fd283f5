package com.lorradex.annotation;

/**
 * Marks a class with a list of ints.
 */
public @interface Marker {
    int[] value();
}
