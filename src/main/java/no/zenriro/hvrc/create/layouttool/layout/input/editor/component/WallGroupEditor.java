/*
 * Builds and drives the editing handles for one wall group in a Java 3D scene: spheres at the wall
 * corners and above them for height, and, for walls with holes, eight corner handles plus a box
 * handle that moves the whole hole. Handles hang under root, and the distance, height, angle and
 * hole-outline annotations hang under lineBG; both are attached to the caller's originalRoot. A
 * drag arrives through setObjectHandleMoved, which clamps the world point, converts it into wall
 * space and writes it into the backing properties, carries corner moves over to linked hole
 * corners, and then lets the group update and notifies dimension changes. Changes to wall starts
 * and to the group height come back through propertyChange and reposition handles and annotations.
 * update(true) tears everything down and rebuilds it, reopening the wall chosen for single-hole
 * editing.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.AngleVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

public class WallGroupEditor implements ObjectHandleEditor, PropertyChangeListener {

    private static final Logger log = Logger.getLogger(WallGroupEditor.class.getName());

    /**
     * Points per closed hole outline; getPoints wraps back after every fourth point, so the eight
     * hole corners form a front and a back rectangle.
     */
    private static final int NUM_EDGES_HOLE = 4;

    /**
     * Parent supplied by the caller; root and lineBG are added to it, and only root is detached
     * and re-added during a forced rebuild.
     */
    private final BranchGroup originalRoot;
    /**
     * Holds the branch group of every handle; createHandle adds to it and WallSphereHandle.destroy
     * detaches from it.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();

    /**
     * All components should be of same WallGroup
     */
    private final WallGroupComponent wgc;

    /**
     * Handles keyed by their per-wall index; indices restart at 0 for each wall's corner handles
     * and at 1 for hole handles, so a later handle with the same index replaces the earlier entry
     * here, while sphereHandles keeps them all.
     */
    private final Map<Integer, WallSphereHandle> handles = new HashMap<>();
    /**
     * Every live handle in creation order; picking, snapping and height refreshes iterate over
     * this list.
     */
    private final List<WallSphereHandle> sphereHandles = new ArrayList<>();

    /**
     * Handles per wall, used to refresh one wall and its neighbours without touching the rest of
     * the group, and to find hole handles for outlines and removal.
     */
    private final Map<WallComponent, List<WallSphereHandle>> wallHandles = new HashMap<>();

    /**
     * Parent of all distance and angle annotations; it stays attached across forced rebuilds, and
     * annotations are removed one by one through destroy instead.
     */
    private final BranchGroup lineBG = SGUtils.createBranchGroup();

    /**
     * Two-way links between hole corners: each entry lists partner handles with an axis mask
     * saying which coordinates the partner copies when this handle moves.
     */
    private final Map<WallSphereHandle, List<Pair<WallSphereHandle, Vec3>>> connectedHandles = new HashMap<>();

    /**
     * Per-handle ordering bounds between hole corners, so a lower corner can't pass its upper
     * partner and a left corner can't pass its right partner.
     */
    private final Map<WallSphereHandle, List<ClampRestriction>> restrictions = new HashMap<>();

    /**
     * Annotation per WALL handle, looked up through prevHandle and nextHandle to reach
     * neighbouring corner points.
     */
    private final Map<WallSphereHandle, WallVisualisation> wallHandleToVisMap = new HashMap<>();

    /**
     * The same annotations in the order of the WALL handles, which follows the group's sorted wall
     * order.
     */
    private final List<WallVisualisation> wallVisualisations = new ArrayList<>();

    /**
     * When true, hole handles are built only for the wall passed to setEditableWall, not for every
     * wall with a hole.
     */
    private final boolean singleHoleEditMode;

    /**
     * Holds at most one wall, since setEditableWall clears it before adding.
     */
    private final List<WallComponent> editableWalls = new ArrayList<>();

    /**
     * Builds all handles and annotations before attaching lineBG and root to originalRoot, then
     * listens to the group height so height handles follow changes made elsewhere.
     */
    public WallGroupEditor(BranchGroup originalRoot, WallGroupComponent wgc, boolean singleHoleEditMode) {
        this.originalRoot = originalRoot;
        this.wgc = wgc;
        this.singleHoleEditMode = singleHoleEditMode;

        buildGeometry();

        originalRoot.addChild(lineBG);
        originalRoot.addChild(root);

        wgc.height.addWeakListener(this);
    }

    private void buildGeometry() {
        log.log(Level.FINE, "Build Geometry");

        // Walls come in the group's sorted order, which fixes handle creation order and so the
        // prev/next chain in buildWallVisualisations.
        List<WallComponent> wallComponents = wgc.getSortedList();

        // build handles
        for (int idx = 0; idx < wallComponents.size(); idx++) {
            // Only the final wall is flagged, because it alone may need handles at its end point
            // when the group is open.
            buildSphereEditors(wallComponents.get(idx), idx == wallComponents.size() - 1);
        }

        // Annotations are built after all handles exist, since they read WALL handle positions.
        buildWallVisualisations();
    } // buildGeometry

    /**
     * Creates the WALL and HEIGHT handles at a wall's start with indices 0 and 1, and for the last
     * wall of an open group also at its end with indices 2 and 3, so an open chain of n walls gets
     * n+1 corners; in normal mode it then adds the hole handles.
     */
    void buildSphereEditors(WallComponent component, boolean lastComponent) {
        // add listener to start property for now as start and end property values should
        // always be teh same and only need to update directly connected walls and not entire group
        component.start.addWeakListener(this);

        int idx = 0;

        // create start handler sphere for initial selection and corner adjustment
        createHandle(component, WallSphereHandle.Type.WALL, component.start, idx++);

        // create start handler sphere for adjustment of wall height
        createHandle(component, WallSphereHandle.Type.HEIGHT, component.start, idx++);

        // In a closed group only start points get handles.
        if (lastComponent && !wgc.isClosedGroup()) {
            // create end handler sphere for initial selection and corner adjustment
            createHandle(component, WallSphereHandle.Type.WALL, component.end, idx++);

            // create end handler sphere for ajustment of wall height
            createHandle(component, WallSphereHandle.Type.HEIGHT, component.end, idx);
        }

        // In single-hole edit mode hole handles wait until setEditableWall picks a wall.
        if (!singleHoleEditMode) {
            buildSphereHoleEditors(component);
        }
    }

    /**
     * Registers a new handle in root, sphereHandles, handles and wallHandles; every handle is
     * created here so those collections stay in step, and removeEditableWall and
     * clearWallSphereHandles undo the same steps.
     */
    private WallSphereHandle createHandle(WallComponent component, WallSphereHandle.Type type, Property property, int idx) {
        WallSphereHandle handle = new WallSphereHandle(component, type, property, idx);
        root.addChild(handle.bg);
        sphereHandles.add(handle);
        handles.put(handle.idx, handle);
        if (!wallHandles.containsKey(component)) {
            wallHandles.put(component, new ArrayList<>());
        }
        wallHandles.get(component).add(handle);
        return handle;
    }

    /**
     * Makes eight HOLE handles for the hole's corners with indices 1 to 8 and one HOLE_BODY handle
     * with index 9. Edges of each rectangle are linked along one axis: vertical edges copy x and
     * horizontal edges copy y. Front-to-back links copy both x and y, so dragging a corner
     * reshapes the hole as a box.
     */
    void buildSphereHoleEditors(WallComponent component) {
        if (component.hasHole()) {

            int idx = 1;

            WallSphereHandle frontUpperLeft = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_FRONT_UPPER_LEFT, idx++);
            WallSphereHandle frontLowerLeft = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT, idx++);
            WallSphereHandle frontLowerRight = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_FRONT_LOWER_RIGHT, idx++);
            WallSphereHandle frontUpperRight = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_FRONT_UPPER_RIGHT, idx++);

            addConnection(frontUpperLeft, frontLowerLeft, new Vec3(1, 0, 0));
            addConnection(frontLowerLeft, frontLowerRight, new Vec3(0, 1, 0));
            addConnection(frontLowerRight, frontUpperRight, new Vec3(1, 0, 0));
            addConnection(frontUpperRight, frontUpperLeft, new Vec3(0, 1, 0));

            // The first handle of each pair gets a MAX bound and the second a MIN bound along the
            // axis; for example lower-left y may not exceed upper-left y, and upper-left y may not
            // drop below lower-left y.
            addClampRestriction(frontLowerLeft, frontUpperLeft, new Vec3(0, 1, 0));
            addClampRestriction(frontUpperLeft, frontUpperRight, new Vec3(1, 0, 0));
            addClampRestriction(frontLowerLeft, frontLowerRight, new Vec3(1, 0, 0));
            addClampRestriction(frontLowerRight, frontUpperRight, new Vec3(0, 1, 0));

            // track all created handles for connections etc.
            WallSphereHandle backUpperLeft = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_BACK_UPPER_LEFT, idx++);
            WallSphereHandle backLowerLeft = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_BACK_LOWER_LEFT, idx++);
            WallSphereHandle backLowerRight = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_BACK_LOWER_RIGHT, idx++);
            WallSphereHandle backUpperRight = createHandle(component, WallSphereHandle.Type.HOLE, component.getPoWall().hole.get().HOLE_BACK_UPPER_RIGHT, idx);

            addConnection(backUpperLeft, backLowerLeft, new Vec3(1, 0, 0));
            addConnection(backLowerLeft, backLowerRight, new Vec3(0, 1, 0));
            addConnection(backLowerRight, backUpperRight, new Vec3(1, 0, 0));
            addConnection(backUpperRight, backUpperLeft, new Vec3(0, 1, 0));

            addClampRestriction(backLowerLeft, backUpperLeft, new Vec3(0, 1, 0));
            addClampRestriction(backUpperLeft, backUpperRight, new Vec3(1, 0, 0));
            addClampRestriction(backLowerLeft, backLowerRight, new Vec3(1, 0, 0));
            addClampRestriction(backLowerRight, backUpperRight, new Vec3(0, 1, 0));

            // A moved corner carries its x and y to the matching corner on the other face, while
            // z, the position through the wall, stays per face.
            addConnection(frontUpperLeft, backUpperLeft, new Vec3(1, 1, 0));
            addConnection(frontLowerLeft, backLowerLeft, new Vec3(1, 1, 0));
            addConnection(frontLowerRight, backLowerRight, new Vec3(1, 1, 0));
            addConnection(frontUpperRight, backUpperRight, new Vec3(1, 1, 0));

            // The body handle is backed by the front lower-left property but is placed at the
            // hole's centre by WallSphereHandle.update; idx still holds the last corner index 8,
            // hence idx + 1.
            createHandle(component, WallSphereHandle.Type.HOLE_BODY, component.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT, idx + 1);
        }
    }

    /**
     * Records the link in both directions with the same axis mask, so moving either handle updates
     * the other.
     */
    private void addConnection(
            WallSphereHandle handle1, WallSphereHandle handle2,
            Vec3 axis) {

        if (!connectedHandles.containsKey(handle1)) {
            connectedHandles.put(handle1, new ArrayList<>());
        }

        if (!connectedHandles.containsKey(handle2)) {
            connectedHandles.put(handle2, new ArrayList<>());
        }

        connectedHandles.get(handle1).add(new Pair<>(handle2, axis));
        connectedHandles.get(handle2).add(new Pair<>(handle1, axis));
    } // addConnection

    /**
     * handle1 gets an upper bound from handle2 and handle2 a lower bound from handle1 along axis,
     * which keeps the pair in order whichever one is dragged.
     */
    private void addClampRestriction(
            WallSphereHandle handle1, WallSphereHandle handle2,
            Vec3 axis) {

        if (!restrictions.containsKey(handle1)) {
            restrictions.put(handle1, new ArrayList<>());
        }

        if (!restrictions.containsKey(handle2)) {
            restrictions.put(handle2, new ArrayList<>());
        }

        restrictions.get(handle1).add(new ClampRestriction(ClampType.MAX, handle2, axis));
        restrictions.get(handle2).add(new ClampRestriction(ClampType.MIN, handle1, axis));
    } // addRestriction

    /**
     * Runs in two passes: the first creates one annotation per WALL handle with its base point and
     * its prev and next handles, and the second, once every point is known, adds height, length to
     * the next corner, corner angle and hole outlines.
     */
    void buildWallVisualisations() {
        log.log(Level.FINE, "Build Wall Visualisations");

        List<WallSphereHandle> staticHandles = sphereHandles.stream()
                .filter((wsh) -> wsh.type.equals(WallSphereHandle.Type.WALL))
                .collect(Collectors.toList());

        // A floor height of zero or less leaves the handle's own y as the base of the annotations.
        float floorHeight = WallGroupComponent.getFloorHeight(wgc);
        boolean hasFloor = floorHeight > 0;
        float wallHeight = wgc.height.get();
        boolean closed = wgc.isClosedGroup();
        for (int idx = 0; idx < staticHandles.size(); idx++) {
            WallSphereHandle handle = staticHandles.get(idx);
            WallVisualisation wv = new WallVisualisation();
            Vec3 p = handle.getOriginalTransform().getTranslation();
            if (hasFloor) {
                p.setY(floorHeight);
            }
            wv.point = p;

            // Gives length a value for every corner; the second pass replaces it when a next
            // corner exists.
            wv.length = new DistanceVisualisation(new DistanceResult(), lineBG);

            // prev
            int prev = idx > 0 ? idx - 1 : closed ? (staticHandles.size() - 1) : -1;
            // Neighbours wrap only in a closed group; with four closed corners index 0 gets prev 3
            // and index 3 gets next 0, while in an open group the ends get -1 and so a null
            // neighbour.
            int next = idx < staticHandles.size() - 1 ? idx + 1 : closed ? 0 : -1;

            wv.prevHandle = (prev >= 0 ? staticHandles.get(prev) : null);
            wv.thisHandle = handle;
            wv.nextHandle = (next >= 0 ? staticHandles.get(next) : null);

            wallHandleToVisMap.put(handle, wv);
            wallVisualisations.add(wv);
        }

        wallVisualisations.forEach((wv) -> {
            // Vertical line from the base point up by the group height, for example from y 0.2 to
            // y 2.7 for a 2.5 high wall on a 0.2 floor.
            wv.height = new DistanceVisualisation(new DistanceResult(wv.point, new Vec3(wv.point).add(0, wallHeight, 0)), lineBG);

            // Corners without a next neighbour, the end of an open group, get no length, angle or
            // hole lines.
            if (wv.nextHandle != null) {
                WallVisualisation nextWv = wallHandleToVisMap.get(wv.nextHandle);
                wv.length = new DistanceVisualisation(new DistanceResult(wv.point, nextWv.point), lineBG);
                if (wv.prevHandle != null) {
                    WallVisualisation prevWv = wallHandleToVisMap.get(wv.prevHandle);
                    // Leg end points are interpolated with factor 0.8 between each neighbour and
                    // this corner; as they stay on the two walls, the angle measured is the angle
                    // between the walls themselves.
                    Vec3 p1 = new Vec3(prevWv.point).interpolate_(wv.point, 0.8f);
                    Vec3 p2 = new Vec3(nextWv.point).interpolate_(wv.point, 0.8f);
                    AngleResult ar = new AngleResult().set_(p1, wv.point, p2);
                    wv.angle = new AngleVisualisation(ar, lineBG, AngleVisualisation.TextPlacement.P2, true, true, false);
                }

                // Outline lines follow the hole handles' current positions; if this wall has no
                // hole handles, the outline list stays empty.
                if (wv.thisHandle.wallComponent.hasHole()) {
                    Vec3[] points = getHolePoints(wv.thisHandle.wallComponent);
                    DistanceVisualisation [] dvs = createVisualisationsFromPoints(points, NUM_EDGES_HOLE, true);
                    wv.holeLines.addAll(Arrays.asList(dvs));
                }
            }
        });
    } // buildWallVisualisations

    /**
     * Refreshes every annotation with the current group height and floor height; propertyChange
     * calls it after a group height change.
     */
    void updateWallVisualisations() {
        float wallHeight = wgc.height.get();
        float floorHeight = WallGroupComponent.getFloorHeight(wgc);
        wallVisualisations.stream().forEach((wv) -> {
            updateWallVisualisation(wv, wallHeight, floorHeight);
        });

    }

    /**
     * Recomputes an annotation from the handle's current transform; unlike the build step, y is
     * always set to floorHeight here. The height line is moved only when the base point moved or
     * its measured distance differs from wallHeight, while length, angle and outline are reset
     * whenever a next corner exists.
     */
    void updateWallVisualisation(WallVisualisation wv, float wallHeight, float floorHeight) {
        log.log(Level.FINE, "Update Wall Visualisation for {0}", wv.thisHandle.wallComponent.getTransformObject());
        Vec3 wvPoint = wv.thisHandle.getOriginalTransform().getTranslation().setY_(floorHeight);
        boolean changed = !wvPoint.equals(wv.point);
        if (changed) {
            wv.point = wvPoint;
        }

        if (changed || !MathUtils.isEqual(wv.height.result.getDistance(), wallHeight)) {
            wv.height.setLocation(
                    new Vec3[]{
                        wv.point,
                        new Vec3(wv.point).add(0, wallHeight, 0)
                    });
        }

        if (wv.nextHandle != null) {
            WallVisualisation nextWv = wallHandleToVisMap.get(wv.nextHandle);
            wv.length.setLocation(
                    new Vec3[]{
                        wv.point,
                        nextWv.point
                    });

            if (wv.prevHandle != null) {
                WallVisualisation prevWv = wallHandleToVisMap.get(wv.prevHandle);
                Vec3 p1 = new Vec3(prevWv.point).interpolate_(wv.point, 0.8f);
                Vec3 p2 = new Vec3(nextWv.point).interpolate_(wv.point, 0.8f);
                AngleResult ar = new AngleResult().set_(p1, wv.point, p2);
                // wv.angle exists here because the build pass creates it whenever both neighbours
                // are present, and neighbours are fixed until the next rebuild.
                wv.angle.setAngleResult(ar);
            }

            // Outline lines are reused, so the number of hole points must match the count they
            // were built with; updateLines pairs them the same way as at build time.
            if (!wv.holeLines.isEmpty()) {
                Vec3[] points = getHolePoints(wv.thisHandle.wallComponent);
                updateLines(points, wv.holeLines, NUM_EDGES_HOLE, true);
            }
        }
    }

    /**
     * Collects the world positions of this wall's HOLE handles in creation order: front
     * upper-left, lower-left, lower-right, upper-right, then the same four at the back. A wall
     * without a hole gives an empty array.
     */
    private Vec3[] getHolePoints(WallComponent wc) {
        List<Vec3> points = new ArrayList<>();

        if (wc.hasHole()) {
            wallHandles.get(wc).stream().filter((wsh) -> wsh.type.equals(WallSphereHandle.Type.HOLE)).forEach((wsh) -> {
                points.add(wsh.getOriginalTransform().getTranslation());
            });
        }

        return points.toArray(new Vec3[points.size()]);
    }

    /**
     * Builds one distance line per edge; for a closed set the count equals the number of points,
     * otherwise one less. The second loop test, pCnt <= length with pCnt = cnt + 1, ends at the
     * same count as the first, so exactly visualisations.length lines are made, none for an empty
     * array.
     */
    private DistanceVisualisation[] createVisualisationsFromPoints(Vec3[] points, int numPointsForEdge, boolean closed) {
        DistanceVisualisation[] visualisations = new DistanceVisualisation[closed ? points.length : points.length - 1];

        for (int cnt = 0, pCnt = 1; cnt < visualisations.length || (closed && pCnt <= visualisations.length); cnt++, pCnt++) {
            Pair<Vec3, Vec3> pair = getPoints(cnt, points, numPointsForEdge);
            DistanceResult dr = new DistanceResult();
            dr.set(pair.getFirst(), pair.getSecond());
            DistanceVisualisation dv = new DistanceVisualisation(dr, lineBG);
            dv.setVisible(true);
            visualisations[cnt] = dv;
        }

        return visualisations;
    }

    /**
     * Returns the edge from idx to the next point in its group of numPointsForEdge, wrapping to
     * the group's first point; with eight hole points and groups of four this gives 0-1, 1-2, 2-3,
     * 3-0, then 4-5, 5-6, 6-7, 7-4. With numPointsForEdge 0 the last point wraps to 0 instead.
     */
    private Pair<Vec3, Vec3> getPoints(int idx, Vec3[] points, int numPointsForEdge) {
        int other = idx + 1;
        other = numPointsForEdge > 0 && (idx + 1) % numPointsForEdge == 0 ? other - numPointsForEdge : other < points.length ? other : 0;
        return new Pair<>(points[idx], points[other]);
    }

    /**
     * Moves existing lines to new end points, pairing points as getPoints did when the lines were
     * built; one line is set per entry in lines.
     */
    private void updateLines(Vec3[] points, List<DistanceVisualisation> lines, int numPointsForEdge, boolean closed) {
        for (int cnt = 0; cnt < lines.size() || (closed && cnt + 1 <= lines.size()); cnt++) {
            Pair<Vec3, Vec3> pair = getPoints(cnt, points, numPointsForEdge);
            lines.get(cnt).setLocation(new Vec3[]{pair.getFirst(), pair.getSecond()});
        }
    }

    /**
     * Returns the first handle, in creation order, whose transform group contains the picked node,
     * or null when the node belongs to none.
     */
    @Override
    public ObjectHandle getObjectHandle(Node node) {
        for (WallSphereHandle wsh : sphereHandles) {
            if (VolumeEditor.hasChild(wsh.tg, node)) {
                return wsh;
            }
        }

        return null;
    }

    /**
     * Returns a copy, so callers can't add or remove handles from sphereHandles.
     */
    @Override
    public List<ObjectHandle> getObjectHandles() {
        return new ArrayList<>(sphereHandles);
    }

    /**
     * Returns whichever handle was last stored under index 1, or null if none is; without hole
     * handles that is the start HEIGHT handle of the last wall.
     */
    @Override
    public ObjectHandle getLower() {
        return handles.get(1);
    }

    /**
     * Returns whichever handle was last stored under index 2; without hole handles that is the end
     * WALL handle of an open group, and null for a closed group.
     */
    @Override
    public ObjectHandle getUpper() {
        return handles.get(2);
    }

    /**
     * Applies a drag. wldTranslation is changed in place: clampPoint limits it in world space, and
     * setPoint converts it into wall space before writing it to the backing property. The group
     * then recomputes the moved wall. After a height drag dimension listeners are told for every
     * wall, since the height is shared; otherwise only for the moved wall and its neighbours.
     * Always returns true.
     */
    @Override
    public boolean setObjectHandleMoved(ObjectHandle oh, Vec3 wldTranslation) {
        log.log(Level.FINE, "Set handle ({0}) as moved, world translation = {1}", new Object[]{oh, wldTranslation});

        // moved node is a sphere, use setPoint to update wall 
        WallSphereHandle wsh = (WallSphereHandle) oh;
        clampPoint(wsh, wldTranslation);
        setPoint(wsh, wldTranslation);
        wgc.updateWallGroup(wsh.wallComponent);

        if (wsh.type.equals(WallSphereHandle.Type.HEIGHT)) {
            wgc.getWallComponents().forEach(TransformObject::notifyDimensionsChanged);
        } else {
            // dimension changes must be notified
            TransformObject.notifyDimensionsChanged(wsh.wallComponent);
            wgc.getAdjacentWallComponents(wsh.wallComponent).forEach(TransformObject::notifyDimensionsChanged);
        }
        return true;
    }

    /**
     * Limits a drag target in world space by handle type; HOLE_BODY targets are left alone here
     * because setPoint clamps the whole hole itself.
     */
    private void clampPoint(WallSphereHandle wsh, Vec3 point) {
        if (wsh.type.equals(WallSphereHandle.Type.HOLE)) {
            // wall host can be arbitrary rotated so clamp in "rotation space"

            // world point to old wall coord sys
            Vec3 p = new Vec3(point);
            // m is inverted again at the end of this branch to map p back to world space.
            Mat4 m = wsh.wallComponent.getTransformObject().getTransform().getWorldRotationTransform().invert_();
            m.transformAsPoint(p);

            // get corner points of old wall rotation transform
            Mat4 wallRotationTransform = new Mat4(wsh.wallComponent.getTransformObject().getTransform().transform.get())
                    .mul_(wsh.wallComponent.getTransformObject().getTransform().rotationTransform.get())
                    .invert_();
            // Wall start and end, taken into the wall's own frame, bound the hole corner in x and
            // z, and the wall height raises the upper y bound.
            Vec3 start = wallRotationTransform.transformAsPoint(new Vec3(wsh.wallComponent.start.get()));
            Vec3 end = wallRotationTransform.transformAsPoint(new Vec3(wsh.wallComponent.end.get()));

            // clamp wall point
            p.clamp_(
                    new Vec3(
                            Math.min(start.x, end.x),
                            Math.min(start.y, end.y),
                            Math.min(start.z, end.z)),
                    new Vec3(
                            Math.max(start.x, end.x),
                            Math.max(start.y, end.y) + wsh.wallComponent.getPoWall().getHeight(),
                            Math.max(start.z, end.z)));

            // Restriction bounds come from getPointLocal, which for HOLE handles uses the same
            // inverse world rotation, so bounds and p share one frame.
            if (restrictions.containsKey(wsh)) {
                for (ClampRestriction cr : restrictions.get(wsh)) {
                    cr.clamp(p);
                }
            }

            // Door holes keep their lower corners on the floor: their y is pinned to the floor
            // thickness whatever the drag.
            if (wsh.wallComponent.getPoWall().type.get() == POWall.WallType.WALL_WITH_DOOR) {
                Property prop = wsh.property;
                if (prop == wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT
                        || prop == wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_RIGHT
                        || prop == wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_LEFT
                        || prop == wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_RIGHT) {
                    p.y = wsh.wallComponent.getPoWall().floorThickness.get();
                }
            }

            // set result back to original point
            point.set(m.invert_().transformAsPoint(p));
            return;
        }

        if (wsh.type.equals(WallSphereHandle.Type.HOLE_BODY)) {
            return;
        }

        // Snaps a corner to other corners: when within 0.3 on x or on z, that coordinate takes the
        // other corner's value, each axis checked on its own.
        if (wsh.type.equals(WallSphereHandle.Type.WALL)) {
            // move wall point when in vicinity of neighbour to join

            float distance = 0.3f;
            // p is the same object as point, so snapping edits the caller's vector directly.
            Vec3 p = point;

            // wall start/end in wall rotation transform
            Mat4 wallRotationTransform = wgc.getTransformObject().getTransform().getWorldRotationTransform().invert_();

            // The point is taken into the inverse of the group's world rotation before it is
            // compared with the other corners' stored property values, and it is mapped back
            // afterwards.
            wallRotationTransform.transformAsPoint(p);

            sphereHandles.stream()
                    .filter((o) -> (o.type.equals(WallSphereHandle.Type.WALL)
                    && !o.property.equals(wsh.property)))
                    .forEach((o) -> {
                        clamp(p, new Vec3(o.property.get()), distance);
                    });

            wallRotationTransform.invert_().transformAsPoint(p);

            return;
        }

        // set min height
        if (wsh.type.equals(WallSphereHandle.Type.HEIGHT)) {
            Mat4 wallRotationTransform = wsh.wallComponent.getTransformObject().getTransform().getWorldRotationTransform().invert_();
            wallRotationTransform.transformAsPoint(point);
            // Height target stays at least 0.05 above the wall start plus floor height; with start
            // y 0 and floor 0.2, y stays at 0.25 or more.
            point.y = Math.max(point.y, wsh.wallComponent.start.get().y + WallGroupComponent.getFloorHeight(wgc) + 0.05f);
            wallRotationTransform.invert_().transformAsPoint(point);
        }

    }

    // come close to neighbor world x or z axis
    private void clamp(Vec3 thisP, Vec3 thatP, float distance) {
        // Compares only the x parts and only the z parts of the two points. For thisP (1.2, 0, 3)
        // and thatP (1.0, 5, 7) x differs by 0.2, so x becomes 1.0, while z stays 3 because 4
        // exceeds a distance of 0.3; y never changes.
        if (new Vec3(thisP).scale(1, 0, 0).distance(new Vec3(thatP).scale(1, 0, 0)) <= distance) {
            thisP.x = thatP.x;
        }

        if (new Vec3(thisP).scale(0, 0, 1).distance(new Vec3(thatP).scale(0, 0, 1)) <= distance) {
            thisP.z = thatP.z;
        }
    }

    /**
     * Converts the clamped world target into the frame the backing property uses and writes it:
     * HOLE corners use the wall's inverse world rotation, HEIGHT and WALL the inverse
     * local-to-world transform, and HOLE_BODY moves all eight corners at once and returns early.
     */
    private void setPoint(WallSphereHandle wsh, Vec3 wldTranslation) {
        if (wsh.type.equals(WallSphereHandle.Type.HOLE)) {
            // transform to wall transform space
            Mat4 m = wsh.wallComponent.getTransformObject().getTransform().getWorldRotationTransform().invert_();
            m.transformAsPoint(wldTranslation);
        } else if (wsh.type.equals(WallSphereHandle.Type.HOLE_BODY)) {

            // move hole
            Vec3 originalHoleCenter;

            // get current hole coordinates
            Point3f p1 = wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT.get();
            Point3f p2 = wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_UPPER_LEFT.get();
            Point3f p3 = wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_RIGHT.get();
            Point3f p4 = wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_UPPER_RIGHT.get();
            Point3f p5 = wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_LEFT.get();
            Point3f p6 = wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_UPPER_LEFT.get();
            Point3f p7 = wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_RIGHT.get();
            Point3f p8 = wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_UPPER_RIGHT.get();

            // calculate hole center
            originalHoleCenter = new Vec3(
                    ((p1.x + p8.x) / 2),
                    ((p1.y + p8.y) / 2),
                    ((p1.z + p8.z) / 2)
            );

            // calculate translation in rotation space
            Mat4 m = wsh.wallComponent.getTransformObject().getTransform().getWorldRotationTransform().invert_();
            // The translation is the move from the current centre, the midpoint of the front
            // lower-left and back upper-right corners, to the target, both in the wall's rotation
            // frame.
            Vec3 p = new Vec3(wldTranslation);
            m.transformAsPoint(p);
            Vec3 translation = new Vec3(p).sub_(originalHoleCenter);

            // The wall box is centred on the local origin in x and z by half length and half
            // thickness, with y running from 0 to the wall height.
            float pl = wsh.wallComponent.getPoWall().getLength() / 2;
            float pt = wsh.wallComponent.getPoWall().getThickness() / 2;
            float ph = wsh.wallComponent.getPoWall().getHeight();

            // calculte max translation in rotation space
            Vec3 pw = new Vec3(-pl, 0, -pt);
            Vec3 pw1 = new Vec3(pl, ph, pt);

            // calculate clamping to min and max translation
            // calculate min and pac clam offsets
            Point3f[] allPoints = new Point3f[]{p1, p2, p3, p4, p5, p6, p7, p8};
            float maxClampX = Float.POSITIVE_INFINITY;
            float minClampX = Float.NEGATIVE_INFINITY;
            float maxClampY = Float.POSITIVE_INFINITY;
            float minClampY = Float.NEGATIVE_INFINITY;
            float maxClampZ = Float.POSITIVE_INFINITY;
            float minClampZ = Float.NEGATIVE_INFINITY;

            // Each bound is the tightest over all eight corners, so no corner leaves the wall box.
            // For a wall of length 4 and corners at x from -0.5 to 0.5, maxClampX = 2 - 0.5 = 1.5
            // and minClampX = -2 + 0.5 = -1.5, so a requested x shift of 3 becomes 1.5.
            for (Point3f point : allPoints) {
                maxClampX = Math.min(maxClampX, pw1.x - point.x);
                minClampX = Math.max(minClampX, pw.x - point.x);

                maxClampY = Math.min(maxClampY, pw1.y - point.y);
                minClampY = Math.max(minClampY, pw.y - point.y);

                maxClampZ = Math.min(maxClampZ, pw1.z - point.z);
                minClampZ = Math.max(minClampZ, pw.z - point.z);
            }

            // clamp the offfsets
            translation.x = Math.max(minClampX, Math.min(maxClampX, translation.x));
            translation.y = Math.max(minClampY, Math.min(maxClampY, translation.y));
            translation.z = Math.max(minClampZ, Math.min(maxClampZ, translation.z));

            // A door hole only slides sideways and through the wall, never up or down.
            if (wsh.wallComponent.getPoWall().type.get() == POWall.WallType.WALL_WITH_DOOR) {
                translation.y = 0;
            }

            // create updated tupe1
            Point3f new_p1 = new Point3f(
                    p1.x + translation.x,
                    p1.y + translation.y,
                    p1.z + translation.z
            );

            // create updated tupel2
            Point3f new_p2 = new Point3f(
                    p2.x + translation.x,
                    p2.y + translation.y,
                    p2.z + translation.z
            );

            // create updated tuple3
            Point3f new_p3 = new Point3f(
                    p3.x + translation.x,
                    p3.y + translation.y,
                    p3.z + translation.z
            );

            // create updated tuple4
            Point3f new_p4 = new Point3f(
                    p4.x + translation.x,
                    p4.y + translation.y,
                    p4.z + translation.z
            );

            // create updated tuple5
            Point3f new_p5 = new Point3f(
                    p5.x + translation.x,
                    p5.y + translation.y,
                    p5.z + translation.z
            );

            // create updated tuple6
            Point3f new_p6 = new Point3f(
                    p6.x + translation.x,
                    p6.y + translation.y,
                    p6.z + translation.z
            );

            // create updated tuple7
            Point3f new_p7 = new Point3f(
                    p7.x + translation.x,
                    p7.y + translation.y,
                    p7.z + translation.z
            );

            // create updated tuple8
            Point3f new_p8 = new Point3f(
                    p8.x + translation.x,
                    p8.y + translation.y,
                    p8.z + translation.z
            );

            // sort x
            new_p2.x = new_p1.x;
            new_p5.x = new_p1.x;
            new_p6.x = new_p1.x;
            new_p3.x = new_p4.x;
            new_p7.x = new_p4.x;
            new_p8.x = new_p4.x;

            // sort y
            new_p3.y = new_p1.y;
            new_p5.y = new_p1.y;
            new_p7.y = new_p1.y;
            new_p2.y = new_p4.y;
            new_p6.y = new_p4.y;
            new_p8.y = new_p4.y;

            // update hole coordinates
            wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT.forceSet(new_p1);
            wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_UPPER_LEFT.forceSet(new_p2);
            wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_RIGHT.forceSet(new_p3);
            wsh.wallComponent.getPoWall().hole.get().HOLE_FRONT_UPPER_RIGHT.forceSet(new_p4);
            wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_LEFT.forceSet(new_p5);
            wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_UPPER_LEFT.forceSet(new_p6);
            wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_LOWER_RIGHT.forceSet(new_p7);
            wsh.wallComponent.getPoWall().hole.get().HOLE_BACK_UPPER_RIGHT.forceSet(new_p8);

            // update all related handles without cascading
            updateRelatedHandles(wsh);

            // no further updates needed
            return;
        } else if (wsh.type.equals(WallSphereHandle.Type.HEIGHT)) {
            // Takes the target into wall-local space and subtracts the floor, so y becomes the
            // group height; a local y of 2.7 over a 0.2 floor gives 2.5.
            Mat4 m = wsh.wallComponent.getTransformObject().getTransform().getLocalToWorldTransform().invert_();
            m.transformAsPoint(wldTranslation);
            // remove height offset
            wldTranslation.y -= WallGroupComponent.getFloorHeight(wgc);
        } else { // not hole
            Mat4 m = wsh.wallComponent.getTransformObject().getTransform().getLocalToWorldTransform().invert_();
            m.transformAsPoint(wldTranslation);
        }

        // update all related handles propagated up to 1 level deeper
        updateRelatedHandles(wsh, wldTranslation);

        // hole z must always remain the same
        if (wsh.type.equals(WallSphereHandle.Type.HOLE)) {
            // Link masks have z 0, so z is never carried to partners; the corner keeps the
            // position through the wall it already had.
            wldTranslation.z = wsh.property.get().z;
        }

        if (wsh.type.equals(WallSphereHandle.Type.HEIGHT)) {
            // Group height is shared, so every HEIGHT handle is repositioned, not just the dragged
            // one.
            wgc.height.forceSet(wldTranslation.y);
            // update all height handles
            sphereHandles.stream()
                    .filter((t) -> (t.type.equals(WallSphereHandle.Type.HEIGHT)))
                    .forEach((t) -> {
                        t.update();
                    });

        } else {
            // This write comes after the link pass, so it replaces any value a linked partner
            // wrote back to this property.
            wsh.property.forceSet(new Point3f(wldTranslation));

            // update all related handles
            updateRelatedHandles(wsh);
        }
    } // setPoint

    // update all connected handles
    public void updateRelatedHandles(WallSphereHandle wsh) {
        // Refreshes every handle of the handle's wall and of adjacent walls, plus their
        // annotations.
        updateHandles(wsh.wallComponent);
    }

    /**
     * Starting with a count of 1 reaches direct partners and their partners, then stops.
     */
    private void updateRelatedHandles(WallSphereHandle wsh, Vec3 wldTranslation) {
        updateRelatedHandles(wsh, wldTranslation, 1);
    }

    // update all connected handles to wsh by setting its point propagated one level deeper
    private void updateRelatedHandles(WallSphereHandle wsh, Vec3 wldTranslation, int count) {
        // Each partner keeps its coordinates off the axis mask and takes the moved point's
        // coordinates on it, as delta = moved*axis - partner*axis. Moving front upper-left to x
        // 0.4 with mask (1,0,0) sets front lower-left x to 0.4 and keeps its y and z. count is
        // decremented first, so recursion runs while it is still 0 or more.
        count--;

        if (connectedHandles.containsKey(wsh)) {
            for (Pair<WallSphereHandle, Vec3> pair : connectedHandles.get(wsh)) {
                WallSphereHandle wsh2 = pair.getFirst();

                // calculate delta from point to this
                Vec3 delta = new Vec3(wldTranslation).scale(pair.getSecond());
                // calculate delta from point to other
                Vec3 p2 = wsh2.getPointLocal();

                // The partner's current point is read from its displayed transform through
                // getPointLocal, not from its property.
                delta.sub_(new Vec3(p2).scale(pair.getSecond()));

                p2.add_(delta);

                wsh2.property.forceSet(new Point3f(p2));

                if (count >= 0) {
                    // update handles connected to the other handles in chain
                    updateRelatedHandles(wsh2, p2, count);
                }
            }
        }
    } // updateRealtedHandles

    /**
     * Repositions the wall's handles and those of adjacent walls that have handles, refreshing the
     * annotation of each WALL handle among them; neighbours matter because their length and angle
     * annotations end at this wall's corners. wc itself must have handles, as its lookup isn't
     * checked like the neighbours' is.
     */
    void updateHandles(WallComponent wc) {
        log.log(Level.FINE, "Update handles for {0}", wc.getTransformObject());
        float wallHeight = wgc.height.get();
        float floorHeight = WallGroupComponent.getFloorHeight(wgc);

        wallHandles.get(wc).forEach((handle) -> {
            handle.update();
            if (handle.type.equals(WallSphereHandle.Type.WALL)
                    && wallHandleToVisMap.containsKey(handle)) {
                updateWallVisualisation(wallHandleToVisMap.get(handle), wallHeight, floorHeight);
            }
        });

        List<WallComponent> adjWcs = wgc.getAdjacentWallComponents(wc);
        log.log(Level.FINE, "Number of adjacent walls = {0}", adjWcs.size());
        adjWcs.stream()
                .filter((adjWc) -> (wallHandles.containsKey(adjWc)))
                .forEach((adjWc) -> {
                    wallHandles.get(adjWc).forEach((handle) -> {
                        handle.update();
                        if (handle.type.equals(WallSphereHandle.Type.WALL)
                                && wallHandleToVisMap.containsKey(handle)) {
                            updateWallVisualisation(wallHandleToVisMap.get(handle), wallHeight, floorHeight);
                        }
                    });
                });
    }

    /**
     * Only a forced call does anything. It remembers the editable wall and tears down handles and
     * annotations. It then rebuilds them from the current group, reattaches root and reopens the
     * remembered wall so its hole handles return.
     */
    public void update(boolean forced) {
        if (forced) {
            log.log(Level.FINE, "Forced rebuild");
            List<WallComponent> tempEditableWalls = null;
            // The copy is needed because cleanUp empties editableWalls.
            if (!editableWalls.isEmpty()) {
                tempEditableWalls = new ArrayList<>();
                tempEditableWalls.addAll(editableWalls);
            }
            cleanUp();

            // rebuild
            buildGeometry();

            originalRoot.addChild(root);

            if (tempEditableWalls != null) {
                tempEditableWalls.forEach(this::setEditableWall);
            }

        }
    }

    /**
     * Detaches root, drops all handles and annotations, stops listening to wall starts and then
     * notifies dimension listeners for every wall; lineBG stays attached.
     */
    @Override
    public void cleanUp() {
        log.log(Level.FINE, "Cleaning up");

        // detach handle branch group from original root
        root.detach();
        clearWallSphereHandles();
        clearVisualisations();

        wgc.getWallComponents().forEach(TransformObject::notifyDimensionsChanged);
    }

    /**
     * Editable walls are cleared first because removeEditableWall looks handles up in wallHandles,
     * which is emptied below.
     */
    void clearWallSphereHandles() {
        clearEditableWalls();
        handles.clear();
        sphereHandles.forEach(WallSphereHandle::destroy);
        sphereHandles.clear();
        // The start listener is removed from each wall that had handles, matching the one added in
        // buildSphereEditors.
        wallHandles.keySet().stream().filter((wc) -> wc != null).forEach((wc) -> {
            wc.start.removeListener(this);
        });
        wallHandles.clear();
        connectedHandles.clear();
        restrictions.clear();
    }

    /**
     * Each annotation detaches its own lines from lineBG through destroy.
     */
    void clearVisualisations() {
        wallHandleToVisMap.clear();
        wallVisualisations.stream().forEach((wv) -> {
            // remove from scene graph
            if (wv.length != null) {
                wv.length.destroy();
            }
            if (wv.height != null) {
                wv.height.destroy();
            }
            if (wv.angle != null) {
                wv.angle.destroy();
            }
            if (!wv.holeLines.isEmpty()) {
                wv.holeLines.stream().forEach(DistanceVisualisation::destroy);
            }
        });
        wallVisualisations.clear();
    }

    /**
     * Works only in single-hole edit mode. It replaces the editable wall and builds hole handles
     * for the new one unless its type is plain WALL. When a wall was open before or new handles
     * were made, it rebuilds all annotations so outlines match the handles present. Passing null
     * just closes the current wall.
     */
    public void setEditableWall(WallComponent wc) {
        if (!singleHoleEditMode) {
            // editable walls are only used in single hole edit mode
            return;
        }
        boolean rebuild = !editableWalls.isEmpty();
        clearEditableWalls();
        if (wc != null) {
            log.log(Level.FINE, "Set wall editable {0}", wc.getTransformObject());
            editableWalls.add(wc);
            if (!wc.getPoWall().type.get().equals(POWall.WallType.WALL)) {
                // allow hole editing
                buildSphereHoleEditors(wc);
                rebuild = true;
            }
        }
        if (rebuild) {
            // Visualisations are rebuilt so hole lines follow the current hole handles.
            clearVisualisations();
            buildWallVisualisations();
        }
    }

    private void clearEditableWalls() {
        log.log(Level.FINE, "Clear editable walls");
        editableWalls.forEach(this::removeEditableWall);
        editableWalls.clear();
    }

    /**
     * Removes only the HOLE and HOLE_BODY handles of the wall, leaving its WALL and HEIGHT
     * handles. Matches are collected first and removed afterwards, because removing from
     * wallSphereHandles while its own stream runs would throw ConcurrentModificationException.
     */
    private void removeEditableWall(WallComponent wc) {
        List<WallSphereHandle> wallSphereHandles = wallHandles.get(wc);
        List<WallSphereHandle> removed = new ArrayList<>();
        wallSphereHandles.stream().filter((handle) -> (handle.type.equals(WallSphereHandle.Type.HOLE)
                || handle.type.equals(WallSphereHandle.Type.HOLE_BODY))).forEach((handle) -> {
            handle.bg.detach(); // detach sphere
            sphereHandles.remove(handle);
            handles.remove(handle.idx);
            removed.add(handle);
        });
        removed.forEach(wallSphereHandles::remove);
    }

    public boolean isEditableWall(WallComponent wc) {
        return editableWalls.contains(wc);
    }

    /**
     * A change to a wall's start refreshes only that wall and its neighbours; a change to this
     * group's height repositions all HEIGHT handles and all annotations. Other events are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // it's a wallcomponent property that changed
        if (evt.getSource() instanceof Property
                && ((Property) evt.getSource()).owner instanceof WallComponent) {

            // just update handles of that wall
            WallComponent wc = (WallComponent) ((Property) evt.getSource()).owner;
            log.log(Level.FINE, "Property change for {0}, update handles", wc.getTransformObject());
            updateHandles((WallComponent) ((Property) evt.getSource()).owner);
        } else if (evt.getSource() instanceof Property
                && ((Property) evt.getSource()).owner instanceof WallGroupComponent
                && evt.getSource() == wgc.height) {
            // it's a wall group with hanged height
            // set new wall height
            log.log(Level.FINE, "WallGroup height changed, new height = {0}", evt.getNewValue());
            sphereHandles.stream().filter((t) -> (t.type.equals(WallSphereHandle.Type.HEIGHT))).forEach((t) -> {
                t.update();
            });
            updateWallVisualisations();
        }
    }

    /**
     * One-sided bound taken from another handle's current local point along an axis mask.
     */
    private static class ClampRestriction {

        ClampType type;
        Vec3 axis;
        WallSphereHandle handle;

        public ClampRestriction(ClampType type, WallSphereHandle handle, Vec3 axis) {
            this.type = type;
            this.handle = handle;
            this.axis = axis;
        }

        /**
         * Axes outside the mask get ±999999, negative for a MIN bound and positive for MAX, so
         * they never bind. A MAX restriction with axis (0,1,0) and partner y 1.8 passes the bound
         * (999999, 1.8, 999999) to clampMax.
         */
        public Vec3 clamp(Vec3 p) {
            boolean min = type.equals(WallGroupEditor.ClampType.MIN);
            Vec3 minMax = handle.getPointLocal().scale(axis);
            int rest = 999999 * (min ? -1 : 1);
            minMax.x = axis.x == 0 ? rest : minMax.x;
            minMax.y = axis.y == 0 ? rest : minMax.y;
            minMax.z = axis.z == 0 ? rest : minMax.z;

            return min ? p.clampMin(minMax) : p.clampMax(minMax);
        }

    }

    private enum ClampType {
        MIN, MAX
    }

    /**
     * A pickable handle made of a transform group inside its own branch group and placed from a
     * backing property of a wall. WALL and HEIGHT handles show LOD spheres built with the tables
     * below, HOLE handles use SphereLOD's default switch, and HOLE_BODY shows a translucent box
     * sized to the hole.
     */
    public static class WallSphereHandle implements ObjectHandle {

        public final BranchGroup bg;
        public final TransformGroup tg;
        public final int idx;
        // chaches original transfprm
        public final Mat4 originalTransform;
        public final WallComponent wallComponent;
        public final Type type;

        public Property<Tuple3f> property; // backing property
        public TransformGroup scaleTransformGroup;
        public Box holeBox;

        public static final Vec3 RIGHT = new Vec3(1, 0, 0);
        public static final float PI = (float) Math.PI;

        /**
         * Tables passed to SphereLOD.addLODSwitch for WALL and HEIGHT handles.
         */
        private static final float[] WallLodDistances = {8, 12, 25};

        private static final List<Pair<Float, Integer>> WallSphereLODs = new ArrayList<>(
                Arrays.asList(
                        new Pair<>(0.1f, 25),
                        new Pair<>(0.15f, 25),
                        new Pair<>(0.2f, 20),
                        new Pair<>(0.3f, 15)));

        /**
         * Builds the geometry for the type, wraps tg in bg and calls update so the handle starts
         * at its property's position.
         */
        public WallSphereHandle(WallComponent wc,
                Type type,
                Property<Tuple3f> property,
                int idx) {
            this.wallComponent = wc;
            this.type = type;
            this.property = property;
            this.idx = idx;

            originalTransform = new Mat4();

            // set transform offset
            tg = SGUtils.createTransformGroup(originalTransform);

            if (type.equals(Type.HOLE)) {
                SphereLOD.addLODSwitch(tg);
            } else if (type.equals(Type.HOLE_BODY)) {
                scaleTransformGroup = SGUtils.createTransformGroup(new Mat4());
                holeBox = createHoleBodyGeometry();
                scaleTransformGroup.addChild(holeBox);
                tg.addChild(scaleTransformGroup);
            } else {
                SphereLOD.addLODSwitch(tg, WallLodDistances, WallSphereLODs);
            }

            // wrap transform group in branch group
            bg = SGUtils.wrapInBrancGroup(tg);

            update();
        }

        /**
         * Unit cube, since Java 3D Box takes half extents of 0.5 each, so update can scale it
         * straight to the hole's length, height and thickness; it is yellow, blended at 0.7
         * transparency and drawn from both sides.
         */
        private Box createHoleBodyGeometry() {
            Appearance ap = new Appearance();
            ap.setColoringAttributes(new ColoringAttributes(new Color3f(1, 1, 0), ColoringAttributes.FASTEST));
            ap.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.7f));
            PolygonAttributes pa = new PolygonAttributes();
            pa.setCullFace(PolygonAttributes.CULL_NONE);
            ap.setPolygonAttributes(pa);

            return new Box(0.5f, 0.5f, 0.5f, 97, ap);
        }

        /**
         * Derives the world position from the property by type. HOLE corners go through the wall's
         * transform times its rotation. HEIGHT raises the wall start by floor height plus group
         * height. HOLE_BODY uses the hole centre and also scales its box, and WALL uses the
         * property as it is.
         */
        public void update() {
            Vec3 point = new Vec3(property.get());

            if (type.equals(Type.HOLE)) {
                // cacluate wwld transform with wall world rotation anf transform
                Mat4 wallTransform = new Mat4(wallComponent.getTransformObject().getTransform().transform.get())
                        .mul_(wallComponent.getTransformObject().getTransform().rotationTransform.get());
                wallTransform.transformAsPoint(point);
            } else if (type.equals(Type.HEIGHT)) {
                // With start y 0, floor height 0.2 and group height 2.5 the handle sits at y 2.7.
                WallGroupComponent wgc = WallGroupComponent.getWallGroupComponent(wallComponent);
                point.y += WallGroupComponent.getFloorHeight(wgc);
                point.y += wgc.height.get();
            } else if (type.equals(Type.HOLE_BODY) && wallComponent.hasHole()) {
                Point3f p1 = wallComponent.getPoWall().hole.get().HOLE_FRONT_LOWER_LEFT.get();
                Point3f p8 = wallComponent.getPoWall().hole.get().HOLE_BACK_UPPER_RIGHT.get();

                //center
                float x = (p1.x + p8.x) / 2;
                float y = (p1.y + p8.y) / 2;
                float z = (p1.z + p8.z) / 2;

                // sizes
                float l = Math.abs(p8.x - p1.x);
                float h = Math.abs(p8.y - p1.y);
                float t = Math.abs(p8.z - p1.z);

                Mat4 m = new Mat4(wallComponent.getTransformObject().getTransform().transform.get())
                        .mul_(wallComponent.getTransformObject().getTransform().rotationTransform.get());
                Vec3 p = new Vec3(x, y, z);
                m.transformAsPoint(p);

                // return point and set dimensions
                point.set(p);

                // rotate and scale
                if (scaleTransformGroup != null) {
                    // The translation is zeroed so the scale group only rotates and sizes the box,
                    // while the outer tg supplies the position.
                    Mat4 mr = new Mat4(m);
                    mr.setTranslation_(new Vec3(0, 0, 0));
                    Transform3D t3d = new Transform3D(mr);
                    t3d.setScale(new Vector3d(l, h, t));
                    scaleTransformGroup.setTransform(t3d);
                }

                originalTransform.setIdentity();
                originalTransform.setTranslation_(p);
            }

            // update original transform
            if (!type.equals(Type.HOLE_BODY)) {
                // HOLE_BODY is skipped because its transform was set from the hole centre above;
                // when its wall has no hole, its previous transform is applied again unchanged.
                originalTransform.setIdentity();
                originalTransform.setTranslation_(point);
            }

            tg.setTransform(originalTransform);
        }

        /**
         * Reads the handle's displayed world position, not its property, and maps it back: HOLE
         * handles through the inverse wall world rotation, matching clampPoint and setPoint for
         * holes, all others through the inverse local-to-world transform.
         */
        public Vec3 getPointLocal() {
            // from world to wall local transform space
            Mat4 transform = SGUtils.getWorldTransform(tg);
            return (type.equals(Type.HOLE)
                    ? wallComponent.getTransformObject().getTransform().getWorldRotationTransform().invert_().
                            transformAsPoint(transform.getTranslation())
                    : // transform from world to local
                    wallComponent.getTransformObject().getTransform().getLocalToWorldTransform().invert_().
                    transformAsPoint(transform.getTranslation()));
        }

        /**
         * Detaches the handle's branch group from root.
         */
        public void destroy() {
            bg.detach();
        }

        @Override
        public TransformGroup getTransformGroup() {
            return tg;
        }

        @Override
        public Mat4 getOriginalTransform() {
            return new Mat4(originalTransform);
        }

        @Override
        public int getIndex() {
            return idx;
        }

        /**
         * Starts from this handle's own world transform. WALL handles rotate 90 degrees about x;
         * other types turn about y by the angle between the wall direction and +x, replaced by π
         * minus that angle when z is positive. A wall along +x gives 0, and a direction of (0.6,
         * 0, 0.8) gives π - acos(0.6), about 2.21.
         */
        @Override
        public Transform3D getViewPlaneTransform(TransformGroup tg) {

            Mat4 t = new Mat4();
            t.set(SGUtils.getWorldTransform(this.tg));

            // view plane aligned with wall
            if (type.equals(Type.WALL)) {
                t.rotateEulerDeg(90, 0, 0);
            } else { // view plane aligned with hole triangle
                Vec3 p1 = new Vec3(wallComponent.start.get());
                Vec3 p2 = new Vec3(wallComponent.end.get());
                Vec3 dir = p2.sub_(p1).normalize_();
                float angle = dir.angle(RIGHT);
                if (dir.z > 0) {
                    angle = PI - angle;
                }

                t.rotateEuler(0, angle, 0);

            }

            return t;
        }

        @Override
        public String toString() {
            return VolumeEditor.SphereHandle.class.getName() + ", idx = " + idx;
        }

        public enum Type {
            WALL, HOLE, HEIGHT, HOLE_BODY
        }
    }

    /**
     * Annotations for one corner: point is the corner's base point, the lines and angle hang under
     * lineBG, and prevHandle or nextHandle is null at the ends of an open group.
     */
    private static class WallVisualisation {

        Vec3 point;
        DistanceVisualisation length; // length to next wall
        DistanceVisualisation height;
        List<DistanceVisualisation> holeLines = new ArrayList<>();
        AngleVisualisation angle; // angle between prev and next wall
        WallSphereHandle prevHandle; // previous handle in group
        WallSphereHandle thisHandle;
        WallSphereHandle nextHandle; // next handle in group
    }

}
