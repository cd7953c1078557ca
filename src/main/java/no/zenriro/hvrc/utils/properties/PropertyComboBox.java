/*
 * Shows a property editor's tags in a drop-down list and writes each newly selected tag back to
 * that editor as text. The constructor fills the list from getTags and preselects the editor's
 * current text. After that, every change of selection, by the user or through setValue, becomes a
 * setAsText call on the shared editor, while getValue and getAsText read straight from the
 * selection.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditor;

import javax.swing.JComboBox;

public class PropertyComboBox extends EditorComponent
{

    private JComboBox comboBox;

    public PropertyComboBox(PropertyEditor propertyEditor)
    {
        super(propertyEditor);
        comboBox = new JComboBox<>(propertyEditor.getTags());
        comboBox.setSelectedItem(propertyEditor.getAsText());
        comboBox.setFont(getFont().deriveFont(Font.PLAIN, comboBox.getFont().getSize() - 1));
        comboBox.addItemListener(new PropertyItemListener());
        add(comboBox, BorderLayout.CENTER);
    }

    @Override
    public String getAsText()
    {
        return (String)comboBox.getSelectedItem();
    }

    @Override
    public Object getValue()
    {
        return comboBox.getSelectedItem();
    }

    @Override
    public void setValue(Object data)
    {
        // The list is not editable, so a value that is not among the tags leaves the selection,
        // and the editor, unchanged.
        comboBox.setSelectedItem(data);
    }

    // Model
    private void updateEditor(String tag)
    {
        try
        {
            propertyEditor.setAsText(tag);
        }
        catch (IllegalArgumentException ignore)
        {
            // Invalid input
        }
    }

    // Listener
    private class PropertyItemListener implements ItemListener
    {

        @Override
        public void itemStateChanged(ItemEvent ie)
        {
            // A change fires DESELECTED for the old item and SELECTED for the new one; reacting
            // only to the latter sends one setAsText per change.
            if (ie.getStateChange() == ItemEvent.SELECTED)
            {
                String tag = (String)comboBox.getSelectedItem();
                updateEditor(tag);
            }
        }
    }
}
