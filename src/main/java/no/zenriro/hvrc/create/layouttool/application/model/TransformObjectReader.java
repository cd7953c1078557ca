/*
 * Updates an already registered TransformObject in place from its XML element, rather than
 * building a new one. The object is looked up in xMLIn by its uuid attribute and its type is reset
 * from the element. Each child element is read as a component and either merged into an existing
 * component of the same class and ltCompId, or added. Every component not merged or added is then
 * removed. Finally the element, turned into a change element if needed, is stored as the object's
 * last XML change, and the same instance is passed to the result consumer.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLReader;

/**
 * XMLReader for TransformObjects.
 * <br/>
 * Layout files consist of TransformObjects which are the main data objects handled by the layout
 * tool. A TransformObject consists of nested LTComponent objects.
 * <br/>
 * This class updates an already registered TransformObject and its components from XML.
 */
public class TransformObjectReader implements XMLReader {

    private static final Logger log = Logger.getLogger(TransformObjectReader.class.getName());

    /**
     * The single shared instance; the constructor is private, so callers reach it only through
     * getReader.
     */
    private static final TransformObjectReader reader = new TransformObjectReader();

    public static TransformObjectReader getReader() {
        return reader;
    }

    private TransformObjectReader() {
    }

    /**
     * Precondition: xMLIn must already hold an object for the element's uuid, since the looked-up
     * value is cast and used without a null check.
     */
    public void readObject(XMLElement element, XMLIn xMLIn, XMLIn.ParsedObjectConsumer resultConsumer) throws ParseException {
        // The level is read once, so the FINEST blocks below skip building their argument arrays
        // when that level is off.
        boolean isLoggable = log.isLoggable(Level.FINEST);
        TransformObject transformObject = (TransformObject)xMLIn.get(element.attributeValue(TransformObjectXMLKeywords.UUID_ATTR));
        // Components that were updated or added while reading; all others are removed afterwards.
        List<LTComponent> equivalentComponents = new ArrayList<>();

        if (isLoggable) {
            log.log(Level.FINEST, "Current ObjectType = {0}", new Object[]{transformObject.getType()});
        }

        String parsedObjectType = element.attributeValue(TransformObjectXMLKeywords.OBJECT_TYPE_ATTR);
        if (isLoggable) {
            log.log(Level.FINEST, "Parsed ObjectType = {0}", new Object[]{parsedObjectType});
        }
        // A name that is not an ObjectType constant makes valueOf throw IllegalArgumentException
        // before any component is touched.
        transformObject.setType(TransformObject.ObjectType.valueOf(parsedObjectType));
        if (isLoggable) {
            log.log(Level.FINEST, "Printing existing components:");
            for (LTComponent ltComponent : transformObject.getComponents(LTComponent.class)) {
                log.log(Level.FINEST, "Type = {0}, ltCompId = {1}, uniqueId = {2}",
                        new Object[]{ltComponent.getClass().getSimpleName(), ltComponent.ltCompId.get(), ltComponent.uniqueId});
            }
        }
        if (isLoggable) {
            log.log(Level.FINEST, "Change counter = {0}", new Object[]{element.attributeValue("change")});
        }

        // Add or modify components (LTComponent objects with their nested PropertyOwner objects) for the current
        // TransformObject.
        if (isLoggable) {
            log.log(Level.FINEST, "Reading components from XML");
        }
        // The double cast reinterprets the raw children list as XMLElements without a check; a
        // child of another type would fail only when the loop variable is assigned.
        for (XMLElement nestedObjectElement : (List<XMLElement>) (List) element.children) {
            if (isLoggable) {
                log.log(Level.FINEST, "XML:\n{0}", new Object[]{nestedObjectElement});
            }
            Object componentObject = new PropertyOwnerIO().readObject(nestedObjectElement, xMLIn);
            // Pending post-processing on xMLIn runs after each child is read, before the result is
            // matched or copied.
            xMLIn.doPostProcess();
            if (isLoggable) {
                log.log(Level.FINEST, "XML component loaded into memory:\n{0}", new Object[]{componentObject});
            }
            // The new component must have values copied to an existing component (if any).
            // If no such matching component exists, the component must be added for use by the TransformObject.
            if (componentObject instanceof LTComponent) {
                LTComponent ltComponent = (LTComponent)componentObject;
                if (isLoggable) {
                    log.log(Level.FINEST, "Type = {0}, ltCompId = {1}, uniqueId = {2}",
                            new Object[]{ltComponent.getClass().getSimpleName(), ltComponent.ltCompId.get(), ltComponent.uniqueId});
                }
                if (isLoggable) {
                    log.log(Level.FINEST, "Checking for component to copy values to");
                }
                boolean found = false;
                // The first existing component with an equal ltCompId wins and the loop breaks. If
                // two existing components share an id, only the first is kept; the other is left
                // out of equivalentComponents and removed below. If two XML children share an id,
                // both copy into the same existing component and the later values win.
                for (LTComponent existingComponent : transformObject.getComponents(ltComponent.getClass())) {
                    if (existingComponent.ltCompId.get().equals(ltComponent.ltCompId.get())) { // match found
                        if (isLoggable) {
                            log.log(Level.FINEST, "Set values for match, ltCompId = {0}, uniqueId = {1}",
                                    new Object[]{existingComponent.ltCompId.get(), existingComponent.uniqueId});
                        }
                        if (isLoggable) {
                            log.log(Level.FINEST, "Existing component before values set:\n{0}", new Object[]{existingComponent});
                        }
                        // setValues is bracketed by these two calls, so the component is marked as
                        // being modified for the whole copy.
                        existingComponent.setIsBeingModified();
                        existingComponent.setValues(ltComponent);
                        existingComponent.setModificationFinished();
                        if (isLoggable) {
                            log.log(Level.FINEST, "Existing component after values set:\n{0}", new Object[]{existingComponent});
                        }
                        equivalentComponents.add(existingComponent);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (isLoggable) {
                        log.log(Level.FINEST, "No match found, component should be added");
                    }
                    // The parsed object itself becomes the component; no copy is made.
                    transformObject.addComponent(ltComponent);
                    equivalentComponents.add(ltComponent);
                }
                if (isLoggable) {
                    log.log(Level.FINEST, "Next element");
                }
            } else if (componentObject == null) {
                // May happen if the component type is unknown.
                log.log(Level.INFO, "Skipped null component (possibly unknown type) - layout will continue loading");
            } else {
                // Such a component is skipped and not recorded, so any existing component it might
                // have matched is removed below.
                log.log(Level.WARNING, "Skipped component of unexpected type: {0} (expected LTComponent subclass)",
                        componentObject.getClass().getName());
            }
        }
        if (isLoggable) {
            log.log(Level.FINEST, "Checking for components to remove");
        }
        // The survivors are collected into a list first, so removeComponent does not change the
        // collection being streamed. Example: existing ids 1 and 2 with XML ids 1 and 3 means 1 is
        // updated, 3 is added and 2 is removed.
        for (LTComponent ltComponent : transformObject.getComponents(LTComponent.class).stream()
                .filter(comp -> !equivalentComponents.contains(comp)).collect(Collectors.toList())) {
            if (isLoggable) {
                log.log(Level.FINEST, "Remove Type = {0}, ltCompId = {1}, uniqueId = {2}",
                        new Object[]{ltComponent.getClass().getSimpleName(), ltComponent.ltCompId.get(), ltComponent.uniqueId});
            }
            transformObject.removeComponent(ltComponent);
        }

        // Only an element not already named "change" is converted through UndoHandler before it is
        // stored.
        if (!element.name.equals("change")) {
            element = UndoHandler.getXMLChange(element);
        }
        transformObject.setLastXMLChange(element);
        resultConsumer.accept(transformObject);
    }
}
