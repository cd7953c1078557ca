/*
 * Edits a string property as a one-line text field plus a "..." button that opens a modal text
 * area for multi-line input. Whatever the dialog holds when it closes is written to the property
 * editor and shown in the field. getValue and setValue go straight to the property editor, so the
 * component keeps no value of its own.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyEditor;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MultilineTextPropertyComponent extends EditorComponent {

    private final PropertyTextField textField;

    public MultilineTextPropertyComponent(PropertyEditor propertyEditor) {
        super(propertyEditor);
        textField = new PropertyTextField(propertyEditor);
        textField.setFont(textField.getFont().deriveFont(Font.PLAIN , textField.getFont().getSize() - 1));
        JButton button = new JButton("...");
        button.setToolTipText("Set multiline text");
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener((ae) -> {
            Frame frame = null;
            Window window = SwingUtilities.getWindowAncestor(MultilineTextPropertyComponent.this);
            if (window instanceof Frame) {
                frame = (Frame)window;
            }
            // A missing or non-String editor value opens the dialog empty.
            String value = "";
            if (propertyEditor != null && propertyEditor.getValue() instanceof String) {
                value = (String)propertyEditor.getValue();
            }
            // The dialog is modal and is made visible in its own constructor, so this call blocks
            // until the user closes it. getText then reads the final text, even if the user
            // changed nothing.
            TextAreaDialog dialog = new TextAreaDialog(frame, value);
            String text = dialog.getText();
            dialog.dispose();
            // Without an editor the entered text is discarded.
            if (propertyEditor != null) {
                propertyEditor.setValue(text);
                textField.setValue(text);
            }
        });
        setLayout(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    @Override
    public Object getValue() {
        if (propertyEditor != null) {
            return propertyEditor.getValue();
        }
        return null;
    }

    @Override
    public void setValue(Object value) {
        if (propertyEditor != null) {
            propertyEditor.setValue(value);
        }
    }

    /**
     * A 200 by 200 modal dialog centred on the main window, or on the screen when no Frame was
     * found.
     */
    private final class TextAreaDialog extends JDialog {

        private JTextArea textArea;
        
        public TextAreaDialog(Frame mainWindow, String value) {
            super(mainWindow, true /* modal */);
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            textArea = new JTextArea(value);
            JScrollPane scrollPane = new JScrollPane(textArea);
            panel.add(scrollPane, BorderLayout.CENTER);
            getContentPane().add(panel, BorderLayout.CENTER);
            setSize(200, 200);
            setLocationRelativeTo(mainWindow);
            setVisible(true);
        }

        public String getText() {
            return textArea.getText();
        }
    }
}
