/*
 * Shows a KeyCode property as a label plus a combo box of all values from KeyCode.getAll, and
 * forwards the user's choice to a PropertyEditorListener instead of setting the property itself.
 * Selection and focus loss both call updateProperty, which asks for a change only when the chosen
 * item is not the current value. Property change events copy the value and read-only state back
 * into the combo box on the event thread. The constructor calls propertyChange once, so the box
 * starts on the current value.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.type.KeyCode;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class KeyCodeEditor extends EditorPanel implements ActionListener, FocusListener, PropertyChangeListener,
    PropertyEditor {

  /**
   * Static, so one renderer instance serves the combo boxes of every KeyCodeEditor.
   */
  private static MyListCellRenderer listCellRenderer = new MyListCellRenderer();

  private final PropertyEditorListener listener;
  private final Property property;

  private JLabel name;
  JComboBox value;

  @SuppressWarnings("unchecked")
  public KeyCodeEditor(final PropertyEditorListener listener, final Property property) {
    this.listener = listener;
    this.property = property;
    property.addWeakListener(this);

    this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

    KeyCode[] items = KeyCode.getAll();

    DefaultComboBoxModel model = new DefaultComboBoxModel(items);

    this.value = new JComboBox();
    this.value.setRenderer(listCellRenderer);
    this.value.addFocusListener(this);
    this.value.addActionListener(this);
    // The model is set before the initial propertyChange call below, which selects the property's
    // current value in it.
    this.value.setModel(model);

    // initialisere verdier...
    propertyChange(null);

    setLayout(new PropertyLayout());
    add(this.name);
    add(this.value);
  }

  @Override
  public void removeListeners() {
    property.removeListener(this);
  }

  public JComponent getEditorUI() {
    return this;
  }

  public void actionPerformed(final ActionEvent event) {
    updateProperty();
  }

  public void focusGained(FocusEvent event) {
  }

  public void focusLost(FocusEvent event) {
    updateProperty();
  }

  private void updateProperty() {
    Object oldValue = this.property.get();
    Object newValue = this.value.getSelectedItem();
    // Compares by reference, so a choice counts as unchanged only when it is the same object the
    // property holds. When propertyChange selects the current value, any action the box fires
    // therefore requests nothing.
    if (oldValue != newValue) {
      this.listener.requestPropertyChange(this.property, oldValue, newValue);
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    UIUtils.invokeInEDT(new Runnable() {
      public void run() {
        value.getModel().setSelectedItem(property.get());
        value.setEnabled(!property.isReadOnly());
      }
    });
  }

  /**
   * For slik at "none" tekst vises for null verdien og ellers toString() for vanlig bruk.
   */
  static class MyListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value == null) {
        setText(PropertyI18N.get("none"));
      } else {
        setText(value.toString());
      }
      return this;
    }

  }

}
