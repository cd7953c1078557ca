package no.zenriro.hvrc.utils.gui;

import java.awt.Cursor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Provides a text area with copy & save buttons
 */
public final class LogPanel extends JPanel implements ActionListener, ClipboardOwner
{
    /**
     * Save log button
     */
    private JButton saveButton;

    /**
     * Copy log to clipboard
     */
    private JButton copyButton;

    /**
     * The logger panel
     */
    private HTMLPanel logger;


    /**
     * Constructor from an allocated URL.
     * Typically a resource from inside a downloaded jar or internal project resources.
     *
     * @param url the url to use
     */
    public LogPanel (URL url)
    {
        initComponents (url);
    }


    /**
     * Construct the log viewer panel
     * @param url the URL pointing at the log
     */
    private void initComponents(URL url)
    {
        // Initialise basic panel with vertical box layout
        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        // Create an HTMLPanel and display the supplied URL
        logger = new HTMLPanel (url);
        // Changing the pane to plain text shows the log raw instead of interpreting it as HTML.
        logger.getEditorPane().setContentType("text/plain");
        logger.getEditorPane().setFont (logger.getEditorPane().getFont().deriveFont(11f));
        add (logger);

        // Save button
        ResourceBundle resource = ResourceBundle.getBundle ("no/zenriro/hvrc/utils/utils");
        saveButton = new JButton(resource.getString("Save_details...") );
        saveButton.addActionListener (this);

        // Copy button
        copyButton = new JButton(resource.getString("Copy_To_Clipboard") );
        copyButton.addActionListener (this);

        // Both buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.add (copyButton);
        buttonPanel.add (saveButton);
        buttonPanel.validate();

        add (buttonPanel);
    }


    /**
     * Process button actions
     *
     * @param evt the action event which triggered the button action
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == saveButton) {
            String dir;
            String filename;

            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(new File("log"));

            int result = fc.showSaveDialog (this);

            if (result == JFileChooser.APPROVE_OPTION) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The target path is rebuilt from the selected file's folder plus its name.
                dir = fc.getSelectedFile().getAbsoluteFile().getParent();
                filename = fc.getSelectedFile().getName();

                if (filename == null)
                    filename = "log.txt";
                else if (!filename.endsWith(".txt"))
                    filename += ".txt";

                try  {
                    File file = new File (dir + File.separator + filename);
                    // FileOutputStream truncates an existing file, so a file with the same name is
                    // overwritten without asking.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // getBytes uses the platform default charset, so the saved encoding depends on
                        // the host.
                        out.write (logger.getText().getBytes());
                        out.flush();
                    }
                } catch (IOException e)  {
                    JOptionPane.showMessageDialog (this, e.getMessage(), ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils").getString("Error"), JOptionPane.ERROR_MESSAGE);
                }

                // The cursor is reset on both success and error, because the IOException is caught
                // above.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            // Focus returns to this panel after the file dialog closes.
            requestFocus();
        } else if (evt.getSource() == copyButton) {
            Clipboard clipboard = getToolkit().getSystemClipboard();
            StringSelection contents = new StringSelection (logger.getText());
            // This panel is registered as clipboard owner; losing ownership needs no action, so
            // lostOwnership is empty.
            clipboard.setContents (contents, this);
        }
    }


    /**
     * Called when clipboard ownership is lost; nothing to do
     *
     * @param clipboard the clipboard that is no longer owned
     * @param contents the contents previously placed on the clipboard
     */
    @Override
    public void lostOwnership (Clipboard clipboard, Transferable contents)
    {
    }

}
