/*
 * Generic text editor for any property. It shows the property's text form, taken from its XML
 * element, in a StringEditor and parses typed text back with getFromText. The parsed value is sent
 * to the listener's requestPropertyChange, not written directly. StringEditor calls back through
 * the User methods for its label, input field, text, read-only flag and setter. Property changes
 * refresh the text and enabled state later on the event dispatch thread.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class DefaultPropertyEditor extends EditorPanel implements StringEditor.User, PropertyEditor {

  private PropertyEditorListener listener;
  private Property property;

  StringEditor stringEditor;

  /**
   * React to a change in the property.
   */
  private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent e) {
      // invokeLater defers the update even when already on the event dispatch thread.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          stringEditor.setValue(property.getAsElement(new XMLOut()).text);
          stringEditor.setEnabled(!property.isReadOnly());
        }
      });
    }

  };

  /**
   * Create a property editor with this property as content.
   */
  public DefaultPropertyEditor(PropertyEditorListener listener, Property property) {
    this.listener = listener;
    this.property = property;
    property.addWeakListener(propertyListener);
    stringEditor = new StringEditor(this);
    stringEditor.setEnabled(!property.isReadOnly());
    setLayout(new BorderLayout());
    add(stringEditor, BorderLayout.CENTER);
  }

  public void removeListeners() {
    property.removeListener(propertyListener);
  }

  public JComponent getEditorUI() {
    return this;
  }

  public JLabel createLabel() {
    return PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
  }

  public JTextField createInput() {
    return PropertyEditorUI.createInput();
  }

  /**
   * To set the user must notify the listener.
   */
  public void set(String text) throws Exception {
    Object oldValue = property.get();
    Object newValue = property.getFromText(text, null);
    listener.requestPropertyChange(property, oldValue, newValue);
  }

  /**
   * The same XML text form that the property listener shows in the StringEditor.
   */
  public String get() {
    return property.getAsElement(new XMLOut()).text;
  }

  public boolean isReadOnly() {
    return property.isReadOnly();
  }
}
