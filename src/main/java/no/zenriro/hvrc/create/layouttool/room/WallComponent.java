/*
 * Keeps one wall segment of a wall group in step with its parametric wall geometry. The start and
 * end point properties feed a WallDefinition. From it, updateWallDefinition derives a length, a
 * transform centred on the wall's midpoint and two mitred end points. buildWall then pushes those
 * values into the POWall on the same TransformObject and into that object's transform. Walls in a
 * group are ordered by currentIdx: adding or removing a wall renumbers the others and reconnects
 * neighbouring points, and moving a point copies it into the adjoining wall. The isLocked flag
 * lets internal writes to start and end skip that propagation, and POWall type and hole changes
 * are reported to the group and drive the distance visualisations.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.DimensionVisualisation;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.geometry.SelectionVisualisationFactory;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.WallGroupEditor;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.room.Hole;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * contains the geometric properties of a Wall and manages its updates
 */
public class WallComponent extends LTComponent implements PropertyChangeListener, DimensionVisualisation {

    /**
     * Field initialisers run before this body, so start and end already hold their default points;
     * buildWall does nothing until a TransformObject and a POWall exist, so only the derived
     * values are computed here.
     */
    public WallComponent() {

        wallDefinition = new WallDefinition(new Point3d(start.get()), new Point3d(end.get()));
        setWallDefinition(wallDefinition);
    }

    /**
     * transforms the given point into the local coordinates of the wall.
     */
    public Point3d transformEndPoints(Point3d polyWidthP3d) {
        // Works on a copy so wallT3d itself is never inverted.
        Transform3D t3d = new Transform3D();

        t3d.set(wallT3d);

        Vector3d translation = new Vector3d();
        // The translation is subtracted by hand because Transform3D.transform on a Vector3d
        // applies only the rotation and scale part, never the translation.
        t3d.get(translation);

        Vector3d polyWidth = new Vector3d(polyWidthP3d);
        polyWidth.sub(translation);

        t3d.invert();
        t3d.transform(polyWidth);

        // The argument is overwritten with the local coordinates and also returned, so a caller
        // holding that Point3d sees the change.
        polyWidthP3d.set(polyWidth);

        return polyWidthP3d;
    }

    /**
     * updates WallComponents WallDefinition to map and extract the geometric properties of the input
     * WallDefiniton, build the geometry and its Transform in world coordinates and update the internal
     * representation of endpoints etc.
     */
    public void setWallDefinition(WallDefinition wallDefinition) {
        // Order matters: the derived values must be recomputed before buildWall copies them into
        // the POWall.
        updateWallDefinition(wallDefinition);
        buildWall();
    }

    private void updateWallDefinition( WallDefinition newDefinition) {
        // A null definition is ignored, keeping the previous definition and every derived value.
        if(newDefinition == null) return;

        wallDefinition = newDefinition;

        // isLocked makes ownerPropertyChange ignore these writes; otherwise they would be pushed
        // back into the definition and the neighbouring walls and would trigger a rebuild in the
        // middle of this update.
        isLocked = true;
        start.set( wallDefinition.getStartP3d());
        end.set( wallDefinition.getEndP3d());
        isLocked = false;

        wallHeight = wallDefinition.getHeight();
        floorThickness = wallDefinition.getFloorThickness();
        ceilingThickness = wallDefinition.getCeilingThickness();

        last = wallDefinition.isLast();
        endPointMitreCut = wallDefinition.getMitreCut();

        thickness = wallDefinition.getThickness();

        // Taken as given and handed on to the POWall in buildWall.
        startPoints = newDefinition.getStartPoints();


        // calculate the endpoints for a wall segment subject to
        // mitreCut operation
        Matrix3d matrix = new Matrix3d();
        new Transform3D(wallDefinition.getEndpointRotation()).get(matrix);

        Point3d p1 = new Point3d(wallDefinition.getStartP3d());
        Point3d p2 = new Point3d(wallDefinition.getEndP3d());

        // the length is measured in the horizontal plane
        p1.y = 0;
        p2.y = 0;

        // Only the horizontal distance counts: start (0,1,0) and end (3,5,4) give a length of 5.
        length = (float) p1.distance(p2);
        // Ensure sanity!
        if(length <= 0) {
            // Coincident start and end points would give length 0, so the length is clamped to
            // 0.01 and the half-length offset and POWall length stay non-zero.
            length = 0.01f;
        }

        // wallT3d bases on the transformation T (= rot * trans)
        wallT3d = new Transform3D();
        wallT3d.setRotation(wallDefinition.getRotation());
        // The translation uses y 0, so the wall origin lies on the ground plane whatever the
        // height of the start point.
        wallT3d.setTranslation(new Vector3d(start.get().x, 0d, start.get().z));
        Transform3D scaleT = new Transform3D();
        Vector3d translation = new Vector3d(length/2d, 0d, 0d);
        scaleT.setTranslation(translation);
        // Post-multiplying applies the half-length offset along the wall's own x axis, putting the
        // origin at the wall's midpoint: with no rotation, start (2,0,3) and length 4 give an
        // origin at (4,0,3).
        wallT3d.mul(scaleT);

        /** Adjust start- and end-point **/

        Transform3D cutT = new Transform3D();
        Transform3D cutT2 = new Transform3D();

        Transform3D cutT3htm = new Transform3D();
        // set cutT3htm to recalculated rotation matrix
        cutT3htm.setTranslation(new Vector3d(end.get()));
        // cutT3htm becomes a frame sitting at the end point and oriented by the endpoint rotation
        // taken into matrix above.
        cutT3htm.setRotation(matrix);

        translation = new Vector3d(endPointMitreCut/2d, 0d, 0d);
        cutT.setTranslation(translation);
        translation = new Vector3d(-endPointMitreCut/2d, 0d, 0d);
        cutT2.setTranslation(translation);

        AxisAngle4d angle = new AxisAngle4d();
        Matrix3d m = new Matrix3d();
        cutT3htm.get(m);
        // The endpoint rotation as axis-angle, used both for the comparison below and for the sign
        // test on angle.y.
        angle.set(m);

        Transform3D cutT3dRot;
        // If the endpoint rotation matches the wall rotation within 0.02, the frame would point
        // along the wall, so it is turned 90 degrees about Y to lay the cut across the wall. In
        // both branches cutT3dRot is copied before any offset, so the two frames differ only in
        // the offset applied next.
        if(angle.epsilonEquals(wallDefinition.getRotation(), 0.02)) {
            cutT3dRot = new Transform3D();
            cutT3dRot.rotY(Math.toRadians(90));

            cutT3htm.mul(cutT3dRot);
            cutT3dRot = new Transform3D(cutT3htm);

        } else {
            cutT3dRot = new Transform3D(cutT3htm);
        }

        // Offsetting the frames by plus and minus half the mitre cut along their local x gives two
        // points centred on the end point and endPointMitreCut apart; with the 0.4 default each
        // lies 0.2 from the end.
        cutT3htm.mul(cutT);
        cutT3dRot.mul(cutT2);

        Point3d endPoint1 = new Point3d();
        Point3d endPoint2 = new Point3d();

        Vector3d vec1 = new Vector3d();
        Vector3d vec2 = new Vector3d();

        cutT3htm.get(vec1);
        cutT3dRot.get(vec2);

        endPoint1.set(vec1);
        endPoint2.set(vec2);

        // if both endpoints share their z coordinate, spread them apart by the wall thickness
        if(Math.abs(endPoint1.z - endPoint2.z) < 1e-3d) {

            // The sign depends on whether the wall rotation angle is exactly zero, so rotated
            // walls get endPoint1 and endPoint2 in the opposite order along z.
            if(wallDefinition.getRotation().angle == 0.0) {
                endPoint1.z -= thickness/2d;
                endPoint2.z += thickness/2d;
            } else {
                endPoint1.z += thickness/2d;
                endPoint2.z -= thickness/2d;
            }
        }
        // if both endpoints share their x coordinate, spread them apart by the wall thickness
        if(Math.abs(endPoint1.x - endPoint2.x) < 1e-3d)
            if (angle.y > 0) {
                endPoint1.x -= thickness / 2d;
                endPoint2.x += thickness / 2d;
            } else {
                endPoint1.x += thickness/2d;
                endPoint2.x -= thickness/2d;
            }

        // Stored only here; buildWall passes them to POWall.setEndPoints.
        this.endPoint1 = endPoint1;
        this.endPoint2 = endPoint2;
    }

    /**
     * For this wall segment it find its position within its WallGroup and updates
     * its position
     */
    @Override
    public void update() {
        // Neighbours are renumbered and reconnected first, then the listeners are attached and the
        // wall is rebuilt, and only then does the group refresh with the final indices.
        pushWallGroupIndices();
        listenToChanges(findPOWALL());
        updateWallGroup();
    }


    /**
     * returns whether another wall in the group has the same index as this wall.
     */
     boolean isIndexOccupied() {
        // Index -1 means the wall has no place in a group and can never collide; other walls are
        // compared by currentIdx, not by list position.
        int idx = currentIdx.get();
        if(idx != -1) {
            List<WallComponent> walls = getWalls();
            for (WallComponent wall : walls) {
                if(wall == this) continue;
                if (wall.currentIdx.get() == idx) {
                    return true;
                }
            }
        }
        return false;
    }

    void pushWallGroupIndices() {
        // Walls not yet placed in a group are skipped.
        if(currentIdx.get() == -1) return;
        log.log(Level.FINE, "{0} pushWallGroupIndices", getTransformObject());

        List<WallComponent> walls = getWalls();

        // Groups of two walls or fewer are neither renumbered nor reconnected.
        if(walls.size() <= 2) {
            return;
        }

        int idx = currentIdx.get();
        WallComponent wall = this;
        // start and end are read-only while the neighbours are adjusted; every path past the size
        // check turns this off again at the end.
        wall.start.setReadOnly(true);
        wall.end.setReadOnly(true);
        int prevIdx = getPreviousIndex(idx, walls, isClosedGroup());
        // The next index is the slot of the wall that will follow once this wall is inserted; see
        // getNextIndex.
        int nextIdx = getNextIndex(idx, walls, isClosedGroup());

        WallComponent nextWall = null;
        WallComponent prevWall = null;


        // The next wall is any other wall that currently holds the next index.
        for (WallComponent w : walls) {
            if(nextIdx != -1 && w != wall) {
                if( w.currentIdx.get() == nextIdx) {
                    nextWall = w;
                }
            }
        }

        // Renumbering happens only when another wall already holds the next slot or when there is
        // no next slot. Example: walls 0 to 3 and this wall placed at 2 make the old wall 2 the
        // next wall, shift walls 2 and 3 to 3 and 4, and leave wall 1 as the previous wall.
        if(nextWall != null || nextIdx == -1) {
            for (WallComponent w : walls) {
                if(w != wall) {
                    if(w.currentIdx.get() >= idx)
                        w.currentIdx.set(w.currentIdx.get() + 1);
                }

                if(prevIdx != -1) {
                    if(w.currentIdx.get() == prevIdx) {
                        prevWall = w;
                    }
                }
            }
            // The previous wall now ends where this one starts and the next wall starts where this
            // one ends, so the outline stays connected.
            if(prevWall != null)
                prevWall.end.set(wall.start.get());
            if(nextWall != null)
                nextWall.start.set(wall.end.get());
        }

        wall.start.setReadOnly(false);
        wall.end.setReadOnly(false);
    }

    /**
     * Example: in a closed group of 5, index 0 wraps to 4; in an open group, index 0 gives -1,
     * meaning no previous wall. The list is used only for its size.
     */
    static int getPreviousIndex(int idx, List<WallComponent> walls, boolean isClosedGroup) {
        int prevIdx;
        if(isClosedGroup) {
            if(idx == 0) { // returns last wall component
                prevIdx = walls.size() - 1;
            } else {
                prevIdx = idx - 1;
            }
        } else {
            if(idx > 0) {
                prevIdx = idx - 1;
            } else {
                prevIdx = -1;
            }
        }
        return prevIdx;
    }

    /**
     * Returns idx itself, not idx + 1, because the wall now in that slot becomes the successor
     * after insertion. The last slot wraps to 0 in a closed group and gives -1 in an open one; for
     * example, an open group of 4 maps 3 to -1 and 1 to 1.
     */
    static int getNextIndex(int idx, List<WallComponent> walls, boolean isClosedGroup) {
        int nextIdx;
        if(isClosedGroup) {
            if(idx == walls.size() - 1) { // returns first wall component in wallGroup
                nextIdx = 0;
            } else {
                nextIdx = idx;
            }
        } else {
            if(idx < walls.size() - 1) {
                nextIdx = idx;
            } else {
                nextIdx = -1;
            }
        }
        return nextIdx;
    }

    /**
     * Counterpart of pushWallGroupIndices, used when this wall leaves its group.
     */
    void pullWallGroupIndices() {
        if(currentIdx.get() == -1) return;
        log.log(Level.FINE, "{0} pullWallGroupIndices", getTransformObject());
        List<WallComponent> walls = getWalls();
        int idx = currentIdx.get();

        WallComponent wall = this;
        wall.start.setReadOnly(true);
        wall.end.setReadOnly(true);
        int prevIdx = getPreviousIndex(idx, walls, isClosedGroup());
        // In an open group the last wall has no successor, so no previous wall is stretched.
        if(!isClosedGroup() && idx == walls.size() - 1) {
            prevIdx = -1;
        }


        WallComponent prevWall = null;
        for (WallComponent w : walls) {
            if(prevIdx != -1 && w.currentIdx.get() == prevIdx) {
                prevWall = w;
            }
            if(w != wall) {
                // Walls above this one move down one place to close the gap.
                if(w.currentIdx.get() > idx) {
                    w.currentIdx.set(w.currentIdx.get() - 1);
                }
            }
        }
        // The previous wall is stretched to this wall's end. Removing wall 2 of 0 to 3 makes wall
        // 1 end where wall 2 ended, and wall 3 becomes wall 2.
        if(prevWall != null)
            prevWall.end.set(wall.end.get());
        wall.start.setReadOnly(false);
        wall.end.setReadOnly(false);
    }

    @Override
    public void addedToParent(TransformObject parent) {
        // Attaching a wall inserts it into the group order and reconnects its neighbours.
        pushWallGroupIndices();
    }

    @Override
    public void willBeRemovedFromParent(TransformObject parent) {
        if(parent != null){
            WallGroupComponent wallGroup = parent.getComponent(WallGroupComponent.class);
            // The parent is expected to carry a WallGroupComponent. Example: 3 walls leave 2 after
            // removal, so the group is reopened.
            int remainingCount = wallGroup.getWallComponents().size() - 1;
            if(remainingCount <= 2) { // remaining number of walls will not be greater than 2 when this WallComponent is removed
                log.log(Level.FINE, "{0} will be removed from parent. Parent WallGroup ({1}) will no longer be a closed group (number of walls will be <= 2).",
                        new Object[]{getTransformObject(), parent});
                wallGroup.closedGroup.set(false);
            }
        }
        // The closed flag is cleared before this call, so the removal runs under open-group rules.
        pullWallGroupIndices();
    }

    private void listenToChanges(POWall poWall) {
        if (poWall != null) {
            // Removing before adding keeps repeated calls from update and componentAdded from
            // registering this listener twice and receiving duplicate events.
            poWall.type.removeListener(this);
            poWall.type.addListener(this);
            poWall.hole.get().HOLE_FRONT_LOWER_LEFT.removeListener(this);
            poWall.hole.get().HOLE_FRONT_LOWER_LEFT.addListener(this);
            poWall.hole.get().HOLE_BACK_UPPER_LEFT.removeListener(this);
            poWall.hole.get().HOLE_BACK_UPPER_LEFT.addListener(this);
            poWall.hole.get().HOLE_FRONT_LOWER_RIGHT.removeListener(this);
            poWall.hole.get().HOLE_FRONT_LOWER_RIGHT.addListener(this);
            poWall.hole.get().HOLE_BACK_UPPER_RIGHT.removeListener(this);
            poWall.hole.get().HOLE_BACK_UPPER_RIGHT.addListener(this);
            // Rebuilds once the POWall is known, so its geometry reflects the current definition.
            buildWall();
        }
    }

    @Override
    public void componentAdded(LTComponent component) {

        // The POWall may be added after this component, so listening starts only once a parametric
        // component appears.
        if (component instanceof ParametricObjectComponent) {
            listenToChanges(findPOWALL());
        }
    }

    private POWall findPOWALL() {

        if (getTransformObject() != null) {
            ParametricObjectComponent poCompenent = getTransformObject().getComponent(ParametricObjectComponent.class);
            if (poCompenent != null && poCompenent.getParametricObject() instanceof POWall) {
                // Also caches the result in poWall, which getPoWall, setColor, updateStartPoints
                // and the visualisation code read.
                poWall = (POWall) poCompenent.getParametricObject();
                return poWall;
            }
        }
        return null;
    }

    private void buildWall() {
        if (getTransformObject() != null) {
            // No rebuild happens while the object is being modified.
            if (!isBeingModified()) {
                log.log(Level.FINE, "Build Wall for {0}", getTransformObject());
                POWall poWall = findPOWALL();
                if (poWall != null) {
                    // When the property points differ from the definition or no start points
                    // exist, the definition is resynchronised. Height comes from the wall group if
                    // there is one, otherwise from the POWall, and then every derived value is
                    // recomputed.
                    if(!start.get().equals(wallDefinition.getStartP3d()) || !end.get().equals(wallDefinition.getEndP3d()) || wallDefinition.getStartPoints() == null) {
                        log.log(Level.FINE, "WallDefinition out of sync, need to update");
                        wallDefinition.setStartP3d(start.get());
                        wallDefinition.setEndP3d(end.get());
                        if (getWallGroupComponent() != null) {
                            wallDefinition.setHeight(getWallGroupComponent().height.get());
                        } else {
                            wallDefinition.setHeight(poWall.height.get());
                        }
                        updateWallDefinition(wallDefinition);
                    }
                    // Runs on every build, even when the definition was already in sync.
                    wallDefinition.update();

                    // Set POWall Parameters for Creation or Update
                    // set transform to poWall
                    log.log(Level.FINER, "Wall length = {0}", length);

                    // The same copy of wallT3d goes to both the POWall and the TransformObject, so
                    // the geometry and the object placement agree.
                    Transform3D t = new Transform3D( wallT3d );
                    poWall.setTransform(t);

                    poWall.setLast(isLast());

                    poWall.setStartPoints(startPoints);
                    log.log(Level.FINER, "Start points: {0}", Arrays.toString(startPoints));
                    poWall.setEndPoints(endPoint1, endPoint2);
                    log.log(Level.FINER, "End points: endPoint1 = {0}, endPoint2 = {1}", new Object[]{endPoint1, endPoint2});
                    poWall.setLength(length);

                    poWall.setFloorThickness(floorThickness);
                    poWall.setCeilingThickness(ceilingThickness);

                    poWall.setHeight(wallHeight);
                    // Called after every setter, so the POWall builds from the complete set of
                    // values.
                    poWall.update();

                    // Set TransformObject

                    getTransformObject().setTransform(t);
                    log.log(Level.FINE, "Finished building Wall for {0}", getTransformObject());
                }
            }
        }
    }

    /**
     * Null until findPOWALL has found a POWall on the TransformObject.
     */
    public POWall getPoWall() {
        return poWall;
    }

    private boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        // Writes made under isLocked are ignored completely.
        if (!isLocked) {

            if (evt.getSource() == start) {
                if (evt.getNewValue() instanceof Point3f) {

                    getWallDefinition().setStartP3d((Point3f) evt.getNewValue());

                    // update last wall group wall
                    if (currentIdx.get() == 0 && isClosedGroup() && !isBeingModified()) {
                        List<WallComponent> walls = getWalls();
                        updateWall((Point3f) evt.getNewValue(), walls.size(), walls, isClosedGroup());
                    } else {
                        updateWall((Point3f) evt.getNewValue(), currentIdx.get(), getWalls(), isClosedGroup());
                    }
                }
            }
            if (evt.getSource() == end) {
                if (evt.getNewValue() instanceof Point3f) {
                    getWallDefinition().setEndP3d((Point3f) evt.getNewValue());
                    // End changes use idx + 1, so updateWall moves this wall's end and the next
                    // wall's start. For the last wall, idx + 1 equals the wall count, which also
                    // reaches wall 0 in a closed group.
                    updateWall((Point3f) evt.getNewValue(), currentIdx.get() + 1, getWalls(), isClosedGroup());
                }
            }
            // A rebuild follows any start or end change, provided both points are set.
            if (evt.getSource() == start || evt.getSource() == end) {

                if ((start.get() != null) && (end.get() != null) ) {
                    buildWall();
                }
            }
        }
    }

    public WallDefinition getWallDefinition() {
        return wallDefinition;
    }

    private boolean isClosedGroup() {
        // True only when this wall hangs under a parent with a WallGroupComponent that reports
        // itself closed; false in every other case.
        return transformObject != null && transformObject.getParentTransformObject() != null &&
               transformObject.getParentTransformObject().hasComponent(WallGroupComponent.class) &&
               transformObject.getParentTransformObject().getComponent(WallGroupComponent.class).isClosedGroup();
    }

    /** sets the neighbouring wall's point of p3f **/
    private void updateWall(Point3f p3f, int index, List<WallComponent> walls, boolean isClosedGroup) {
        // Indices are matched against currentIdx through getWall. Example with four walls: index 2
        // sets wall 1's end and wall 2's start, and index 4 sets wall 3's end and, if closed, wall
        // 0's start. Each wall gets its own Point3f, so no two walls share a mutable point.
        if(walls.isEmpty()) return;
        log.log(Level.FINE, "UpdateWall {0}, p3f = {1}, index = {2}, isClosedGroup = {3},\nwalls = {4}", new Object[]{getTransformObject(), p3f, index, isClosedGroup, Arrays.toString(walls.toArray())});
        if(index == 0) {
            WallComponent wall = getWall(index, walls);
            if(wall != null)
                wall.start.set(new Point3f(p3f));
        }

        if(index == walls.size()) {
            WallComponent wall = getWall(index -1, walls);
            if(wall != null)
                wall.end.set(new Point3f(p3f));

            if (isClosedGroup) {
                wall = getWall(0, walls);
                if (wall != null)
                    wall.start.set(new Point3f(p3f));
            }
        }

        if(index > 0 && index < walls.size()) {
            WallComponent wall = getWall(index - 1, walls);
            if (wall != null)
                wall.end.set(new Point3f(p3f));
            wall = getWall(index, walls);
            if (wall != null)
                wall.start.set(new Point3f(p3f));
        }
    }

    private List<WallComponent> getWalls() {
        // Builds a new list on each call, so callers can renumber walls while iterating it; the
        // list is empty when there is no parent.
        List<WallComponent> wallComponentList = new ArrayList<>();
        if(transformObject != null && transformObject.getParentTransformObject() != null) {
            TransformObject parent = transformObject.getParentTransformObject();
            if( parent.hasComponent( WallGroupComponent.class )) {
                wallComponentList.addAll(parent.getComponent(WallGroupComponent.class).getSortedList());
            } else {
                log.log(Level.SEVERE, "Parent to wall ({0}) is not a WallGroup ({1})", new Object[]{getTransformObject(), parent});
            }
        }
        return wallComponentList;
    }

    private WallComponent getWall(int index, List<WallComponent> walls) {
        // Linear search by currentIdx rather than list position; returns null when no wall holds
        // the index, which every caller checks.
        for (WallComponent wall : walls) {
            if (wall.currentIdx.get() == index) {
                return wall;
            }
        }
        return null;
    }

    /** updates the wall group containing this instance of WallComponent **/
    private boolean updateWallGroup() {
        // Returns true only when a parent group was found and refreshed.
        WallGroupComponent wallGroup = getWallGroupComponent();
        if(wallGroup != null) {
            wallGroup.updateWallGroup();
            return true;
        }
        return false;
    }

    private WallGroupComponent getWallGroupComponent() {
        TransformObject wallGroupObject = null;
        if(transformObject != null)
            wallGroupObject = transformObject.getParentTransformObject();
        if(wallGroupObject != null)
            return wallGroupObject.getComponent(WallGroupComponent.class);
        return null;
    }

    public float getThickness() {
        return thickness;
    }

    /**
     * sets the start point without triggering updates and passes the new start points to the POWall
     */
    public void updateStartPoints(final Point3f p3f, Point3d[] newStartPoints) {
        // The lock means the new start is neither propagated to neighbours nor rebuilt; poWall
        // must already have been found, since it is used without a null check.
        isLocked = true;
        start.set(p3f);
        isLocked = false;

        poWall.updateStartPoints(newStartPoints);
    }

    /**
     * Delegates to the POWall; updateVisualisations reads entry 0 or 1 of this array and of
     * getEndPoints.
     */
    public Point3d[] getStartPoints() {
        return poWall.getStartPoints();
    }

    public Point3d[] getEndPoints() {
        return poWall.getEndPoints();
    }

    public void setColor(Color3f c) {
        if(poWall != null) {
            poWall.setColour(c);
        }
    }

    /**
     * Relies on the POWall having been found.
     */
    public boolean hasHole() { return getPoWall().hasHole(); }

    @Override
    public void propertyChange(PropertyChangeEvent evt) { // observing type and hole properties of POWall
        // Receives events from the POWall type and the four hole corner properties registered in
        // listenToChanges.
        WallGroupComponent wallGroup = getWallGroupComponent();
        if(wallGroup != null) {
            // ~ Report to WallGroupComponent of changes to this WallComponent.
            // ~ For an editable wall of a WallGroupEditor, a change of the POWall type is reported as parentChanged.
            boolean parentChanged = false;
            EditorComponent editorComponent = wallGroup.getTransformObject().getComponent(EditorComponent.class);
            if(editorComponent != null && editorComponent.getEditor() instanceof WallGroupEditor) {
                WallGroupEditor wallGroupEditor = (WallGroupEditor)editorComponent.getEditor();
                if(wallGroupEditor.isEditableWall(this)) {
                    // parentChanged is true only for a type change on a wall that the group's
                    // editor marks as editable; hole changes and other walls report false.
                    parentChanged = evt.getSource() == getPoWall().type;
                }
            }
            wallGroup.notifyWallsChanged(parentChanged);
        }

        if(poWall != null) {
            if (evt.getSource() == poWall.type) { // POWall type changed
                // A type change can alter the wall's dimensions, so dimension listeners are
                // notified.
                TransformObject.notifyDimensionsChanged(this);
            }
        }
    }

    @Override
    public String toString() {
        return WallComponent.class.getSimpleName() + ", " + getTransformObject() + ", idx = " + currentIdx.get() + ", start = " + start.get() + ", end = " + end.get();
    }

    @Override
    public List<SelectionVisualisationFactory.HighlightVisualisation> getDimensionVisualisation() {
        // While the parent is editable, this wall's own measures are destroyed and an empty list
        // is returned, leaving only the editor's visualisations.
        if (getTransformObject() != null && getTransformObject().getParentTransformObject() != null
                && getTransformObject().getParentTransformObject().isEditable()) {
            // this wallSegment is currently being edited by the parent editor and does not need its own visualisations
            for(DistanceVisualisation distanceVisualisation : distanceVisualisations) {
                distanceVisualisation.destroy();
            }
            distanceVisualisations.clear();
            visRoot.removeAllChildren();
            return Collections.emptyList();
        }
        // The list is resized first, then positioned; the returned highlight wraps visRoot, which
        // holds them all.
        updateVisualisationList(distanceVisualisations, visRoot);
        updateVisualisations(distanceVisualisations);
        return Collections.singletonList(visualisation);
    }

    private void updateVisualisationList(List<DistanceVisualisation> visualisationList, BranchGroup visRoot) {
        // Three measures for length, height and thickness, plus three for the width, height and
        // depth of a hole.
        int numVisualisations = hasHole() ? 6 : 3;
        if(visualisationList.size() < numVisualisations) {
            // diff holds the old size, so the loop adds only the missing entries; going from 3 to
            // 6 adds three.
            int diff = visualisationList.size();
            for (int i = 0; i < numVisualisations - diff; i++) {
                visualisationList.add(new DistanceVisualisation(new DistanceResult(), visRoot));
            }
        } else if (visualisationList.size() > numVisualisations) {
            // Extras are destroyed before they are removed from the list; going from 6 to 3
            // destroys entries 3, 4 and 5, then clears them.
            for (int i = numVisualisations; i < visualisationList.size(); i++) {
                visualisationList.get(i).destroy();
            }
            visualisationList.subList(numVisualisations, visualisationList.size()).clear();
        }
    }

    private void updateVisualisations(List<DistanceVisualisation> visualisationList) {
        if(getTransformObject() != null && transformObject.getParentTransformObject() != null) {
            // Positioning needs at least the first three measures.
            if (visualisationList.size() >= 3) {
                BBox bbox = getTransformObject().getBoundingBox();
                Vec3 min = bbox.getLower();
                Vec3 max = bbox.getUpper();

                // set x, y, z based on object transform
                Transform3D t3d = transformObject.getTransform().transform.get();
                // The inverse maps the wall's world-space corners into the object's local frame.
                Mat4 invertTransform = new Mat4(t3d).invert_();
                TransformObject wallGroup = transformObject.getParentTransformObject();
                WallGroupComponent wallGroupComponent = wallGroup.getComponent(WallGroupComponent.class);

                // The group's winding picks which side's corners are measured: side 0 when
                // counter-clockwise, side 1 otherwise.
                int side = WallGroupComponent.isCounterClockwise(wallGroupComponent) ? 0 : 1;

                Vec3 startPoint = new Vec3(getStartPoints()[side]);
                invertTransform.transformAsPoint(startPoint);
                // The box bounds are overwritten with this side's start and end corners; only
                // their x and z survive, since y is set below.
                min.set(startPoint);

                Vec3 endPoint = new Vec3(getEndPoints()[side]);
                invertTransform.transformAsPoint(endPoint);
                max.set(endPoint);

                // set maxY > minY based on wallGroup
                max.y = wallGroupComponent.getHeight();

                // Example: group height 2.4 and floor height 3 give y from 3 to 5.4.
                float wallGroupElevation = WallGroupComponent.getFloorHeight(wallGroupComponent);
                min.y = wallGroupElevation;
                max.y += wallGroupElevation;

                // The group thickness, not this wall's field, sizes the third measure, which spans
                // z from +thickness/2 to -thickness/2 at min.x and floor height.
                Float thickness = wallGroupComponent.getThickness();

                // Length and Height
                // length . x
                // height . y
                // width . z
                visualisationList.get(0).setLocation(new Vec3[]{
                        new Vec3(min.x, min.y, min.z),
                        new Vec3(max.x, min.y, max.z)});
                // Measure 0, set just above, runs along the floor from the start corner to the end
                // corner; measure 1 rises from floor to top at min.x and max.z.
                visualisationList.get(1).setLocation(new Vec3[]{
                        new Vec3(min.x, min.y, max.z),
                        new Vec3(min.x, max.y, max.z)});
                visualisationList.get(2).setLocation(new Vec3[]{
                        new Vec3(min.x, min.y, thickness * 0.5f),
                        new Vec3(min.x, min.y, -thickness * 0.5f)});

                // The hole measures use the hole corner coordinates as stored: 3 is the width
                // along x at the lower front, 4 the height at the right edge, and 5 the depth
                // along z.
                if(hasHole() && visualisationList.size() >= 6) {
                    Hole hole = getPoWall().hole.get();
                    Point3f holeStartPoint = hole.HOLE_FRONT_LOWER_LEFT.get();
                    Point3f holeEndPoint = hole.HOLE_BACK_UPPER_RIGHT.get();

                    visualisationList.get(3).setLocation(new Vec3[]{
                            new Vec3(holeStartPoint.x, holeStartPoint.y, holeStartPoint.z),
                            new Vec3(holeEndPoint.x,   holeStartPoint.y, holeStartPoint.z)});
                    visualisationList.get(4).setLocation(new Vec3[]{
                            new Vec3(holeEndPoint.x, holeStartPoint.y, holeStartPoint.z),
                            new Vec3(holeEndPoint.x,   holeEndPoint.y, holeStartPoint.z)});
                    visualisationList.get(5).setLocation(new Vec3[]{
                            new Vec3(holeEndPoint.x, holeStartPoint.y, holeStartPoint.z),
                            new Vec3(holeEndPoint.x,   holeStartPoint.y, holeEndPoint.z)});
                }
            }
        }
    }

    /**
     * Position of this wall in its group's order; -1 means unplaced, and the push and pull methods
     * skip such walls.
     */
    public final Property<Integer> currentIdx = addObjectProperty("idx", -1);
    /**
     * The constructor builds the initial WallDefinition from these two defaults.
     */
    public Property<Point3f> start = addObjectProperty("start", new Point3f(-999999, 0, 0)); // start point
    public Property<Point3f> end = addObjectProperty("end", new Point3f(-999999, 0, 1)); // end point

    /**
     * The two mitred end points computed in updateWallDefinition and passed to the POWall.
     */
    private Point3d endPoint1;
    private Point3d endPoint2;

    /**
     * Replaced by updateWallDefinition with the horizontal start-end distance, never below 0.01.
     */
    private float length = 10;
    private float thickness = 0.5f;

    private float floorThickness = 0.0f;
    private float ceilingThickness = 0.0f;

    private float wallHeight = 2.4f;

    private Point3d[] startPoints = null;

    /**
     * Rotation, then translation to the start point at y 0, then a half-length offset along the
     * wall.
     */
    private Transform3D wallT3d = new Transform3D();

    private WallDefinition wallDefinition;

    private boolean last;
    private float endPointMitreCut = 0.4f;

    private POWall poWall;

    /**
     * Set around internal writes to start and end so ownerPropertyChange ignores them.
     */
    boolean isLocked;
    final static private Logger log = Logger.getLogger(WallComponent.class.getName());

    /**
     * Scene root holding every distance visualisation; it is emptied when the parent becomes
     * editable.
     */
    final BranchGroup visRoot = SGUtils.createBranchGroup();
    final List<DistanceVisualisation> distanceVisualisations = new ArrayList<>();
    /**
     * The single highlight handed out by getDimensionVisualisation; its setColor recolours every
     * distance visualisation in the list.
     */
    final SelectionVisualisationFactory.HighlightVisualisation visualisation = new SelectionVisualisationFactory.HighlightVisualisation() {
        @Override
        public BranchGroup getVisualisation() {
            return visRoot;
        }

        @Override
        public void setColor(Color3f color) {
            distanceVisualisations.forEach(distanceVisualisation -> distanceVisualisation.setDistanceColor(color));
        }
    };
}
