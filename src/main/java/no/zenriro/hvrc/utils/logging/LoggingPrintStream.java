package no.zenriro.hvrc.utils.logging;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Auto-flushing PrintStream used to route System.err and System.out into the logging output streams.
 * 
 * @see LoggingManager
 */
class LoggingPrintStream extends PrintStream {

  public LoggingPrintStream(OutputStream out) {
    // Auto-flush makes println flush into the logging stream, which logs on flush.
    super(out, true);
  }

}
