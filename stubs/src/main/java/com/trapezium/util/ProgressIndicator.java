/*
 * Stand-in for the Chisel VRML reducers' progress interface (com.trapezium.util), which no
 * registry serves: what the stand-in's reducers report while they work.
 */
package com.trapezium.util;

/**
 * Shows the progress of a job: a title for the current step and its percentage done.
 */
public interface ProgressIndicator {

    /** Called when a new job starts. */
    void reset();

    void setTitle(String title);

    /** @param percent 0 to 100 */
    void setPercent(int percent);
}
