/*
 * Builds a one-column panel with an editor row for each property of the owner whose showInEditor
 * flag is set, each row stretched to the panel width. Edits are routed through a
 * PropertyEditorListener, with SetDirectly as the default.
 */
package no.zenriro.hvrc.property.ui;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.SetDirectly;

public class PropertyOwnerPanel extends JPanel {

    public PropertyOwnerPanel(PropertyOwner owner) {
        this(new SetDirectly(), owner);
    }

    public PropertyOwnerPanel(Runnable callback, PropertyOwner owner) {
        // The callback runs after each committed change but not after adjust requests; it may be
        // null.
        this(new PropertyEditorListener() {
            @Override
            public void requestPropertyChange(Property property, Object oldVal, Object newVal) {
                property.set(newVal);
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void requestPropertyAdjust(Property property, Object oldVal, Object newVal) {
                property.set(newVal);
            }

        }, owner);
    }

    public PropertyOwnerPanel(PropertyEditorListener listener, PropertyOwner owner) {
        setLayout(new MigLayout("", "[grow]", ""));

        for (Property p : owner) {
            if (p.showInEditor) {
                add(p.createEditor(listener).getEditorUI(), "growx, wrap");
            }
        }
    }

}
