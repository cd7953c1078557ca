/*
 * Property editor for float[] values that paints itself and supplies a FloatArrayPropertyComponent
 * bound to this editor as its custom editor.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

/**
 * Float array property editor.
 */
public class FloatArrayPropertyEditor extends PropertyEditorSupport {

    @Override
    public Component getCustomEditor() {
        return new FloatArrayPropertyComponent(this);
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public boolean isPaintable() {
        return true;
    }
}
