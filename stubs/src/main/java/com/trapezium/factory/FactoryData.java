/*
 * Stand-in for the Chisel VRML reducers' file report (com.trapezium.factory), which no registry
 * serves: the errors, warnings and non-conformances met while a file was processed.
 */
package com.trapezium.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * What processing a file met. Errors stop the file from being written, warnings leave a part of it
 * as it was, non-conformances are departures from the VRML97 text format that were read anyway.
 */
public class FactoryData {
    private final List<String> errors = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();
    private int nonconformances;
    private boolean aborted;
    private Throwable error;

    protected synchronized void addError(String text) {
        errors.add(text);
    }

    protected synchronized void addWarning(String text) {
        warnings.add(text);
    }

    protected synchronized void addNonconformance(String text) {
        nonconformances++;
        warnings.add(text);
    }

    /** Records the exception that stopped the processing. */
    protected synchronized void abort(Throwable cause) {
        aborted = true;
        error = cause;
        errors.add(String.valueOf(cause));
    }

    public synchronized int getNumberErrors() {
        return errors.size();
    }

    public synchronized int getNumberWarnings() {
        return warnings.size();
    }

    public synchronized int getNumberNonconformances() {
        return nonconformances;
    }

    public synchronized boolean getAborted() {
        return aborted;
    }

    /** @return the exception that stopped the processing, or null */
    public synchronized Throwable getError() {
        return error;
    }

    public synchronized boolean hasErrors() {
        return !errors.isEmpty();
    }

    public synchronized boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /** @return the errors, then the warnings, one a line */
    public synchronized String getErrorSummaryString() {
        StringBuilder text = new StringBuilder();
        for (String e : errors)
            text.append("Error: ").append(e).append('\n');
        for (String w : warnings)
            text.append("Warning: ").append(w).append('\n');
        return text.toString();
    }
}
