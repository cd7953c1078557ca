/*
 * Defines a CSG shield whose shape is given as XML text in a property and parsed with CsgIO each
 * time the CSG node is requested. Changing the text calls updateModel, so the displayed model
 * follows the new definition.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;

@I18N
public class StringCsgShield extends CsgShield
{

    public final Property<String> definition;

    public StringCsgShield()
    {
        this.definition = addObjectProperty("Definition", DEFAULT_DEFINITION);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        final Object source = evt.getSource();
        if (source == definition)
            updateModel();
    }

    @Override
    public CsgNode getCsgNode()
    {
        return CsgIO.fromXml(definition.get());
    }
}
