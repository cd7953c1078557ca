package no.zenriro.hvrc.create.layouttool.room;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.delete.DeleteFactory;
import no.zenriro.hvrc.create.layouttool.layout.input.InputUtil;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;

public class WallGroupUtil {
    private static final Logger log = Logger.getLogger(WallGroupUtil.class
            .getName());

    /**
     * Removes a wall group, moving its remaining children up to the parent of
     * the wall group.
     *
     * @param object     {@code TransformObject} of the wall group.
     * @param controller {@code SceneController} of the scene.
     * @return {@code Change} of the removal.
     */
    public static Change removeWallGroupObject(
            TransformObject object, SceneController controller) {
        log.log(Level.FINE, "{0}", object);
        List<TransformObject> undo = new ArrayList<>();
        List<TransformObject> redo = new ArrayList<>();
        List<TransformObject> objectsMoved = new ArrayList<>();
        // The group must have a parent whenever it has children; they are re-attached to it before
        // the group is deleted.
        TransformObject parent = object.getParentTransformObject();
        if (object.hasComponent(WallGroupComponent.class)) {
            // Other children move up one level. Walls and surfaces are dropped, and their own
            // children move up two levels to the same parent.
            for (TransformObject child : object.getChildrenList()) {
                if (!child.hasComponent(WallComponent.class)
                        && !child.hasComponent(SurfaceComponent.class)) {
                    // if child is not wall or surface
                    parent.addChildObj(child);
                    objectsMoved.add(child);
                } else {
                    // add children of this object to top
                    for (TransformObject children : child.getChildrenList()) {
                        parent.addChildObj(children);
                        objectsMoved.add(children);
                    }
                }
            }
            // the moved objects are part of the redo actions
            redo.addAll(objectsMoved);
            Pair<Boolean, Change> change = deleteObject(object, controller);
            if (change.getFirst()) {
                undo.addAll(change.getSecond().undo);
                redo.addAll(change.getSecond().redo);
            }
            // The moved objects go into undo after the deletion's undo entries, mirroring the redo
            // order.
            undo.addAll(objectsMoved);
        }
        // When the object is not a wall group, the returned Change is empty.
        return new Change(undo, redo);
    }

    /**
     * Deletes the given {@code TransformObject} if it is a wall group, a wall
     * or a surface of a wall group. A wall with index 1 in a closed group of
     * three walls is only hidden instead of deleted.
     *
     * @param object     {@code TransformObject} to be deleted.
     * @param controller {@code SceneController} of the scene.
     * @return {@code boolean, Change} the boolean signals whether or not this
     * object has been handled.
     */
    public static Pair<Boolean, Change> deleteObject(TransformObject object,
                                                    SceneController controller) {
        // True means "handled", even when the wall is only hidden and nothing is recorded in undo
        // or redo.
        boolean removed = false;
        List<TransformObject> undo = new ArrayList<>();
        List<TransformObject> redo = new ArrayList<>();
        Change change = new Change(undo, redo);
        if (object.hasComponent(WallGroupComponent.class)) {
            // GROUP
            deleteWallGroup(object, undo, redo, controller);
            removed = true;

        } else if (object.hasComponent(WallComponent.class)) {
            // WALL
            if (shouldWallBeHidden(object)) {
                // only set hide and wait with deleting for now.
                if (object.isVisible()) {
                    controller.setHideObject(object, true);
                }
            } else {
                deleteWall(object, undo, redo, controller);
            }
            removed = true;

        } else if (object.hasComponent(SurfaceComponent.class)
                && object.getParentTransformObject() != null
                && object.getParentTransformObject().hasComponent(
                WallGroupComponent.class)) {
            // SURFACE - the surface is part of a WallGroup
            if (object.isVisible()) {
                // The surface is hidden before it is deleted.
                controller.setHideObject(object, true);
            }
            Change surfaceChange = DeleteFactory.deleteRegular(object,
                    controller);
            if (!surfaceChange.isEmpty()) {
                undo.addAll(surfaceChange.undo);
                redo.addAll(surfaceChange.redo);
            }
            removed = true;
        }
        // change wraps the same lists the helpers fill, so their entries show up here.
        return new Pair<>(removed, change);
    }

    /**
     * Checks if the wall should only be hidden: it has index 1 in a closed
     * group of three walls. Note that a WallGroup is a Room if
     * {@link WallGroupComponent#closedGroup} is checked.
     *
     * @param object {@code TransformObject} which should contain a {@link WallComponent}
     * @return {@code boolean} if {@code object} should be hidden
     */
    private static boolean shouldWallBeHidden(TransformObject object) {
        boolean hide = false;
        WallComponent wall = object.getComponent(WallComponent.class);
        // Assumes the wall has a parent. group is null only when that parent has no
        // WallGroupComponent.
        WallGroupComponent group = object.getParentTransformObject()
                .getComponent(WallGroupComponent.class);
        if (group != null && group.closedGroup.get()) {
            // Only a closed group of exactly three walls, at wall index 1. Every other wall is
            // deleted.
            if (group.getWallComponents().size() == 3 && wall.currentIdx.get() == 1) {
                // hide wall with idx = 1 (given that the size of the
                // remaining group is 2)
                hide = true;
            }
        }
        return hide;
    }

    /**
     * The wall is deleted.
     *
     * @param object     {@code TransformObject} of the wall.
     * @param undo       {@code List<TransformObject>} of the undo operations.
     * @param redo       {@code List<TransformObject>} of the redo operations.
     * @param controller {@code SceneController} of the scene.
     */
    private static void deleteWall(TransformObject object,
                                   List<TransformObject> undo, List<TransformObject> redo,
                                   SceneController controller) {
        // WALLGROUP
        TransformObject group = object.getParentTransformObject();
        // delete the wall
        Change change = DeleteFactory.deleteRegular(object, controller);
        // Redo gets the wall's deletion first, then the group and the remaining walls. Undo gets
        // them in the opposite order: group and walls first, the deletion's entries last.
        if (!change.isEmpty()) {
            redo.addAll(change.redo);
        }
        // record the wall group
        undo.add(group);
        redo.add(group);
        // record the remaining walls in reverse order
        WallComponent wall = object.getComponent(WallComponent.class);
        List<WallComponent> list = group
                .getComponent(WallGroupComponent.class).getSortedList();
        // The remaining walls are recorded from last to first in sorted order.
        Collections.reverse(list); // SORTED_LIST
        // The deleted wall is excluded by identity.
        list.stream().filter(w -> w != wall)
                .forEach(w -> {
                    undo.add(w.getTransformObject());
                    redo.add(w.getTransformObject());
                });
        if (!change.isEmpty()) {
            undo.addAll(change.undo);
        }
    }

    /**
     * Deletes the wall group and all its walls.
     *
     * @param object     {@code TransformObject} of the WallGroup.
     * @param undo       {@code List<TransformObject>} of the undo operations.
     * @param redo       {@code List<TransformObject>} of the redo operations.
     * @param controller {@code SceneController} of the scene.
     */
    private static void deleteWallGroup(TransformObject object,
                                        List<TransformObject> undo, List<TransformObject> redo,
                                        SceneController controller) {
        // <WALL, change>
        Map<TransformObject, Change> wallMap = new HashMap<>();
        List<WallComponent> list = object.getComponent(
                WallGroupComponent.class).getSortedList(); // SORTED_LIST
        // Undo is seeded with the walls in sorted order. Here they serve only as keys to order the
        // per-wall undo entries later.
        list.forEach((WallComponent w) -> undo.add(w.getTransformObject()));
        Collections.reverse(list); // SORTED_LIST
        // delete walls
        list.forEach((WallComponent w) -> {
            TransformObject wallObj1 = w.getTransformObject();
            // this can still contain surfaces to be deleted
            Change change = DeleteFactory.deleteRegular(wallObj1,
                    controller);
            // Every wall gets an entry, even an empty one, so the lookup at 218 always finds one.
            wallMap.put(wallObj1, change); // potential empty change
            if (!change.isEmpty()) {
                redo.addAll(change.redo);
            }
        });
        // delete wall group
        Change change = DeleteFactory.deleteRegular(object, controller);
        wallMap.put(object, change);
        List<TransformObject> temp = new ArrayList<>();
        if (!change.isEmpty()) {
            // The group's entries lead both lists. For sorted walls A, B, C: redo = [group, C, B,
            // A] and undo = [group, A, B, C], each expanded to its Change entries.
            temp.addAll(0, change.undo);
            redo.addAll(0, change.redo);
        }
        // realign undo actions, skipping any empty Change
        for (TransformObject object1 : undo) {
            Change element = wallMap.get(object1);
            if (!element.isEmpty()) {
                temp.addAll(element.undo);
            }
        }
        // Undo now holds the Change entries, not the wall objects it was seeded with.
        undo.clear();
        undo.addAll(temp);
    }

    /**
     * Get the {@code Mat4} for all the given {@code WallComponent}'s to be in
     * alignment with the xy-world-grid.
     *
     * @param list {@code List<WallComponent>} of {@code WallComponent}
     * @return {@code Map<WallComponent, Mat4>}
     */
    public static Map<WallComponent, Mat4> getAlignTransforms(
            List<WallComponent> list) {
        // One transform per wall component. A component listed twice keeps its last transform.
        Map<WallComponent, Mat4> map = new HashMap<>();
        for (WallComponent wallComp : list) {
            TransformObject wallObj = wallComp.getTransformObject();
            // world rotation of the wall
            Mat4 rot = wallObj.getTransform().getWorldRotationTransform();
            // invert of the world rotation
            Mat4 invRot = new Mat4(rot).invert_();
            DistanceResult r = getDirection(wallComp);
            // The bottom edge, moved by the inverse world rotation and turned to point along +x.
            Vec3 dir = getPositiveFacingWorldDirection(r, invRot);
            Vec3 source = new Vec3(1.0f, 0.0f, 0.0f);
            Vec3 up = new Vec3(0.0f, -1.0f, 0.0f);
            // Rotates local +x onto dir, with -y as up.
            Mat4 align = InputUtil.getAlignTransform(source, dir, up);
            // Inverting invRot again gives the rotation itself, translation cleared, so align is
            // combined with the wall's world rotation only.
            align.mul_(invRot.invert_().setTranslation_(new Vec3(0, 0, 0)));
            map.put(wallComp, align);
        }
        return map;
    }

    // Bottom edge of the wall's bounding box along x, at the upper z.
    public static DistanceResult getDirection(WallComponent wall) {
        // get AABB of the wall
        BBox wallAABB = wall.getTransformObject().getBoundingBox();
        Vec3 lower = wallAABB.getLower();
        Vec3 upper = wallAABB.getUpper();
        // For a box with no extent in x, p1 and p2 coincide.
        Vec3 p1 = new Vec3(lower.x, lower.y, upper.z);
        Vec3 p2 = new Vec3(upper.x, lower.y, upper.z);
        return new DistanceResult(p1, p2);
    }

    // Normalized direction between the transformed points, pointing towards increasing x.
    public static Vec3 getPositiveFacingWorldDirection(DistanceResult r,
                                                       Mat4 invRot) {
        Vec3 p1 = invRot.transformAsPoint(r.getP1());
        Vec3 p2 = invRot.transformAsPoint(r.getP2());
        // With equal x, p1 is taken as high and p2 as low.
        Vec3 high = p1.x < p2.x ? p2 : p1;
        Vec3 low = p1.x < p2.x ? p1 : p2;
        return new Vec3().sub_(high, low).normalize_();
    }
}
