package no.zenriro.hvrc.utils.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Redirects System.err to a logger.
 * 
 * @see LoggingManager
 */
public class LoggingErrOutputStream extends ByteArrayOutputStream {
  private final Logger log;

  private String lineSeparator;
  private String buffered = "";

  public LoggingErrOutputStream() {
    this(null);
  }

  public LoggingErrOutputStream(Logger logger) {
    lineSeparator = System.getProperty("line.separator");
    // Without a logger, the root logger is used, which is where LoggingManager installs its file
    // handler.
    log = logger != null ? logger : Logger.getLogger("");
  }

  /**
   * Write content in the outstream buffer to the log. Buffer until any trailing line separator has arrived, i.e. only do write actual
   * text but still clear the outstream buffer, even when there is nothing to write.
   */
  @Override
  public void flush() throws IOException {
    String record;
    synchronized (this) {
      super.flush();
      record = this.toString();
      // Text is gathered in buffered. Only a flush that holds exactly the line separator logs it
      // and clears it.
      if(!record.isEmpty() && !record.equals(this.lineSeparator)){
        this.buffered += record;
      }
      // Reset even when nothing is logged, so the same bytes are never read twice.
      super.reset();
      if(!record.equals(this.lineSeparator)){
        return;
      }
      record = this.buffered;
      this.buffered = "";
    }
    // The record is taken under the lock and logged after the lock is released.
    log.log(Level.SEVERE, record);
  }
}
