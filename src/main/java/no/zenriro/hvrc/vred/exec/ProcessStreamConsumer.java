package no.zenriro.hvrc.vred.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a process's output line by line until it ends, printing each line to a stream, so the
 * process never blocks on a full output pipe.
 */
public class ProcessStreamConsumer implements Runnable {

    private final Process process;
    private final PrintStream out;

    /**
     * @param out where the lines go; null drops them
     */
    public ProcessStreamConsumer(final Process process, final PrintStream out) {
        this.process = process;
        this.out = out;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (out != null) {
                    out.println(line);
                }
            }
        } catch (final IOException e) {
            Logger.getLogger(ProcessStreamConsumer.class.getName()).log(Level.WARNING, "Reading process output failed", e);
        }
    }
}
