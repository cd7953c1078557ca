/*
 * Stand-in for the Chisel VRML reducers' completion listener (com.trapezium.factory), which no
 * registry serves.
 */
package com.trapezium.factory;

/**
 * Receives the end of a file's processing. An adapter: done does nothing until overridden.
 */
public class FactoryResponseAdapter {

    /**
     * Called from the processing thread once the file is processed.
     *
     * @param data the processed file, with its errors and warnings
     */
    public void done(FactoryData data) {
    }
}
