/*
 * Converts KeyframeModel values to XML and back, and supplies their editor. writeObject builds a
 * keyframeModel element holding one animateableObject child per AnimateableObject whose simulation
 * object the writer can give an id. Each such child holds the interpolation settings and one
 * keyframe element per keyframe, tagged with its frame, and event elements follow. readObject asks
 * the reader to resolve each objectId, builds the AnimateableObject once the object arrives, and
 * parses that object's keyframes in a post-processing step registered with the reader. So the
 * model passed to the callback can receive its keyframes after the callback has run, while events
 * are added before it.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.text.ParseException;
import java.util.List;

import no.zenriro.hvrc.keyframe.Animateable;
import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.EventWrapper;
import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.Keyframeable;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.EventOutType;
import no.zenriro.hvrc.vreng.property.CustomApplicationEditor;
import no.zenriro.hvrc.vreng.property.GetEditor;

/**
 * Property type that reads and writes KeyframeModel values as XML and edits them in a custom editor.
 * 
 */
public class KeyframeModelType
    extends PropertyType
{
    /** Default constructor. */
    public KeyframeModelType() {
    }

    @Override
    public Class getType() {
        return KeyframeModel.class;
    }

    @Override
    public XMLElement writeObject(Object value, XMLOut xmlOut) {
        // The root element is returned even when value is null or not a KeyframeModel, so such
        // values are written as an empty keyframeModel element.
        XMLElement element = XMLElement.create("keyframeModel", "");

        if (value instanceof KeyframeModel) {
            KeyframeModel keyframeModel = (KeyframeModel) value;

            List<AnimateableWrapper> models = keyframeModel.getObjects();
            for (AnimateableWrapper model : models) {
                Animateable animatable = model.animatable;
                if (animatable instanceof AnimateableObject) {
                    AnimateableObject animateableObject = (AnimateableObject) animatable;

                    XMLElement modelElement = XMLElement.create("animateableObject", "");

                    // When xmlOut is null or gives no id for the object, the object and all its
                    // keyframes are left out, because readObject can only find objects by this id.
                    String objectId = xmlOut == null ? null : xmlOut.getId(animateableObject.simObj);
                    if (objectId != null) {
                        modelElement.addAttribute(new XMLAttribute("objectId", objectId));

                        InterpolationSettings interpolationSettings = animatable.getInterpolationSettings();
                        modelElement.children.add(
                                PropertyOwnerIO.getOwnerAsElement("interpolationSettings", interpolationSettings, xmlOut));

                        List<Keyframe> keyframes = model.getKeyframes();
                        for (Keyframe keyframe : keyframes) {
                            // The AnimateableObject builds each keyframe element itself; the frame
                            // is then added as a decimal string, so frame 12 is written as
                            // frame="12".
                            XMLElement keyframeElement = animateableObject.getAsElement(keyframe.keyframeable, xmlOut);
                            keyframeElement.addAttribute(new XMLAttribute("frame", "" + keyframe.getFrame()));
                            modelElement.children.add(keyframeElement);
                        }

                        element.children.add(modelElement);
                    }
                }

            } // end for

            List<EventWrapper> events = keyframeModel.getEvents();
            for (EventWrapper event: events) {
                XMLElement eventElement = XMLElement.create("event", "");
                eventElement.addAttribute(new XMLAttribute("frame", "" + event.getFrame()));

                // Events that are not an EventOut still get an event element, holding only the
                // frame attribute; readObject skips such childless elements.
                if (event.event instanceof EventOut) {
                    EventOut evt = (EventOut) event.event;
                    eventElement.children.add(new EventOutType().writeObject(evt, xmlOut));
                }

                element.children.add(eventElement);
            }
        }

        return element;
    }

    @Override
    public void readObject(XMLElement xmlIn, XMLIn xmlInReader, XMLIn.ParsedObjectConsumer callback) throws ParseException {
        try {
            KeyframeModel model = new KeyframeModel();

            List<XMLElement> modelElements = xmlIn.getChildrenWithName("animateableObject");
            for (XMLElement modelElement : modelElements) {
                String objectId = modelElement.attributeValue("objectId");
                // The lambda receives whatever the reader resolves for this id; anything that is
                // not a SimulationObject is dropped together with its keyframes.
                xmlInReader.get(objectId, readObject -> {
                    if (readObject instanceof SimulationObject) {
                        SimulationObject simObject = (SimulationObject) readObject;
                        
                        Object interpolationElement = modelElement.getFirstChildWithName("interpolationSettings");
                        // If no interpolationSettings child exists, default settings are used
                        // rather than failing.
                        InterpolationSettings interpolationSettings = interpolationElement == null
                                                    ? new InterpolationSettings()
                                                    : (InterpolationSettings)new PropertyOwnerIO().readObject((XMLElement) interpolationElement, xmlInReader);

                        AnimateableObject animateableObject = new AnimateableObject(simObject, interpolationSettings);
                        
                        // Keyframes are parsed in a post-processing step, but they are still added
                        // to the same model instance that was captured above; any keyframe element
                        // whose value reads as null is skipped.
                        xmlInReader.addPostProcessing(() -> {
                            List<XMLElement> keyframeElements = modelElement.getChildrenWithName("keyframe");
                            for (XMLElement keyframeElement : keyframeElements) {
                                // A missing or non-numeric frame attribute throws
                                // NumberFormatException here, inside the post-processing step
                                // rather than inside the try block below.
                                int frame = Integer.parseInt(keyframeElement.attributeValue("frame"));
                                Keyframeable keyframeable = (Keyframeable) animateableObject.getFromElement(keyframeElement, xmlInReader);

                                if (keyframeable != null)
                                    model.addKeyframe(animateableObject, keyframeable, frame);
                            }
                            return true;
                        });
                    }
                }); // end register callback
            } // end for


            List<XMLElement> eventElements = xmlIn.getChildrenWithName("event");
            for (XMLElement eventElement : eventElements) {
                // A missing or non-numeric frame throws and is handled by the catch below, which
                // discards every event already read.
                int frame = Integer.parseInt(eventElement.attributeValue("frame"));
                // Each event element holds its EventOut as the first child. An empty element, as
                // written for events that are not an EventOut, is skipped.
                if (eventElement.children.isEmpty())
                    continue;
                Object eventWrapper = eventElement.children.get(0);

                // The one-element array lets the lambda hand out the parsed EventOut; if
                // EventOutType never calls back, evt[0] stays null and the event is added wrapping
                // null.
                EventOut[] evt = new EventOut[1];
                new EventOutType().readObject((XMLElement)eventWrapper, xmlInReader, (p)->{ evt[0] = (EventOut)p; } );

                model.addEvent(new EventWrapper(model, frame, evt[0]));
            }

            // The model is handed over at this point, even though post-processing may add
            // keyframes to it later.
            callback.accept(model);

        } catch (Exception e) {
            // On any exception the error is printed and a fresh empty KeyframeModel is passed to
            // the callback, so the caller still receives a value, just without the partly read
            // data.
            System.err.println(getClass().getSimpleName()+ " failed to parse " + xmlIn);
            e.printStackTrace();
            callback.accept(new KeyframeModel());
        }
    }
    
    /**
     * Based on the value of the parameter, a suitable property type is returned.
     * @param value the value to get a matching property for
     * @return a property type matching the passed value
     */
    public PropertyType fromValue(Object value) {
        // A null value returns this same instance; any other value gets a new KeyframeModelType.
        if (value == null) {
            return this;
        } else {
            return new KeyframeModelType();
        }
    }

    /**
     * Returns a custom application editor for the value.
     *
     * @return a custom application editor
     */
    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object newValue, Property property) {
        // The editor is picked by GetEditor for the new value and wrapped in a
        // CustomApplicationEditor bound to the property; the listener argument is not used.
        return new CustomApplicationEditor(GetEditor.get(newValue), property);
    }
}
