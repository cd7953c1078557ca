package no.zenriro.hvrc.create.layouttool.layout.snapobjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.GetSnapPoints;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapBox;
import no.zenriro.hvrc.create.util.viewer.snapobject.SnapBoxIDs;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;

/**
 * Static helpers that create, test, move and undo snap links between SnapBoxComponents of
 * different TransformObjects.
 */
public class SnapObjectsHandler {
    /**
     * Scratch values overwritten on every nodeIntersection call. A result depends only on the
     * values of the current call.
     */
    private static BoundingSphere bs1 = new BoundingSphere();
    private static BoundingSphere bs2 = new BoundingSphere();
    private static Transform3D box1TotalTransform =  new Transform3D();
    private static Transform3D box2TotalTransform =  new Transform3D();

    /**
     * Updates the references of a list of relocated objects and their child objects.
     * @param relocated List of objects that have been relocated.
     * @param sceneModel The scene model.
     */
    public static void updateIndirectSnapReferences(List<TransformObject> relocated, SceneModel sceneModel){

        // Checks each relocated object's subtree. Objects on the other end of a broken link are
        // marked dirty so their side gets refreshed too.
        relocated.forEach((relocatedObj) -> {
            // - If the references break down of a relocated object,
            // then need to mark its snapped object as dirty so its references get updated
            List<TransformObject> brokenReferences = updateSnapBoxReferences(relocatedObj);
            sceneModel.addDirtyObjects(brokenReferences);
        });
    }

    /**
     * Recursively updates the associated SnapBoxComponents of the given object's subtree, so that snap references
     * between boxes that no longer intersect get removed.
     *
     * @param root Hierarchy root to update.
     * @return The objects whose snap references were broken.
     */
    public static List<TransformObject> updateSnapBoxReferences(TransformObject root) {
        List<TransformObject> brokenReferences = new ArrayList<>();

        for(SnapBoxComponent box : root.getComponents(SnapBoxComponent.class)) {
            // Two cases. Either the box link exists but the nodes have moved apart, or the
            // property still names a partner while the box has no link.
            if(box.getSnapBox().isOccupied()) {
                SnapBox snappedTo = box.getSnapBox().getSnappedTo();
                // The partner is looked up by its stored UUID. It is added once, and only if it is
                // found in the scene.
                if(!nodeIntersection(box.getSnapBox().getSnapBox(), snappedTo.getSnapBox())) {
                    TransformObject refTO = AddToSceneFactory.searchForUUID(box.snappedTo.get());

                    if (refTO != null && !brokenReferences.contains(refTO)) {
                        brokenReferences.add(refTO);
                    }

                    // Unset the references of both SnapBoxes that no longer intersect
                    box.getSnapBox().setSnappedTo(null);
                    snappedTo.setSnappedTo(null);
                }
            }
            else if(box.isOccupied()) {
                // SnapBoxComponent is marked as occupied, but SnapBoxComponent.SnapBox says isn't
                // so need to remove the reference in this case
                List<SnapBoxComponent> updatedSnapBoxReferences = removeSnapReference(box, false);

                // removeSnapReference was called with force=false, so a partner that still
                // intersects keeps its link and is not reported.
                if (!updatedSnapBoxReferences.isEmpty()) {
                    updatedSnapBoxReferences.stream()
                            .filter((updatedSnapBoxReference) -> updatedSnapBoxReference.getTransformObject() != null
                                    && !brokenReferences.contains(updatedSnapBoxReference.getTransformObject()))
                            .forEach((updatedSnapBoxReference) -> brokenReferences.add(updatedSnapBoxReference.getTransformObject()));
                }

            }
        }
        for(TransformObject child : root.getChildrenList()) {
            // Children's results are appended as they are, so an object can appear more than once
            // in the returned list.
            brokenReferences.addAll(updateSnapBoxReferences(child));
        }

        return brokenReferences;
    }

    /**
     * Remove the snapped to references of the objects having SnapBoxComponents that represents the same node as the
     * snapB SnapBoxComponent, referenced by external objects. Only done if the external SnapBoxComponents in case of
     * force=false, also does not intersect.
     * @param snapB The SnapBoxComponent which needs to have unset it's references.
     * @param force If true, then references get unset even if the other snapped object intersects with this objects
     *              SnapBoxComponent
     * @return The SnapBoxComponents whose references were unset.
     */
    public static List<SnapBoxComponent> removeSnapReference(SnapBoxComponent snapB, boolean force) {
        List<SnapBoxComponent> updatedSnappedTo = new ArrayList<>();

        // Only the partner's components whose nodeName equals the stored snappedToNodeName are
        // considered. Every such component is unlinked.
        if(snapB.isOccupied()) {
            TransformObject snappedTo = AddToSceneFactory.searchForUUID(snapB.snappedTo.get());

            if(snappedTo != null) {
                for(SnapBoxComponent o : snappedTo.getComponents(SnapBoxComponent.class)) {
                    if(o.nodeName.get().equals(snapB.snappedToNodeName.get())) {
                        // Only the SnapBox links are cleared here. The snappedTo properties are
                        // left as they are.
                        if(force || !nodeIntersection(snapB.getSnapBox().getSnapBox(), o.getSnapBox().getSnapBox())) {
                            // Either box may not be loaded yet (see SnapBoxComponent.delete).
                            if(snapB.getSnapBox() != null)
                                snapB.getSnapBox().setSnappedTo(null);
                            SnapBox oLink = o.getSnapBox() != null ? o.getSnapBox().getSnappedTo() : null;
                            if(o.getSnapBox() != null && (oLink == null || oLink == snapB.getSnapBox()))
                                o.getSnapBox().setSnappedTo(null);
                            updatedSnappedTo.add(o);
                        }
                    }
                }
            }
        }

        return updatedSnappedTo;
    }

    /**
     * Updates the SnapBoxComponent.snappedTo references (to references) of all objects having at least one
     * SnapBoxComponent, excluding the children, according whenever the SnapBoxComponent of two objects intersects or
     * not, by testing all possible combinations of these two classes of objects. The lacking references gets added in
     * case of intersection.
     */
    public static void updateAllSnapBoxReferences() {
        // Every ordered pair of distinct objects is tested. Descendants of an object are skipped,
        // so objects in one hierarchy never link to each other.
        List<TransformObject> snapboxRoots = AddToSceneFactory.getObjsWithComponent(SnapBoxComponent.class);

        for(TransformObject root : snapboxRoots) {
            List<SnapBoxComponent> rootSCs = root.getComponents(SnapBoxComponent.class);
            if(!rootSCs.isEmpty()) {
                for (TransformObject target : snapboxRoots) {
                    if(target != root && !target.isDescendant(root)) {
                        for(SnapBoxComponent targetSC : target.getComponents(SnapBoxComponent.class)) {
                            for(SnapBoxComponent rootSC :  rootSCs) {
                                // snapToReferenceOnly refuses when either component is already
                                // occupied, so each component gains at most one link in this pass.
                                if(checkIntersection(rootSC.getSnapBox(), targetSC.getSnapBox())) {
                                    rootSC.snapToReferenceOnly(targetSC);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Check whenever two SnapBoxes intersects.
     *
     * The import point is:
     * 1. Checks whenever the box is occupied before invoking the computationally heavy nodeIntersection method.
     * 2. Checks to see they two boxes has the same node type before invoking the computationally heavy nodeIntersection
     * method.
     *
     * @param box1 SnapBox 1 to check.
     * @param box2 SnapBox 2 to check.
     * @return True if the two SnapBoxes intersects, false otherwise.
     */
    public static boolean checkIntersection(SnapBox box1, SnapBox box2) {
        // Occupied boxes and boxes of different types never count as intersecting. Only the
        // remaining pairs pay for the bounding test.
        if(!box1.isOccupied() && !box2.isOccupied() && box1.getSnapBoxType() == box2.getSnapBoxType()) {
            return nodeIntersection(box1.getSnapBox(), box2.getSnapBox());
        }
        else {
            return false;
        }
    }

    /**
     * Check whenever the world-space bounding spheres of two nodes intersect.
     *
     * @param node1 Node 1 to check.
     * @param node2 Node 2 to check.
     * @return True if the two nodes intersect, false otherwise or if the test failed.
     */
    private static boolean nodeIntersection(Node node1, Node node2) {
        // Bounding spheres are compared, not boxes. Two nodes whose spheres overlap count as
        // intersecting even if their geometry does not touch.
        boolean intersects = false;
        try {
            // Spheres are built in each node's local coordinates, then moved to world space with
            // its local-to-world transform.
            bs1.set(BoundingBoxHelper.getBoundingBox(node1, null ,true));
            bs2.set(BoundingBoxHelper.getBoundingBox(node2, null ,true));

            node1.getLocalToVworld(box1TotalTransform);
            node2.getLocalToVworld(box2TotalTransform);

            bs1.transform(box1TotalTransform);
            bs2.transform(box2TotalTransform);
        } catch (Exception e) {
            // Any exception counts as no intersection. Details are printed only when DEBUG is set.
            if(CREATEVersion.DEBUG) {
                System.err.println("SnapObjectHandler: Failed to test snap box intersection ");
                e.printStackTrace();
            }

            return false;
        }

        if(bs1.intersect(bs2))
            intersects = true;

        return intersects;
    }

    /**
     * Snap two objects together using their associated SnapBox's.
     * <br></br>
     * The TransformObject owning tobeSnapped gets transformed to match snapToThis.
     * @param tobeSnapped SnapBoxComponent which should be snapped to another SnapBoxComponent.
     * @param snapToThis SnapBoxComponent which this tobeSnapped should snap to.
     * @pre All node name with their corresponding SnapBox object should be loaded.
     */
    public static void snap(SnapBoxComponent tobeSnapped, SnapBoxComponent snapToThis) {
        // The object's rotation is kept in rotationTransform, so it is divided out of the matrix
        // written to transform.
        TransformObject physObj = tobeSnapped.getTransformObject();
        Mat4 worldMat = getWorldBoxToBoxTransformation(tobeSnapped, snapToThis); 
        Mat4 rotationComp = new Mat4(physObj.getTransform().rotationTransform.get());
        rotationComp.invert_();
        worldMat.mul_(rotationComp);

        physObj.getTransform().transform.set(worldMat);
        // Only the boxes are linked here. The snappedTo properties are written by the caller,
        // SnapBoxComponent.snapTo.
        tobeSnapped.getSnapBox().setSnappedTo(snapToThis.getSnapBox());
        snapToThis.getSnapBox().setSnappedTo(tobeSnapped.getSnapBox());
    }

    /**
     * Check whenever the SnapBoxComponents of toSnapToRoot intersect with a SnapBoxComponent of a non-descendant
     * object, and if so snap the child to it.
     * @param toSnapToRoot The transformObject whose SnapBoxComponents should be tested.
     * @param child The transformObject that gets transformed when a snap is made.
     * @return The TransformObject that was snapped to, or null if none.
     */
    public static TransformObject snapChildObject(TransformObject toSnapToRoot, TransformObject child) {
        // The search stops at the first free intersecting pair. At most one snap is made per call.
        List<SnapBoxComponent> childSNBC = toSnapToRoot.getComponents(SnapBoxComponent.class);
        if(!childSNBC.isEmpty()) {
            for(TransformObject target : AddToSceneFactory.getObjsWithComponent(SnapBoxComponent.class)) {
                // Objects inside toSnapToRoot's own subtree are never targets.
                if(target != toSnapToRoot && !target.isDescendant(toSnapToRoot))
                    for(SnapBoxComponent targetSNBC : target.getComponents(SnapBoxComponent.class)) {
                        if (!targetSNBC.isOccupied()) {
                            for(SnapBoxComponent childSNBIter : childSNBC) {
                                if(!childSNBIter.isOccupied() && checkIntersection(childSNBIter.getSnapBox(), targetSNBC.getSnapBox())) {
                                    snapChild(childSNBIter, child, targetSNBC);

                                    return target;
                                }
                            }
                        }
                    }
            }
        }

        return null;
    }

    /**
     * Snaps a child SnapBoxComponent stored in the child TransformObject to the target SnapBoxComponent.
     * @param toSnapChild The SnapBoxComponent that should be snapped so it intersects with it's parents corresponding
     *                    child.
     * @param child The TransformObject holding the SnapBoxComponents
     * @param target The SnapBoxComponent which child should snap to
     */
    public static void snapChild(SnapBoxComponent toSnapChild, TransformObject child, SnapBoxComponent target) {
        updateReferences(toSnapChild, target);

        child.getTransform().transform.forceSet(getSnapTransformation(toSnapChild, child, target));
    }

    /**
     * Updates the snapped to references between two SnapBoxComponents.
     * @param tobeSnapped The child representing the child from the parent perspective.
     * @param snapToThis The child representing the parent from the child perspective.
     * @return True if the SnapBoxComponent references were set.
     */
    private static boolean updateReferences(SnapBoxComponent tobeSnapped, SnapBoxComponent snapToThis) {
        // The box links are set even when the component references were refused because one side
        // was occupied.
        boolean snapped = tobeSnapped.snapToReferenceOnly(snapToThis);

        tobeSnapped.getSnapBox().setSnappedTo(snapToThis.getSnapBox());
        snapToThis.getSnapBox().setSnappedTo(tobeSnapped.getSnapBox());

        return snapped;
    }

    /**
     * Returns the transformation relative to the TransformObject. Either the transformation represents a direct, where
     * the TransformObject owns the tobeSnapped along with it's SnapBoxComponent,
     * or indirect, where the tobeSnapped transformations gets transformed so it aligns with the snapToThisTO's.
     *
     * @param tobeSnapped The SnapBoxComponent to be snapped.
     * @param snapToThisTO The TransformObject whose transformation is computed.
     * @param snapToThisBox The SnapBoxComponent to snap to.
     * @return The transformation to set on snapToThisTO.
     */
    private static Mat4 getSnapTransformation(SnapBoxComponent tobeSnapped, TransformObject snapToThisTO, SnapBoxComponent snapToThisBox) {
        Mat4 transMat = getWorldBoxToBoxTransformation(tobeSnapped, snapToThisBox);

        // Direct when the snapped component belongs to the moved object itself. Otherwise it sits
        // on a descendant, and the transforms in between must be undone.
        if(tobeSnapped.getTransformObject() == snapToThisTO)
            setDirectTransformation(transMat, snapToThisTO);
        else
            setIndirectTransformation(transMat, tobeSnapped, snapToThisTO);

        return transMat;
    }

    /**
     * Calculate the transformation that moves the origin of snapBox1 onto the origin of snapBox2, taking the
     * world transformations of snapBox1's TransformObject into account.
     *
     * @param snapBox1 The SnapBoxComponent to be aligned.
     * @param snapBox2 The SnapBoxComponent to align with.
     * @return The transformation that represents how snapBox1 should be transformed in order to align it's origin with
     * snapBox2's origin.
     */
    public static Mat4 getWorldBoxToBoxTransformation(SnapBoxComponent snapBox1, SnapBoxComponent snapBox2) {
        TransformObject to = snapBox1.getTransformObject();

        SnapBox A = snapBox1.getSnapBox();
        Mat4 boxAWorldOrigin = SGUtils.getWorldTransform(A.getSnapBox());
        Mat4 boxBWorldOrigin = SGUtils.getWorldTransform(snapBox2.getSnapBox().getSnapBox());
        Mat4 worldRotationTransform = to.getTransform().getWorldRotationTransform();
        Mat4 worldTransform = to.getTransform().getWorldTransform();

        // Example with no rotations: object at the world origin, A's node at (1,0,0), B's node at
        // (5,0,0). The result is a translation by (4,0,0), which puts A's node onto B's.
        Mat4 transMat = new Mat4();

        Mat4 worldRotation = new Mat4();
        // A's node origin with the object's world rotation removed, that is, the node's placement
        // relative to the object.
        worldRotation.mul(worldRotationTransform.invert_(), boxAWorldOrigin);

        // Boxes of type SNAP_BOX_4 only log a stack trace. The result is computed the same way as for
        // other types.
        if(A.getSnapBoxType() == SnapBoxIDs.SNAP_BOX_4) {
            System.err.println(SnapObjectsHandler.class.getSimpleName() + ".snap NEED TO ADD SPECIAL HANDLING OF " + SnapBoxIDs.getIdName(A));
            Thread.dumpStack();
        }

        // Snap the world origin of box2 so that to world origin of A
        transMat.mul(worldTransform.invert_(), boxBWorldOrigin);

        // Correct the world origin of box2 so it represents the same rotation as the
        // same world rotation representation of A.
        transMat.mul(worldRotation.invert_());

        return transMat;
    }

    /**
     * Combines the target transformation with the root's local transformation and removes the root's rotation.
     *
     * @param targetTransformation The transformation to update.
     * @param root The TransformObject owning the snapped SnapBoxComponent.
     */
    private static void setDirectTransformation(Mat4 targetTransformation, TransformObject root) {
        // Starts from the current local transform, applies the box-to-box step, then removes the
        // rotation that rotationTransform applies separately.
        Mat4 rotationTransform = new Mat4(root.getTransform().rotationTransform.get());
        
        Mat4 m = new Mat4(root.getTransform().transform.get());
        m.mul_(targetTransformation);
        m.mul_(rotationTransform.invert_());
        targetTransformation.set(m);
    }

    /**
     * Converts the target transformation so that it is relative to the root object, when the snapped
     * SnapBoxComponent belongs to a descendant of the root.
     *
     * @param targetTransformation The targeted transformation of the local tranform that should be equivalent to the
     *                             parent transformation.
     * @param box2A The SnapBoxComponent being snapped.
     * @param root The object in which the targetTransform is inherent to.
     */
    private static void setIndirectTransformation(Mat4 targetTransformation, SnapBoxComponent box2A, TransformObject root) {
        // Brings the step into world space through the snapped component's owner, then removes the
        // chain up to root.
        targetTransformation.set(box2A.getTransformObject().getTransform().getWorldTransform().mul_(targetTransformation));

        removeLocalPositionAndRotations(targetTransformation, box2A, root);

        // A top-level root has no parent rotation to remove.
        if(root.getParentTransformObject() != null) {
            // Need to remove the parents worldRotationTransform, since the world rotation
            // of an object (targetTransformation) should NOT be influenced by it's parents rotational transformation)
            Mat4 parentWorldRotationInverted = root.getParentTransformObject().getTransform().getWorldRotationTransform().invert_();

            targetTransformation.set(parentWorldRotationInverted.mul_(targetTransformation));
        }
    }

    /**
     * Removes from the given targetTransformation the local rotations and positions of the TransformObjects between
     * the owner of segB and the root. The rotation of the root is removed, its position is kept.
     *
     * @param targetTransformation The transformation to update.
     * @param segB The SnapBoxComponent whose owner is the start of the removed chain.
     * @param root The TransformObject at which the removal stops.
     */
    private static void removeLocalPositionAndRotations(Mat4 targetTransformation, SnapBoxComponent segB, TransformObject root) {
        TransformObject segBOwner = segB.getTransformObject();

        // The owner's rotation is always removed. Its local transform is removed only when the
        // owner is not root.
        Mat4 segBOwnerRotationTransform = new Mat4(segBOwner.getTransform().rotationTransform.get());
        targetTransformation.mul_(segBOwnerRotationTransform.invert_());

        if(segBOwner != root) {
            Mat4 segBOwnerTransform = new Mat4(segBOwner.getTransform().transform.get());
            segBOwnerTransform.invert_();

            targetTransformation.mul_(segBOwnerTransform);
        }

        TransformObject curr = segBOwner;
        // Expects root to be a proper ancestor of the owner. Each ancestor below root loses its
        // rotation and transform. At root only the rotation is removed, so root's position stays
        // in the result.
        while(curr.getParentTransformObject() != null) {
            curr = curr.getParentTransformObject();

            // Remove the local rotational transformation of the parent
            Mat4 pM_inver = new Mat4(curr.getTransform().rotationTransform.get());
            pM_inver.invert_();

            targetTransformation.mul_(pM_inver);

            if (curr == root) {
                // The position of the root is kept
                break;
            }

            // Remove the local transformation of the parent
            Mat4 locTrans = new Mat4(curr.getTransform().transform.get());
            locTrans.invert_();
            targetTransformation.mul_(locTrans);
        }
    }

   /**
     * Init the SnapBoxComponent's for the given TransformObject, one for every valid snap node of its
     * ModelComponent or ParametricObjectComponent.
     * @param transformObject The TransformObject to add the SnapBoxComponents to.
     */
    public static void initSnapBoxes(TransformObject transformObject) {
        // Adds one component per valid snap node. A name valid in both the model and the
        // parametric maps gets two components.
        for(String node : getSnapNodes(transformObject)) {
            transformObject.addComponent(SnapBoxComponent.class).nodeName.set(node);
        }
    }

    private static List<String> getSnapNodes(TransformObject transformObject) {
        List<String> result = new ArrayList<>();
        if(transformObject != null) {
            if(transformObject.hasComponent(ModelComponent.class))
                result.addAll(getSnapNodes(transformObject.getComponent(ModelComponent.class)));
            if(transformObject.hasComponent(ParametricObjectComponent.class))
                result.addAll(getSnapNodes(transformObject.getComponent(ParametricObjectComponent.class)));
        }
        return result;
    }

    private static List<String> getSnapNodes(ModelComponent modelComp) {
        return getValidSnapNodes(modelComp.namedObjects);
    }

    private static List<String> getSnapNodes(ParametricObjectComponent parametricComp) {
        if(parametricComp.getParametricObject() != null &&
                parametricComp.getParametricObject() instanceof GetSnapPoints) {
            return getValidSnapNodes(((GetSnapPoints) parametricComp.getParametricObject()).getSnapPoints());
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same test as SnapBoxComponent.initSnapBoxesForNodes: the name must map to a type
     * other than -1 and the object must be non-null.
     */
    private static List<String> getValidSnapNodes(Map<String, Object> namedObjects) {
        List<String> result = new ArrayList<>();
        for(Map.Entry<String, Object> namedObject : namedObjects.entrySet()) {
            String nodeName = namedObject.getKey();
            Object obj = namedObject.getValue();
            if(SnapBox.getSnapBoxType(nodeName) != -1 && obj != null)
                result.add(nodeName);
        }
        return result;
    }

    /**
     * Redo the snap of the TransformObject by setting it to the transformation that is should be.
     * @param snapB The SnapBoxComponent that might have it's intersecting reference updated to.
     * @return Is not null if the snap configuration was allowed, otherwise null
     */
    public static SnapBoxComponent updateSnappedObjTransformation(SnapBoxComponent snapB) {
        // Only the partner's SnapBoxComponent named by snappedToNodeName is used. The partner is
        // moved so its box meets snapB, while snapB's object stays in place.
        if(snapB != null && snapB.isOccupied()) {
            TransformObject snappedTo = AddToSceneFactory.searchForUUID(snapB.snappedTo.get());

            if (snappedTo != null) {
                SnapBoxComponent toSnapToB = null;
                for(SnapBoxComponent o : snappedTo.getComponents(SnapBoxComponent.class)) {
                    if(o.nodeName.get().equals(snapB.snappedToNodeName.get())) {
                        toSnapToB = o;
                        break;
                    }
                }
                if(toSnapToB != null) {
                    snapChild(toSnapToB, snappedTo, snapB);
                    return toSnapToB;
                }
            }
        }

        return null;
    }
}
