/*
 * Exposes the fields of a VRML97 loader node as editable properties and builds a Swing panel for
 * editing them. The constructor walks the node's field map once. Supported single-value fields go
 * through addMethod, and those whose fieldType is 2 are also wrapped in an EventOutProperty for
 * change polling. Supported multi-value fields become float-array properties through addProperty,
 * and any other field is reported on standard output. createUI then turns each registered property
 * into an editor inside a collapsible, vertically scrolling pane titled by toString.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.editor.SetDirectly;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;

import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.Field;
import org.jdesktop.j3d.loaders.vrml97.impl.MFColor;
import org.jdesktop.j3d.loaders.vrml97.impl.MFFloat;
import org.jdesktop.j3d.loaders.vrml97.impl.MFRotation;
import org.jdesktop.j3d.loaders.vrml97.impl.MFVec2f;
import org.jdesktop.j3d.loaders.vrml97.impl.MFVec3f;
import org.jdesktop.j3d.loaders.vrml97.impl.MField;
import org.jdesktop.j3d.loaders.vrml97.impl.Node;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFColor;
import org.jdesktop.j3d.loaders.vrml97.impl.SFFloat;
import org.jdesktop.j3d.loaders.vrml97.impl.SFInt32;
import org.jdesktop.j3d.loaders.vrml97.impl.SFRotation;
import org.jdesktop.j3d.loaders.vrml97.impl.SFString;
import org.jdesktop.j3d.loaders.vrml97.impl.SFTime;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec2f;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec3f;

/**
 * properties of vrml node
 */
public class BaseNodePropertyOwner extends DefaultPropertyOwner {

    /**
     * The wrapped node is kept even when it is not a Node, since toString, and through it the
     * createUI header, uses its DEF name and class.
     */
    BaseNode baseNode;

    public BaseNodePropertyOwner(BaseNode baseNode) {
        this.baseNode = baseNode;
        // Field lookup needs the Node cast, so any other BaseNode is left with no properties and
        // no event outs.
        if (!(baseNode instanceof Node)) {
            return;
        }

        Node node = (Node) baseNode;
        Iterator j = node.FieldSpec.keySet().iterator();
        while (j.hasNext()) {
            String fname = (String) j.next();
            Object object = node.FieldSpec.get(fname);
            if (isSupportedSinbleField(object)) {
                Field field = (Field) object;
                Property property = addMethod(publicFields.size(),
                        "Value",
                        field,
                        fname);
                // field type 2 is an eventOut
                if (field.fieldType == 2) {
                    // eventOuts is already initialised here because field initializers run before
                    // the constructor body.
                    eventOuts.add(new EventOutProperty(property));
                }
            } else if (isSupportedMultipleField(object)) {
                addProperty((MField) object);
            } else {
                System.out.println("unsupported field " +
                        baseNode.getDefName() +
                        "." +
                        fname +
                        " (" + baseNode.getClass().getSimpleName() + ", " + object.getClass().getSimpleName() + ")");
            }

        }

    }

    /**
     * property for multiple field
     */
    private void addProperty(final MField mField) {
        SetGet setGet = new SetGet() {

            // Floats per element, used to size the array that get hands to getValue: 4 for a
            // rotation, 3 for a vector or colour, 2 for a 2D vector and 1 for MFFloat.
            int elementCount() {
                if (mField instanceof MFRotation) {
                    return 4;
                } else if (mField instanceof MFVec2f) {
                    return 2;
                } else if (mField instanceof MFVec3f) {
                    return 3;
                } else if (mField instanceof MFColor) {
                    return 3;
                }
                return 1;
            }

            public Class getType() {
                return float[].class;
            }

            public void set(Object value) {
                try {
                    // setValue(float[]) is looked up by reflection on the concrete field class;
                    // any failure is only printed.
                    mField.getClass().getMethod("setValue", float[].class).invoke(mField, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public Object get() {
                // The array length is the element count times the floats per element, e.g. an
                // MFVec3f with 4 points gives 12 floats; if reflection fails, an empty array is
                // returned instead.
                float[] floats = new float[mField.getSize() * elementCount()];
                try {
                    mField.getClass().getMethod("getValue", float[].class).invoke(mField, floats);
                } catch (Exception e) {
                    e.printStackTrace();
                    floats = new float[0];
                }
                return floats;
            }

        };

        // The property is named after the field itself and appended after all properties added so
        // far.
        Property property = new Property(getActualOwner(), getPropertyListener(), mField.getFieldName(), setGet);

        publicFields.add(publicFields.size(), property);
    }

    private boolean isSupportedSinbleField(Object object) {
        return object instanceof SFBool
                || object instanceof SFTime
                || object instanceof SFFloat
                || object instanceof SFInt32
                || object instanceof SFString
                || object instanceof SFColor
                || object instanceof SFRotation
                || object instanceof SFVec2f
                || object instanceof SFVec3f;
    }

    private boolean isSupportedMultipleField(Object object) {
        return object instanceof MFFloat
                || object instanceof MFRotation
                || object instanceof MFVec2f
                || object instanceof MFVec3f
                || object instanceof MFColor;
    }

    List<EventOutProperty> eventOuts = new ArrayList<EventOutProperty>();

    /**
     * Detects changes to an eventOut field by comparison: poll must be called repeatedly, and it
     * fires propertyChanged whenever the current value no longer equals the last one seen.
     */
    static class EventOutProperty {
        Property property;
        Object prevValue;

        EventOutProperty(Property property) {
            this.property = property;
            // The baseline is taken at construction, so the first poll reports only changes made
            // after that.
            this.prevValue = property.get();
        }

        void poll() {
            if (!property.valueEquals(prevValue)) {
                // The event is fired before prevValue is refreshed, so it carries the value from
                // before the change.
                property.propertyChanged(prevValue);
                prevValue = property.get();
            }
        }
    }


    public JComponent createUI() {

        JPanel panel = new CollapsablePanes();
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Property property = (Property) iterator.next();
            // Each editor uses SetDirectly and has its border removed before being stacked in the
            // collapsible panel.
            JComponent component = property.createEditor(new SetDirectly()).getEditorUI();
            component.setBorder(BorderFactory.createEmptyBorder());
            panel.add(component);
        }
        JScrollPane scrollPane = new JScrollPane(new CollapsablePane(new CollapsableHeader(this.toString()), panel, false));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Only vertical scrolling is allowed; the header above the editors shows the node's DEF
        // name and class.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }


    public String toString() {
        return baseNode.getDefName() + " (" + baseNode.getClass().getSimpleName() + ")";
    }

    public static void main(String[] args) {
        SensorBehaviorTestApp.main(args);
    }
}
