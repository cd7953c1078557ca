/*
 * Property editor for File values that paints itself and supplies a FilePropertyComponent bound to
 * this editor as its custom editor.
 */
package no.zenriro.hvrc.utils.properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class FilePropertyEditor extends PropertyEditorSupport {
    

    @Override
    public Component getCustomEditor() {
        return new FilePropertyComponent(this);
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
