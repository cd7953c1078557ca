/*
 * Runs MCNP on an input file through McnpExporter and echoes its output.
 */
package no.zenriro.hvrc.rad.mcnp;

import java.io.File;
import java.io.IOException;

/**
 * Runs the MCNP program on this machine (see McnpExporter.EXECUTABLE_PROPERTY).
 */
public class LocalMcnpExecutor implements McnpExecutor {

    @Override
    public void execute(File inputFile) throws IOException, InterruptedException {
        Process process = McnpExporter.run(inputFile);
        McnpExporter.writeProcessOutputToSystemOut(process);
        int exit = process.waitFor();
        // A nonzero exit code becomes an IOException, so callers see a failed run as an error
        // rather than a quiet return.
        if (exit != 0) {
            throw new IOException("MCNP ended with exit code " + exit);
        }
    }
}
