package no.zenriro.hvrc.vred.ui.process;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.closetab.CloseTab;

/**
 * Panel for displaying a process streams
 *
 */
public class ProcessPanel extends JTextPane {
    private CloseTab closeTab;

    /**
     * Errors are shown in red and normal output in black. Each stream is read on its own daemon
     * thread started here, so neither output pipe fills up and blocks the process; the lines are
     * put in the pane on the event thread.
     */
    public ProcessPanel(Process process) {
        new StreamReader(process.getErrorStream(), Color.RED);
        new StreamReader(process.getInputStream(), Color.BLACK);
    }

    /**
     * Sets the tab whose bold title is reset when a process stream ends.
     */
    public void setCloseTab(CloseTab closeTab) {
        this.closeTab = closeTab;
    }

    public void append(Color color, String text) {
        AttributeSet attributeSet = StyleContext.getDefaultStyleContext().
                addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        // The caret is moved to the end before the colour is set, so text is always appended with
        // its own colour wherever the user clicked.
        setCaretPosition(getDocument().getLength());
        setCharacterAttributes(attributeSet, false);
        replaceSelection(text);
    }

    /**
     * Reads one process stream and puts its output in the process panel.
     */
    class StreamReader extends Thread {
        BufferedReader reader;
        Color color;

        StreamReader(InputStream inputStream, Color color) {
            // No charset is given, so the platform default decoding is used.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            this.color = color;
            // Daemon threads do not keep the JVM running after the application exits.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    final String text = line + "\n";
                    UIUtils.invokeInEDT(() -> append(color, text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // closeTab is read only after the stream ends, so a tab set after construction is
            // still reset. With two readers, useBold(false) runs once per stream, even after a
            // read failure.
            if (closeTab != null) {
                UIUtils.invokeInEDT(() -> closeTab.useBold(false));
            }
        }
    }
}
