package no.zenriro.hvrc.utils.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Redirects System.out to a logger.
 * 
 * @see LoggingManager
 */
public class LoggingOutOutputStream extends ByteArrayOutputStream {
  private final Logger log;

  private String lineSeparator;
  private String buffered = "";

  public LoggingOutOutputStream() {
    this(null);
  }

  public LoggingOutOutputStream(Logger logger) {
    lineSeparator = System.getProperty("line.separator");
    log = logger != null ? logger : Logger.getLogger("");
  }

  /**
   * Write content in the outstream buffer to the log. Buffer until any trailing line separator has arrived, i.e. only do write actual
   * text but still clear the outstream buffer, even when there is nothing to write.
   */
  @Override
  public void flush() throws IOException {
    // Like LoggingErrOutputStream, but a flush that ends with the line separator also completes
    // the line, and completed lines are logged at INFO.
    String record;
    synchronized (this) {
      super.flush();
      record = this.toString();
      if(!record.isEmpty() && !record.equals(this.lineSeparator)){
        this.buffered += record.endsWith(this.lineSeparator)
            ? record.substring(0, record.length() - this.lineSeparator.length()) : record;
      }
      super.reset();
      // Returns without logging unless this flush ended with the line separator.
      if(!record.endsWith(this.lineSeparator)){
        return;
      }
      record = this.buffered;
      this.buffered = "";
    }
    log.log(Level.INFO, record);
  }
}
