/*
 * Keeps a JTextField and a String property in step in both directions. Text flows to the property
 * when the user presses Enter, when the field loses focus, and, if updateImmediately is set, on
 * every document edit. Each of these pushes goes through the PropertyEditorListener, which
 * defaults to SetDirectly. Property changes flow back through propListener, which refreshes the
 * text and the read-only state. setProperty can point the binding at another property or at null.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

public class JTextFieldStringBinding {

    private final PropertyEditorListener listener;

    private final JTextField txt;

    private Property<String> prop;

    /**
     * Kept in a field so the same instance can be unregistered from the old property in
     * setProperty.
     */
    private final PropertyChangeListener propListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            applyPropertyToTextField();
            PropertyOwnerUtils.applyReadOnly(prop, txt);
        }
    };

    public JTextFieldStringBinding(JTextField txt, Property<String> prop) {
        this(txt, prop, false);
    }

    public JTextFieldStringBinding(JTextField txt, Property<String> prop, boolean updateImmediately) {
        this(new SetDirectly(), txt, prop, updateImmediately);
    }

    public JTextFieldStringBinding(PropertyEditorListener listener, JTextField txt, Property<String> prop, boolean updateImmediately) {
        this.listener = listener;
        this.txt = txt;
        this.prop = prop;

        // The field is filled before any listener is attached, so this first setText does not push
        // the value straight back into the property.
        applyPropertyToTextField();
        PropertyOwnerUtils.applyReadOnly(prop, txt);

        txt.addActionListener(e -> applyTextFieldToProperty());
        txt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                applyTextFieldToProperty();
            }
        });
        if (updateImmediately) {
            txt.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    applyTextFieldToProperty();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    applyTextFieldToProperty();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    applyTextFieldToProperty();
                }
            });
        }
        if (prop != null) {
            prop.addWeakListener(propListener);
        }
    }

    private void applyTextFieldToProperty() {
        try {
            if (prop != null) {
                // The old value is read before the change is requested, so the editor listener
                // receives both the previous and the new text.
                Object oldVal = prop.get();
                String newVal = txt.getText();
                listener.requestPropertyChange(prop, oldVal, newVal);
            }
        } catch (NumberFormatException e) {
            txt.setText(prop.get());
        }
    }

    private void applyPropertyToTextField() {
        if (prop != null) {
            String newText = prop.get();
            // A null property value is shown as an empty field.
            if (newText == null) newText = "";
            // Writing only on a real difference keeps the caret in place. With updateImmediately
            // set, it also stops the document listener from sending the same text back to the
            // property.
            if (!newText.equals(txt.getText())) {
                txt.setText(newText);
            }
            PropertyOwnerUtils.applyReadOnly(prop, txt);
        } else {
            // With no property bound, the field is cleared and disabled.
            txt.setText("");
            txt.setEnabled(false);
        }
    }

    public void setProperty(Property<String> prop) {
        // Rebinding to the same property does nothing, so its listener is not added twice.
        if (this.prop == prop) return;
        if (this.prop != null) this.prop.removeListener(propListener);
        this.prop = prop;
        if (this.prop != null) this.prop.addWeakListener(propListener);
        applyPropertyToTextField();
    }
}
