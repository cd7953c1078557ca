/*
 * Routes a PrintStream through the logging output stream into an anonymous logger. A handler
 * collects the messages, and the test checks that each line is logged as soon as its line ending
 * is written.
 */
package no.zenriro.hvrc.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** System.out as the logging manager redirects it. */
class LoggingStreamsTest {

    @Test
    void lineEndingInItsOwnWriteIsLoggedAtOnce() {
        Logger logger = Logger.getAnonymousLogger();
        // Without parent handlers the records reach only the collecting handler below.
        logger.setUseParentHandlers(false);
        List<String> logged = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        PrintStream ps = new LoggingPrintStream(new LoggingOutOutputStream(logger));
        // The line separator arrives in the same write as the text.
        ps.print("done" + System.lineSeparator());
        ps.println("next");
        // Each line is logged without its separator and at the moment it ends; no empty record
        // comes between them.
        assertEquals(List.of("done", "next"), logged);
    }
}
