/*
 * Edits a RelativePath property as a text row with a chooser button, and accepts dropped files or
 * RelativePath objects. Pressing ENTER, losing focus, or picking a path in the chooser goes
 * through updateProperty. That method parses the text and asks the PropertyEditorListener to apply
 * the change; the property is never set directly here. Changes to the property come back through
 * propertyChange, which rewrites the text on the Swing event thread. A drop only fills the text
 * field, so the value changes on the next ENTER or focus loss.
 */
package no.zenriro.hvrc.vreng.property;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vred.ui.pathtree.PathChooser;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

/**
 * UI for changing the value of a RelativePath property.<br>
 * Featuring:<ul>
 * <li>Text field with the current path. Modify it and press ENTER to update the property value.</li>
 * <li>Button for opening a path chooser.</li>
 * <li>Dropping a file or a RelativePath onto the field.</li>
 * </ul>
 */
public class RelativePathEditor extends JPanel implements ActionListener, FocusListener, PropertyChangeListener,
        PropertyEditor {
    private PropertyEditorListener listener;
    private final Editor editor;
    private final Property property;
    private JLabel name;
    private JTextField text;
    private JButton openBtn;
    /**
     * The text field's own handler, captured in the constructor before it is replaced. Copying,
     * and any transfer that yields no path, fall back to it. It is read only when a transfer
     * happens, which is after the constructor has assigned it.
     */
    private final TransferHandler originalTransferHandler;
    /**
     * Installed on both the panel and the text field. A transfer that yields a RelativePath is
     * taken here, and everything else is delegated to the original handler.
     */
    private final TransferHandler fileAndPathTransferHandler = new TransferHandler() {
        @Override
        public void exportToClipboard(JComponent comp, Clipboard clip,
                int action) throws IllegalStateException {
            originalTransferHandler.exportToClipboard(comp, clip, action);
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // Probing reads the transfer data itself. A failure while reading is caught and
            // counted as no path, so the original handler decides.
            RelativePath path = getPathFromTransferHandler(support);
            if (path != null) {
                return true;
            }
            return originalTransferHandler.canImport(support);
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            RelativePath path = getPathFromTransferHandler(support);
            if (path == null) {
                return originalTransferHandler.importData(support);
            }
            // Only the text changes here; the property is updated later by ENTER or focus loss
            // through updateProperty.
            text.setText(path.toString());
            return true;
        }

        @SuppressWarnings("unchecked")
        private RelativePath getPathFromTransferHandler(final TransferHandler.TransferSupport support) {
            if (editor == null) {
                return null;
            }
            try {
                final Transferable tf = support.getTransferable();
                if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<File> files = (List<File>) tf.getTransferData(DataFlavor.javaFileListFlavor);
                    if (files.size() > 0) {
                        File file = files.get(0);
                        return editor.getWorld().getProject().toRelativePath(file, FileType.fromFile(file));
                    }
                }
                // An empty file list falls through to this check for a RelativePath flavor.
                if (!support.isDataFlavorSupported(RelativePath.getFlavor())) {
                    return null;
                }
                Object object = tf.getTransferData(RelativePath.getFlavor());
                if (object instanceof RelativePath) {
                    return (RelativePath) object;
                }
                return null;
            } catch (final Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    public RelativePathEditor(final PropertyEditorListener listener, final Editor editor, final Property property) {
        this.listener = listener;
        this.editor = editor;
        this.property = property;

        // Registered weakly; removeListeners undoes the registration.
        property.addWeakListener(this);

        setTransferHandler(fileAndPathTransferHandler);

        this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        this.text = PropertyEditorUI.createInput();

        text.addActionListener(this);
        text.addFocusListener(this);

        openBtn = new JButton(IconFactory.getIcon("open"));
        openBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        openBtn.addActionListener(this);
        // The chooser needs the editor, so without one the button is disabled.
        openBtn.setEnabled(editor != null);

        text.setEnabled(!property.isReadOnly());

        // Fills the text from the property before the field's transfer handler is swapped.
        updateTheUI();
        text.setDropMode(DropMode.USE_SELECTION);
        // Must be read before the next line replaces the handler; otherwise the fallback would
        // point back at the new handler.
        originalTransferHandler = text.getTransferHandler();
        text.setTransferHandler(fileAndPathTransferHandler);

        setLayout(new PropertyLayout());
        add(name, "name");
        add(text, "value");
        add(openBtn, "button");
    }

    @Override
    public void removeListeners() {
        property.removeListener(this);
    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The open button runs PathChooser.choosePath on a separate daemon thread, which returns
        // the chosen path or null. The result is applied back on the event thread. Any other
        // source, here ENTER in the text field, updates immediately.
        if (e.getSource() == openBtn) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    RelativePath path = (RelativePath) property.get();
                    path = PathChooser.choosePath(editor, path);
                    if (path != null) {
                        final RelativePath chosen = path;
                        UIUtils.invokeInEDT(new Runnable() {
                            @Override
                            public void run() {
                                text.setText(chosen.getRelativePath());
                                // A 1 by 2 rectangle at the origin scrolls the field to its start,
                                // so the beginning of a long path is shown.
                                text.scrollRectToVisible(new Rectangle(1, 2));
                                updateProperty();
                            }
                        });
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        } else {
            updateProperty();
        }
    }

    @Override
    public void focusGained(FocusEvent e) {}

    @Override
    public void focusLost(FocusEvent e) {
        updateProperty();
    }

    /**
     * Sends the old value and the parsed new value even when they are equal; the listener decides
     * what to apply. If parsing fails, getValueFromUI throws before any request is made.
     */
    private void updateProperty() {
        listener.requestPropertyChange(property, property.get(), getValueFromUI());
    }

    /**
     * Parses the text through property.getFromText. On failure the text is reset to the property's
     * current value, and the error is rethrown as a RuntimeException so the calling event handler
     * stops.
     */
    private Object getValueFromUI() {
        try {
            return property.getFromText(text.getText(), null);
        } catch (Exception e) {
            System.err.println("failed to parse RelativePath, resetting text " + property);
            text.setText(property.getAsElement(new XMLOut()).text);
            updateTheUI();
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the property's value as the text of its XML element, which for RelativePathType is the
     * relative path string.
     */
    protected void updateTheUI() {
        text.setText(property.getAsElement(new XMLOut()).text);
        text.scrollRectToVisible(new Rectangle(1, 2));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        UIUtils.invokeInEDT(new Runnable() {
            @Override
            public void run() {
                updateTheUI();
            }
        });
    }

}
