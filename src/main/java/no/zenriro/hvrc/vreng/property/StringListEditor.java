/*
 * Swing row editor for a StringList property: a label, a text field holding the property's text
 * form, and a button that runs a pluggable Chooser. Typed text is parsed and sent to the
 * PropertyEditorListener as a change request on Enter or on focus loss. A chosen list is written
 * into the field and requested the same way. The editor also listens to the property, so outside
 * changes rewrite the field on the event thread.
 */
package no.zenriro.hvrc.vreng.property;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.PropertyEditorUI;
import no.zenriro.hvrc.property.editor.PropertyLayout;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vred.ui.IconFactory;

/**
 * Editor for StringList set with button to open a list from a chooser.
 */
public class StringListEditor
    extends JPanel
    implements ActionListener, FocusListener, PropertyChangeListener, PropertyEditor
{
    private PropertyEditorListener listener;
    private final Property<StringList> property;
    private final Chooser chooser;

    private JLabel name;
    private JTextField text;
    private JButton openBtn;
    
    public StringListEditor(PropertyEditorListener aListener, Property<StringList> aProperty, Chooser aChooser)
    {
        listener = aListener;
        property = aProperty;
        chooser = aChooser;
        // Registered so that propertyChange refreshes the field when the property changes;
        // removeListeners undoes it.
        property.addWeakListener(this);
        
        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());
        text = PropertyEditorUI.createInput();
        text.addActionListener(this);
        text.addFocusListener(this);
        openBtn = new JButton(IconFactory.getIcon("open"));
        openBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        openBtn.addActionListener(this);
        
        // A read-only property disables both typing and the chooser, so no change request can
        // start from this editor.
        text.setEnabled(!property.isReadOnly());
        openBtn.setEnabled(!property.isReadOnly());
        
        updateTheUI();
        
        setLayout(new PropertyLayout());
        add(name, "name");
        add(text, "value");
        add(openBtn, "button");
    }
    
    public void removeListeners()
    {
        property.removeListener(StringListEditor.this);
    }
    
    public JComponent getEditorUI()
    {
        return this;
    }
    
    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == openBtn)
        {
            // The chooser runs on its own daemon thread so a blocking choice does not hold the
            // event thread, and the thread does not keep the JVM alive.
            Thread thread = new Thread()
            {
                public void run()
                {
                    final StringList newValue = chooser.choose(property);
                    // On a null result the field and the property are left unchanged.
                    if (newValue != null)
                    {
                        UIUtils.invokeInEDT(new Runnable()
                        {
                            public void run()
                            {
                                text.setText(newValue.toString());
                                // Rectangle(1, 2) sits at the origin, so this scrolls the field
                                // back to the start of the text.
                                text.scrollRectToVisible(new Rectangle(1,1+1));
                                updateProperty();
                            }
                        });
                    }
                 }
             };
             thread.setDaemon(true);
             thread.start();
        }
        else
        {
            // Any other source is the text field, fired by Enter.
            updateProperty();
        }
    }

    public void focusGained(FocusEvent event)
    {
    }

    public void focusLost(FocusEvent event)
    {
        updateProperty();
    }

    private void updateProperty()
    {
        StringList oldValue = property.get();
        // The current value goes along as the old value, and the listener decides whether to apply
        // the parsed new one.
        listener.requestPropertyChange(property, oldValue, getValueFromUI());
    }
    
    private Object getValueFromUI()
    {
        try
        {
            return property.getFromText(text.getText(), null);
        }
        catch (Exception e)
        {
            System.err.println("failed to parse Isotopes, resetting text " + property);
            text.setText(property.getAsElement(new XMLOut()).text);
            updateTheUI();
            throw new RuntimeException(e);
        }
    }
    
    protected void updateTheUI()
    {
        text.setText(property.getAsElement(new XMLOut()).text);
        text.scrollRectToVisible(new Rectangle(1,1+1));
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Swing components are only touched through invokeInEDT, whichever thread the change came
        // from.
        UIUtils.invokeInEDT(new Runnable()
        {
            public void run()
            {
                updateTheUI();
            }
        });
    }

    public interface Chooser
    {
        StringList choose(Property<StringList> property);
    }
}
