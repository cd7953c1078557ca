/*
 * Moves a wall along its own normal while the mouse drags. The first edit call on an object with a
 * WallComponent records it as wallBeingMoved and places a PickQuad through the picked point. Every
 * call then picks on that quad, optionally grid-snaps, and brings the point into the frame of the
 * wall's parent. It then shifts the wall's start, end and transform by the point's offset from the
 * wall's center plane. Afterwards the parent's WallGroupComponent updates and adjacent walls are
 * told their dimensions changed. reset clears the wall and the quad so the next drag can choose
 * another wall.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.PickQuad;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

public class DragAxisEditor implements SelectionEditor {

    private static final Logger log = Logger.getLogger(DragAxisEditor.class.getName());
    /**
     * Becomes true after the first move and stays true until reset; edit returns it.
     */
    private boolean isMovingWall = false;
    private TransformObject wallBeingMoved = null;
    private final BranchGroup decoratorEditorBG = SGUtils.createBranchGroup();
    private final PickQuad pickQuad;
    private final SceneModel sceneModel;

    public DragAxisEditor(BranchGroup decoratorEditorParentBG, SceneModel sceneModel) {
        this.sceneModel = sceneModel;

        decoratorEditorParentBG.addChild(decoratorEditorBG);

        pickQuad = new PickQuad(100, 2);
    }

    public boolean isMovingWall() {
        return isMovingWall;
    }

    @Override
    public boolean edit(Selection selectedObjects, TransformObject selectedObject) {
        moveWall(selectedObjects, selectedObject);
        return isMovingWall;
    }

    private void moveWall(Selection selectedObjects, TransformObject selectedObject) {
        log.log(Level.FINE, "{0}, {1}", new Object[]{wallBeingMoved, selectedObject});

        // A no-op once the quad is placed, so the wall chosen first stays the target until reset
        // even if selectedObject changes; selectedObject must not be null.
        addPickQuad(selectedObject, selectedObjects);

        if (wallBeingMoved != null) {
            WallComponent wallComponent = wallBeingMoved.getComponent(WallComponent.class);
            if (wallComponent != null) {
                Selection newSelection = ObjectPicker.filterSelectionToNode(selectedObjects, pickQuad.getRoot());

                Vec3 pickedPoint = new Vec3(newSelection.pickedPoint);

                if (sceneModel.isSnapToGrid()) {
                    // Snapping uses the selected object's grandparent as the reference object.
                    pickedPoint = SnapToGrid.snap(new Vec3(newSelection.pickedPoint), new Vec3(newSelection.normal), selectedObject.getParentTransformObject().getParentTransformObject(), sceneModel, true);
                }

                // The wall's local +Z axis in world space is the only direction the wall can move.
                Vec3 normal1 = new Vec3(getGlobalVector());
                // Inverting the parent's world rotation brings the point and the direction into
                // the frame where start and end are stored.
                Mat4 moveInWallDirection = wallBeingMoved.getParentTransformObject().getTransform().getWorldRotationTransform().invert_();
                moveInWallDirection.transformAsPoint(pickedPoint);
                moveInWallDirection.transformAsVector(normal1);

                Vec3 start = new Vec3((Tuple3f) wallComponent.start.get());
                Vec3 end = new Vec3((Tuple3f) wallComponent.end.get());
                Vec3 center = new Vec3(start).interpolate_(end, 0.5f);

                Plane wallPlane = new Plane(center, normal1);
                // Projecting onto the plane through the center leaves diff as the offset along the
                // normal only. With center (0,0,0), normal (0,0,1) and point (2,1,3), the
                // projection is (2,1,0) and diff is (0,0,3), so the wall moves 3 along its normal
                // and not sideways.
                Tuple3f projectedPoint = wallPlane.projectPoint(new Vec3(pickedPoint));
                Vec3 diff = new Vec3(pickedPoint).sub_(projectedPoint);

                // Shifting both ends by the same diff keeps the wall's length and direction.
                start.add(diff);
                end.add(diff);

                wallComponent.start.set(new Point3f(start));
                wallComponent.end.set(new Point3f(end));

                // Keeps the transform's rotation and moves its translation to the shifted center.
                wallBeingMoved.getTransform().transform.set(new Mat4(wallBeingMoved.getTransform().transform.get()).setTranslation_(center.add_(diff)));

                // update any wall group related to wall being moved
                TransformObject parentTransformObject = wallBeingMoved.getParentTransformObject();
                if (parentTransformObject != null) {
                    WallGroupComponent wgc = parentTransformObject.getComponent(WallGroupComponent.class);
                    // The group recomputes from the moved wall first, so the notifications below
                    // see updated neighbours.
                    wgc.updateWallGroup(wallComponent);

                    TransformObject.notifyDimensionsChanged(wallComponent);

                    wgc.getAdjacentWallComponents(wallComponent).forEach(TransformObject::notifyDimensionsChanged);
                }

                isMovingWall = true;
            }
        }
    }

    private void addPickQuad(TransformObject newWallBeingMoved, Selection selectedObjects1) {
        // A quad is placed only when none is live or parented and the object has a WallComponent.
        if (!pickQuad.getRoot().isLive() && pickQuad.getRoot().getParent() == null && newWallBeingMoved.hasComponent(WallComponent.class)) {
            log.log(Level.FINE, "Add pick quad to handle = {0}", newWallBeingMoved);

            this.wallBeingMoved = newWallBeingMoved;

            Mat4 originalWorldTransform = this.wallBeingMoved.getTransform().getWorldTransform();
            // The quad starts from the wall's world transform, is shifted by the picked point's
            // offset from the wall origin, and is then rotated 90 degrees about X.
            Vec3 pick = new Vec3(selectedObjects1.pickedPoint).sub_(originalWorldTransform.getTranslation());
            Mat4 newWorldTransform = new Mat4();
            newWorldTransform.set(originalWorldTransform);
            newWorldTransform.translate(pick);
            newWorldTransform.rotateEulerDeg(90, 0, 0);

            pickQuad.setTransform(newWorldTransform);
            decoratorEditorBG.addChild(pickQuad.getRoot());
        } else {
            log.log(Level.FINE, "Do not add pick quad for handle = {0}", newWallBeingMoved);
        }
    }

    private Tuple3d getGlobalVector() {
        // Only the world rotation is applied, so translation does not affect the direction.
        Vector3d result = new Vector3d(0, 0, 1);
        ((Transform3D) wallBeingMoved.transform.getWorldRotationTransform()).transform(result);

        return result;
    }

    @Override
    public void cleanUp() {
        log.log(Level.FINE, "Cleaning up");
        reset();
    }

    public void reset() {
        // Clearing wallBeingMoved lets the next addPickQuad choose a new wall.
        isMovingWall = false;
        wallBeingMoved = null;
        removePickQuad();
    }

    private void removePickQuad() {
        if (pickQuad.getRoot().isLive()) {
            pickQuad.getRoot().detach();
        }
    }
}
