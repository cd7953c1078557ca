/*
 * Stand-in for the Chisel VRML reducers' option range (com.trapezium.chisel), which no registry
 * serves.
 */
package com.trapezium.chisel;

/**
 * The range of an int option and the step it changes by.
 */
public class IntegerConstraints {
    private final int minimum, maximum, increment;

    public IntegerConstraints(int minimum, int maximum, int increment) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.increment = increment;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getIncrement() {
        return increment;
    }
}
