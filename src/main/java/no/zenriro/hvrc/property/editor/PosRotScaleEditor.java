/*
 * Edits a PosRotScale property as a collapsible group of three Vec3 sub-properties: translation,
 * Euler angles and scale. A Proxy owner mirrors the outer value into the three sub-properties, and
 * each sub-property gets its own editor. Any change to a sub-property is reassembled into a new
 * PosRotScale and sent as a change request for the outer property. Outer change events re-run the
 * mirroring, with a flag keeping that copy from echoing back as a request.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.PosRotScale;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.utils.swing.collapse.HasCollapsableChildren;

public class PosRotScaleEditor extends CollapsablePanes implements PropertyChangeListener, PropertyEditor, HasCollapsableChildren {

    private PropertyEditorListener listener;
    private final Property<PosRotScale> property;
    private Proxy proxy = new Proxy();
    private final CollapsablePane collapsablePane;

    public PosRotScaleEditor(PropertyEditorListener listener, Property<PosRotScale> property) {
        this.listener = listener;
        this.property = property;
        property.addWeakListener(this);

        CollapsableHeader collapsableHeader = new CollapsableHeader(property.getDisplayName());
        collapsableHeader.setOpaque(false);

        CollapsablePanes content = new CollapsablePanes();
        content.setLayout(new MigLayout("insets 0 0 0 0", "[100%]", ""));
        content.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        // The proxy is filled before the sub-editors are built, so they start from the current
        // value.
        proxy.update();

        for (Property p : proxy) {
            PropertyEditor roundEditor = p.createEditor(new SetDirectly());

            JComponent editorUI = roundEditor.getEditorUI();
            content.add(editorUI, "growx, wrap 0");
        }

        collapsablePane = new CollapsablePane(collapsableHeader, content, true);

        setLayout(new BorderLayout());
        add(collapsablePane, BorderLayout.CENTER);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        proxy.update();
    }

    @Override
    public JComponent getEditorUI() {
        return this;
    }

    @Override
    public void removeListeners() {
        property.removeListener(this);
    }

    @I18N
    public class Proxy extends DefaultPropertyOwner {

        public final Property<Vec3> localTranslation = addObjectProperty("LocalTranslation", new Vec3());
        public final Property<Vec3> localEuler = addObjectProperty("LocalEuler", new Vec3());
        public final Property<Vec3> scale = addObjectProperty("Scale", new Vec3(1.0F, 1.0F, 1.0F));

        /**
         * True only while update copies the outer value in, so ownerPropertyChange ignores the
         * sub-property events that copy causes.
         */
        boolean updating = false;

        protected void ownerPropertyChange(PropertyChangeEvent event) {
            if (!updating) {
                PosRotScale old = property.get();
                // A fresh PosRotScale is built from all three sub-values each time, so editing one
                // vector still produces a whole new value, sent alongside the current one as old
                // value.
                PosRotScale posRotScale = new PosRotScale();
                posRotScale.set(localTranslation.get(), localEuler.get(), scale.get());

                listener.requestPropertyChange(property, old, posRotScale);
            }
        }

        void update() {
            updating = true;

            PosRotScale p = property.get();
            proxy.localTranslation.set(p.translation);
            proxy.localEuler.set(p.eulerDeg);
            proxy.scale.set(p.scale);

            updating = false;

            // The enabled state is set on the event thread because update also runs from property
            // events.
            UIUtils.invokeInEDT(()->{
                PosRotScaleEditor.this.setEnabled(!property.isReadOnly());
            });
        }
    }


    @Override
    public Object saveCollapsedState() {
        // Stores the expanded flag as text: a collapsed pane saves "false", and restore collapses
        // exactly when it receives "false".
        return "" + (!collapsablePane.isCollapsed());
    }

    @Override
    public void restoreCollapsedState(Object o) {
        collapsablePane.setCollapsed("false".equals(o));
    }

}
