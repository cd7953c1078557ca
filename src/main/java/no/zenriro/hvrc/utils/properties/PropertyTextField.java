/*
 * Edits a property in a formatted text field whose format follows the type of the editor's
 * starting value, and pushes committed values into the shared property editor. Pressing Enter or
 * losing focus commits the text. A parse failure restores the text of the last valid value, and a
 * committed value equal to the editor's current one is not pushed again.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyEditor;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class PropertyTextField extends EditorComponent implements KeyListener, FocusListener
{

    private final JFormattedTextField textField;

    PropertyTextField(PropertyEditor propertyEditor)
    {
        super(propertyEditor);
        textField = new JFormattedTextField(propertyEditor.getValue());
        // With COMMIT, losing focus keeps unparsable text on screen; focusLost then runs
        // commitChange, whose parse failure resets that text.
        textField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        textField.setFont(getFont().deriveFont(Font.PLAIN, textField.getFont().getSize() - 1));
        textField.addKeyListener(this);
        textField.addFocusListener(this);
        highlightText();
        add(textField, BorderLayout.CENTER);
    }

    @Override
    public void setValue(Object data)
    {
        textField.setValue(data);
    }

    @Override
    public Object getValue()
    {
        return textField.getValue();
    }

    public JFormattedTextField getTextField()
    {
        return textField;
    }

    @Override
    public String getAsText()
    {
        // Returns the raw text, which may still hold an uncommitted or unparsable edit.
        return textField.getText();
    }

    // Listeners
    @Override
    public void keyReleased(KeyEvent ke)
    {
        if (ke.getKeyCode() == KeyEvent.VK_ENTER)
        {
            commitChange();
        }
    }

    @Override
    public void keyTyped(KeyEvent ke)
    {
    }

    @Override
    public void keyPressed(KeyEvent ke)
    {
    }

    @Override
    public void focusGained(FocusEvent fe)
    {
    }

    @Override
    public void focusLost(FocusEvent fe)
    {
        commitChange();
    }

    // Model
    private void commitChange()
    {
        try
        {
            textField.commitEdit();
            updateEditor();
        }
        catch (ParseException e)
        {
            // Revert invalid input
            textField.setText(textField.getValue().toString());
        }
    }

    private void updateEditor()
    {
        try
        {
            // Avoid possible infinite loop due to value comparison
            if (textField.getValue() != null && propertyEditor.getValue() != null)
            {
                if (textField.getValue().equals(propertyEditor.getValue()))
                {
                    return;
                }
            }

            // An IllegalArgumentException from the editor is swallowed, so the field can keep
            // showing a value the editor rejected.
            propertyEditor.setValue(textField.getValue());
        }
        catch (IllegalArgumentException iae)
        {
        }
    }

    private void highlightText()
    {
        // Placing the caret at 0 and moving it to the end selects all the text; for "2.5" the
        // selection runs from 0 to 3, so typing replaces it.
        textField.setCaretPosition(0);
        textField.moveCaretPosition(textField.getText().length());
    }
}
