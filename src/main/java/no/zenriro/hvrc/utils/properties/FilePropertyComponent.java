/*
 * Shows a property's file as a label holding its canonical path, beside a "..." button. Pressing
 * the button asks FileFactory.getSourceFile for a file, stores it both in this component and in
 * the property editor, and then refreshes the label from the editor value. getValue reads the
 * field, which only the button sets, so it stays null until a file is picked.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyEditor;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.util.SafeBundle;

public class FilePropertyComponent extends EditorComponent {

    /** Resources */
    private final static SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/utils/utils");

    private JLabel label;
    private File file;
    
    public FilePropertyComponent(PropertyEditor propertyEditor) {
        super(propertyEditor);
        this.label = new JLabel();
        label.setFont(label.getFont().deriveFont(Font.PLAIN , label.getFont().getSize() - 1));
        updateLabel();
        JButton button = new JButton("...");
        button.setToolTipText(BUNDLE.getString("Select_File"));
        button.setMargin(new Insets(0, 0, 0, 0));
        // The owning window is passed on only when it is a Frame; otherwise FileFactory receives
        // null.
        button.addActionListener((ActionEvent e) -> {
            Frame frame = null;
            Window window = SwingUtilities.getWindowAncestor(FilePropertyComponent.this);
            if (window instanceof Frame) {
                frame = (Frame)window;
            }
            File f = FileFactory.getSourceFile(frame, null, null, null);
            // A null result or a missing editor leaves the field, the editor and the label
            // untouched.
            if (f != null && propertyEditor != null) {
                file = new File(f.getPath());
                propertyEditor.setValue(file);
                updateLabel();
            }
        });
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }
    
    @Override
    public Object getValue() {
        return file;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof File) {
        }
    }
    
    private void updateLabel() {
        // The label keeps its old text when the editor value is not a File or its canonical path
        // cannot be resolved; in that case the IOException is only logged.
        if (propertyEditor != null && propertyEditor.getValue() instanceof File) {
            try {
                String path = ((File)propertyEditor.getValue()).getCanonicalPath();
                label.setText(path);
                label.setToolTipText(path);
            } catch (IOException ex) {
                Logger.getLogger(FilePropertyComponent.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
