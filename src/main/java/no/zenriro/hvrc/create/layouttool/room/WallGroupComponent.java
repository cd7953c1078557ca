package no.zenriro.hvrc.create.layouttool.room;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.WallGroupEditor;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.room.EndPointsWrapper;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.parametric.room.WallGroupSurface;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * The Component class for a LayoutTool WallGroup.
 *
 */
public class WallGroupComponent extends LTComponent implements ParametricObject {

    private final static Logger log = Logger.getLogger(WallGroupComponent.class.getName());

    /**
     * One wrapper per wall, holding that wall's start points, in sorted wall order. An open group
     * adds one more entry for the last wall's end points, so 4 walls give 4 entries when closed
     * and 5 when open. The floor and ceiling surfaces receive this same list.
     */
    private final ArrayList<EndPointsWrapper> innerPoints = new ArrayList<>();

    /**
     * Property defining the color of the walls in this model.
     */
    public final Property<Color3f> color = addObjectProperty("color", POWall.DEFAULT_WALL_COLOR);

    /**
     * Property defining the thickness of the walls in this model.
     */
    public final Property<Float> thickness
            = addObjectProperty("thickness", 0.1f);

    /**
     * Property defining the height of the walls in this model. See
     * <code>POWall</code>.
     */
    public final Property<Float> height
            = addObjectProperty("height", 2.4f);

    /**
     * Property defining whether the floor of this model is shown. See
     * <code>POSurface</code>.
     */
    public final Property<Boolean> floor
            = addObjectProperty("floor", true);

    /**
     * Property defining whether the ceiling of this model is shown. See
     * <code>POSurface</code>.
     */
    public final Property<Boolean> ceiling
            = addObjectProperty("ceiling", false);

    /**
     * When true the last wall joins back to the first. childRemoved resets it to false once two
     * walls or fewer remain.
     */
    public final Property<Boolean> closedGroup
            = addObjectProperty("closedGroup", false);

    @Override
    public void update() {
        // Every generic update runs the full rebuild rather than the per-wall path.
        updateWallGroup();
    }

    /**
     * Upadate the whole wall group from the start
     */
    public void updateWallGroup() {
        // Full rebuild in sorted order. Each wall takes the previous wall's end points, which were
        // already recomputed earlier in this same loop, so processing order is what keeps the
        // joints consistent.
        log.log(Level.FINER, "Update WallGroup {0}", getTransformObject());
        // Cleared so that entry i is rebuilt for wall i. The per-wall update later replaces
        // entries by these same indexes.
        innerPoints.clear();
        log.log(Level.FINEST, "Is closed group = {0}", isClosedGroup());
        List<WallComponent> sortedList = getSortedList();

        log.log(Level.FINEST, "Number of walls = {0}", sortedList.size());
        for (int i = 0; i < sortedList.size(); i++) {
            WallComponent wallComponent = sortedList.get(i);
            log.log(Level.FINEST, "{0} (idx = {1})", new Object[]{wallComponent.getTransformObject(), i});
            wallComponent.getWallDefinition().setHeight(getHeight());
            // Wraps to the first wall only in a closed group. Null marks the last wall of an open
            // group.
            WallComponent nextWall = i < sortedList.size() - 1 ? sortedList.get(i + 1) : (isClosedGroup() ? sortedList.get(0) : null);
            // The first wall gets null start points.
            WallDefinition wallDefinition = updateWallDefinition(wallComponent, (i > 0 ? sortedList.get(i - 1).getEndPoints() : null), i, nextWall);
            sortedList.get(i).setWallDefinition(wallDefinition);
            innerPoints.add(new EndPointsWrapper(sortedList.get(i).getStartPoints()));
            // Extra closing point for the free end of an open group.
            if (!isClosedGroup() && i == sortedList.size() - 1) {
                innerPoints.add(new EndPointsWrapper(sortedList.get(i).getEndPoints()));
            }

            // Only runs with three or more walls. Entry 0 is then replaced with the last wall's
            // end points, so the surface outline uses the same corner as the first wall's new
            // start.
            if (isClosedGroup() && i == sortedList.size() - 1 && sortedList.size() > 2) {
                sortedList.get(0).updateStartPoints(sortedList.get(i).end.get(), sortedList.get(i).getEndPoints()); //This is done to make sure that the start and the endpoints of the first and last wall matches otherwise holes will appear in floor and ceiling
                innerPoints.remove(0);
                innerPoints.add(0, new EndPointsWrapper(sortedList.get(i).getEndPoints()));
            }
            sortedList.get(i).setLast(i == sortedList.size() - 1);
        }
        log.log(Level.FINEST, "Number of inner points = {0}", innerPoints.size());
        for (EndPointsWrapper ipw : innerPoints) {
            log.log(Level.FINEST, "Inner points = {0}", ipw);
        }

        // Surfaces are set last because they read the completed innerPoints.
        setFloor();
        setCeiling();
    }

    /**
     * Updates the group depending on which wall has been modified.
     * <p>
     * When a wall has changed properties the wall definitions of the walls of
     * previous, current and next wall are modified accordingly (if there are
     * previous and next wall)
     * <p>
     * TODO: Preferable the method should update as little as possible (now only
     * wall definitions are being updated). The updating model should be
     * expanded so that only those segments that are possibly affected by a
     * singular changed wall is updated.
     *
     * @param modifiedWall The WallComponent that has been modified
     *
     * @see WallDefinition
     * @see #updateWallDefinition(WallComponent, Point3d[], int, WallComponent)
     */
    public void updateWallGroup(WallComponent modifiedWall) {
        // Recomputes at most five walls: two before the modified wall, the modified wall itself,
        // and two after. They run in that order, so each wall is built from the freshly updated
        // end points of its predecessor. Requires innerPoints to already hold an entry for every
        // index from a full update, since entries are replaced, not added.
        log.log(Level.FINER, "Updating because of modified wall = {0}", modifiedWall.getTransformObject());
        List<WallComponent> sortedList = getSortedList();
        int indexOfModifiedWall = sortedList.indexOf(modifiedWall);
        if (indexOfModifiedWall != -1) { //if trying to updating a wall that is not part of the group this will not work.
            log.log(Level.FINEST, "Index of modified wall = {0}", indexOfModifiedWall);

            int previousIndex = getPreviousIndex(indexOfModifiedWall, sortedList, isClosedGroup());
            WallComponent previousWall = previousIndex != -1 ? sortedList.get(previousIndex) : null;
            log.log(Level.FINEST, "Previous index = {0}, Wall = {1}", new Object[]{previousIndex, previousWall != null ? previousWall.getTransformObject() : "null"});
            if (previousWall != null) {
                int prevPrevIndex = getPreviousIndex(previousIndex, sortedList, isClosedGroup());
                WallComponent prevPrevWall = prevPrevIndex != -1 ? sortedList.get(prevPrevIndex) : null;
                log.log(Level.FINEST, "Previous of previous index = {0}, Wall = {1}", new Object[]{prevPrevIndex, prevPrevWall != null ? prevPrevWall.getTransformObject() : "null"});
                if (prevPrevWall != null) {
                    log.log(Level.FINEST, "Updating WallDefinition for {0}", prevPrevWall.getTransformObject());
                    // The wall two back keeps its own current start points; only its joint toward
                    // the previous wall is recomputed.
                    prevPrevWall.setWallDefinition(updateWallDefinition(prevPrevWall, prevPrevWall.getStartPoints(), prevPrevIndex, previousWall));
                    updateInnerPoint(prevPrevIndex, new EndPointsWrapper(prevPrevWall.getStartPoints()));
                }
                log.log(Level.FINEST, "Updating WallDefinition for {0}", previousWall.getTransformObject());
                previousWall.setWallDefinition(updateWallDefinition(previousWall, (prevPrevWall != null ? prevPrevWall.getEndPoints() : null), previousIndex, modifiedWall));
                updateInnerPoint(previousIndex, new EndPointsWrapper(previousWall.getStartPoints()));
            }

            int nextIndex = getNextIndex(indexOfModifiedWall, sortedList, isClosedGroup());
            WallComponent nextWall = nextIndex != -1 ? sortedList.get(nextIndex) : null;
            log.log(Level.FINEST, "Next index = {0}, Wall = {1}", new Object[]{nextIndex, nextWall != null ? nextWall.getTransformObject() : "null"});
            log.log(Level.FINEST, "Updating WallDefinition for {0}", modifiedWall.getTransformObject());
            modifiedWall.setWallDefinition(updateWallDefinition(modifiedWall, (previousWall != null ? previousWall.getEndPoints() : null), indexOfModifiedWall, nextWall));

            if (nextWall != null) {
                int nextNextIndex = getNextIndex(nextIndex, sortedList, isClosedGroup());
                WallComponent nextNextWall = nextNextIndex != -1 ? sortedList.get(nextNextIndex) : null;
                log.log(Level.FINEST, "Next of next index = {0}, Wall = {1}", new Object[]{nextNextIndex, nextNextWall != null ? nextNextWall.getTransformObject() : "null"});
                log.log(Level.FINEST, "Updating WallDefinition for {0}", nextWall.getTransformObject());
                // The next wall starts at the modified wall's new end points.
                nextWall.setWallDefinition(updateWallDefinition(nextWall, modifiedWall.getEndPoints(), nextIndex, nextNextWall));
                if (nextNextWall != null) {
                    log.log(Level.FINEST, "Updating WallDefinition for {0}", nextNextWall.getTransformObject());
                    // The third wall after only supplies the direction for nextNextWall's joint;
                    // it is not recomputed itself.
                    int nextNextNextIndex = getNextIndex(nextNextIndex, sortedList, isClosedGroup());
                    WallComponent nextNextNextWall = nextNextNextIndex != -1 ? sortedList.get(nextNextNextIndex) : null;
                    nextNextWall.setWallDefinition(updateWallDefinition(nextNextWall, nextWall.getEndPoints(), nextNextIndex, nextNextNextWall));
                    updateInnerPoint(nextNextIndex, new EndPointsWrapper(nextNextWall.getStartPoints()));
                }
            }
            updateInnerPoint(indexOfModifiedWall, new EndPointsWrapper(modifiedWall.getStartPoints()));
            if (nextWall != null) {
                updateInnerPoint(nextIndex, new EndPointsWrapper(nextWall.getStartPoints()));
            } else if (!isClosedGroup() && indexOfModifiedWall == sortedList.size() - 1) {
                // An index equal to the wall count refers to the extra end-point entry that an
                // open group keeps after its last wall.
                updateInnerPoint(indexOfModifiedWall + 1, new EndPointsWrapper(modifiedWall.getEndPoints()));
            }

            setFloor();
            setCeiling();
        }

    }

    /**
     * Replaces the entry in place. The index must already exist, otherwise remove throws
     * IndexOutOfBoundsException.
     */
    private void updateInnerPoint(int index, EndPointsWrapper points) {
        innerPoints.remove(index);
        innerPoints.add(index, points);
    }

    /**
     * Closed groups wrap, so with 4 walls index 0 gives 3. Open groups return -1 for the first
     * wall. In a closed group of one wall the result is that wall itself.
     */
    static int getPreviousIndex(int index, List<WallComponent> list, boolean closedGroup) {
        if (closedGroup) {
            return (index == 0 ? list.size() - 1 : index - 1);
        } else if (index > 0) {
            return index - 1;
        } else {
            return -1;
        }
    }

    /**
     * With 4 walls, index 3 gives 0 when closed and -1 when open.
     */
    static int getNextIndex(int index, List<WallComponent> list, boolean closedGroup) {
        if (closedGroup) {
            return (index == list.size() - 1 ? 0 : index + 1);
        } else if (index < list.size() - 1) {
            return index + 1;
        } else {
            return -1;
        }
    }

    public void notifyWallsChanged(boolean force) {
        updateEditor(force);
    }

    /**
     * Updates the editor with the WallEditor class (graphic representation in
     * the two-dimentional plane). Only works if the EditorComponent is not null
     * and if the editor is of the <code>WallGroupEditor</code> class.
     *
     * @param force Must force the editor to refresh.
     */
    private void updateEditor(boolean force) {
        if (getTransformObject() != null) {
            log.log(Level.FINER, "Force rebuild = {0}", force);
            EditorComponent editorComponent = getTransformObject().getComponent(EditorComponent.class);
            if (editorComponent != null && editorComponent.getEditor() instanceof WallGroupEditor) {
                WallGroupEditor wallEditor = (WallGroupEditor) editorComponent.getEditor();
                wallEditor.update(force);
            }
        }

    }

    private void setFloor() {
        TransformObject floorTO = getFloorTO();
        // Geometry is only pushed once at least two points exist. Visibility below is applied even
        // with fewer.
        if (floorTO != null && innerPoints.size() >= 2) {
            ParametricObjectComponent parametricObject = floorTO.getComponent(ParametricObjectComponent.class);
            if (parametricObject != null && parametricObject.getParametricObject() instanceof POSurface) {
                ((POSurface) parametricObject.getParametricObject()).setClosed(isClosedGroup());
                ((POSurface) parametricObject.getParametricObject()).setPoints(getPoints());
            }
        }
        if (floorTO != null) {
            floorTO.hide(!getFloor());
        }
    }

    private void setCeiling() {

        TransformObject ceilingTO = getCeilingTO();
        if (ceilingTO != null && innerPoints.size() >= 2) {
            ParametricObjectComponent poc = ceilingTO.getComponent(ParametricObjectComponent.class);
            if (poc != null && poc.getParametricObject() instanceof POSurface) {
                ((POSurface) poc.getParametricObject()).setClosed(isClosedGroup());
                ((POSurface) poc.getParametricObject()).setPoints(getPoints());
            }
            // getCeilingTO only returns children that carry a SurfaceComponent, so this lookup
            // finds one.
            ceilingTO.getComponent(SurfaceComponent.class).updateTransform();
        }
        if (ceilingTO != null) {
            ceilingTO.hide(!getCeiling());
        }

    }

    /**
     * Updates a single walls <code>WallDefinition</code>.
     *
     * @param currentWall The WallComponent to update.
     * @param lastEndPts The previous wall's last endpoint. If null the
     * <code>startPoints</code> for <code>currentWall</code> needs to be updated
     * outside the method
     * @param index The wall's index within the WallGroup
     * @param nextWall The following WallComponent. If <code>null</code> the
     * <code>currentWall</code> can be considered as the last wall in the group
     * @return The updated WallDefinition for the current wall segment
     */
    private WallDefinition updateWallDefinition(WallComponent currentWall, Point3d[] lastEndPts, int index, WallComponent nextWall) {
        log.log(Level.FINEST, "Update definition for {0} ({1}). Next Wall is {2}.", new Object[]{currentWall.getTransformObject(), index, (nextWall != null ? nextWall.getTransformObject() : "null")});
        // Both definitions are read before any setter below runs. The mitre and rotation therefore
        // use the existing directions and rotations of this wall and the next.
        WallDefinition wallDefinition = currentWall.getWallDefinition();
        WallDefinition nextWallDefinition = nextWall != null ? nextWall.getWallDefinition() : null;

        float mitreCut = calculateMitreCut(wallDefinition, nextWallDefinition);
        Transform3D rotationToEndPoint = calculateRotation(wallDefinition, nextWallDefinition);

        Transform3D endPointRotation = new Transform3D();
        // The wall's own rotation is applied first, then the turn toward the next wall. The
        // translation is set after the multiply so it is exactly the wall's end point.
        endPointRotation.setRotation(wallDefinition.getRotation());
        endPointRotation.mul(rotationToEndPoint);
        endPointRotation.setTranslation(new Vector3d((Tuple3f) currentWall.end.get()));

        wallDefinition.setEndpointRotation(endPointRotation);
        wallDefinition.setStartPoints(lastEndPts);
        wallDefinition.setThickness(thickness.get());
        wallDefinition.setHeight(height.get());
        wallDefinition.setMitreCut(mitreCut);
        wallDefinition.setIndex(index);
        // Zero for a surface that is switched off or absent.
        wallDefinition.setFloorThickness(getFloorThickness());
        wallDefinition.setCeilingThickness(getCeilingThickness());
        wallDefinition.setLast(nextWallDefinition == null);
        return wallDefinition;
    }

    /**
     * Calculate the rotation matrix for the <code>currentWall</code> wall
     * relative the <code>nextWall</code> wall.
     *
     * @param currentWall The current wall to rotate
     * @param nextWall The next wall
     * @return The transform for rotating to next wall
     */
    private Transform3D calculateRotation(WallDefinition currentWall, WallDefinition nextWall) {
        // Worked example: direction (1,0,0) and next (0,0,1) give vDiff (1,0,-1)/√2, an angle of
        // π/4 and a cross of (0,1,0). The result is a π/4 turn about +Y.
        Vector3d nextWallDirection;
        if (nextWall == null) {
            // With no next wall, +Z is used as the reference direction.
            nextWallDirection = new Vector3d(0d, 0d, 1d);
        } else {
            nextWallDirection = new Vector3d(nextWall.getDirection());
        }

        Vector3d direction = currentWall.getDirection();
        // Both directions are flattened onto the XZ plane, so the cross product points along Y and
        // its sign tells which way the group turns.
        nextWallDirection.y = 0d;
        direction.y = 0d;
        Vector3d cross = new Vector3d();

        nextWallDirection.y = Math.abs(nextWallDirection.y);
        direction.y = Math.abs(direction.y);
        cross.cross(nextWallDirection, direction);

        nextWallDirection.normalize();
        direction.normalize();
        Vector3d vDiff = new Vector3d();
        // For unit vectors, this difference points along the bisector between this wall and the
        // reversed next wall.
        vDiff.sub(direction, nextWallDirection);
        vDiff.normalize();

        double angle = vDiff.angle(direction);

        if (cross.y < 0 && nextWall != null) { //special cases if last or if unique (only one wall)
            angle = Math.PI + angle;
        }
        // Equal directions make vDiff zero, and normalizing it yields NaN. A straight continuation
        // therefore falls back to a quarter turn about +Y.
        if (Double.isNaN(angle)) { //parallell case
            cross.y = 1;
            angle = Math.PI / 2;
        }

        AxisAngle4d rotation = new AxisAngle4d();
        rotation.set(cross, angle);

        Transform3D rotationTransform = new Transform3D();
        rotationTransform.setRotation(rotation);
        return rotationTransform;
    }

    private float calculateMitreCut(WallDefinition currentWall, WallDefinition nextWall) {
        // This default is kept when there is no next wall.
        float mitreCut = thickness.get(); // mitrecut defaults to the wall thickness
        if (nextWall != null) {
            float angle = (float) Math.abs(Math.PI - nextWall.getRotation().angle - currentWall.getRotation().angle);
            double cutAngle;
            if (nextWall.getRotation().y != currentWall.getRotation().y) { //different rotation axes: half the angle between the walls
                cutAngle = 0.5 * angle;
            } else { //same rotation axis: average of the rotations from flat (180degree)
                cutAngle = (Math.abs(Math.PI - currentWall.getRotation().angle) + Math.abs(nextWall.getRotation().angle)) / 2;
            }
            // Length of the cut face is thickness / sin(cutAngle). A thickness of 0.1 at a
            // cutAngle of π/4 gives about 0.141, and at π/2 exactly 0.1.
            mitreCut = (float) (thickness.get() / Math.sin(cutAngle));
        }

        if (mitreCut > 10000) { // Set mitrecut to mininum cut on very large numbers (vertical walls results in y dir cause issues and creates mitrecuts to large and push entire wall off)
            mitreCut = -1f;
        }
        // sin(0) makes the division infinite and 0/0 gives NaN. Like oversize values, both become
        // -1.
        if (Float.isInfinite(mitreCut) || Float.isNaN(mitreCut)) {
            mitreCut = -1f;
        }
        return mitreCut;
    }

    protected void ownerPropertyChange(PropertyChangeEvent event) {

        // Only walls still at the default colour or at the group's previous colour follow the new
        // one, so walls recoloured individually keep their colour. The ceiling follows the same
        // rule.
        if (event.getSource() == color) {
            getWallComponents().stream()
                    .filter(wallComp -> wallComp.getPoWall().getColour().equals(POWall.DEFAULT_WALL_COLOR)
                    || wallComp.getPoWall().getColour().equals((Color3f) event.getOldValue()))
                    .forEach((WallComponent wallComp) -> {
                        wallComp.setColor((Color3f) event.getNewValue());
                    });

            //change color for ceiling
            if (getCeilingTO() != null) {
                // Non-null because getCeilingTO only returns children with a SurfaceComponent.
                SurfaceComponent surfComp = getCeilingTO().getComponent(SurfaceComponent.class);
                if (surfComp.getColour().equals(POSurface.DEFAULT_COLOR) || surfComp.getColour().equals((Color3f) event.getOldValue())) {
                    surfComp.setColor((Color3f) event.getNewValue());
                }
            }
        } else if (event.getSource() == thickness) {
            for (WallComponent wc : getWallComponents()) {
                POWall pow = wc.getPoWall();
                pow.thickness.set((Float) event.getNewValue());
            }
        }
        // Any property event reaching here, including height, floor, ceiling and closedGroup, ends
        // in a full rebuild.
        updateWallGroup();
    }

    @Override
    public BranchGroup getObject() {
        return SGUtils.createBranchGroup(); //There is no need of a graphic representation for the wall group currently.
    }

    public void setClosedGroup(boolean b) {
        this.closedGroup.set(b);
    }

    public boolean isClosedGroup() {
        return closedGroup.get();
    }

    public void setCeiling(boolean b) {
        this.ceiling.set(b);
    }

    public boolean getCeiling() {
        return this.ceiling.get();
    }

    public void setFloor(boolean b) {
        this.floor.set(b);
    }

    public boolean getFloor() {
        return this.floor.get();
    }

    public void setHeight(Float height) {
        this.height.set(height);
    }

    public Float getHeight() {
        return height.get();
    }

    public void setThickness(Float thickness) {
        this.thickness.set(thickness);
    }

    public Float getThickness() {
        return thickness.get();

    }

    public void setColor(Color3f color) {
        this.color.set(color);
    }

    public Color3f getColor() {
        return color.get();
    }

    public List<WallComponent> getWallComponents() {
        // Children come in their current transform order. The list is empty when no transform
        // object is attached.
        List<WallComponent> components = new ArrayList<>();
        if (getTransformObject() != null) {
            for (TransformObject to : getTransformObject().getChildrenList()) {
                if (to.hasComponent(WallComponent.class)) {
                    components.add(to.getComponent(WallComponent.class));
                }
            }
        }
        return components;
    }

    public int getNumberOfWalls() {
        // Requires an attached transform object.
        int result = 0;
        TransformObject[] list = getTransformObject().getChildrenList();
        for (TransformObject to : list) {
            if (to.hasComponent(WallComponent.class)) {
                result++;
            }
        }
        return result;
    }

    public List<WallComponent> getSortedList() {
        if (getTransformObject() != null) {
            // Sorts the children in place: wall children by currentIdx, ahead of non-wall
            // children. The returned list then follows that order.
            getTransformObject().getTransform().sortChildren((TransformObject o1, TransformObject o2) -> {
                WallComponent wc1 = null;
                WallComponent wc2 = null;
                if (o1 != null) {
                    wc1 = o1.getComponent(WallComponent.class);
                }
                if (o2 != null) {
                    wc2 = o2.getComponent(WallComponent.class);
                }
                if (wc1 != null && (wc2 == null || wc1.currentIdx.get() < wc2.currentIdx.get())) {
                    return -1;
                } else if (wc2 != null) {
                    return 1;
                } else {
                    return 0;
                }
            });

        }
        return getWallComponents();
    }

    /**
     * Get the adjacent wall components that are connected to the specified
     * {@link WallComponent}. Note that this only returns the preceeding and
     * succeeding wall components. In case of using {@code closedGroup} that
     * means that we might return the first and/or last
     * {@link WallComponent}.
     *
     * @param wallComponent The {@link WallComponent} that is connected to the
     * adjacent <code>WallComponents</code>.
     *
     * @return A list containing the {@link WallComponent}s that are adjacent
     * and connected to the provided <code>WallComponent</code>.
     */
    public List<WallComponent> getAdjacentWallComponents(WallComponent wallComponent) {
        List<WallComponent> list = getWallComponents();
        int index = wallComponent.currentIdx.get();

        // Matches on currentIdx values, not list positions, so currentIdx must run 0..n-1. With
        // two walls in a closed group both neighbours are the same wall, which is returned once.
        int indexPrev = (index > 0 ? index - 1 : (closedGroup.get() ? list.size() - 1 : -1));
        int indexNext = (index == list.size() - 1 ? (closedGroup.get() ? 0 : -1) : index + 1);

        List<WallComponent> connectedWalls = new ArrayList<>();
        for (WallComponent component : list) {
            if (component.currentIdx.get() == indexPrev
                    || component.currentIdx.get() == indexNext) {
                connectedWalls.add(component);
            }
        }

        return connectedWalls;
    }

    public TransformObject getFloorTO() {
        return getSurfaceObject(POSurface.SurfaceType.FLOOR);
    }

    public TransformObject getCeilingTO() {
        return getSurfaceObject(POSurface.SurfaceType.CEILING);
    }

    TransformObject getSurfaceObject(POSurface.SurfaceType type) {
        // Returns the first child with a SurfaceComponent whose POSurface has the requested type.
        // Returns null if there is none or no transform object is attached.
        if (getTransformObject() != null) {
            TransformObject[] tos = getTransformObject().getChildrenList();
            for (TransformObject to : tos) {
                if (to.hasComponent(SurfaceComponent.class)) {
                    ParametricObjectComponent poc = to.getComponent(ParametricObjectComponent.class);
                    if (poc != null && poc.getParametricObject() != null
                            && poc.getParametricObject() instanceof POSurface
                            && ((POSurface) (poc.getParametricObject())).surfaceType.get().equals(type)) {
                        return to;
                    }
                }
            }
        }
        return null;
    }

    private float getFloorThickness() {
        // Zero when the floor is disabled or no floor surface exists.
        float thiccness = 0f;
        if (floor.get() && getFloorTO() != null) {
            ParametricObjectComponent pc = getFloorTO().getComponent(ParametricObjectComponent.class);
            if (pc != null && pc.getParametricObject() != null
                    && pc.getParametricObject() instanceof POSurface) {
                thiccness = ((POSurface) pc.getParametricObject()).getThickness();

            }
        }
        return thiccness;
    }

    private float getCeilingThickness() {
        float thiccness = 0f;
        if (ceiling.get() && getCeilingTO() != null) {
            ParametricObjectComponent pc = getCeilingTO().getComponent(ParametricObjectComponent.class);
            if (pc != null && pc.getParametricObject() != null
                    && pc.getParametricObject() instanceof POSurface) {
                thiccness = ((POSurface) pc.getParametricObject()).thickness.get();

            }
        }
        return thiccness;
    }

    public ArrayList<EndPointsWrapper> getPoints() {
        // Returns the internal list itself; the floor and ceiling surfaces are given this same
        // list.
        return this.innerPoints;
    }

    public float getTotalHeight() {
        // Wall height plus enabled surface thicknesses, e.g. 2.4 + 0.2 floor + 0 with no ceiling
        // gives 2.6.
        return (float) height.get() + this.getFloorThickness() + this.getCeilingThickness();
    }

    /**
     * *************** Override methods
     */
    @Override
    public void childAdded(TransformObject child
    ) {
        // Geometry is rebuilt before the editor is forced to redraw it.
        updateWallGroup();
        notifyWallsChanged(true);
    }

    @Override
    public void childRemoved(TransformObject child
    ) {
        log.log(Level.FINE, "{0} {1} child removed: {2}", new Object[]{this.getClass(), getTransformObject(), child});

        // A closed group needs at least three walls, and floor and ceiling need at least two.
        int size = getWallComponents().size();
        if (size <= 2) {
            log.log(Level.FINER, "Set as open WallGroup because number of walls is <= 2");
            closedGroup.set(false);

            if (size <= 1) {
                log.log(Level.FINER, "Disable floor and ceiling because number of walls is <= 1");
                floor.set(false);
                ceiling.set(false);
            }
        }
        updateWallGroup();
        notifyWallsChanged(true);
    }

    /**
     * Get a list containing all inner {@link Vec3}s in this WallGroup.
     *
     * @return the inner points of the wall group
     */
    public List<Vec3> getInnerPoints() {
        List<Vec3> list = new ArrayList<>();
        // Index 0 of each wrapper is taken for counter-clockwise groups and index 1 otherwise, so
        // the chosen side of the walls follows the winding.
        int direction = isCounterClockwise(this) ? 0 : 1;
        list.addAll(innerPoints.stream().map((wrapper) -> new Vec3(wrapper.getEndPoints()[direction])).collect(Collectors.toList()));
        return list;
    }

    /**
     * Get if points are counter-clockwise. Used for determining which point is
     * to be used for inner points
     *
     * @param wallGroup the wall group to check
     * @return true if the points are counter-clockwise
     */
    public static boolean isCounterClockwise(WallGroupComponent wallGroup) { //TODO: put this in utils
        // Fewer than three points always gives false. Closed groups use the shoelace sum over all
        // index-0 points. Open groups use the normal of the first three points, where a y of zero
        // counts as counter-clockwise.
        if (wallGroup != null && wallGroup.innerPoints.size() > 2) {
            if (wallGroup.isClosedGroup()) {
                List<Vec3> outerPoints = wallGroup.innerPoints.stream().map((wrapper) -> new Vec3(wrapper.getEndPoints()[0])).collect(Collectors.toList());
                return !isClockwise(outerPoints);
            } else {
                Point3f[] points = new Point3f[3];
                points[0] = new Point3f(wallGroup.innerPoints.get(0).getEndPoints()[0]);
                points[1] = new Point3f(wallGroup.innerPoints.get(1).getEndPoints()[0]);
                points[2] = new Point3f(wallGroup.innerPoints.get(2).getEndPoints()[0]);
                return !(WallGroupSurface.computeNormal(points).y < 0f);
            }
        }
        return false;
    }

    /**
     * Get whether a list of points is clockwise, from view angle y = 1, using
     * the shoelace formula.
     *
     * @param points nodes defining shape area
     * @return true if clockwise, false if counter-clockwise
     */
    static boolean isClockwise(List<Vec3> points) {
        // Shoelace sum over x and z, including the closing term from the last point back to the
        // first. The unit square (0,0),(1,0),(1,1),(0,1) in x,z sums to 2, giving an area of 1, so
        // it is not clockwise. Fewer than two points leave the area at 0 and return false.
        float area = 0f;

        for(int i = 1; i < points.size(); i++) {
            Vec3 vi0 = points.get(i - 1);
            Vec3 vi1 = points.get(i);
            area += vi0.x * vi1.z - vi0.z * vi1.x;

            if(i == points.size() - 1) {
                vi0 = points.get(i);
                vi1 = points.get(0);
                area += vi0.x * vi1.z - vi0.z * vi1.x;
            }
        }

        // Halving keeps the sign, which is all the result uses.
        area /= 2.f;

        return area < 0f;
    }

    public static WallGroupComponent getWallGroupComponent(WallComponent wallComponent) {
        // The group is the component on the wall's parent transform object.
        return wallComponent.getTransformObject().getParentTransformObject().getComponent(WallGroupComponent.class);
    }

    public static float getFloorHeight(WallGroupComponent wallGroupComponent) {
        // A surface's height here is its thickness, and it is 0 when the surface is switched off.
        return wallGroupComponent.getFloor() ? getSurfaceHeight(wallGroupComponent.getFloorTO()) : 0f;
    }

    public static float getCeilingHeight(WallGroupComponent wallGroupComponent) {
        return wallGroupComponent.getCeiling() ? getSurfaceHeight(wallGroupComponent.getCeilingTO()) : 0f;
    }

    public static float getSurfaceHeight(TransformObject surfaceTransformObject) {
        // If several POSurface components exist, the last one's thickness wins. Returns 0 for null
        // or none.
        float surfaceHeight = 0f;
        if (surfaceTransformObject != null) {
            List<ParametricObjectComponent> parametricObjectComponents = surfaceTransformObject.getComponents(ParametricObjectComponent.class);
            for (ParametricObjectComponent parametricObjectComponent : parametricObjectComponents) {
                if (parametricObjectComponent.getParametricObject() != null && parametricObjectComponent.getParametricObject() instanceof POSurface) {
                    surfaceHeight = ((POSurface) parametricObjectComponent.getParametricObject()).getThickness();
                }
            }
        }
        return surfaceHeight;
    }

}
