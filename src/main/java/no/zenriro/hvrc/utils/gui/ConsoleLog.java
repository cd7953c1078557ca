package no.zenriro.hvrc.utils.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * ConsoleLog is a subclass of PrintStream for logging and displaying the
 * standard output and error messages.
 * <p/>
 * The class shares a common ouput stream (static). Whenever this class
 * is instantiated with a text area the standard output or standard error
 * (or both) are directed to this stream.
 */
public class ConsoleLog extends PrintStream {

    /**
     * Static and shared by every instance. All redirected output collects here until a timer task
     * drains it into its own text area.
     */
    private static ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private JTextArea systemTextArea;

    /**
     * Create a console log with its own text area, without redirecting
     * stdout/stderr.
     *
     * @param on1  Not used.
     * @param on2  Not used.
     */
    public ConsoleLog(boolean on1, boolean on2) {
        // Output clone
        super(baos);
        // Text area for the redirected output
        systemTextArea = new JTextArea();
        // This constructor starts no timer, so output written to this stream stays in the shared
        // buffer and never reaches this area.
        systemTextArea.setPreferredSize(new Dimension(800, 300));
    }

    /**
     * Create a redirection console log for stdout/stderr.
     *
     * @param systemTextArea   Redirection target.
     * @param on1              If true stdout is redirected.
     * @param on2              if true stderr is redirected.
     */
    public ConsoleLog(JTextArea systemTextArea, boolean on1, boolean on2) {
        // Output clone what be redirected
        super(baos);
        // Text area for the redirected output
        this.systemTextArea = systemTextArea;

        // Redirection is optional per stream. A SecurityException leaves both streams unchanged
        // and is reported on the current stderr.
        try {
            if (on1 == true) System.setOut(this);
            if (on2 == true) System.setErr(this);
        } catch (SecurityException e) {
            // The redirection is not permitted
            System.err.println("Redirection of stdout/stderr not permitted");
            e.printStackTrace();
        }
        // Setup the timer task which checks the stream periodically
        new java.util.Timer().scheduleAtFixedRate(new SystemStreamTimerTask(), 0, 500);
    }

    /**
     * See if there is any history.
     *
     * @return <code>true</code> if the Console log is empty.
     */
    public boolean isEmpty() {
        // Only text already moved into the area counts; output still waiting in the buffer does
        // not.
        return systemTextArea.getText().length() == 0;
    }

    /**
     * Returns the log as a text string
     *
     * @return a string representation of the log
     */
    public String getText() {
        return systemTextArea.getText();
    }

    /**
     * Get the text area used for the log.
     *
     * @return The text area used for logging.
     */
    public JTextArea getTextArea() {
        return systemTextArea;
    }

    /**
     * Show a console dialog with the redirected output.
     *
     * @param owner  The owner frame of the dialog.
     * @param modal  If true show console dialog modally.
     */
    public void showConsole(Frame owner, boolean modal) {
        JDialog consoleDialog = new JDialog(owner, modal);
        consoleDialog.add(systemTextArea);
        consoleDialog.pack();
        consoleDialog.setVisible(true);
    }

    /**
     * Inner class defines a timer task which check system streams
     * periodically and pushes this output to the text area.
     */
    private class SystemStreamTimerTask extends TimerTask {

        @Override
        public void run() {
            // Is there anything in the output stream buffer
            if (baos.size() > 0) {
                String text;
                // Copy and reset under the stream's lock, so nothing written in between is lost
                synchronized (baos) {
                    text = baos.toString();
                    baos.reset();
                }
                // This is the way we redirect the output.
                systemTextArea.append(text);
                // Moving the caret to the end keeps the newest output in view.
                systemTextArea.setCaretPosition(systemTextArea.getText().length());
            }
        }
    }
}
