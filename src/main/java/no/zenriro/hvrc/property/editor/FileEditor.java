/*
 * Edits a File property through a text field and a "..." button that opens a file chooser. Both
 * paths end in updateProperty, which parses the field text and asks the PropertyEditorListener to
 * change the property if the parsed value differs. Enter, focus loss and picking a file all
 * trigger that check. The field is filled from the property's XML element text, both initially and
 * on every property change event, so the shown path follows edits made elsewhere. When the text
 * cannot be parsed, the field is reset to the property's current text and the error is rethrown.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * PropertyEditor som brukes til å endre på File property.
 */

public class FileEditor extends EditorPanel implements ActionListener, FocusListener, PropertyChangeListener,
    PropertyEditor {

  /**
   * Kan sette property til å være enten File (default) eller directory.
   */
  public enum Mode {
    /**
     * Read from the property's user data under the Mode.class key. Only DIRECTORY switches the
     * chooser to directories; any other value, or none, picks files.
     */
    FILE, DIRECTORY
  };

  private final PropertyEditorListener listener;
  private final Property<File> property;

  private JLabel name;
  private JTextField text;
  private JButton openBtn;

  public FileEditor(final PropertyEditorListener listener, final Property<File> property) {
    this.listener = listener;
    this.property = property;
    this.property.addWeakListener(this);

    this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
    this.text = PropertyEditorUI.createInput();
    this.text.addActionListener(this);
    this.text.addFocusListener(this);

    openBtn = new JButton("...");
    openBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    openBtn.addActionListener(this);

    this.text.setEnabled(!property.isReadOnly());

    updateTheUI();

    setLayout(new PropertyLayout());
    add(this.name, "name");
    add(this.text, "value");
    add(this.openBtn, "button");
  }

  @Override
  public void removeListeners() {
    property.removeListener(this);
  }

  public JComponent getEditorUI() {
    return this;
  }

  public void actionPerformed(final ActionEvent event) {
    // The button and the text field share this listener, so the event source tells a chooser
    // request apart from Enter pressed in the field.
    if (event.getSource() == this.openBtn) {
      Component component = SwingUtilities.getRoot(this);
      File currentFile = property.get();
      // The chooser starts in the current file's folder; with no current file, both the folder and
      // the file are passed as null.
      File currentFolder = currentFile != null ? currentFile.getParentFile() : null;
      FileFilter filter = null;
      Object object = property.getUserData(FileFilter.class);
      if (object instanceof FileFilter) {
        filter = (FileFilter) object;
      }
      // With the constant on the left, a missing Mode entry simply compares false.
      boolean selectDirectories = Mode.DIRECTORY == property.getUserData(Mode.class);
      File file = FileFactory.getSourceFile(component, PropertyI18N.get("Select_File"), currentFolder, currentFile,
          filter, selectDirectories);
      // A null result, as when the chooser is cancelled, leaves both the text and the property
      // untouched.
      if (file != null) {
        text.setText(file.getPath());
        // A 1x2 rectangle at the origin scrolls the field back to its start, so the beginning of a
        // long path stays visible.
        text.scrollRectToVisible(new Rectangle(1, 2));
        updateProperty();
      }
    } else {
      updateProperty();
    }
  }

  public void focusGained(FocusEvent event) {
  }

  public void focusLost(FocusEvent event) {
    updateProperty();
  }

  private void updateProperty() {
    Object oldValue = property.get();
    Object newValue = getValueFromUI();
    // Objects.equals treats two nulls as equal, so an empty field for an already empty property
    // requests nothing.
    if (!Objects.equals(oldValue, newValue)) {
      this.listener.requestPropertyChange(this.property, oldValue, newValue);
    }
  }

  private Object getValueFromUI() {
    try {
      // Parsed with the property's own text conversion, with null as the second argument.
      return property.getFromText(text.getText(), null);
    } catch (Exception e) {
      System.err.println("failed to parse File, resetting text " + property);
      text.setText(property.getAsElement(new XMLOut()).text);
      updateTheUI();
      // Rethrowing aborts updateProperty, so unparseable text never reaches the listener as a
      // change request.
      throw new RuntimeException(e);
    }
  }

  protected void updateTheUI() {
    text.setText(property.getAsElement(new XMLOut()).text);
    text.scrollRectToVisible(new Rectangle(1, 2));
  }

  public void propertyChange(PropertyChangeEvent event) {
    UIUtils.invokeInEDT(() -> updateTheUI());
  }

}
