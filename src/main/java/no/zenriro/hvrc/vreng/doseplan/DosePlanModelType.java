/*
 * Saves a dose plan model to XML and rebuilds it on load. Each snapshot becomes a snapshot element
 * with name and durationMinutes children, plus one element per saved transform. Those transform
 * elements are written by the TransformData property type and tagged with an id from xmlOut that
 * names the Transform. Loading reverses this, looking each id up through xmlIn and filling the
 * snapshot's map in callbacks. Any failure while loading yields an empty model, so the consumer
 * always receives a model.
 */
package no.zenriro.hvrc.vreng.doseplan;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;
import no.zenriro.hvrc.vreng.sg.Transform;
import no.zenriro.hvrc.vreng.sg.TransformDataType;

public class DosePlanModelType extends PropertyType {
    @Override public Class getType() {
        return DosePlanModelType.class;
    }

    @Override public XMLElement writeObject(Object value, XMLOut xmlOut) {
        XMLElement xmlElement = XMLElement.create("dosePlanModel", "");
        // Any other value, null included, is written as an empty dosePlanModel element.
        if (value instanceof DosePlanModel) {
            DosePlanModel model = (DosePlanModel)value;
            for (DosePlanModel.Snapshot snapshot : model.snapshots) {
                XMLElement snapshotElement = xmlElement.createChild("snapshot");
                snapshotElement.createChild("name", snapshot.name);
                // Written as Float text, e.g. 1.5 becomes "1.5", which Float.parseFloat reads back
                // exactly.
                snapshotElement.createChild("durationMinutes", ""+snapshot.durationMinutes);
                for (Map.Entry<Transform, TransformData> entry : snapshot.transformDataMap.entrySet()) {
                    TransformData transformData = entry.getValue();
                    XMLElement transformDataElement = PropertyType.get(TransformData.class, transformData).writeObject(transformData, xmlOut);
                    // readObject passes this id attribute to xmlIn.get to find the Transform
                    // again.
                    transformDataElement.addAttribute(new XMLAttribute("id", xmlOut.getId(entry.getKey())));
                    snapshotElement.children.add(transformDataElement);
                }
            }
        }
        return xmlElement;
    }

    @Override public void readObject(XMLElement xmlElement, XMLIn xmlIn, XMLIn.ParsedObjectConsumer parsedObjectConsumer) throws ParseException {
        DosePlanModel model = new DosePlanModel();

        try {
            // The cast through a raw List retypes the returned list without a runtime check.
            List<XMLElement> snapshotElements = (List<XMLElement>) (List) xmlElement.getChildrenWithName("snapshot");
            List<DosePlanModel.Snapshot> snapshots = new ArrayList<DosePlanModel.Snapshot>();
            for (XMLElement snapshotElement : snapshotElements) {
                String name = snapshotElement.getFirstChildWithName("name").text;
                float durationMinutes = Float.parseFloat(snapshotElement.getFirstChildWithName("durationMinutes").text);
                // Loaded snapshots get fresh instance ids; the map starts empty and is filled by
                // the callbacks below.
                DosePlanModel.Snapshot snapshot = new DosePlanModel.Snapshot(model, name, durationMinutes, new HashMap());
                snapshots.add(snapshot);

                List<XMLElement> transformElements = (List<XMLElement>) (List) snapshotElement.getChildrenWithName("transformData");
                for (XMLElement transformElement : transformElements) {
                    // An entry is added only when xmlIn passes a Transform to this callback and
                    // the element parses to TransformData; any other object is skipped silently.
                    xmlIn.get(transformElement.attributeValue("id"), o -> {
                        if (o instanceof Transform) {
                            Transform transform = (Transform)o;
                            ((TransformDataType) PropertyType.get(TransformData.class, new TransformData())).readObject(transformElement, xmlIn, o2 -> {
                                if (o2 instanceof TransformData) {
                                    snapshot.transformDataMap.put(transform, (TransformData)o2);
                                }
                            });
                        }
                    });
                }
            }

            model.replace(snapshots);
        } catch (Exception e) {
            System.err.println(this.getClass().getSimpleName() + " failed to parse " + xmlElement);
            e.printStackTrace();
            model = new DosePlanModel();
        }

        parsedObjectConsumer.accept(model);
    }

    /**
     * Returns this type for null and a new instance for any other value.
     */
    public PropertyType fromValue(Object value) {
        if (value == null) {
            return this;
        } else {
            return new DosePlanModelType();
        }
    }

    /**
     * The editor is a CustomApplicationEditor built from GetEditor.get(parent) together with the
     * property.
     */
    @Override public PropertyEditor createEditor(PropertyEditorListener listener, Object parent, Property property) {
        return new CustomApplicationEditor(GetEditor.get(parent), property);
    }

}
