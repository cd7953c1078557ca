/*
 * Editor commands that turn scene objects with box, sphere, cylinder, cone or CSG components into
 * CSG trees and back. createOperation merges the selected objects into one new object whose
 * CsgComponent holds a CsgOperation. The split methods turn a CsgComponent's tree into separate
 * primitive objects: splitAllWorld and splitRoot place them in world space, while splitAllLocal
 * builds a hierarchy of CsgOperationMarker objects that rebuild later folds back into one CSG
 * tree. Each command gathers its changes in an Edits bundle for editor.doEdit, and setInvisible
 * decides whether the source objects are also deleted. A shared collection, mostly named
 * editWorlds, gathers what is to be deleted, and the remaining methods add single new objects.
 */
package no.zenriro.hvrc.vreng.csg;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ApplicationUtils;
import no.zenriro.hvrc.vred.edit.AddComponentEdit;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.DeleteEdit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.primitives.Box;
import no.zenriro.hvrc.vreng.primitives.Cone;
import no.zenriro.hvrc.vreng.primitives.Cylinder;
import no.zenriro.hvrc.vreng.primitives.Sphere;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Color3f;

/**
 * All CSG operations.
 */
public class CsgTools {
    
     // Create a volumetric (CSG) object (Add, Subtract, and Intersect)
    public static void createOperation(Editor editor, CsgOperation.Operator operator, boolean setInvisible) {

        // Gathers every selected object that yields a CSG node; a DeleteEdit below removes them
        // unless setInvisible is true.
        HashSet editWorlds = new HashSet();
        
        CsgOperation operation = PropertyOwnerFactory.create(CsgOperation.class);
        // The operator's toString names the node here, and also the new object and the edit bundle
        // below.
        operation.name.set(operator.toString());
        operation.operator.set(operator);
        // selection to CSG (in world space)
        List<CsgNode> children = getCsgNodesFromSelectionInWorldSpace(editor, editWorlds);
        // The children carry world transforms, so the tree holds their placement in world
        // coordinates.
        operation.addAll(children);
              
        // Create a component of type CsgOperation
        SimulationObject sgObject = SimulationObject.create(CsgComponent.class);
        sgObject.getTransform().name.set(operator.toString());
        
        for (SimulationComponent n : Search.search(SelectionUtils.getAllSimulationObjects(editor.getSelection()), CsgComponent.class).components()) {
            if (n instanceof CsgComponent) {
            }
        }
        
        sgObject.getComponent(CsgComponent.class).csgNode.set(operation);

        Edits edits = new Edits(operator.toString());
        // The add and the optional delete go into one Edits bundle named after the operator and
        // are passed to doEdit together.
        edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[] { sgObject }));
        // With setInvisible the source objects are kept and the new object is added next to them.
        if (!setInvisible) {
            edits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), editWorlds));
        }
        
        editor.doEdit(edits);
    }
    
    private static List<CsgNode> getCsgNodesFromSelectionInWorldSpace(Editor editor, Collection<SimulationObject> editWorlds) {
        // Every selected object is converted with its world transform, and the converted ones are
        // recorded in editWorlds.
        List<SimulationObject> simulationObjects  = SelectionUtils.getAllSimulationObjects(editor.getSelection());
        List<CsgNode> list = toEditorNodes(simulationObjects, editWorlds, true /* worldSpace */);
        return list;
    }
    
    /**
     * Collect the given simulation objects. Those with a volumetric
     * representation are converted to the CsgTree.
     *
     * @param areWorld is the local or world transformation finally put into the
     * volumetric objects (some evaluation algorithms create objects in world
     * space, others in local space).
     */
    private static List<CsgNode> toEditorNodes(List<SimulationObject> simulationObjects, 
            Collection<SimulationObject> editWorlds, boolean areWorld) {
        
        // One entry per primitive or CsgComponent found, so objects without any add nothing and
        // the list may be empty.
        ArrayList<CsgNode> editorNodes = new ArrayList<CsgNode>();
        
        // For all given volumetric simulation objects, make a copy of the node 
        for (SimulationObject simulationObject : simulationObjects) {   
            simulationObjectToCsgNode(simulationObject, editWorlds, areWorld, editorNodes);                
        } 

        return editorNodes;
    }    
    
      /**
     * Convert onto the CsgTree.
     *
     * @param simulationObject The 3d object to convert
     * @param editWorlds Collects every object that was converted
     * @param areWorld If true, the world transform is used, otherwise the local one
     * @param editorNodes Receives the created CSG nodes
     */
    private static void simulationObjectToCsgNode(SimulationObject simulationObject,
            Collection<SimulationObject> editWorlds, boolean areWorld, List<CsgNode> editorNodes) {

        // Each loop handles one component type; an object with several matching components gives
        // one node per component and is handed to editWorlds once per component.
        Mat4 parentToW;
        for (Box box : simulationObject.getComponents(Box.class)) {
            editWorlds.add(simulationObject);
            Vec3 boxSize = box.getSize();
            // The center offset is the box size scaled by the box's center value and then by -0.5;
            // the node is translated there and receives the box size.
            BBox volume = BBox.fromCenterAndSize(new Vec3(boxSize).scale(box.center.get()).scale_(-0.5f), boxSize);           
            // areWorld picks the object's world transform or its local transform as the base for
            // the node.
            parentToW = areWorld ? simulationObject.getTransform().getWorldTransform() : new Mat4(simulationObject.getTransform().localTransform.get());
            parentToW.translate(volume.getCenter());
            editorNodes.add(CsgBox.create(simulationObject.getName(), volume.getSize(), parentToW));
        }

        for (Sphere sphere : simulationObject.getComponents(Sphere.class)) {
            editWorlds.add(simulationObject);
            float r = sphere.radius.get();
            // The sphere's center value scaled by -r gives the offset; e.g. center (0,1,0) and r 2
            // give (0,-2,0).
            Vec3 sphereLowerLeft = new Vec3(sphere.center.get()).scale_(-r);            
            parentToW = areWorld ? simulationObject.getTransform().getWorldTransform() : new Mat4(simulationObject.getTransform().localTransform.get());
            parentToW.translate(sphereLowerLeft);
            editorNodes.add(CsgSphere.create(simulationObject.getName(), r, parentToW));
        }

        for (Cylinder cylinder : simulationObject.getComponents(Cylinder.class)) {
            editWorlds.add(simulationObject);
            Vec3 c = cylinder.center.get();
            float r = cylinder.radius.get();
            float h = cylinder.height.get();
            // x and z are the center scaled by -r, y is -h times c.y over 2 minus h over 2; e.g. r
            // 1, h 4: c.y 0 gives y -2, c.y 1 gives -4, c.y -1 gives 0.
            Vec3 lowerLeft = new Vec3(r * -c.x, -h * c.y / 2 - h / 2, r * -c.z);
            parentToW = areWorld ? simulationObject.getTransform().getWorldTransform() : new Mat4(simulationObject.getTransform().localTransform.get());
            parentToW.translate(lowerLeft);
            editorNodes.add(CsgCylinder.create(simulationObject.getName(), r, h, parentToW));
        }

        for (Cone cone : simulationObject.getComponents(Cone.class)) {
            editWorlds.add(simulationObject);
            Vec3 c = cone.center.get();
            float r = cone.radius.get();
            float h = cone.height.get();
            // Same offset rule as the cylinder, so the cone node sits where the cylinder node
            // would for equal values.
            Vec3 lowerLeft = new Vec3(r * -c.x, -h * c.y / 2 - h / 2, r * -c.z);
            parentToW = areWorld ? simulationObject.getTransform().getWorldTransform() : new Mat4(simulationObject.getTransform().localTransform.get());
            parentToW.translate(lowerLeft);
            editorNodes.add(CsgCone.create(simulationObject.getName(), r, h, parentToW));
        }

        for (CsgComponent vc : simulationObject.getComponents(CsgComponent.class)) {
            editWorlds.add(simulationObject);
            CsgNode rootChild = vc.csgNode.get();
            // A CsgComponent with no node adds nothing here, yet its object was already recorded
            // in editWorlds above.
            if (rootChild != null) {
                // The clone, not the stored tree, receives the changed transform and goes into the
                // list.
                rootChild = rootChild.createDeepClone();
                // In local mode the clone keeps its own transform unchanged.
                Mat4 m = rootChild.getLocalTransform();
                if (areWorld) {
                    Mat4 parentTransform = simulationObject.getTransform().getWorldTransform();
                    // The object's world transform is applied in front of the clone's own
                    // transform, so the clone's transform now also carries it.
                    m = new Mat4(parentTransform).mul_(m);
                }
                rootChild.setLocalTransform(m);
                editorNodes.add(rootChild);
            }
        }
    }
    
     /**
     * Rebuild the object tree according to the volumetric tree.
     *
     * @param editor the editor with selection and world
     */
    public static void rebuild(Editor editor, boolean setInvisible) {
        
        Edits edits = new Edits("Rebuild CSG");
                       
        // Deletes are gathered apart and appended after all rebuilds, so every removal comes after
        // the additions in the bundle.
        Edits deleteEdits = new Edits();
        
        // A set, so several selected objects under the same root rebuild it only once.
        Set<CsgOperationMarker> roots = new HashSet();
        for(SimulationObject simulationObject : SelectionUtils.getAllSimulationObjects(editor.getSelection())) {
            // Walks up from each selected object, starting with itself, to the first one holding a
            // marker whose IsRoot property is true; objects with none reach a null parent and add
            // nothing.
            while(simulationObject != null) {
                CsgOperationMarker root = simulationObject.getComponentWithPropertyValue(CsgOperationMarker.class, "IsRoot", true);
                if(root != null) {
                    roots.add(root);
                    break;
                }
                simulationObject = simulationObject.getParent();
            }
        }
        
        
        for(CsgOperationMarker root : roots) {
            rebuildRoot(editor, root, edits, setInvisible, deleteEdits);
        }
        
        edits.addEdit(deleteEdits);
        
        if (edits.size() > 0) {
            editor.doEdit(edits);
        }       
    }
    
    
    public static void rebuildRoot(Editor editor, CsgOperationMarker operationMarker, Edits edits, boolean setInvisible, Edits deleteEdits) {  
        Collection<SimulationObject> editWorlds = new HashSet();
        
        // The root marker's object has as children the operation objects made by splitAllLocal;
        // the first CsgOperationMarker among them tops the tree.
        List<SimulationObject> children = operationMarker.getTransform().getChildObjects();
        System.out.println("rebuild root "+operationMarker+" childObjects: "+children + " "+Search.search(children, CsgOperationMarker.class).components().size());
        // If no marker is found nothing is rebuilt, but the root marker is still removed at the
        // end.
        SimulationComponent root = Search.search(children, CsgOperationMarker.class).component();
        
        if(root instanceof CsgOperationMarker) {
            CsgOperationMarker m = (CsgOperationMarker)root;
            // Rebuilds the whole tree below that marker and fills editWorlds with every converted
            // or marker object.
            CsgOperation rebuildHelper = rebuildHelper(m, editWorlds);        
            CsgComponent component = PropertyOwnerFactory.create(CsgComponent.class);
            component.csgNode.set(rebuildHelper);
            // The rebuilt tree goes into a new CsgComponent added to the object holding the root
            // marker, so that object carries the CSG tree again.
            edits.addEdit(new AddComponentEdit(operationMarker.getSimulationObject(), component, editor.getSelection()));   
            // The top operation object joins editWorlds, so deleting them removes the whole split
            // hierarchy under the root.
            editWorlds.add(root.getSimulationObject());
            if (!setInvisible) {
                deleteEdits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), editWorlds));
            }
        }
        // The IsRoot marker is removed whether or not setInvisible is set, so a later rebuild does
        // not find this root again.
        deleteEdits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), operationMarker));         
    }    
    
    public static CsgOperation rebuildHelper(CsgOperationMarker marker, Collection<SimulationObject> editWorlds) {
        // Build a CsgOperation from the marker and its child objects,
        // recursing into nested markers.
        CsgOperation operation = PropertyOwnerFactory.create(CsgOperation.class);
        // Name, operator and local transform come from the marker's object, matching what
        // createSplitSimulationObjects stored there.
        operation.name.set(marker.getTransform().name.get());
        operation.operator.set(marker.operator.get());       
        operation.setLocalTransform(new Mat4(marker.getTransform().localTransform.get()));
        
        for(SimulationObject simulationObject : marker.getTransform().getChildObjects()) {
            ArrayList<CsgNode> childEditorNodes = new ArrayList();
            // Local transforms are used because each child hangs under the marker's object, whose
            // transform the operation carries itself.
            simulationObjectToCsgNode(simulationObject, editWorlds, false, childEditorNodes);
            System.out.println("dddddddddd adding "+childEditorNodes +" to "+operation);
            operation.addAll(childEditorNodes);
            
            // A child holding a marker becomes a nested operation; that child's own children are
            // converted in the recursive call.
            List<CsgOperationMarker> markers = simulationObject.getComponents(CsgOperationMarker.class);
            for(CsgOperationMarker m : markers) {
                CsgOperation rebuildHelper = rebuildHelper(m, editWorlds);
                System.out.println("cccccccccccccc add "+rebuildHelper+" to "+operation);
                operation.add(rebuildHelper);
            }
            
            // Objects holding a marker are recorded here, so they are deleted with the converted
            // primitives.
            if(!markers.isEmpty()) {
                editWorlds.add(simulationObject);
            }
            
        }
        return operation;
    }
   
    /**
     * Split the object into its components and change the tree structure
     * accordingly. If CsgOperations, add markers that are used later in
     * rebuild().
     * @param editor the editor with selection and world
     */
    public static void splitAllLocal(Editor editor, boolean setInvisible) {
        
        Edits edits = new Edits("Split CSG");
        
        // Parent links go in a separate bundle after the add, so the new objects exist before they
        // are attached.
        Edits setParentEdits = new Edits();
        
        // holds the CSG components themselves, not their objects
        Set editWorlds = new HashSet();
        
        // Gathers the new objects of all trees, each operation object after its children; all are
        // added in one AddObjectsEdit.
        List<SimulationObject> editorToSimulationObject = new ArrayList();
        
        // search the selection for objects containing a CsgNode
        for(SimulationComponent csg : Search.search(SelectionUtils.getAllSimulationObjects(editor.getSelection()), CsgComponent.class).components()) {
            editWorlds.add(csg);
            CsgComponent c = (CsgComponent)csg;
            CsgNode editorNode = c.getEditorNode();
            
            if(editorNode instanceof CsgOperation) {
                  // This marker is added straight onto the CSG object and flagged as root; rebuild
                  // finds it by its IsRoot value and rebuildRoot deletes it again.
                  CsgOperationMarker operator = csg.getSimulationObject().addComponent(CsgOperationMarker.class);
                  operator.isRoot.set(true);
                  operator.operator.set(((CsgOperation)editorNode).operator.get());
            } 

            // The top node's objects are parented to the CSG object, so the split hierarchy hangs
            // under it.
            createSplitSimulationObjects(csg.getSimulationObject(), editorNode, editorToSimulationObject, setParentEdits);
        }
        
        // The add is skipped when no CsgComponent was found.
        if(!editorToSimulationObject.isEmpty()) {
            edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), editorToSimulationObject));
        }
        
        edits.addEdit(setParentEdits);
        
        if (!setInvisible && !editWorlds.isEmpty()) {
            edits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), editWorlds));
        }
        
        if (edits.size() > 0) {
            editor.doEdit(edits);
        }       
    }    
    
    private static void createSplitSimulationObjects(SimulationObject parent, CsgNode editorNode, List<SimulationObject> editorToSimulationObject, Edits setParentEdits) {
        
        if(editorNode instanceof CsgOperation) {
            // An operation becomes an object with a CsgOperationMarker that keeps its name, local
            // transform and operator, which rebuildHelper reads back.
            SimulationObject operationObject = SimulationObject.create(CsgOperationMarker.class);
            operationObject.getTransform().name.set(editorNode.name.get());
            System.out.println("xxxxxxxxxxxxx setParentEdit "+operationObject+" to "+parent);
            // The parent is set by an edit from null to the given parent's transform, run after
            // the objects are added.
            setParentEdits.addEdit(new SetPropertyEdit(operationObject.getTransform().parentLocal, null, parent.getTransform()));
            
            CsgOperation editorOp = (CsgOperation)editorNode;
            operationObject.getTransform().localTransform.set(editorOp.getLocalTransform());
            
            operationObject.getComponent(CsgOperationMarker.class).operator.set(((CsgOperation)editorNode).operator.get());
            
            List<CsgNode> children = (List<CsgNode>) (List) editorOp.getChildren();
            for(CsgNode child : children) {
                // Children are parented to this operation object, so nesting in the tree becomes
                // nesting in the scene.
                createSplitSimulationObjects(operationObject, child, editorToSimulationObject, setParentEdits);
            }
            System.out.println("aaaaaaaaa adding "+operationObject+" to "+parent);
            // Added after its children, so the list is in post-order; e.g. op(A, B) gives A, B,
            // op.
            editorToSimulationObject.add(operationObject);
            
        } else {
            // Leaves keep their node's local transform, placing them relative to the operation
            // object above; a node that is no primitive becomes a CsgComponent object.
            SimulationObject simObject = toSimulationObject(new Mat4(), editorNode, false);
            System.out.println("yyyyyyyyyyyyy setParentEdit "+simObject+" to "+parent);
            setParentEdits.addEdit(new SetPropertyEdit(simObject.getTransform().parentLocal, null, parent.getTransform()));
            System.out.println("bbbbbbbbb adding "+simObject+" to "+parent);
            editorToSimulationObject.add(simObject);
        }
    }
    
    /**
     * Split every CSG object in the selection into its primitives, placed in
     * world space.
     * @param editor the editor with selection and world
     */
    public static void splitAllWorld(Editor editor, boolean setInvisible) {
        
        Edits edits = new Edits("Split CSG");
        
        Set<SimulationObject> editWorlds = new HashSet();
        
        for(SimulationComponent csg : Search.search(SelectionUtils.getAllSimulationObjects(editor.getSelection()), CsgComponent.class).components()) {
            editWorlds.add(csg.getSimulationObject());
            CsgComponent c = (CsgComponent)csg;
            // Flattens the whole tree into one array; operation nodes match no branch below and
            // are dropped, so only primitives remain, in world space and without hierarchy.
            CsgNode[] allEditorNodes = CsgNode.getNodesByType(c.getEditorNode(), CsgNode.class);
            for(CsgNode e : allEditorNodes) {
                
                if(e instanceof CsgBox) {
                    // Each primitive gets the CSG object's world transform times the node's own
                    // world transform, and is added by its own edit.
                    SimulationObject toSimulationObject = boxToSimulationObject(c.getTransform().getWorldTransform(), (CsgBox)e, true);
                    edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                } else if(e instanceof CsgSphere) {
                    SimulationObject toSimulationObject = sphereToSimulationObject(c.getTransform().getWorldTransform(), (CsgSphere)e, true);
                    edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                } else if(e instanceof CsgCylinder) {
                    SimulationObject toSimulationObject = cylinderToSimulationObject(c.getTransform().getWorldTransform(), (CsgCylinder)e, true);
                    edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                } else if(e instanceof CsgCone) {
                    SimulationObject toSimulationObject = coneToSimulationObject(c.getTransform().getWorldTransform(), (CsgCone)e, true);
                    edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                }
            }
        }  
        
        // The delete is left out when nothing was found or setInvisible keeps the sources.
        if (!setInvisible && !editWorlds.isEmpty()) {
            edits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), editWorlds));
        }
        
        if (edits.size() > 0) {
            editor.doEdit(edits);
        }       
    }
    
    
    /**
     * Split the object into a flat structure of first-level objects (a flat
     * structure also for the top level).
     *
     * @param editor the editor with selection and world
     */
    public static void splitRoot(Editor editor, boolean setInvisible) {
        
        Edits edits = new Edits("Split CSG Root");
        
        Set<SimulationObject> editWorlds = new HashSet();
        
        for(SimulationComponent csg : Search.search(SelectionUtils.getAllSimulationObjects(editor.getSelection()), CsgComponent.class).components()) {
            editWorlds.add(csg.getSimulationObject());
            CsgComponent c = (CsgComponent)csg;
            CsgNode editorNode = c.getEditorNode();
            
            // A component with no node adds nothing, yet its object stays in editWorlds and is
            // deleted.
            if(editorNode != null) {
                if(editorNode instanceof CsgOperation) {
                    CsgOperation editorOp = (CsgOperation)editorNode;
                    // Only the top operation's direct children are split; a nested operation
                    // becomes one object with its own CsgComponent via toSimulationObject.
                    for(CsgNode n : (List<CsgNode>) (List) editorOp.getChildren()) {
                        SimulationObject toSimulationObject = toSimulationObject(c.getTransform().getWorldTransform(), n, true);
                        edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                    }
                } else {
                    // A single primitive, or any other node type, becomes one object.
                    SimulationObject toSimulationObject = toSimulationObject(c.getTransform().getWorldTransform(), editorNode, true);
                    edits.addEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[]{toSimulationObject}));
                }
            }   
        }   
        
        if (!setInvisible && !editWorlds.isEmpty()) {
            edits.addEdit(new DeleteEdit(editor.getSelection(), editor.getWorld(), editWorlds));
        }
        
        if (edits.size() > 0) {
            editor.doEdit(edits);
        } 
    }   
    
    
    // Create a SimulationObject from a CsgNode. Primitives become an object
    // with the matching primitive component; any other node is wrapped in a
    // CsgComponent.
    private static SimulationObject toSimulationObject(Mat4 parentToWorld, CsgNode editorNode, boolean isWorld) {

        // Each primitive type goes to its own converter, which builds an object with the matching
        // component.
        if (editorNode instanceof CsgBox) {
            CsgBox c = (CsgBox)editorNode;           
            return boxToSimulationObject(parentToWorld, c, isWorld);
        }
        
        if (editorNode instanceof CsgSphere) {
            CsgSphere c = (CsgSphere)editorNode;  
            return sphereToSimulationObject(parentToWorld, c, isWorld);
        }
        
        if (editorNode instanceof CsgCylinder) {
            CsgCylinder c = (CsgCylinder)editorNode;  
            return cylinderToSimulationObject(parentToWorld, c, isWorld);
        }
        
        if (editorNode instanceof CsgCone) {
            CsgCone c = (CsgCone)editorNode;  
            return coneToSimulationObject(parentToWorld, c, isWorld);
        }
        
        // Fallback for operations and any node type not handled above.
        SimulationObject comp = SimulationObject.create(CsgComponent.class);  
        comp.getTransform().name.set("CSG");
        // In world mode the object takes the combined transform and the clone's own transform is
        // reset to identity, so it is not applied twice; in local mode the node is stored as given
        // and the object keeps the transform it was created with.
        if (isWorld) {
            comp.getTransform().setWorldTransform(new Mat4(parentToWorld).mul_(editorNode.getWorldTransform()));
            editorNode = editorNode.createDeepClone();
            editorNode.setLocalTransform(new Mat4());
        }
        comp.getComponent(CsgComponent.class).csgNode.set(editorNode);
        return comp;
    }
    
    /**
     * Create from the cone.
     *
     * @param parentToWorld Transform of the current level in the scene graph
     * @param c The cone in question
     * @param isWorld If world space, the result is set as world transform,
     * otherwise as local transform
     *
     * @return A usable SgObject
     */
    private static SimulationObject coneToSimulationObject(Mat4 parentToWorld, CsgCone c, boolean isWorld) {
        SimulationObject coneObject = SimulationObject.create(Cone.class);       
        coneObject.getTransform().name.set(c.name.get());
        Cone cone = coneObject.getComponent(Cone.class);
        cone.radius.set(c.radius.get());
        cone.height.set(c.height.get());
        // Unlike sphere and box, no offset is added; the node's transform is used as it stands.
        if (isWorld) {
            coneObject.getTransform().setWorldTransform(new Mat4(parentToWorld).mul_(c.getWorldTransform()));

        } else {
            coneObject.getTransform().localTransform.set(new Mat4(c.getLocalTransform()));
        }
        return coneObject;
    }
    
   
    /**
     * Create from the cylinder.
     *
     * @param parentToWorld Transform of the current level in the scene graph
     * @param c The cylinder in question
     * @param isWorld If world space, the result is set as world transform,
     * otherwise as local transform
     *
     * @return A usable SgObject
     */
    private static SimulationObject cylinderToSimulationObject(Mat4 parentToWorld, CsgCylinder c, boolean isWorld) {
        SimulationObject cylinderObject = SimulationObject.create(Cylinder.class);       
        cylinderObject.getTransform().name.set(c.name.get());
        Cylinder cylinder = cylinderObject.getComponent(Cylinder.class);
        cylinder.radius.set(c.radius.get());
        cylinder.height.set(c.height.get());
        if (isWorld) {
            // As with the cone, the combined transform is used without an offset.
            cylinderObject.getTransform().setWorldTransform(new Mat4(parentToWorld).mul_(c.getWorldTransform()));

        } else {
            cylinderObject.getTransform().localTransform.set(new Mat4(c.getLocalTransform()));
        }
        return cylinderObject;
    }

    
    /**
     * Create from the sphere.
     *
     * @param parentToWorld Transform of the current level in the scene graph
     * @param c The sphere in question
     * @param isWorld If world space, the result is set as world transform,
     * otherwise as local transform
     *
     * @return A usable SgObject
     */
    private static SimulationObject sphereToSimulationObject(Mat4 parentToWorld, CsgSphere c, boolean isWorld) {
        SimulationObject sphereObject = SimulationObject.create(Sphere.class);       
        sphereObject.getTransform().name.set(c.name.get());
        Sphere sphere = sphereObject.getComponent(Sphere.class);
        float r = c.radius.get();
        sphere.radius.set(r);
        if (isWorld) {
            // The extra translate moves the origin down by the radius along y; e.g. r 2 gives
            // (0,-2,0) in the node's frame.
            sphereObject.getTransform().setWorldTransform(new Mat4(parentToWorld).mul_(c.getWorldTransform()).translate(0, -r, 0));

        } else {
            Mat4 localMat = new Mat4(c.getLocalTransform()).translate(0, -r, 0);
            sphereObject.getTransform().localTransform.set(localMat);
        }
        return sphereObject;
    }   
    
    
    /**
     * Create from the box.
     *
     * @param parentToWorld Transform of the current level in the scene graph
     * @param c The box in question
     * @param isWorld If world space, the result is set as world transform,
     * otherwise as local transform
     *
     * @return A usable SgObject
     */
    private static SimulationObject boxToSimulationObject(Mat4 parentToWorld, CsgBox c, boolean isWorld) {
        // The cuboid is centred on the origin, so its center is zero and only its lower center
        // moves the object.
        BBox localCuboid = BBox.fromCenterAndSize(new Vec3(), c.size.get());      
        SimulationObject boxObject = SimulationObject.create(Box.class);       
        boxObject.getTransform().name.set(c.name.get());
        Box box = boxObject.getComponent(Box.class);
        Vec3 size = localCuboid.getSize();
        // Width, height and depth map to the size's x, y and z.
        box.width.set(size.x);
        box.height.set(size.y);
        box.depth.set(size.z);
        if (isWorld) {
            // World mode places the object at the lower center of the origin-centred cuboid,
            // within the combined transform.
            Mat4 localMat = new Mat4(parentToWorld).mul_(c.getWorldTransform()).translate(localCuboid.getLowerCenter());
            boxObject.getTransform().setWorldTransform(localMat);
        } else {
            // Local example: size (2,4,6) gives a zero center, then (0,-2,0), half the height
            // below the node's origin.
            Mat4 localMat = new Mat4(c.getLocalTransform()).translate(localCuboid.getCenter()).translate(0, -size.y / 2, 0);
            boxObject.getTransform().localTransform.set(localMat);
        }
        return boxObject;
    }
    
    
    
    /**
     * Adds a simulation object to the world with the given component.
     *
     * @param editor the editor with selection and world
     * @param componentClass the component type of the new object
     */
    public static void addObjectWithComponent(Editor editor, Class componentClass) {
        SimulationObject simulationObject = SimulationObject.create(componentClass);
        {
            // A String property named Name on the new component, if present, names the object.
            Property<String> nameProperty = ((SimulationComponent)simulationObject.getComponent(componentClass)).<String>getProperty("Name", String.class);
            if (nameProperty != null) {
                simulationObject.getTransform().name.set(nameProperty.get());
            }
        }
        {
            Property<Appearance> appearance = ((SimulationComponent)simulationObject.getComponent(componentClass)).<Appearance>getProperty("Appearance", Appearance.class);
            // The instanceof test also rules out a null value; hue is random in 0 to 1, saturation
            // in 0.5 to 1 and brightness 1, giving each new object a bright, varied diffuse color.
            if (appearance != null && appearance.get() instanceof Appearance) {
                appearance.get().getMaterial().setDiffuseColor(new Color3f(Color.getHSBColor((float)Math.random(), 0.5f + (0.5f * (float)Math.random()), 1f).getColorComponents(null)));
            }
        }

        // The new object is added with one AddObjectsEdit.
        editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[] { simulationObject }));
    }
    
    public static void edit(Editor editor) {
        // Maybe select all top-level objects (under the groups) instead? Or all? 
        Property<CsgNode> property = Search.search(SelectionUtils.getAllSimulationObjects(editor.getSelection()), null, CsgNode.class).property();
        if (property != null) {
            editor.showInCustomEditor(property);
        }
    }
    
    /**
     * Let the user pick a model file and add it to the world as a new object.
     * @param editor the editor with selection and world
     */
    public static void addReferenceModel(Editor editor) {
        // Both the filter and its label come from the extensions PluggableLoader reports.
        String[] extensions = PluggableLoader.getSupportedExtensions().toArray(new String[0]);      
        String suffixDescription =  VREngineI18N.get("Model") + " (" + PluggableLoader.getSupportedExtensionAsCommaSeparatedSortedString() + ")";     
        FileNameExtensionFilter extensionFilter = new FileNameExtensionFilter(suffixDescription, extensions);
        Preferences prefs = Preferences.userNodeForPackage(CsgTools.class);
        // The last used folder is kept in user preferences under the key open.
        File lastDir = ApplicationUtils.getExistingDirectoryFromPrefs(prefs, "open");
        File myfile = FileFactory.getSourceFile(editor.getFrame(), VREngineI18N.get("Open"), lastDir, extensionFilter);
        // null means no file was picked, and nothing changes.
        if (myfile != null) {                
            SimulationObject simulationObject = SimulationObject.create(Model.class);
            try {
                // The file is stored as a URL string wrapped in a RelativePath of type MODEL.
                String absoluteFile = myfile.toURI().toURL().toString();
                RelativePath filePath = new RelativePath(absoluteFile, FileType.MODEL);
                simulationObject.getComponent(Model.class).relativePath.set(filePath);
                editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[] { simulationObject }));

                // The folder is saved only after the add succeeds, so a failure above leaves the
                // stored folder as it was.
                String newLastDir = myfile.getParent();
                prefs.put("open", newLastDir);
            } catch (Exception error) {
                // Any exception in the steps above, such as a malformed URL, is printed and the
                // method returns.
                error.printStackTrace();
            } 
        }
    }
    
    
    public static void addCsgNode(Editor editor, CsgNode node) {
        // Wraps the given node in a new object named after the node and adds it with one edit.
        SimulationObject component = SimulationObject.create(CsgComponent.class);
        component.getTransform().name.set(node.name.get());
        component.getComponent(CsgComponent.class).csgNode.set(node); 
        
        editor.doEdit(new AddObjectsEdit(editor.getSelection(), editor.getWorld(), new SimulationObject[] { component }));
    }
    
    
}
