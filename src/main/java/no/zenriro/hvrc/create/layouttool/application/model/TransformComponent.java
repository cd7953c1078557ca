/*
 * Gives each layout object its Java 3D subtree and its place in the object hierarchy. The
 * constructor registers the transform, rotation, scale, visibility and lock properties and builds
 * a fixed chain of nodes: root, a node-graph switch, the translation group, the y-rotation group,
 * then a visibility switch that holds the scaled content, the visualisation group and the group
 * for child objects. ownerPropertyChange copies each changed property into its matching group or
 * switch. When the parent identifier changes it detaches the object, hands it to the room, or
 * looks the parent up by UUID. addChild, setParent and removeFromParent keep the parent's child
 * list, the parent pointer and the other components' callbacks in step.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.layout.picking.linking.HandleLinkedObjects;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class TransformComponent extends LTComponent {

    private static final Logger log = Logger.getLogger(TransformComponent.class.getName());

    /**
     * The resolved parent object, kept in step with parentTransformObject_, which holds only its
     * UUID or a marker such as "null" or SG_ROOT.
     */
    private TransformObject parentTransformObject = null;
    /**
     * Direct child objects in insertion order, unless sortChildren reorders them. addChild never
     * lists a child twice, and a child takes itself out of this list through
     * removeFromParentChildList.
     */
    private final List<TransformObject> childList = new ArrayList<>();

    /**
     * Marker value for parentTransformObject_ meaning the object sits directly under the room.
     * ownerPropertyChange compares it ignoring case and passes the object to
     * AddToSceneFactory.setRoom.
     */
    public final static String SG_ROOT = "SG_ROOT";

    public final Property<String> transformObject_;
    public final Property<String> parentTransformObject_;
    public final Property<Transform3D> transform;
    public final Property<Transform3D> rotationTransform;
    public final Property<Boolean> visible, positionLock,
            rotationLock;
    public final Property<Transform3D> scaleTransform;

    /**
     * Top of this object's subtree, and the node that removeFromParent detaches from the scene.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();
    /**
     * Shows or hides everything below root, child objects included, through
     * setNodeGraphVisibility; unlike visibleSwitch it is not tied to the Visible property.
     */
    private final Switch nodeGraphVisibilitySwitch = SGUtils.createSwitch();
    private final TransformGroup translationTG = SGUtils.createTransformGroup();
    private final TransformGroup yRotTG = SGUtils.createTransformGroup();
    private final TransformGroup scaleTG = SGUtils.createTransformGroup();
    /**
     * Driven by the Visible property: CHILD_NONE hides the scaled content, the visualisation group
     * and the child objects together.
     */
    private final Switch visibleSwitch = SGUtils.createSwitch();
    private final BranchGroup content = SGUtils.createBranchGroup();
    /**
     * Sits beside scaleTG, so nodes put here follow the translation, the y-rotation and the
     * Visible switch but not scaleTransform; setVisBGVisible may detach it.
     */
    private final BranchGroup visBG = SGUtils.createBranchGroup();
    /**
     * Holds the scene nodes of child objects (see getChildrenBG). It hangs below yRotTG but
     * outside scaleTG, so children follow this object's translation and rotation but never its
     * scale.
     */
    private final BranchGroup children = SGUtils.createBranchGroup();

    public TransformComponent() {
        // The name and the parent start as the text "null", which ownerPropertyChange reads as "no
        // parent".
        transformObject_ = (addObjectProperty("TransformObject", "null"));
        parentTransformObject_ = (addObjectProperty("ParentTransformObject",
                "null"));

        transform = (addObjectProperty("Transform", new Transform3D()));
        rotationTransform = (addObjectProperty("RotationTransform", new Transform3D()));
        visible = (addObjectProperty("Visible", true));
        positionLock = (addObjectProperty("PositionLock", false));
        rotationLock = (addObjectProperty("RotationLock", false));
        scaleTransform = (addObjectProperty("ScaleTransform", new Transform3D()));

        root.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);

        // Both switches start with every child shown, so a new object is visible until a property
        // says otherwise.
        nodeGraphVisibilitySwitch.setWhichChild(Switch.CHILD_ALL);
        translationTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
        yRotTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
        content.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        children.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        visBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        visibleSwitch.setWhichChild(Switch.CHILD_ALL);
        root.addChild(nodeGraphVisibilitySwitch);
        nodeGraphVisibilitySwitch.addChild(translationTG);
        translationTG.addChild(yRotTG);
        yRotTG.addChild(visibleSwitch);
        // Only content is scaled; visBG and children are siblings of scaleTG under visibleSwitch.
        scaleTG.addChild(content);
        visibleSwitch.addChild(scaleTG);
        visibleSwitch.addChild(visBG);
        visibleSwitch.addChild(children);
    }

    @Override
    public void update() {
    }

    /**
     * @return  The BranchGroup holding the content that will be transformed.
     */
    public BranchGroup getContent() {
        return content;
    }

    public BranchGroup getVisBG() {
        return visBG;
    }

    public BranchGroup getRoot() {
        return root;
    }

    public BranchGroup getChildrenBG() {
        return children;
    }

    /**
     * @return  The parent TransformObject.
     */
    public TransformObject getParentTransformObject() {
        return parentTransformObject;
    }

    /**
     * Other components hear willBeRemovedFromParent first, while the parent link still exists.
     * Then the parent's list and its components are updated, the parent property goes back to
     * "null", the subtree leaves the scene and the name is released from UniqueIdFactory.
     */
    public void removeFromParent() {
        // The loop skips this component itself, so it gets no willBeRemovedFromParent callback.
        if (parentTransformObject != null)
            for (LTComponent comp : getTransformObject())
                if (comp != this)
                    comp.willBeRemovedFromParent(parentTransformObject);
        removeFromParentChildList();
        parentTransformObject_.set("null");

        root.detach();
        UniqueIdFactory.removeName(transformObject.getName());
    }

    /**
     * Unlinks from the parent's side only. It drops this object from the parent's child list,
     * calls childRemoved on every component of the parent (the parent's own TransformComponent
     * included) and clears the pointer. With no parent it does nothing.
     */
    private void removeFromParentChildList() {
        if (parentTransformObject != null) {
            parentTransformObject.getTransform().childList.remove(transformObject);
            for (LTComponent c : parentTransformObject)
                c.childRemoved(transformObject);
            parentTransformObject = null;
        }
    }

    /**
     * Checks the child list only, not the scene graph.
     */
    public boolean isChild(TransformObject child) {
        return childList.contains(child);
    }

    /**
     * Refuses to add this object to itself and refuses cycles. isDescendant looks for this object
     * among the objects gathered from the child, and SGUtils.isDescendant runs the same check on
     * the two scene roots. On success the child is listed, the child's own TransformComponent
     * re-parents it through setParent, and this object's other components hear childAdded.
     */
    public boolean addChild(TransformObject child) {
        if (transformObject == child) {
            log.log(Level.WARNING, "Object cannot add as child to itself ({0})",
                    child);
            return false;
        } else if (isDescendant(child, transformObject)
                || SGUtils.isDescendant(
                        child.getTransform().getRoot(),
                        transformObject.getTransform().getRoot())) {
            log.log(Level.WARNING,
                    "Cannot add object as child because child ({0}) is an ancestor to this object ({1})", new Object[]{child, transformObject});
            return false;
        } else {
            // Calling this again for the same child does not duplicate the entry, but setParent
            // and the childAdded callbacks still run again.
            if (!childList.contains(child))
                childList.add(child);
            child.getTransform().setParent(transformObject);
            for (LTComponent c : getTransformObject())
                if (c != this)
                    c.childAdded(child);
        }
        return true;
    }

    /**
     * Returns true when the second argument is among the objects
     * AddToSceneFactory.getTransformObjects gathers starting from the first.
     */
    public static boolean isDescendant(TransformObject child,
            TransformObject descendant) {
        ArrayList<TransformObject> list = new ArrayList<>();
        AddToSceneFactory.getTransformObjects(child, list);
        return list.contains(descendant);
    }

    /**
     * Runs on the child when the parent's addChild calls it. The flag is raised before the parent
     * property is written, so ownerPropertyChange skips the UUID search. addToParent then links
     * the two objects, other components hear addedToParent, and transformHierarchyChanged travels
     * down this object's subtree. The flag is cleared again at the end, so it is false afterwards
     * whether or not ownerPropertyChange consumed it.
     */
    private void setParent(TransformObject parent) {
        skipSceneSearchForParent = true;
        parentTransformObject_.set(parent.getUUID());
        addToParent(parent);
        for (LTComponent c : getTransformObject())
            if (c != this)
                c.addedToParent(parent);
        transformHierarchyChanged(getTransformObject(), parent);
        skipSceneSearchForParent = false;
    }

    /**
     * Leaves the old parent's list only when the parent really changes, so re-adding under the
     * same parent keeps the object's position in the list. A null parent, for example from a
     * failed UUID search, is logged together with the stored identifier and leaves the object
     * without a parent.
     */
    private void addToParent(TransformObject parent) {
        if (parent != parentTransformObject)
            removeFromParentChildList();
        parentTransformObject = parent;
        if (parentTransformObject != null) {
            linkToParent();
        } else
            log.log(Level.WARNING,
                    "Parent TransformObject ({0}) is null",
                    parentTransformObject_.get());
    }

    /**
     * Logs the world and local translation before and after HandleLinkedObjects.link at FINE
     * level. addChildObj is called only while the parent does not yet list this object. That path
     * is reached from a UUID search, and it stops the addChild, setParent, linkToParent round trip
     * after one pass.
     */
    private void linkToParent() {
        log.log(Level.FINE, "TransformObject = {0}, ParentTransformObject = {1}",
                new Object[]{transformObject,
                        parentTransformObject});
        log.log(Level.FINE, "World Transform (before) = {0}",
                transformObject.getTransform().getWorldTransform().getTranslation());
        log.log(Level.FINE, "Local Transform (before) = {0}",
                new Mat4(transformObject.getTransform().transform.get())
                        .getTranslation());
        HandleLinkedObjects.link(parentTransformObject, transformObject);
        if (!parentTransformObject.getTransform().isChild(transformObject))
            parentTransformObject.addChildObj(transformObject);
        log.log(Level.FINE, "World Transform (after) = {0}",
                transformObject.getTransform().getWorldTransform().getTranslation());
        log.log(Level.FINE, "Local Transform (after) = {0}",
                new Mat4(transformObject.getTransform().transform.get())
                        .getTranslation());
    }

    /**
     * Returns a snapshot array, so callers may change the hierarchy while looping over it.
     */
    public TransformObject[] getChildren() {
        return childList.toArray(new TransformObject[childList.size()]);
    }

    /**
     * Forwards the event to this object's other components, then recursively to each child's
     * TransformComponent, so the whole subtree hears it with the same object and parent arguments.
     */
    @Override
    public void transformHierarchyChanged(TransformObject object,
            TransformObject parent) {
        for (LTComponent c : getTransformObject())
            if (c != this)
                c.transformHierarchyChanged(object, parent);
        for (TransformObject child : childList)
            child.getTransform().transformHierarchyChanged(object, parent);
    }

    /**
     * Raised by setParent while it writes the parent property, to tell ownerPropertyChange the
     * parent is already resolved.
     */
    private boolean skipSceneSearchForParent = false;

    /**
     * Matches the event source by identity against each property and pushes the new value into its
     * scene node. A BadTransformException, which Java 3D throws for a transform it cannot use on a
     * TransformGroup, is logged, and the group keeps its previous transform.
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == visible) {
            visibleSwitch.setWhichChild(visible.get() ? Switch.CHILD_ALL
                    : Switch.CHILD_NONE);
        } else if (evt.getSource() == transform) {
            try {
                translationTG.setTransform(transform.get());
            } catch (BadTransformException ex) {
                log.log(Level.SEVERE, "Error setting transform");
                log.log(Level.SEVERE, ex.toString(), ex);
            }
        } else if (evt.getSource() == rotationTransform) {
            try {
                yRotTG.setTransform(rotationTransform.get());
            } catch (BadTransformException ex) {
                log.log(Level.SEVERE, "Error setting rotationTransform");
                log.log(Level.SEVERE, ex.toString(), ex);
            }
        } else if (evt.getSource() == scaleTransform) {
            try {
                scaleTG.setTransform(scaleTransform.get());
            } catch (BadTransformException ex) {
                log.log(Level.SEVERE, "Error setting scaleTransform");
                log.log(Level.SEVERE, ex.toString(), ex);
            }
        }
        else if (evt.getSource() == parentTransformObject_
                && transformObject != null) {
            // Parent already set by setParent, no scene search needed
            if (skipSceneSearchForParent) {
                // Consumes the flag, so only the single change made by setParent is skipped.
                skipSceneSearchForParent = false;
            } else {
                // New parent is different from the old?
                if (!evt.getNewValue().equals(evt.getOldValue())) {
                    // Put under null node?
                    if (parentTransformObject_.get().equalsIgnoreCase("null")
                            || parentTransformObject_.get().equalsIgnoreCase("")) {
                        // Both "null" and the empty string, in any letter case, count as "no
                        // parent".
                        removeFromParent();
                    } else // Put under root node?
                    if (parentTransformObject_.get().equalsIgnoreCase(SG_ROOT)) {
                        // SG_ROOT puts the object under the room instead of under another object.
                        AddToSceneFactory.setRoom(transformObject);
                    } else // Find new parent and add to him
                        addToParent(
                                AddToSceneFactory.searchForUUID(parentTransformObject_.get()));
                }
            }
        }
    }

    /**
     * @return  The WCT-transform compiled for the transform object, up to the topParent (standard Oc)
     */
    public Mat4 getLocalToVworldTransform() {
        // Fills a new Mat4 with the local-to-vworld transform Java 3D keeps for translationTG;
        // Mat4 is accepted where a Transform3D is expected.
        Mat4 mat = new Mat4();
        translationTG.getLocalToVworld(mat);
        return mat;
    }

    public Mat4 getWorldTransform() {
        return SGUtils.getWorldTransform(translationTG);
    }

    public Mat4 getLocalToWorldTransform() {
        // Multiplies the world transform of translationTG by the inverse of the local Transform
        // property. For pure translations, a world offset of (5,0,0) with a local Transform of
        // (2,0,0) gives (3,0,0).
        return getWorldTransform().mul_(
                new Mat4(transform.get()).invert_());
    }

    /**
     * @return  The WCT-transform compiled for the transform object, up to the topParent (standard Oc)
     */
    public Mat4 getLocalToVworldRotationTransform() {
        Mat4 mat = new Mat4();
        yRotTG.getLocalToVworld(mat);
        return mat;
    }

    public Mat4 getWorldRotationTransform() {
        return SGUtils.getWorldTransform(yRotTG);
    }

    public Switch getVisibleSwitch() {
        return visibleSwitch;
    }

    /**
     * Hides visBG by detaching it rather than through a switch. It is re-added only when it has no
     * parent, so repeated show calls never add it twice; once re-added it becomes the last child
     * of visibleSwitch.
     */
    public void setVisBGVisible(boolean visible) {
        if (!visible)
            visBG.detach();
        else if (visBG.getParent() == null)
            visibleSwitch.addChild(visBG);
    }

    @Override
    public void delete() {
        removeFromParent();
    }

    /**
     * Changes the order used by getChildren, transformHierarchyChanged and
     * setObjectNodeGraphVisibility; the scene nodes do not move.
     */
    public void sortChildren(final Comparator<TransformObject> c) {
        Collections.sort(childList, c);
    }

    /**
     * Remove y-rotation from transform and rotationTransform (convert to objectforward transforms)
     */
    public void updateYRot() {
        // Walls and surfaces keep their rotation unchanged.
        if (transformObject.hasComponent(WallComponent.class)
                || transformObject.hasComponent(SurfaceComponent.class))
            return;
        Mat4 mat4 = new Mat4(transform.get());

        Mat4 yRot = new Mat4();
        // Builds a pure rotation about y from the yaw of transform's Euler angles, then inverts
        // it, so the product removes that yaw from transform.
        yRot.setEuler(new Vec3(0, mat4.getEuler().y, 0));
        yRot.invert_();

        mat4.mul_(yRot);
        transform.forceSet(mat4);

        mat4 = new Mat4(rotationTransform.get());
        // invert_ turns yRot back into the plain yaw in place, so rotationTransform gains the
        // angle that transform lost.
        mat4.mul_(yRot.invert_());
        rotationTransform.forceSet(mat4);
    }

    @Override
    public String toString() {
        return "------\n" + this.getClass().getSimpleName() + "\n"
                + transformObject_.get() + "\n"
                + parentTransformObject_.get() + "\n" + transform.get() + "\n"
                + rotationTransform.get() + "\n" + visible.get() + "\n------\n";
    }

    /**
     * Show or hide node graph
     */
    public void setNodeGraphVisibility(boolean visible) {
        nodeGraphVisibilitySwitch.setWhichChild(visible ? Switch.CHILD_ALL
                : Switch.CHILD_NONE);
    }

    /**
     * Set node graph visibility for this object and, if it is visible, recursively for its children
     */
    public static void setObjectNodeGraphVisibility(
            TransformObject topTransformObject, boolean recursive) {
        // Top node
        if (recursive)
            // Use the visibility of the transform object
            topTransformObject.getTransform().setNodeGraphVisibility(
                    topTransformObject.isVisible());
        else
            // Otherwise always show
            topTransformObject.getTransform().setNodeGraphVisibility(true);
        // Stop here if object is hidden
        if (!topTransformObject.isVisible())
            return;
        // Children
        TransformObject[] children = topTransformObject.getTransform()
                .getChildren();
        // Each recursive call passes the same flag, so both modes walk every visible descendant.
        // The flag only chooses between using each object's own visibility and always showing it.
        for (TransformObject to : children)
            setObjectNodeGraphVisibility(to, recursive);
    }

}
