package no.zenriro.hvrc.utils.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Extension of default FileHandler. Allows mimicking the usual console behavior for messages next to the log.
 */
public class LoggingHandler extends FileHandler {

  private PrintStream consoleErrStream;
  private PrintStream consoleOutStream;
  private boolean mimicStdOut = true;

  public LoggingHandler(String pattern, boolean append, PrintStream consoleErrStream, PrintStream consoleOutStream)
      throws IOException, SecurityException {
    super(pattern, append);
    // Must be the console streams saved before redirection. Otherwise mirrored lines would go back
    // into the logger.
    this.consoleErrStream = consoleErrStream;
    this.consoleOutStream = consoleOutStream;
  }

  public LoggingHandler(String pattern, int limit, int count, boolean append, PrintStream consoleErrStream, PrintStream consoleOutStream)
      throws IOException, SecurityException {
    super(pattern, limit, count, append);
    this.consoleErrStream = consoleErrStream;
    this.consoleOutStream = consoleOutStream;
  }

  /**
   * Reached through LoggingManager.setMimicStdOut.
   */
  void setMimicStdOut(boolean mimicStdOut) {
    this.mimicStdOut = mimicStdOut;
  }

  @Override
  public void publish(LogRecord record) {
    // The file always receives the record. Console output below comes on top of that.
    super.publish(record);
    if (mimicStdOut) {
      // Messages with Warning level and above are printed to the error stream, Info messages to the output stream.
      if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
        if (consoleErrStream != null) {
          // formatMessage gives only the message text, without timestamp or level, like ordinary
          // console printing.
          consoleErrStream.println(getFormatter().formatMessage(record));
          if (record.getThrown() != null) {
            // Stack traces are printed only on the error side.
            record.getThrown().printStackTrace(consoleErrStream);
          }
        }
      } else if (record.getLevel().intValue() == Level.INFO.intValue()) {
        if (consoleOutStream != null) {
          consoleOutStream.println(getFormatter().formatMessage(record));
        }
      }
    } else {
      // All messages are printed fully formatted to the error stream.
      if (consoleErrStream != null) {
        // format uses the handler's formatter, which LoggingManager sets to SimpleFormatter.
        consoleErrStream.print(getFormatter().format(record));
      }
    }
  }

}
