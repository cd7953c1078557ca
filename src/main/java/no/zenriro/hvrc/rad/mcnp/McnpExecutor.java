package no.zenriro.hvrc.rad.mcnp;

import java.io.File;
import java.io.IOException;

/**
 * Runs MCNP on an input file and returns when it is done, leaving the output files (outp,
 * meshtal ...) in the input file's folder.
 */
public interface McnpExecutor {

    void execute(File inputFile) throws IOException, InterruptedException;
}
