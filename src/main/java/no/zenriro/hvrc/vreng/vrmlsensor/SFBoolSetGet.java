/*
 * Adapts a VRML SFBool field to the SetGet interface, reporting Boolean as its type and passing
 * values straight to and from the wrapped field.
 */
package no.zenriro.hvrc.vreng.vrmlsensor;

import no.zenriro.hvrc.property.SetGet;

import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;

public class SFBoolSetGet implements SetGet
{
    public final SFBool field;

    public SFBoolSetGet(SFBool field)
    {
        this.field = field;
    }

    public Class getType()
    {
        return Boolean.class;
    }

    public void set(Object value)
    {
        field.setValue((Boolean) value);
    }

    public Object get()
    {
        return field.getValue();
    }
}
