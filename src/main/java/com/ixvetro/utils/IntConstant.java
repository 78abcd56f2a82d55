package com.ixvetro.utils;

/**
 * Base of typed integer constants; each constant is a singleton compared by identity.
 */
public abstract class IntConstant {
    /**
     * There is no equals override, so two constants with the same value are still different
     * objects.
     */
    private final int value;

    /**
     * Creates the constant with its value.
     */
    protected IntConstant(int value) {
        this.value = value;
    }

    /**
     * Returns the constant's value.
     */
    public int getValue() {
        return value;
    }
}
