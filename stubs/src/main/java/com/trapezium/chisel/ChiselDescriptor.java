/*
 * Stand-in for the Chisel VRML reducers' chisel entry (com.trapezium.chisel), which no registry
 * serves.
 */
package com.trapezium.chisel;

/**
 * One chisel of a ChiselSet: its name and its optimizer, which holds its options.
 */
public class ChiselDescriptor {
    private final Optimizer optimizer;

    public ChiselDescriptor(Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    public String getShortDescription() {
        return optimizer.getName();
    }

    public OptionHolder getOptionHolder() {
        return optimizer;
    }
}
