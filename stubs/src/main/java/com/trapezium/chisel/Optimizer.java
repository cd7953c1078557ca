/*
 * Stand-in for the Chisel VRML reducers' chisel (com.trapezium.chisel), which no registry serves:
 * a reducer of the IndexedFaceSets of a VRML97 file, with its options.
 */
package com.trapezium.chisel;

import java.util.ArrayList;
import java.util.List;

/**
 * A chisel: applied by a ProcessedFile to each IndexedFaceSet of the file, with the values its
 * options hold at that time. It counts the changes it made since its last reset.
 */
public abstract class Optimizer implements OptionHolder {
    private final String name;
    private final List<String> labels = new ArrayList<String>();
    private final List<Class<?>> classes = new ArrayList<Class<?>>();
    private final List<String> values = new ArrayList<String>();
    private final List<IntegerConstraints> constraints = new ArrayList<IntegerConstraints>();
    private int changes;
    /** The ChiselSet this chisel reports its progress to */
    int set;

    protected Optimizer(String name) {
        this.name = name;
    }

    protected void addOption(String label, int value, IntegerConstraints range) {
        labels.add(label);
        classes.add(int.class);
        values.add(String.valueOf(value));
        constraints.add(range);
    }

    protected void addOption(String label, boolean value) {
        labels.add(label);
        classes.add(boolean.class);
        values.add(String.valueOf(value));
        constraints.add(null);
    }

    public String getName() {
        return name;
    }

    /** Starts counting changes anew; the option values stay. */
    public void reset() {
        changes = 0;
    }

    /** @return the changes (edges, triangles, vertices or faces) made since the last reset */
    public int getNumberChanges() {
        return changes;
    }

    public int getNumberOptions() {
        return labels.size();
    }

    public String getOptionLabel(int option) {
        return labels.get(option);
    }

    public Class<?> getOptionClass(int option) {
        return classes.get(option);
    }

    public Object getOptionValue(int option) {
        return values.get(option);
    }

    public void setOptionValue(int option, Object value) {
        values.set(option, String.valueOf(value).trim());
    }

    public Object getOptionConstraints(int option) {
        return constraints.get(option);
    }

    protected int getInt(int option) {
        return Integer.parseInt(values.get(option));
    }

    protected boolean getBoolean(int option) {
        return Boolean.parseBoolean(values.get(option));
    }

    final void optimize(FaceSet faces) {
        changes += apply(faces);
    }

    /** Reduces the faces; returns the number of changes made. */
    abstract int apply(FaceSet faces);
}
