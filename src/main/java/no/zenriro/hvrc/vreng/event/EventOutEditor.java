/*
 * Property-editor panel for an EventOut property, showing a name label, the current method name
 * and a button. Clicking the button or the value label opens an EventOutChooser seeded with the
 * current value. A non-null choice is written to the property, shown, and reported to the
 * PropertyEditorListener with the old and new values. The panel also listens to the property, so
 * outside changes refresh the label until removeListeners is called.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.application.Application;

public class EventOutEditor extends JPanel implements PropertyChangeListener, PropertyEditor {
   private final Property property;
   private JLabel name;
   private JLabel value;
   private JButton btn;
   
   public EventOutEditor(final PropertyEditorListener listener, final Application application, final Property property) {
      this.property = property;
      // Registered weakly.
      property.addWeakListener(this);
      name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
      value = new JLabel();
      value.setEnabled(!property.isReadOnly());
      updateTheUI();
      btn = new JButton(IconFactory.getIcon("open"));
      btn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      MouseAdapter listener2 = new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent evt) {
            // Without an application no chooser can be built, so clicks do nothing.
            if (application == null)
               return;
            EventOut oldValue = (EventOut) property.get();
            EventOutChooser chooser = new EventOutChooser(application);
            if (chooser.selectEventOut(oldValue)) {
               EventOut newValue = chooser.getSelected();
               // The "do nothing" choice is a no-target EventOut, not null, so it is stored like
               // any other choice.
               if (newValue != null) {
                  // The property is set before the listener is told, so listeners see the new
                  // value already in place.
                  property.set(newValue);
                  updateTheUI();
                  listener.requestPropertyChange(property, oldValue, newValue);
               }
            }
         }
      };
      btn.addMouseListener(listener2);
      value.addMouseListener(listener2);
      setLayout(new PropertyLayout());
      add(name, "name");
      add(value, "value");
      add(btn, "button");
   }
   
   @Override
   public void removeListeners() {
      property.removeListener(this);
   }
   
   @Override
   public JComponent getEditorUI() {
      return this;
   }
   
   protected Object getValueFromUI() {
      return property.get();
   }
   
   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      updateTheUI();
   }
   
   protected void updateTheUI() {
      // Defers the update to the Swing event thread and reads the property when it runs, not when
      // the change fired; a null value shows the localized "none".
      UIUtils.invokeInEDT(new Runnable() {
         @Override
         public void run() {
            EventOut nick = (EventOut) property.get();
            if (nick != null)
               value.setText(nick.methodName);
            else
               value.setText(EventI18N.get("none"));
         }
      });
   }
}
