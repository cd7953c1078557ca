/*
 * Builds a Swing "Mode" menu with one radio item for each choice of the tool property, followed by
 * an optional Local/World radio pair bound to a boolean property. setAccelerator binds a key
 * stroke to a tool's item. A key with no modifiers is shown on the item only as a hint and is
 * caught by a key listener on the 3D canvas, while a key with modifiers becomes the item's normal
 * Swing accelerator.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.ui.BooleanRadioItems;
import no.zenriro.hvrc.property.ui.ChoiceRadioMenuItems;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;

import org.jogamp.java3d.Canvas3D;

public class ToolMenu extends JMenu {
    private final ChoiceRadioMenuItems modeItems;
    private final Property<Tool> mode;

    public ToolMenu(Property<Boolean> local, Property<Tool> mode) {
        super(VREditorI18N.get("Mode"));
        this.mode = mode;

        modeItems = new ChoiceRadioMenuItems(mode);
        for (PropertyChoice choice: mode.getChoices())
            add(modeItems.getItem(choice));


        // The Local/World section and its separator are added only when a local property is
        // supplied.
        if (local != null) {
            addSeparator();
            BooleanRadioItems localItems =
                    new BooleanRadioItems(local, VREditorI18N.get("Local"), VREditorI18N.get("World"));
            add(localItems.trueItem);
            add(localItems.falseItem);
        }
    }

    public void setAccelerator(Tool tool, KeyStroke keyStroke, Canvas3D canvas3D) {
        // If the tool is not among the choices the lookup yields a null choice, and a null item
        // from getItem makes this method do nothing.
        final JRadioButtonMenuItem item = modeItems.getItem(getChoiceByValueType(mode.getChoices(), tool));
        if (item != null)
            if (keyStroke.getModifiers() == 0) {
                UIUtils.addShortcutOnly(item, keyStroke);
                // Each call adds another listener to the canvas; it clicks the item when the same
                // key code arrives with no modifiers held.
                canvas3D.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent event) {
                        super.keyPressed(event);
                        if (event.getKeyCode() == keyStroke.getKeyCode() &&
                                event.getModifiers() == 0)
                            item.doClick();
                    }
                });
            } else
                item.setAccelerator(keyStroke);
    }

    private PropertyChoice getChoiceByValueType(PropertyChoices choices, Object value) {
        // Choices are matched by reference, not by equals.
        for (PropertyChoice choice: choices)
            if (value == choice.value)
                return choice;

        return null;
    }

}
