package no.zenriro.hvrc.utils.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Save (much) more logging than JDK Logger's default console output to file while at the same time having a level of logging on the
 * console as usual and keep libraries' System.err output intact.
 * <p>
 * Reset the LoggingHandler's mimicStdOut later to tweak logging behavior. Just define the desired logging level and put this on top of your
 * main():
 * 
 * <pre>
 * LoggingManager logging = new LoggingManager("logs/application.log", true, Level.FINE);
 * </pre>
 * 
 * Or if you want to simplify log rotation:
 * 
 * <pre>
 * LoggingManager logging = new LoggingManager("logs/application.log", true, Level.FINE, true);
 * </pre>
 * 
 * Or in the extreme case (see also LoggingHandler):
 * 
 * <pre>
 * LoggingManager logging = new LoggingManager("logs/application.log", true, Level.FINE, true, new LoggingErrOutputStream(), new LoggingOutOutputStream());
 * </pre>
 */
public class LoggingManager {

  private String logFile;
  private LoggingHandler handler;

  /**
   * Create a LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level) {
    // Defaults: limit 0 (no size limit), one file, no append, and the built-in redirect streams.
    this(logFile, enableMirroringToConsole, level, null, null);
  }
  
  /**
   * Create a lean LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @param append
   *          Set whether messages will be appended to any existing log
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level, boolean append) {
    // limit 0 means no size limit, and count 1 means a single file.
    this(logFile, enableMirroringToConsole, level, 0, 1, append, null, null);
  }

  /**
   * Create a lean LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @param limit
   *          The file size limit in bytes before the next file is used
   * @param count
   *          The number of files to log to before the oldest is overwritten
   * @param append
   *          Set whether messages will be appended to any existing log
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level, int limit, int count, boolean append) {
    this(logFile, enableMirroringToConsole, level, limit, count, append, null, null);
  }

  /**
   * Create a tweaked LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @param errStream
   *          Override default System.err redirect to the JDK's root logger.
   * @param outStream
   *          Override default System.out redirect to the JDK's root logger.
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level, LoggingErrOutputStream errStream, LoggingOutOutputStream outStream) {
    this(logFile, enableMirroringToConsole, level, 0, 1, false, errStream, outStream);
  }
  
  /**
   * Create a tweaked LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @param append
   *          Set whether messages will be appended to any existing log
   * @param errStream
   *          Override default System.err redirect to the JDK's root logger.
   * @param outStream
   *          Override default System.out redirect to the JDK's root logger.
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level, boolean append, LoggingErrOutputStream errStream, LoggingOutOutputStream outStream) {
    this(logFile, enableMirroringToConsole, level, 0, 1, append, errStream, outStream);
  }
  
  /**
   * Create a tweaked LoggingManager.
   * 
   * @param logFile
   *          The name of the logfile. It may contain a path.
   * @param enableMirroringToConsole
   *          Whether log messages are also printed to the original console streams
   * @param level
   *          One of the log levels: severe, warning, info, config, fine, finer, finest
   * @param limit
   *          The file size limit in bytes before the next file is used
   * @param count
   *          The number of files to log to before the oldest is overwritten
   * @param append
   *          Set whether messages will be appended to any existing log
   * @param errStream
   *          Override default System.err redirect to the JDK's root logger.
   * @param outStream
   *          Override default System.out redirect to the JDK's root logger.
   * @see Level
   */
  public LoggingManager(String logFile, boolean enableMirroringToConsole, Level level, int limit, int count, boolean append, LoggingErrOutputStream errStream, LoggingOutOutputStream outStream) {
    // Replaces System.err and System.out for the whole JVM and removes all root handlers, so run
    // it once at startup. A second instance would save the first one's redirected streams as the
    // console streams.
    this.logFile = logFile;

    // Keep the original console streams for mirroring before redirecting System.err and System.out to the log.
    PrintStream origConsoleErr = System.err;
    PrintStream origConsoleOut = System.out;
    
    // From here on, System.err and System.out lines become SEVERE and INFO records on the streams'
    // logger, which is the root logger by default.
    System.setErr(new LoggingPrintStream(errStream != null ? errStream : new LoggingErrOutputStream()));
    System.setOut(new LoggingPrintStream(outStream != null ? outStream : new LoggingOutOutputStream()));

    // Only the root logger's handlers are removed. Handlers on other loggers stay.
    Logger rootLog = Logger.getLogger("");
    Handler[] handlers = rootLog.getHandlers();
    for (Handler h : handlers) {
      // Remove existing handlers, such as the default console handler.
      rootLog.removeHandler(h);
    }
    // The root level filters records before they reach any handler.
    rootLog.setLevel(level);
    try {
      // Use a default logging handler. It should support printing log and error messages to both stdout and stderr.
      if (enableMirroringToConsole) {
        // Mirroring gets the saved original streams. Passing the redirected System.err instead
        // would feed every mirrored line back into the logger.
        handler = new LoggingHandler(logFile, limit, count, append, origConsoleErr, origConsoleOut);
      } else {
        // With null streams, the handler writes only to the file.
        handler = new LoggingHandler(logFile, limit, count, append, null, null);
      }
      // Set explicitly so the file and the unmirrored console output share one text format.
      handler.setFormatter(new SimpleFormatter());
      rootLog.addHandler(handler);

    } catch (IOException | SecurityException ex) {
      // On failure, handler stays null, which setMimicStdOut checks for.
      // Put back the original console streams and root handlers so output stays visible.
      System.setErr(origConsoleErr);
      System.setOut(origConsoleOut);
      for (Handler h : handlers) {
        rootLog.addHandler(h);
      }
      Logger.getLogger(LoggingManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  public String getLogFile() {
    return logFile;
  }

  /**
   * Has no effect when the handler could not be created.
   */
  public void setMimicStdOut(boolean set){
    if(this.handler != null){
      this.handler.setMimicStdOut(set);
    }
  }

  /**
   * Null when the log file could not be opened.
   */
  public LoggingHandler getHandler() {
    return handler;
  }

}
