package no.zenriro.hvrc.create.layouttool.undo.xml;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObjectReader;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObjectWriter;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;

/**
 * Class used to handle undo operations in a scene
 */
public class UndoHandler {

    /** Class Logger */
    private static final Logger log = Logger.getLogger(UndoHandler.class.getName());
    
    /**
     * Name used in XML output for a change
     */
    public static final String CHANGE_ELEM = "change";

    /**
     * The stack containing the undoable changes
     */
    private LinkedList<UndoableChange> undoChanges = new LinkedList<>();

    /**
     * The stack containing the redoable changes
     */
    private LinkedList<UndoableChange> redoChanges = new LinkedList<>();

    /**
     * Once this limit is exceeded, the oldest saved state will be discarded
     */
    private final int changeLimit;
        
    /**
     * Constructor
     */
    public UndoHandler() {
        // By default at most ten changes can be undone.
        this(10);
    }
    
    /**
     * Constructor
     * 
     * @param changeLimit int
     */
    public UndoHandler(int changeLimit) {
        this.changeLimit = changeLimit;
        log.log(Level.FINE, "Change limit set to {0}", changeLimit);
    }

    /**
     * Undoes the last operation
     * 
     * @return the TransformObject's that have been changed by the undo
     */
    public List<TransformObject> undo() {
        log.log(Level.FINE, "");
        // The change leaves the undo stack, its old state is applied, and it moves to the redo
        // stack so redo can apply its new state again.
        return moveAndApplyChange(undoChanges, true, redoChanges);
    }
    
    /**
     * Redoes the last undone operation
     * 
     * @return the TransformObject's that have been changed by the redo
     */
    public List<TransformObject> redo() {
        log.log(Level.FINE, "");
        return moveAndApplyChange(redoChanges, false, undoChanges);
    }

    /**
     * Changes placement in stacks and applies the change
     * 
     * @param from stack to take the change from
     * @param undo true to apply the old value, false to apply the new value
     * @param to stack to push the change onto
     * @return the TransformObject's that have been changed
     */
    private static List<TransformObject> moveAndApplyChange(LinkedList<UndoableChange> from, boolean undo, LinkedList<UndoableChange> to) {
        
        List<TransformObject> changedObjects = new ArrayList<>();
        
        if (!from.isEmpty()) {
                                    
            // addChange pushes onto the head, so pop always takes the most recent change.
            UndoableChange change = from.pop();
                
            log.log(Level.FINEST, "Change:\n{0}", change);
            
            XMLElement applyChange = undo ? change.oldValue : change.newValue;
            changedObjects.addAll(applyChanges(applyChange));
            
            log.log(Level.FINE, "{0} finished", (undo ? "UNDO" : "REDO"));
            
            // The change is moved even if parsing stopped early and only some objects were
            // restored.
            to.push(change);   
        } 
        else {
            log.log(Level.FINE, "Stack is empty, cannot perform {0}", undo ? "undo" : "redo");
        }
        
        return changedObjects;
    }
        
    /**
     * Applies changes specified in the XMLElement to the object
     * 
     * @param change XMLElement
     * @return the list of TransformObject's that were changed
     */
    public static List<TransformObject> applyChanges(XMLElement change) {
        log.log(Level.FINE, "");
        
        List<TransformObject> changedObjects = new ArrayList<>();
        
        try {
            if (change != null) {
                // Each child element describes one object. The same object may appear more than
                // once, and each occurrence is returned.
                for (XMLElement xml : change) {
                    log.log(Level.FINEST, "Apply change\n{0}", xml);
                    TransformObject to = parse(xml);
                    if (to != null) {
                        changedObjects.add(to);
                        log.log(Level.FINEST, "Changed object = {0}, adding to change list", to);
                    }
                }
            }        
        } 
        catch (ParseException ex) {
            log.log(Level.SEVERE, ex.toString(), ex);
        }
        
        return changedObjects;
    }
   
    /**
     * Parses an XMLElement to get the specified TransformObject
     * 
     * @param xml XMLElement
     * @return TransformObject
     * @throws ParseException
     */
    public static TransformObject parse(XMLElement xml) throws ParseException {
        
        XMLIn xmlIn = new XMLIn();
        
        log.log(Level.FINEST, "XMLElement:\n{0}", xml);
                
        String uuid = xml.attributeValue("uuid");
        TransformObject to = AddToSceneFactory.searchForUUID(uuid);
        // An object missing from the scene, such as one removed after the snapshot, is rebuilt
        // from the XML under its stored uuid.
        boolean isNewObject = (to == null);

        log.log(Level.FINER, "uuid = {0}, {1}", new Object[]{uuid, (isNewObject ? "uuid needs to be registered" : "object: " + to)});
        
        if (isNewObject) {

            if (uuid == null) {
                // A new uuid is made only in legacy develop mode. It is written into the XML, so
                // later applications of the same element find this object by uuid.
                if (UserPreferences.getPrefs().isLegacyDevelopMode()) {
                    to = new TransformObject(TransformObject.ObjectType.CR_OBJECT);
                    uuid = to.getUUID();
                    xml.addAttribute(new XMLAttribute("uuid", uuid));
                    log.log(Level.WARNING, "Parsing with compatibility mode, uuid not found in XML. Created new uuid = {0}", uuid);
                }
                else {                
                    log.log(Level.SEVERE, "uuid could not be parsed from XML, returning null.\n{0}", xml);
                    return null;
                }
            }
            
            // Past the legacy branch uuid is never null here, so the object is always built with
            // the uuid from the XML.
            if (uuid != null) {
                to = new TransformObject(TransformObject.ObjectType.CR_OBJECT, uuid);
            }

            to.setName(xml.attributeValue("name"));
            
            XMLElement transformComponentXML = extractXMLElement(xml, TransformComponent.class);
            if (transformComponentXML != null) {
                // The lTCompId attribute must hold a decimal long. A NumberFormatException is not
                // caught by applyChanges.
                to.getTransform().ltCompId.set(Long.parseLong(transformComponentXML.attributeValue("lTCompId")));
            }                        
        }
                
        // The object is registered under its uuid before reading, so the reader can resolve the
        // uuid to this instance.
        xmlIn.addReference(uuid, to);
        
        TransformObjectReader.getReader().readObject(xml, xmlIn, obj -> {});
                
        if (isNewObject) {
            // Only objects created here register their name with UniqueIdFactory.
            UniqueIdFactory.addName(to.getName(), true);
        }
        
        return to;
    }

    /**
     * Extracts the first XMLElement that matches the Component
     * 
     * @param xml XMLElement to search with
     * @param componentClass Component class type to extract 
     * @return XMLElement
     */
    public static XMLElement extractXMLElement(XMLElement xml, Class componentClass) {

        for (XMLElement component : (List<XMLElement>) (List) xml.children) {
            // Every child needs a type attribute. It is compared with the fully qualified class
            // name.
            if (component.attributeValue("type").equals(componentClass.getName())) {
                return component;
            }
        }
        return null;
    }
    
    /**
     * Adds a change with a description
     * 
     * @param change Change
     * @param description String description
     */
    public void addChange(Change change, String description) {
        // Empty changes are dropped here, so they also leave the redo stack untouched.
        if (!change.isEmpty()) {
            addChange(generateChange(change.undo, change.redo, description));
        }
    }
     
    /**
     * Adds a change to the undo handler.
     * 
     * Notice that this method saves an XMLElement which can be used for both undo and redo operations.
     * By doing this we avoid duplicating of data. This is possible as we assume the method is called after
     * we perform the change and is not called between a change has been committed.  
     *  
     * @param transformObjectAfterChange TransformObject
     * @param changeDescription description of the change
     */
    public void addChange(TransformObject transformObjectAfterChange, String changeDescription) {
        // Get the current state from the object and add it as a change
        addChange(getUndoableChange(transformObjectAfterChange, changeDescription));
    }    

    /**
     * Wrapper for an empty description
     * 
     * @param to TransformObject
     * @return UndoableChange
     */
    private static UndoableChange getUndoableChange(TransformObject to) {
        return getUndoableChange(to, "");
    }
    
    /**
     * Generates an undoable change from the previous XMLElement state to the current state of TransformObject
     * 
     * @param to TransformObject with the new data
     * @param changeDescription description of the change
     * @return the generated UndoableChange
     */
    private static UndoableChange getUndoableChange(TransformObject to, String changeDescription) {
        
        log.log(Level.FINE, "Add change for {0}, description = \"{1}\"", new Object[]{to, changeDescription});

        // The snapshot just taken becomes this change's new value and, through setLastXMLChange,
        // the old value of the object's next change.
        XMLElement change = getXMLChange(to);

        log.log(Level.FINEST, "Generated XML change = \n{0}", change);

        // If no earlier snapshot exists, the old value is null and undoing applies nothing for
        // this object. setDefaultChangeAsNotNull seeds it.
        UndoableChange uc = new UndoableChange(to.getLastXMLChange(), change, changeDescription);        

        log.log(Level.FINEST, "Undoable Change = \n{0}", uc);

        to.setLastXMLChange(change);        
        
        return uc;
    }
    
    /**
     * Generates an XMLElement change holding the current state of the TransformObject
     * 
     * @param objects TransformObject to write
     * @return XMLElement
     */
    public static XMLElement getXMLChange(TransformObject objects) {
        XMLElement xml = XMLElement.create(CHANGE_ELEM);
        xml.children.add(TransformObjectWriter.getAsXML(objects));
        return xml;
    }
    
    /**
     * Sets the last XML change of the object to its current state
     * 
     * @param to TransformObject
     */
    public static void setDefaultChangeAsNotNull(TransformObject to) {
        // This seeds the snapshot, so the object's first recorded change has a state to undo to.
        to.setLastXMLChange(getXMLChange(to));
    }
    
    /**
     * Generates an XMLElement change out of the source XMLElement
     * 
     * @param change Source XMLElement
     * @return XMLElement
     */
    public static XMLElement getXMLChange(XMLElement change) {
        XMLElement xml = XMLElement.create(CHANGE_ELEM);
        xml.children.add(change);
        return xml;
    }

    /**
     * Adds a change to the undo handler.
     * 
     * Notice that this method saves an XMLElement which can be used for both undo and redo operations.
     * By doing this we avoid duplicating of data. This is possible as we assume the method is called after
     * we perform the change and is not called between a change has been committed.  
     *  
     * @param undoableChange UndoableChange
     */
    private void addChange(UndoableChange undoableChange) {
        log.log(Level.FINE, "");
        
        // If the limit is exceeded, we remove the oldest saved state
        if (undoChanges.size() >= changeLimit) {
            log.log(Level.FINE, "Limit exceeded, removing oldest change to make room");
            undoChanges.removeLast();
        }

        log.log(Level.FINEST, "Change = \n{0}", undoableChange);
        
        // Set the new state
        undoChanges.push(undoableChange);

        // Clear any state saved for redo.
        redoChanges.clear();
    }
    
    /**
     * Generates a undoableChange from the arguments given 
     * 
     * @param undo List of TransformObject's prior to the change was made
     * @param redo List of TransformObject's after the change was made
     * @param description of the change
     * @return the generated UndoableChange
     */
    private static UndoableChange generateChange(List<TransformObject> undo, List<TransformObject> redo, String description) {
        
        XMLElement undoChange = XMLElement.create(CHANGE_ELEM);
        XMLElement redoChange = XMLElement.create(CHANGE_ELEM);
        
        log.log(Level.FINEST, "Description = \"{0}\"\nUndo order: {1}\nRedo order: {2}", new Object[]{description, Arrays.toString(undo.toArray()), Arrays.toString(redo.toArray())});

        // Get the changes
        Map<TransformObject, UndoableChange> changes = new HashMap<>();
        // Each object is snapshotted once even if it is in both lists. A second getUndoableChange
        // would advance lastXMLChange again, and its old value would equal the current state.
        undo.stream().filter(obj -> (obj != null && !changes.containsKey(obj))).forEach(obj -> {
            changes.put(obj, getUndoableChange(obj));
        });
        redo.stream().filter(obj -> (obj != null && !changes.containsKey(obj))).forEach(obj -> {
            changes.put(obj, getUndoableChange(obj));
        });

        // Add the undo changes in the given order
        if (!undo.isEmpty()) {
            for (TransformObject to : undo) {
                if (to != null) {                
                    UndoableChange uc = changes.get(to);                
                    // Old snapshots are added in undo-list order, so Change.get's reverseUndo
                    // decides the order in which an undo re-creates objects.
                    undoChange.children.addAll(uc.oldValue.children);
                }
            }
        }

        // Add the redo changes in the given order
        if (!redo.isEmpty()) {
            for (TransformObject to : redo) {
                if (to != null) { 
                    UndoableChange uc = changes.get(to);                
                    // New snapshots are added in redo-list order.
                    redoChange.children.addAll(uc.newValue.children);
                }
            }
        }
        
        log.log(Level.FINEST, "UndoableChange:\nUndo changes:\n{0}\n\nRedo changes:\n{1}", new Object[]{undoChange, redoChange});
        
        return new UndoableChange(undoChange, redoChange, description);
    }
    
    /**
     * @return true if there is at least one change to undo
     */
    public boolean hasUndoChanges() {
        return !undoChanges.isEmpty();
    }

    /**
     * @return true if there is at least one change to redo
     */
    public boolean hasRedoChanges() {
        return !redoChanges.isEmpty();
    }
    
    /**
     * @return the description of the latest stored undo change
     */
    public String peekUndoDescription() {
        return hasUndoChanges() ? undoChanges.peek().description : "";
    }
    
    /**
     * @return the list of objects involved in the latest undo change
     */
    public List<TransformObject> peekUndoObjects() {
        // The head of the undo stack was last applied as its new value, so that side names the
        // objects now in the scene.
        return hasUndoChanges() ? peekChangeObjects(undoChanges.peek().newValue) : new ArrayList<>();
    }

    /**
     * Collects the objects contained in an XMLElement change
     * 
     * @param change XMLElement change
     * @return List of TransformObject
     */
    private List<TransformObject> peekChangeObjects(XMLElement change) {
        List<TransformObject> objs = new ArrayList<>();
        
        if (change != null) {
            for (XMLElement xml : change) {
                String uuid = xml.attributeValue("uuid");
                TransformObject to = AddToSceneFactory.searchForUUID(uuid);
                // Uuids not found in the scene are skipped, and repeated uuids give one entry.
                if (to != null && !objs.contains(to)) {
                    objs.add(to);
                }            
            }
        }
        return objs;
    }
    
    /**
     * @return  String - description of the latest stored redo change
     */
    public String peekRedoDescription() {
        return hasRedoChanges() ? redoChanges.peek().description : "";
    }
    
    /**
     * @return the list of objects involved in the latest redo change
     */
    public List<TransformObject> peekRedoObjects() {
        // After an undo the scene holds the old value, so the redo side is looked up from that.
        return hasRedoChanges() ? peekChangeObjects(redoChanges.peek().oldValue) : new ArrayList<>();
    }
      
    /**
     * Remove all undo / redo states.
     */
    public void clearAllChanges() {
        log.log(Level.FINE,"");
        
        undoChanges.clear();
        redoChanges.clear();
    }
}
