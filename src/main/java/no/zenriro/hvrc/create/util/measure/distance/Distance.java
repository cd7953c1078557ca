package no.zenriro.hvrc.create.util.measure.distance;

import java.awt.Point;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

/**
 * Graphical distance tool in 3D. This tool is started by setting state true via <code>setDistanceState(boolean)</code>.
 * After this the user can implicitly create distances in the 3D scene by clicking on
 * two points in the scene. A visualization of the measurement is then shown in the scene graph.
 *
 */
public class Distance extends MeasurementTool {

    private Canvas3D canvas;

    private Locale locale;

    private BranchGroup sceneBG;

    // the transform of the current view platform, needed to visualize the picking sphere at a 
    // better position
    private TransformGroup viewTG;

    // status of the distance tool 
    private boolean distanceState;

    // the 3D points of the beginning and the end of the distance tool
    private Point3d point1P3d = new Point3d();

    private Point3d point2P3d = new Point3d();

    // the different elements of the distance tool
    // distance arrow
    private TwoHeadedArrow3D distanceArrow;

    // TransformGroup to position tool parts
    private TransformGroup distanceTG = new TransformGroup();

    // TransformGroup to adjust arrow
    private TransformGroup prePosArrowTG = new TransformGroup();

    // length of the distance
    private double distance = 1;

    // radius of the distance arrow
    private float arrowRadius = ((float) distance) / 120;

    private OrderedGroup distanceOG = new OrderedGroup();

    // Geometry of the picking sphere (a small sphere marking the first distance point 
    // until the second one is selected)
    private Sphere pickingSphere;

    // BranchGroup for the picking sphere
    private BranchGroup pickingSphereBG = new BranchGroup();

    private TransformGroup pickingSphereTG = new TransformGroup();

    // picking to pick the geometry in space
    private Picking picking;

    // points from detected mouse events
    private Point point0 = new Point();

    private Point point1 = new Point();

    // top BranchGroup of the distance tool 
    private BranchGroup distanceBG = new BranchGroup();

    // an indication of whether this measure is currently selected and activated for interaction with
    // the 3D scene
    private boolean active;

    // some geometry and appearance parameters for the distance tool 
    private TextLabelRaster textLabelRaster;

    private TransformGroup textTG;

    private Transform3D textT3D;

    private Vector3d v3d = new Vector3d();

    private Appearance distanceToolAppearance;

    private Appearance highlightedAppearance;

    private Transform3D t3D = new Transform3D();

    // indicator whether this tool is visible or not in the 3D scene
    private boolean visible = true;

    // up-vector for computing the look_at transform of the distance tool pieces
    private Vector3d upVector = new Vector3d(0, 1, 0);

    // indicator whether this is the first point of the distance tool or not
    private boolean firstPoint = true;

    // allows the end points to be swapped once per drag, depending on which of the two
    // points the drag started closer to; reopened when the mouse button is released
    private boolean checkSwitch = true;

    // indicator whether a measurement has been completed and may be shown
    private boolean measured = false;

    /**
     * Creates an instance of the distance tool.
     *
     * @param canvas                     the Canvas3D the tool is associated with
     * @param locale                     the Locale the tool is associated with
     * @param sceneBG                    the BranchGroup the tool should be associated with
     * @param viewTG                     the TransformGroup of the Java 3D view platform
     */
    public Distance(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG) {

        // Every constructor argument is kept as given; the canvas also receives this tool as mouse
        // listener below.
        this.canvas = canvas;

        this.locale = locale;

        this.sceneBG = sceneBG;

        this.viewTG = viewTG;

        // create the Picking object
        this.picking = new Picking(canvas, sceneBG);

        // The arrow switches between these two appearances in setHighlighted, following the active
        // flag.
        distanceToolAppearance = getToolAppearance();

        highlightedAppearance = getToolSelectedAppearance();

        // initialize the distance arrow
        distanceArrow = new TwoHeadedArrow3D(arrowRadius, (float) distance, 2, 3);
        // The arrow starts with length 1 and radius 1/120; measure resizes it through update on
        // every new end point.
        prePosArrowTG.addChild(distanceArrow);

        //------------------------------------------------
        // initialize the geometry for picking
        pickingSphere = new Sphere(0.5f, 64, 16, getHandleAppearance());

        //------------------------------------------------
        // initialize the geometry of the text label
        textLabelRaster = new TextLabelRaster("", 80);

        // its transform group
        textT3D = new Transform3D();
        // textT3D is kept as a field because measure only rewrites its translation and then writes
        // it back to textTG.
        textTG = new TransformGroup(textT3D);
        // Capabilities must be set before the branch goes live, because Java 3D rejects transform
        // writes on live nodes without them.
        textTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        textTG.addChild(textLabelRaster);

        //------------------------------------------------
        // Assemble everything
        distanceBG.setCapability(BranchGroup.ALLOW_DETACH);

        // measure writes the transforms of distanceTG, prePosArrowTG and pickingSphereTG while
        // they are live.
        distanceTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        distanceTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        prePosArrowTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        prePosArrowTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        pickingSphereTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        // ALLOW_DETACH lets setDistanceState and setVisible take the branches out of the locale
        // again.
        pickingSphereBG.setCapability(BranchGroup.ALLOW_DETACH);

        // the ordered group renders the arrow first and the text label after it
        distanceOG.addChild(prePosArrowTG);
        distanceOG.addChild(textTG);

        distanceTG.addChild(distanceOG);

        // the top branch graph item
        distanceBG.addChild(distanceTG);

        pickingSphereTG.addChild(pickingSphere);
        pickingSphereBG.addChild(pickingSphereTG);

        // Only the picking sphere branch is compiled; capabilities set before compile still hold.
        pickingSphereBG.compile();

        // Every Distance listens on the canvas itself; the handlers return early unless both
        // active and distanceState are set.
        canvas.addMouseListener(this);

        canvas.addMouseMotionListener(this);

    }

    /**
     * Sets the activation state  of the distance tool on or off. 
     * If set true, the distance tool becomes visible in the scene graph.
     *
     * @param distanceState                boolean indicating whether this distance tool is activated or not
     */
    public void setDistanceState(boolean distanceState) {

        this.distanceState = distanceState;

        if (this.distanceState) {

            // The isLive check keeps the branch from being added to the locale a second time.
            if ((pickingSphereBG != null) && (!pickingSphereBG.isLive()))
                locale.addBranchGraph(pickingSphereBG);

            // The sphere stays hidden until a first point has been clicked.
            pickingSphere.getAppearance().getRenderingAttributes().setVisible(false);

        } else {

            // Turning the tool off drops a shown measurement and resets it, so the next click
            // starts a new first point.
            if ((distanceBG != null) && (distanceBG.isLive())) {

                distanceBG.detach();

                clear();
            }

            if ((pickingSphereBG != null))
                pickingSphereBG.detach();
        }

    }

    /**
     * Returns the activation state of the distance tool.
     *
     * @return                             an indication whether this distance tool is activated for this measure
     */
    public boolean getDistanceState() {
        return this.distanceState;
    }

    /**
     * Implementation of the event handler methods for mouse events.    
     *
     * @param e                            the mouse event
     */
    public void mouseClicked(MouseEvent e) {

        // Both flags are needed: active marks the tool selected in the chooser, distanceState
        // marks measuring as switched on.
        if (!active)
            return;

        if (!distanceState)
            return;

        if (e.getButton() == MouseEvent.BUTTON1) {

            if (picking.pick(e)) {

                // point1 holds the screen point of the last measured event; an event at the same
                // pixel is skipped to avoid a redundant update.
                point0 = e.getPoint();

                if (!point0.equals(point1)) {

                    point1 = point0;

                    // true marks a single click, which sets the first or second end point.
                    measure(picking.getIntersection(), true);
                }
            }

        }

    }

    /**
     * Implementation of the event handler methods for mouse events.    
     *
     * @param e                            the mouse event
     */
    public void mouseReleased(MouseEvent e) {

        if (!active)
            return;

        if (!distanceState)
            return;

        // when the button is released the end points stay fixed; the next drag may again 
        // decide which of the two end points is moved
        if (e.getButton() == MouseEvent.BUTTON1)
            checkSwitch = true;

    }

    /**
     *  Implementation of the event handler methods for mouse events.   
     * 
     *
     * @param e                            the mouse event
     */
    public void mouseDragged(MouseEvent e) {

        if (!active)
            return;

        if (!distanceState)
            return;

        // measure only while the 1st mouse button is held down
        if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 1024) {

            if (picking.pick(e)) {

                point0 = e.getPoint();

                if (!point0.equals(point1)) {

                    point1 = point0;

                    // false marks a drag, which only moves an end point of a finished measurement.
                    measure(picking.getIntersection(), false);
                }
            }

        }

    }

    /**
     * Sets the activation state of the active tool. 
     *
     * @param   active                     a state indicator whether the tool is activated and available for 
     *                                     user interaction
     */
    public void setActive(boolean active) {

        this.active = active;

        if (active) {
            setHighlighted(true);
        } else {
            setHighlighted(false);
        }
    }

    /**
     * Returns whether the distance tool is currently activated for user interaction. 
     *
     * @return                             an indication whether the distance tool is activated for user interaction
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Removes the distance tool from the scene graph.
     */
    public void removeFromSceneGraph() {

        // The branch groups are only nulled when they were live; later null checks in
        // setDistanceState and setVisible then skip them.
        if (distanceBG != null && distanceBG.isLive()) {
            distanceBG.detach();
            distanceBG = null;
        }

        if (pickingSphereBG != null && pickingSphereBG.isLive()) {
            pickingSphereBG.detach();
            pickingSphereBG = null;
        }

        // After this the tool receives no more mouse events and the instance is not meant to be
        // used again.
        canvas.removeMouseListener(this);

        canvas.removeMouseMotionListener(this);

        this.picking = null;
    }

    /**
     * Sets the visibility state of the distance tool.
     *
     * @param   visible                    indicates whether this distance is visible in the scene.
     */
    public void setVisible(boolean visible) {
        // visible starts as true, so the first call with true does nothing.
        if (visible != this.visible) {
            this.visible = visible;

            if (visible) {

                if ((pickingSphereBG != null) && (!pickingSphereBG.isLive()))
                    locale.addBranchGraph(pickingSphereBG);

                if ((distanceBG != null) && (!distanceBG.isLive()) && measured && firstPoint)
                    locale.addBranchGraph(distanceBG);

            } else {

                if ((pickingSphereBG != null) && (pickingSphereBG.isLive()))
                    pickingSphereBG.detach();

                if ((distanceBG != null) && (distanceBG.isLive()))
                    distanceBG.detach();
            }
        }

    }

    /**
     * Returns a string representation of the distance tool.
     *
     * @return                             a String representation of this distance tool
     */
    public String toString() {

        // Returns null while hidden.
        if (visible)
            return Double.toString(distance);
        else
            return null;

    }

    /**
     * Highlights the distance tool when selected.
     *
     * @param   highlight                  indicates whether the distance tool becomes highlighted when selected
     */
    private void setHighlighted(boolean highlight) {

        if (highlight) {
            distanceArrow.setAppearance(highlightedAppearance);
        } else {
            distanceArrow.setAppearance(distanceToolAppearance);
        }
    }

    /**
     * Measures the distance in the clicked point of the canvas.
     *
     * @param   p                          the point clicked on
     * @param   clicked                    an indication on whether an individual point, or an ongoing dragging click 
     *                                     is measured
     */
    private void measure(Point3d p, boolean clicked) {

        // indicates whether this mouse click must be finalized or not 
        boolean finishMeasure = false;

        if (clicked) {

            // The first click only stores the start point and places the marker sphere; no arrow
            // is shown yet.
            if (firstPoint) {

                // remember the first point
                point1P3d.set(p);

                // get the position of the camera
                t3D.setIdentity();
                // The translation of the view platform transform is the camera position.
                viewTG.getTransform(t3D);
                t3D.get(v3d);

                // compute the distance between the camera position and the point clicked 
                // to scale the picking sphere based on this distance
                double cameraDistance = p.distance(new Point3d(v3d));

                // divide by 100 to get a small picking sphere
                double resizef = cameraDistance / 100;

                // set the updated picking sphere location by combining a scale and a translation
                v3d.set(p);

                t3D.setIdentity();
                // set(double) sets a uniform scale and clears the translation, so the translation
                // must be set afterwards.
                t3D.set(resizef);
                t3D.setTranslation(v3d);

                pickingSphereTG.setTransform(t3D);

                // make the sphere visible again
                pickingSphere.getAppearance().getRenderingAttributes().setVisible(true);

                // if present for the case when a distance modification is done, take off
                // the whole distance tool visually until it is remeasured
                if ((distanceBG != null) && (distanceBG.isLive()))
                    distanceBG.detach();

                // indication of the first point clicked has been done
                firstPoint = false;

                // Returning here skips the arrow and label update until the second point exists.
                return;

            } else {

                // A second click exactly on the first point is ignored; firstPoint stays false, so
                // the next click is again taken as the second point.
                if (point1P3d.equals(p))
                    return;

                // set the second point
                point2P3d.set(p);

                // the measurement is complete, attach the tool to the scene below
                finishMeasure = true;

                pickingSphere.getAppearance().getRenderingAttributes().setVisible(false);

                // The next click starts a new measurement.
                firstPoint = true;
            }

        } else {

            // dragging only adjusts a completed measurement
            if (!firstPoint)
                return;

            // Return in the case that by accident the same line end points would be defined
            if (point1P3d.equals(point2P3d))
                return;

            // keep the two point slots and change their value according to closeness to 
            // the newly selected point
            if (checkSwitch) {

                // if the drag starts closer to the first point, the current second 
                // point becomes the fixed first point and the dragged point
                // becomes the new second point
                if (p.distance(point1P3d) < p.distance(point2P3d)) {

                    // Example: with end points A and B and a drag starting nearer to A, B becomes
                    // the fixed first point and the dragged point replaces A.
                    point1P3d.set(point2P3d);

                    point2P3d.set(p);
                }

                // close the switch to avoid any further point reset
                checkSwitch = false;

            }

            // simply move the second point as you drag
            point2P3d.set(p);
        }

        // compute the distance between the two points
        distance = point1P3d.distance(point2P3d);

        // set the line width according to the length 
        if (distance <= 3) {

            // Example: length 1.2 gives radius 0.01; at length 3 it reaches 0.025, the same as the
            // constant above 3, so the width does not jump.
            arrowRadius = (float) distance / 120f;

        } else {

            arrowRadius = 0.025f;
        }

        // set the properties of the arrow which overall make up the line
        distanceArrow.update(arrowRadius, (float) distance);

        // direction from point1 to point2
        v3d.sub(point2P3d, point1P3d);

        // if the direction is parallel or antiparallel to the up-vector the look-at transform is undefined,
        // so shift the second point slightly
        if (v3d.angle(upVector) == 0 || v3d.angle(upVector) == Math.PI)
            point2P3d.x = point2P3d.x + 0.0001;

        // The shift above is made after the length was computed, so length and label ignore it,
        // but point2P3d keeps the offset.
        t3D.lookAt(point1P3d, point2P3d, upVector);

        // lookAt produces a view transform, invert it to get the model transform
        try {

            // After inversion the local origin lies at point1 and the local -Z axis points toward
            // point2.
            t3D.invert();

        } catch (SingularMatrixException e) {

            // On failure nothing below runs: the previous transforms, the label and, on a
            // finishing click, the detached state of the branch remain.
            System.out.println(getClass() + " - " + "uninvertable matrix");
            return;
        }

        // finally do the transformation of the arrow
        distanceTG.setTransform(t3D);

        // adjust the arrow once again so it lies between the two points
        t3D.setIdentity();
        // rotX(-PI/2) turns local +Y onto -Z; the shift of half the length moves a shape centered
        // on its origin to span from point1 (z = 0) to point2 (z = -distance).
        t3D.rotX(-Math.PI / 2);
        v3d.set(0, 0, -(distance / 2));
        t3D.setTranslation(v3d);
        prePosArrowTG.setTransform(t3D);

        // update the text of the measure
        if (UnitConverter.getUnit() == UnitConverter.METRIC) {

            // Unit 0 switches to the small unit below 0.5 and unit 1 below 3; any other unit code
            // leaves the previous text.
            if (distance > 0.5) {

                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            } else {

                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance)
                        + UnitConverter.getSmallDistanceUnitLabel());
            }

        } else if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {

            if (distance > 3) {

                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            } else {

                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance)
                        + UnitConverter.getSmallDistanceUnitLabel());
            }
        }

        // position the text label at the middle of the arrow
        if (distance <= 3)
            v3d.set(0, distance / 120.0, -(distance / 2));
        else
            v3d.set(0, 0.025, -(distance / 2));

        // The Y offset equals the arrow radius, so the label sits on the arrow surface at its
        // midpoint.
        textT3D.setTranslation(v3d);
        textTG.setTransform(textT3D);

        // attach a 3D world representation of the current distance tool
        if (finishMeasure)
            measured = true;

        if (finishMeasure && distanceBG != null && !distanceBG.isLive())
            locale.addBranchGraph(distanceBG);

    }

    /**
     * Inits the parameters of the distance tool.
     */
    private void clear() {
        // Only the click sequence is reset; the stored end points keep their values.
        firstPoint = true;
    }

}
