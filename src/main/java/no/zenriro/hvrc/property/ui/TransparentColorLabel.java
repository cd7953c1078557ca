/*
 * Displays a Color property as a label filled with that color over whatever its CheckeredLabel
 * base paints, and lets the user edit the color by clicking. A click on a writable property opens
 * a modal color chooser limited to its RGB and HSV panels, with a preview of the color being
 * picked. Only a confirmed choice is passed to the PropertyEditorListener, as a change from the
 * color held when the dialog opened. Property changes repaint the label and update its enabled
 * state.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.CheckeredLabel;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class TransparentColorLabel extends CheckeredLabel {

    private final PropertyEditorListener editorListener;

    private final Property<Color> property;

    PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The label is enabled only while the property is writable.
            UIUtils.invokeInEDT(() -> setEnabled(!property.isReadOnly()));
            repaint();
        }
    };

    public TransparentColorLabel(PropertyEditorListener editorListener, Property<Color> property) {
        this.editorListener = editorListener;
        this.property = property;
        property.addWeakListener(propertyListener);
        // A text field that is never shown supplies the preferred size and border, so the label
        // matches text-field editors in the same form.
        final JTextField btn = new JTextField();
        setOpaque(false);
        setPreferredSize(btn.getPreferredSize());
        setBorder(btn.getBorder());
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Clicks open the chooser only while the property is writable.
                if (!property.isReadOnly()) {
                    showColorChooser();
                }
            }
        });
        this.setEnabled(!property.isReadOnly());
    }

    public void removeListeners() {
        this.property.removeListener(this.propertyListener);
    }

    public void showColorChooser() {
        Color original = this.property.get();

        JColorChooser colorChooser = new JColorChooser(original);
        colorChooser.setPreviewPanel(new CheckeredLabel() {
            // Starts from the property's current color and then follows the chooser's selection
            // model.
            Color previewColor = property.get();

            {
                setPreferredSize(new Dimension(300, 50));
                colorChooser.getSelectionModel().addChangeListener(e -> previewColor = ((ColorSelectionModel) e.getSource()).getSelectedColor());
            }

            @Override
            public void paintComponent(Graphics g1) {
                super.paintComponent(g1);
                Graphics2D g = (Graphics2D) g1;
                g.setPaint(previewColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        });
        for (AbstractColorChooserPanel panel : colorChooser.getChooserPanels()) {
            // Every chooser panel whose display name is not RGB or HSV is removed.
            if (!Arrays.asList("RGB", "HSV").contains(panel.getDisplayName())) {
                colorChooser.removeChooserPanel(panel);
            }
        }

        // Holds the result outside the lambda; it stays null unless OK is pressed.
        AtomicReference<Color> chosenColor = new AtomicReference<>(null);

        JDialog dialog = JColorChooser.createDialog(null,
                "Title",
                true,
                colorChooser,
                evt -> chosenColor.set(colorChooser.getColor()),
                null);
        // The dialog is modal, so this call returns only after it closes.
        dialog.setVisible(true);

        Color newColor = chosenColor.get();
        // Cancelling or closing the dialog leaves null, so no change is requested.
        if (newColor != null) {
            editorListener.requestPropertyChange(this.property, original, newColor);
        }
    }


    @Override
    public void paintComponent(Graphics g1) {
        super.paintComponent(g1);
        Graphics2D g = (Graphics2D) g1;
        g.setPaint(this.property.get());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
