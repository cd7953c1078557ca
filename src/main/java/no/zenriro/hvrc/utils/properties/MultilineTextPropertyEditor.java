/*
 * Property editor for multi-line strings that paints itself and supplies a
 * MultilineTextPropertyComponent as its custom editor. The second constructor passes a source
 * object on to PropertyEditorSupport for its events.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class MultilineTextPropertyEditor extends PropertyEditorSupport {

    public MultilineTextPropertyEditor() {
    }

    public MultilineTextPropertyEditor(Object source) {
        super(source);
    }

    @Override
    public Component getCustomEditor() {
        return new MultilineTextPropertyComponent(this);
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
