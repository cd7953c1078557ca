package no.zenriro.hvrc.property.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyI18N;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Component for editing a Color property bean.
 */
public class ColorLabel extends JLabel {

    private final PropertyEditorListener editorListener;
    private final Property<Color> property;

    public ColorLabel(PropertyEditorListener editorListener, final Property<Color> property) {
        this.editorListener = editorListener;
        this.property = property;
        // The property keeps this listener only weakly; the label holds it strongly in the field.
        property.addWeakListener(propertyListener);
        JTextField tmp = new JTextField();
        setOpaque(true);
        setBackground(property.get());
        setPreferredSize(tmp.getPreferredSize());
        setBorder(tmp.getBorder());
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (!property.isReadOnly()) {
                    // Read-only properties ignore clicks, so no chooser opens.
                    showColorChooser();
                }
            }
        });
        setEnabled(!property.isReadOnly());
        setBackground(property.get());
    }

    /**
     * Call when the label is discarded so the property stops notifying it.
     */
    public void removeListeners() {
        property.removeListener(propertyListener);
    }

    /**
     * The field initializer has already run when the constructor registers it. Updates are passed
     * to UIUtils.invokeInEDT before touching the component.
     */
    PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            UIUtils.invokeInEDT(new Runnable() {
                public void run() {
                    setBackground(property.get());
                    setEnabled(!property.isReadOnly());
                }
            });
        }
    };

    public void showColorChooser() {
        Color oldColor = property.get();
        Color newColor = JColorChooser.showDialog(ColorLabel.this, PropertyI18N.get("Choose_Color"), oldColor);
        // A cancelled dialog returns null and leaves the property untouched.
        if (newColor != null) {
            editorListener.requestPropertyChange(property, oldColor, newColor);
            // Shows the new colour at once instead of waiting for the property to report the
            // change.
            setBackground(newColor);
        }
    }

}
