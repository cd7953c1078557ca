/*
 * Shows one enum-typed property as a label plus a combo box listing every constant of the
 * property's type, and sends the user's picks to a PropertyEditorListener instead of setting the
 * property itself. Selection, focus loss and mouse-wheel steps all lead to updateProperty, which
 * asks for a change only when the chosen constant differs from the current value. In the other
 * direction, propertyChange copies the property's value and read-only state back into the combo
 * box on the event thread, so the editor follows changes made elsewhere.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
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
import no.zenriro.hvrc.utils.swing.UIUtils;

public class EnumEditor extends EditorPanel implements PropertyChangeListener, PropertyEditor {

  /**
   * Renders a null item as the localized "none" text and any other item by its toString.
   */
  private MyListCellRenderer listCellRenderer = new MyListCellRenderer();

  private final PropertyEditorListener listener;
  private Property property;

  private JLabel name;
  JComboBox value;

  @SuppressWarnings("unchecked")
  public EnumEditor(final PropertyEditorListener listener, final Property property) {
    this.listener = listener;
    this.property = property;
    // Registered before the first propertyChange call, so later changes to the property refresh
    // the combo box.
    property.addWeakListener(this);

    Listener valueListener = new Listener();

    this.name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

    Object[] items = property.getType().getEnumConstants();

    DefaultComboBoxModel model = new DefaultComboBoxModel(items);

    this.value = new JComboBox();
    this.value.setRenderer(listCellRenderer);
    this.value.addFocusListener(valueListener);
    this.value.addActionListener(valueListener);
    this.value.addMouseWheelListener(valueListener);
    // The model has to be in place before the propertyChange(null) call below, because that call
    // selects the property's current value in it.
    this.value.setModel(model);

    // initialisere verdier...
    propertyChange(null);

    setLayout(new PropertyLayout());
    add(this.name);
    add(this.value);
  }

  /**
   * Passing the same instance does nothing; otherwise the old property's registration is dropped
   * so its changes stop reaching this editor, and the new value is shown at once.
   */
  public void setProperty(Property property) {
    if (this.property != property) {
      this.property.removeListener(this);
      this.property = property;
      property.addWeakListener(this);
      propertyChange(null);
    }
  }

  @Override
  public void removeListeners() {
    property.removeListener(this);
  }

  public JComponent getEditorUI() {
    return this;
  }

  private void updateProperty() {
    Object oldValue = property.get();
    Object newValue = value.getSelectedItem();
    // Reference comparison is enough here because enum constants are singletons. When
    // propertyChange selects the current value, any action the combo box fires finds both sides
    // equal and requests nothing.
    if (oldValue != newValue) {
      listener.requestPropertyChange(this.property, oldValue, newValue);
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    // Wrapped in UIUtils.invokeInEDT so the Swing updates run on the event dispatch thread,
    // whatever thread the change event comes from.
    UIUtils.invokeInEDT(new Runnable() {
      public void run() {
        value.getModel().setSelectedItem(property.get());
        value.setEnabled(!property.isReadOnly());
      }
    });
  }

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

  class Listener implements ActionListener, FocusListener, MouseWheelListener {

    public void actionPerformed(final ActionEvent event) {
      updateProperty();
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
      updateProperty();
    }

    public void mouseWheelMoved(MouseWheelEvent event) {
      // Example: selected index 2 with rotation +1 gives 3, and a negative rotation moves up. An
      // index outside 0 to count-1, such as -1 at the first item, or a disabled box leaves the
      // selection unchanged; a change made here fires the action listener, which then calls
      // updateProperty.
      int idx = value.getSelectedIndex() + event.getWheelRotation();
      if (value.isEnabled() && idx >= 0 && idx < value.getItemCount()) {
        value.setSelectedIndex(idx);
      }
    }

  }
}
