package no.zenriro.hvrc.create.layouttool.layout.copypaste;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.annotations.AnnotationComponent;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObjectReader;
import no.zenriro.hvrc.create.layouttool.layout.picking.grouping.HandleGrouping;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxComponent;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;

import org.jogamp.java3d.Transform3D;

/**
 * Copy/Paste objects.
 * 
 * Copying transformobjects means that all objects are duplicated and the references are
 * removed so only the new duplicates are referenced, not the copied data.
 * 
 */
public class CopyPasteManager {

    private static Logger log = Logger.getLogger(CopyPasteManager.class.getName());

    final SceneController sceneController;

    final List<XMLElement> copyBuffer = new ArrayList<XMLElement>();

    /** Key=Original TransformObject UUID. Value=World transform (x/z translation, y rotation) of its ParentTransformObject */
    final Map<String, Mat4> parentTransformations = new HashMap<String, Mat4>();
    
    final Map<String, String> copyToOriginalUuid = new HashMap<String, String>();
    
    /**
     * Constructor.
     * 
     * @param sceneController controller notified about pasted objects
     */
    public CopyPasteManager(SceneController sceneController) {
        this.sceneController = sceneController;
    }

    /**
     * Copy a list of objects to buffer.
     * 
     * This will clear the buffer and add the selected top parents and their children to it.
     * 
     * @param objects objects to copy
     */
    public void copy(List<TransformObject> objects) {
        log.log(Level.FINE, "copy {0} objects: {1}", new Object[] { objects.size(), Arrays.toString(objects.toArray())});
        // Each copy replaces the previous buffer and stored parent transforms.
        reset();
        
        List<TransformObject> filteredToParents = AddToSceneFactory.filterToTopParents(objects);

        List<TransformObject> childObjects = new ArrayList<>();
        childObjects.addAll(filteredToParents);
        filteredToParents.stream().forEach(to -> {
            // Objects already listed are skipped so shared descendants are stored once.
            childObjects.addAll(AddToSceneFactory.getTransformObjectsBreadthSearch(to).stream().filter(to2 -> !childObjects.contains(to2)).collect(Collectors.toList()));
        });        
        
        childObjects.stream().forEach(to -> {
            log.log(Level.FINER, "Storing XML for {0}", to);
            XMLElement xml = to.getLastXMLChange();
            log.log(Level.FINEST, "XML for {0}:\n{1}", new Object[] { to, xml });
            copyBuffer.add(xml);
        });
        
        /*
         * Save the parents world transformations of the copied top objects
         * so we can take this into consideration when pasting
         * children that has missing parent after paste, the pasted parent will
         *	"push" the child object around. But, if we store the parent transformation
         * 	we can restore it. 
         */
        AddToSceneFactory.filterToTopParents(childObjects).stream().forEach(child->{
            // Only top objects of the copy can have a parent outside the buffer; their parent's
            // world placement is stored.
            TransformObject parentTO = child.getParentTransformObject();
            if (parentTO != null) {
                if (!parentTransformations.containsKey(parentTO.getUUID())) {
                    log.log(Level.FINER, "Storing parent transformation for {0} ({1})", new Object[] { child, child.getUUID() });
                    Mat4 parentWorld = parentTO.getTransform().getWorldRotationTransform();
                    // Keep translation(x,z) and rotation(y) as wanted data
                    parentWorld.setTranslation_(parentWorld.getTranslation().scale(new Vec3(1f,0f,1f)));
                    parentWorld.setEuler(parentWorld.getEuler().scale(0f, 1f, 0f));
                    // Keyed by the copied top object's original UUID, which paste finds again
                    // through copyToOriginalUuid.
                    parentTransformations.put(child.getUUID(), parentWorld);
                }
            }
        });
           
    }

    public void reset() {
        log.log(Level.FINE, "reset");
        copyBuffer.clear();
        parentTransformations.clear();
        copyToOriginalUuid.clear();
    }
    
    /**
     * Create a copy of all objects in buffer and add them to the scene.
     * 
     * Each call creates a new copy of the buffer.
     * 
     * @return Copied objects
     */
    public List<TransformObject> paste() {
    	return paste(true);
    }

    /**
     * Create a copy of all objects in buffer and add them to the scene.
     * 
     * Each call creates a new copy of the buffer.
     * 
     * @param offsetPasted Translate pasted top parent objects slightly and notify the scene controller.
     * 
     * @return Copied objects
     */

    public List<TransformObject> paste(boolean offsetPasted) {
    	log.log(Level.FINE, "paste");

    	// Each paste parses fresh elements from the stored strings, because createCopy edits names
    	// and UUIDs in place and the buffer must stay unchanged for the next paste.
    	List<XMLElement> copiesBufferCloned = getCopyBufferClone();
    	HashMap<String, String> mapOriginalIdToCopyId = new HashMap<>();
    	HashMap<String, TransformObject> pastedObjectMap = new HashMap<>();
    	
    	HashMap<XMLElement, TransformObject> objectsToXML = new HashMap<>();
    	// Holds only the mapping of the latest paste.
    	copyToOriginalUuid.clear();
	    for (XMLElement xml : copiesBufferCloned) {
	    	log.log(Level.FINEST, "Create TransformObject copy of:\n{0}", xml);
	    	// Read the original UUID before createCopy rewrites the uuid attribute of this element
	    	// to the new one.
	    	String originalObjectUuid = xml.child(0).attribute("uuid").value;
	        TransformObject to = createCopy(xml, mapOriginalIdToCopyId, pastedObjectMap);
			objectsToXML.put(xml, to);
	        copyToOriginalUuid.put(to.getUUID(), originalObjectUuid);
	        log.log(Level.FINER, "Copy uuid = {0}, Original uuid = {1}", new Object[] {to.getUUID(), originalObjectUuid});
	    }

	    // Paste objects into room
	    TransformObject room = AddToSceneFactory.getRoomTO();
	    List<TransformObject> objectsToAddToScene = new ArrayList<>();
	    Map<TransformObject, Boolean> hiddenList = new HashMap<>();
	    boolean missingParent = false;
	    
	    for (XMLElement xml : copiesBufferCloned) {
	    	TransformObject to = objectsToXML.get(xml);
	    	if (to == null) {
	    		continue;
	    	}

	    	// Objects whose XML fails to read are left out of the scene and out of the result.
	    	if (copyXMLToObject(xml, to)) {
	            objectsToAddToScene.add(to);
	            if (to.getParentTransformObject() == null) {
	            	log.log(Level.FINER, "Parent object for {0} could not be found in scene", to);

	            	// The previous visibility is recorded so it can be restored once the
	            	// translation fixes are done.
	            	hiddenList.put(to, to.isVisible());
	            	to.hide(true);
	            	missingParent = true;
	            	
					// The child's own transform is flattened the same way and placed under the
					// stored parent transform (parent * child), so it keeps the offset the
					// original parent gave it.
					Mat4 childWorld = new Mat4(to.getTransform().transform.get());	                
		            childWorld.setTranslation_(childWorld.getTranslation().scale(new Vec3(1f,0f,1f)));
		            childWorld.setEuler(childWorld.getEuler().scale(0f, 1f, 0f));
		            String tmpStr = copyToOriginalUuid.get(to.getUUID());
		            if (parentTransformations.containsKey(tmpStr)) {
		            	log.log(Level.FINER, "Adding stored parent transformation because parent is null for {0}", to);
		                Mat4 parentWorld = new Mat4(parentTransformations.get(tmpStr));
		            	to.getTransform().transform.forceSet(parentWorld.mul_(childWorld));
		            }
	            	// Attach to the room without changing the transform values just set.
	            	moveTo(to, room);
	            }
	            
	        }
	    }

	    // Fix references for objects added to the scene
	    List<SnapBoxComponent> snapRefs = new ArrayList<>();
	    objectsToAddToScene.stream().forEach(objectToAdd -> {
	    	resolveReferences(objectToAdd, pastedObjectMap, snapRefs); 
	    });

	    log.log(Level.FINE, "{0} objects created", objectsToAddToScene.size());
	    // Get all top parents to avoid double add
	    List<TransformObject> filteredToParents = AddToSceneFactory.filterToTopParents(objectsToAddToScene);
	    log.log(Level.FINE, "Created objects filtered to {0} top parent objects", filteredToParents.size());
	    		
		// With an empty buffer or no readable objects nothing is changed and an empty list is
		// returned.
		if (!filteredToParents.isEmpty()) {
			
			/*
			 * If any pasted object is missing its parent, the translation is reset to origo(0,0,0).
			 * Several top parents are grouped temporarily, the group is translated to origo
			 * 	and the objects keep their translation relative to each other.
			 * If only one object is pasted it will be translated to 0,0,0
			 */
	    	
			if (missingParent) {
				log.log(Level.FINE, "Reset world translation for all objects because missing parent");
				
				// Group objects if needed
				if (filteredToParents.size() > 1) {
					// Paste selected objects into a new parentless transformobject and use this object to fixup the translation
					// so all objects gets the same absolute translation.
					log.log(Level.FINE, "Temporarily grouping all objects to recalculate their translation.");
					// The group translation is set to origin and the top parents are moved back to
					// the room keeping their values, so they stay placed relative to each other.
					TransformObject tmpPastedRoot = HandleGrouping.groupObjects(filteredToParents, room);
					//  reset translation to origo for the temporarily group
					Mat4 worldTransform = new Mat4(tmpPastedRoot.getTransform().transform.get());
					tmpPastedRoot.getTransform().transform.forceSet(worldTransform.setTranslation_(new Vec3(0,0,0)));
					// Move children to avoid reset to origo 
					filteredToParents.forEach(fto->moveTo(fto, room));
					
					tmpPastedRoot.getTransform().removeFromParent();
					log.log(Level.FINE, "All objects are ungrouped");
				}
				else {
					// single Object reset to origo
					Mat4 worldTransform = new Mat4(filteredToParents.get(0).getTransform().transform.get());
					// A single object keeps its rotation; only its translation becomes (0,0,0).
					filteredToParents.get(0).getTransform().transform.forceSet(worldTransform.setTranslation_(new Vec3(0,0,0)));
				}
			}

	    	
			//  Show the ones that was hidden before translating

            hiddenList.entrySet().stream().forEach(pair-> pair.getKey().hide(!pair.getValue().booleanValue()) );
			
            // Without the offset the scene controller is not notified either; the caller gets the
            // objects only.
            if (offsetPasted) {
				// Move the top parent objects a little bit
				for (TransformObject to: filteredToParents) {
				    // Offset by 10% of the bounding box on x and z, e.g. a box of size 2 x 1 x 4
				    // moves by (0.2, 0, 0.4).
				    Vec3 bbSize = to.getBoundingBox().getSize();
				    to.getTransform().transform.forceSet(new Mat4(to.getTransform().transform.get())
				    		.translate(bbSize.x * 0.1f, 0f, bbSize.z * 0.1f));
				}
				
			    sceneController.setChangedObjects(objectsToAddToScene, true, LayoutToolI18N.getString("Paste"));
			    sceneController.setClearSelection();
			    sceneController.setObjectsWasAdded(filteredToParents);
            }
		}
		return objectsToAddToScene;
    }
    
    
    private List<XMLElement> getCopyBufferClone() {
    	List<XMLElement> clones = new ArrayList<>();
        try {
        	for (XMLElement xml: copyBuffer) {
        		// A parse failure ends the loop; elements cloned before it are still returned and
        		// the rest of the buffer is not pasted.
        		clones.add(new XMLElement(xml.toString()).child(0));
        	}
        } catch (Exception e) {
            if (CREATEVersion.DEBUG) {
                e.printStackTrace();
            };
        }
		return clones;
	}

    public Map<String, String> getCopyToOriginalUuidMap(){
    	// A copy, so callers cannot change the manager's map.
    	return new HashMap<String, String>(copyToOriginalUuid);
    }
    
	/**
     * Create a copy of a TransformObject and remove all references.
     * 
     * @param copyBufferXML to create an object from
     * @param newToOldLookup a lookup map Map<originalUuid/originalName, newUuid/newName>
     * @param mirroOldUniqueToNewTransformObject a lookup map Map<originalUuid, new TransformObject>
     * @return the new TransformObject
     */
    private static TransformObject createCopy(XMLElement copyBufferXML, HashMap<String, String> newToOldLookup, HashMap<String, TransformObject> mirroOldUniqueToNewTransformObject) {
        TransformObject copy = new TransformObject(TransformObject.ObjectType.CR_OBJECT);

        // Change name
        XMLElement tmpXML = copyBufferXML.child(0);
        XMLAttribute tmpAttrib = tmpXML.attribute("name");
        String oldName = tmpAttrib.value;
        String newName = UniqueIdFactory.generateUniqueName(oldName);
        tmpAttrib.value = newName;
        copy.setName(newName);

        // Set new UUID and remember to update any references
        tmpAttrib = tmpXML.attribute("uuid");
        String oldUuid = tmpXML.attribute("uuid").value;
        String newUuid = copy.getUUID();
        tmpAttrib.value = newUuid;
        newToOldLookup.put(oldUuid, newUuid);
        // Name references
        newToOldLookup.put(oldName, newName);
        // Remember new created "to" for reference fixing later
        mirroOldUniqueToNewTransformObject.put(oldUuid, copy);
        
        // Make copy the TransformObject independent
        XMLElement transformElement = UndoHandler.extractXMLElement(tmpXML, TransformComponent.class);
        if (transformElement != null) {
        	for (XMLElement xml: (List<XMLElement>) (List) transformElement.children) {
        		if (xml.attributeValue("name").equalsIgnoreCase("ParentTransformObject") || xml.attributeValue("name").equalsIgnoreCase("TransformObject")) {
        			// Only UUIDs already in the lookup are rewritten. The buffer lists top parents
        			// first and then breadth-first children, so a parent is mapped before its
        			// children; references to objects outside the copy keep their original UUID.
        			if (newToOldLookup.containsKey(xml.text)) {
        				xml.text = newToOldLookup.get(xml.text); // Set new UUID reference
        			}
        		}
        		else
				if (xml.attributeValue("name").equalsIgnoreCase("lTCompId")) {
					// The copy gets its own lTCompId instead of the one in the copied XML.
					xml.text = copy.getTransform().ltCompId.get().toString();
					
				}	
        	}
        }
        return copy;
    }

    /**
     * Copy the objects xml to a TransformObject
     * @param xml the XML to read
     * @param to the object to read into
     * @return true if the XML could be read
     */
    private static boolean copyXMLToObject(XMLElement xml, TransformObject to) {
        log.log(Level.FINE, "Copy XML to object {0}", to);
        try {
            XMLElement tmpXML = xml.child(0);
            
            XMLIn xmlIn = new XMLIn();
            // The last XML change is saved and put back after reading, so the read does not
            // replace it.
            XMLElement returnXML = to.getLastXMLChange();
            // Register this instance under the XML uuid, which createCopy already changed to the
            // copy's UUID, so the reader fills this object.
            xmlIn.addReference(tmpXML.attribute("uuid").value, to);
            TransformObjectReader.getReader().readObject(tmpXML, xmlIn, object -> {
            });
            to.setLastXMLChange(returnXML);

            to.getComponents(LTComponent.class).stream().forEach(ltComp -> {
				// Reset component ids to this instance's uniqueId so the copied ids don't carry
				// over.
				ltComp.ltCompId.set(ltComp.uniqueId);
			});

            return true;
            
        } catch (ParseException e) {
            log.log(Level.SEVERE, e.toString(), e);
            return false;
        }        
    }

    /**
     * Check references and fix them
     * 
     * Snap
     * Annotation - targetId
     * 
     * @param newObject the pasted object
     */
    private static void resolveReferences(TransformObject newObject, HashMap<String, TransformObject> mirroOldUniqueToNewTransformObject, List<SnapBoxComponent> snapRefs) {
        resolveSnapReferences(newObject, mirroOldUniqueToNewTransformObject, snapRefs);
        resolveAnnotationReferences(newObject);
    }
    
	private static void moveTo(TransformObject child, TransformObject parent) {
		// Save the current world transformation
	    Transform3D worldTransform = child.getTransform().transform.get();
	    Transform3D worldRotTransform = child.getTransform().rotationTransform.get();
	
	    // Add object
	    parent.addChildObj(child);
	
	    // Reset world transformation
	    child.getTransform().transform.forceSet(worldTransform);
	    child.getTransform().rotationTransform.forceSet(worldRotTransform);
	}

    private static void resolveSnapReferences(TransformObject newObject, HashMap<String, TransformObject> mirroOldUniqueToNewTransformObject, List<SnapBoxComponent> snapRefs) {
    	newObject.getComponents(SnapBoxComponent.class).stream().filter(SnapBoxComponent::isOccupied).forEach(snapBoxComponent -> {
			// Matching snap strings?
			if (mirroOldUniqueToNewTransformObject.containsKey(snapBoxComponent.snappedTo.get())) {
				// Matching component?
			    Optional<SnapBoxComponent> oldSnapBox = mirroOldUniqueToNewTransformObject.get(snapBoxComponent.snappedTo.get())
			            .getComponents(SnapBoxComponent.class).stream()
			            .filter(o -> snapBoxComponent.snappedToNodeName.get().equals(o.nodeName.get())).findFirst();
				if (oldSnapBox.isPresent()) {
					//  Clear the snappedTo strings before snapping by reference
			        snapBoxComponent.snappedTo.forceSet("");
			        oldSnapBox.get().snappedTo.forceSet("");
			        
					snapBoxComponent.snapToReferenceOnly(oldSnapBox.get());
					// Both sides are recorded so the else branch does not touch the partner when
					// its own components are processed.
					snapRefs.add(snapBoxComponent);
					snapRefs.add(oldSnapBox.get());
				}
			}
			else if (!snapRefs.contains(snapBoxComponent)) {
				// Snapped object is not among the pasted ones, drop the reference
				snapBoxComponent.snappedTo.set("");
			}
		});
    }
    
    private static void resolveAnnotationReferences(TransformObject newObject) {
    	newObject.getComponents(AnnotationComponent.class).forEach(annotation-> {
    		// Set references to this
    		annotation.targetId.set(newObject.getUUID());
		});

    }
 
}
