package no.zenriro.hvrc.create.util.measure.anglemeasurement;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.create.util.measure.anglemeasurement.geometry.Arrow3D;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Three-click angle tool. The first click places point 0, the second places point 1 (the vertex),
 * and the third places point 2. The angle is measured at point 1, between the directions to points
 * 0 and 2. After the third point, dragging moves the nearest point and remeasures, and a fourth
 * click starts a new measurement.
 */
public class AngleMeasurement extends MeasurementTool
{

    private Canvas3D canvas;

    private Locale locale;

    private BranchGroup sceneBG;

    private TransformGroup viewTG;

    /**
     * BranchGroup for the visualisation of the angle
     */
    private BranchGroup angleBG;

    /**
     * Ordered group for the visualisation geometry
     */
    private OrderedGroup angleOG;

    /**
     * BranchGroup for the picking spheres
     */
    private BranchGroup pickingSpheresBG;

    /**
     * the two spheres which mark the first two picked points
     */
    private TransformGroup sphere1TG, sphere2TG;

    /**
     * TGs for the arrows
     */
    private TransformGroup arrow1TG, scaleArrow1TG, arrow2TG, scaleArrow2TG, preArrow1TG, preArrow2TG;

    /**
     * the spheres
     */
    private Sphere sphere1, sphere2;

    /**
     * the arrows
     */
    private Arrow3D arrow1, arrow2;

    /**
     * the Transform3D for the positioning of the arrows
     */
    private Transform3D posArrow1T3D, scaleArrow1T3D, posArrow2T3D, scaleArrow2T3D;

    /**
     * temporary Transform3D
     */
    private Transform3D t3D;

    /**
     * the temporary Vector3fs
     */
    private Vector3f v3f;

    /**
     * the temporary Vector3ds
     */
    private Vector3d v3d;

    /**
     * Number of points picked in the current measurement. It cycles 1, 2, 3, 1 and is zero only
     * before the first pick.
     */
    private int pickCount = 0;

    /**
     * the length of the first and second arrow
     */
    private double lengthArrow1 = 1.0, lengthArrow2 = 1.0;

    /**
     * An array for the 3 picked points
     */
    private Point3d[] pickedPointsP3d;

    /**
     * the angle vector in the first arrow
     */
    private Vector3d arrow1V3d;

    /**
     * the angle vector in the second arrow
     */
    private Vector3d arrow2V3d;

    /**
     * the vector for the direction of the angle
     */
    private Vector3f normalV3f;

    /**
     * the scaled normal vector
     */
    private Vector3f scaledNormalV3f;

    /**
     * the up:vector for representing the camera's up vector
     */
    private Vector3d upVector;

    /**
     * The calculated angle value
     */
    private double angle = -1.0;

    /**
     * the state of the measureings
     */
    private boolean angleMeasurementState;

    private Picking picking;

    /**
     * is this measurement tool currently selected by the user
     */
    private boolean active;

    /**
     * For writing out a formatted decimal number
     */
    private DecimalFormat decimalFormat = new DecimalFormat("####.0");

    /**
     * the text label
     */
    private TextLabelRaster textLabelRaster;

    /**
     * group for the label
     */
    private BranchGroup textBG;

    /**
     * TG for the label
     */
    private TransformGroup textTG, scaleTextTG;

    /**
     * T3D for the label
     */
    private Transform3D textT3D;

    /**
     * Appearance to use when this component is selected.
     */
    private Appearance highlightedAppearance;

    /**
     * Appearance used for drawing when this component is unselected.
     */
    private Appearance angleAppearance;

    private AnglePlate anglePlate1, anglePlate2;

    private Shape3D anglePlate1S3D, anglePlate2S3D;

    /**
     * Starts true, so a first setVisible(true) does nothing.
     */
    private boolean visible = true;

    /**
     * The constructor...
     * 
     * @param canvas
     *            The canvas the AngleMeasurement is used on.
     * @param locale
     *            The locale the AngleMeasurement has its BranchGroup attached to.
     * @param scene
     *            The scene the measurment is picked on.
     * @param viewTG
     *            The ViewTrancformGroup the View is attached to.
     */
    public AngleMeasurement(Canvas3D canvas, Locale locale, BranchGroup scene, TransformGroup viewTG)
    {
        // reference to the JAVA3D canvas
        this.canvas = canvas;

        // reference to the JAVA3D locale
        this.locale = locale;

        // reference to the scene
        this.sceneBG = scene;

        // ref to root transformgroup
        this.viewTG = viewTG;

        // instantiation of the Picking tool
        this.picking = new Picking(canvas, scene);

        // creates the visualisation appearance
        highlightedAppearance = getToolSelectedAppearance();
        angleAppearance = getToolAppearance();

        // Initialises the other values needed to calculate the transfomations

        pickedPointsP3d = new Point3d[3];
        arrow1V3d = new Vector3d();
        arrow2V3d = new Vector3d();
        scaledNormalV3f = new Vector3f();
        upVector = new Vector3d(0.0, 1.0, 0.0);

        // Each sphere gets its own appearance from a separate call, because the two handles are
        // shown and hidden independently through their rendering attributes.
        sphere1 = new Sphere(0.5f, 64, 16, getHandleAppearance());
        sphere2 = new Sphere(0.5f, 64, 16, getHandleAppearance());

        arrow1 = new Arrow3D(0.01f, (float)lengthArrow1);
        arrow2 = new Arrow3D(0.01f, (float)lengthArrow2);

        posArrow1T3D = new Transform3D();
        scaleArrow1T3D = new Transform3D();
        posArrow2T3D = new Transform3D();
        scaleArrow2T3D = new Transform3D();

        t3D = new Transform3D();
        v3f = new Vector3f();
        v3d = new Vector3d();

        anglePlate1 = new AnglePlate();
        anglePlate1S3D = anglePlate1.createAnglePlate();
        anglePlate2 = new AnglePlate();
        anglePlate2S3D = anglePlate2.createAnglePlate();

        // creates the BranchGroups and BranchGraph
        angleBG = new BranchGroup();
        angleOG = new OrderedGroup();
        pickingSpheresBG = new BranchGroup();
        sphere1TG = new TransformGroup();
        sphere2TG = new TransformGroup();
        arrow1TG = new TransformGroup();
        arrow2TG = new TransformGroup();
        scaleArrow1TG = new TransformGroup();
        scaleArrow2TG = new TransformGroup();

        // setting of the capability bits for the TransformGroups
        angleBG.setCapability(BranchGroup.ALLOW_DETACH);
        pickingSpheresBG.setCapability(BranchGroup.ALLOW_DETACH);
        sphere1TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        sphere2TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        arrow1TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        arrow2TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        scaleArrow1TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        scaleArrow2TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // label
        textLabelRaster = new TextLabelRaster("", 80);
        textBG = new BranchGroup();
        textBG.addChild(textLabelRaster);
        textT3D = new Transform3D();
        textTG = new TransformGroup(textT3D);
        textTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        scaleTextTG = new TransformGroup();
        scaleTextTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        scaleTextTG.addChild(textBG);
        textTG.addChild(scaleTextTG);

        // picking spheres setup
        sphere1TG.addChild(sphere1);
        pickingSpheresBG.addChild(sphere1TG);

        sphere2TG.addChild(sphere2);
        pickingSpheresBG.addChild(sphere2TG);

        // angle geometry setup

        // the first arrow

        t3D.setIdentity();
        // Rotates the arrow's local +Y onto +Z and shifts it along -Z by half the
        // construction-time length of 1.0. The scale group above stretches Z by the real length,
        // and the shift grows with it. For a length of 4, the -0.5 shift becomes -2, which is half
        // the arrow.
        t3D.rotX(Math.PI / 2);
        t3D.setTranslation(new Vector3d(0, 0, -lengthArrow1 / 2));
        preArrow1TG = new TransformGroup(t3D);
        preArrow1TG.addChild(arrow1);
        scaleArrow1TG.addChild(preArrow1TG);
        arrow1TG.addChild(scaleArrow1TG);
        angleOG.addChild(arrow1TG);

        // the second arrow

        t3D.setIdentity();
        t3D.rotX(Math.PI / 2);
        t3D.setTranslation(new Vector3d(0, 0, -lengthArrow2 / 2));
        preArrow2TG = new TransformGroup(t3D);
        preArrow2TG.addChild(arrow2);
        scaleArrow2TG.addChild(preArrow2TG);
        arrow2TG.addChild(scaleArrow2TG);
        angleOG.addChild(arrow2TG);

        // the area
        angleOG.addChild(anglePlate1S3D);
        angleOG.addChild(anglePlate2S3D);

        // label
        angleOG.addChild(textTG);

        // hierarchy setup
        angleBG.addChild(angleOG);
        // angleBG is compiled but not attached here. It goes live only when a third point
        // completes a measurement.
        angleBG.compile();

        pickingSpheresBG.compile();

        // add the pickingspheres to the tree
        locale.addBranchGraph(pickingSpheresBG);

        // add the tool (this class) as MouseListener
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);

        // Starts inactive. Clicks are ignored until the state is set to true and the tool is also
        // set active.
        setAngleMeasurementState(false);

    }

    /**
     * Activates or deactivates the angle measurements...
     * 
     * @param angleMeasurementState
     *            Sets the state of the angle measurements (active/inactive)
     */
    public void setAngleMeasurementState(boolean angleMeasurementState)
    {
        this.angleMeasurementState = angleMeasurementState;

        // Deactivating detaches the geometry, but activating attaches nothing. The geometry
        // reappears with the next complete measurement.
        if (!this.angleMeasurementState && angleBG != null)
        {
            // detach the angle geometry
            angleBG.detach();
        }

    }

    public boolean getAngleMeasurementState()
    {
        return angleMeasurementState;
    }

    /**
     * This method recognises the mouse interactions.
     * 
     */
    public void mouseClicked(MouseEvent e)
    {
        if (!active)
        {
            return;
        }

        if (!angleMeasurementState)
        {
            return;
        }

        if ((e.getButton() == MouseEvent.BUTTON1)
            && (picking.pick(e) == true))
        {
            // A click after the third starts over at point 0, and the previous angle geometry is
            // detached.
            if (pickCount < 3)
            {
                pickCount++;
            }
            else
            {
                pickCount = 1;
            }

            measure(picking.getIntersection(), false);

        }
    }

    public void mouseDragged(MouseEvent e)
    {
        if (!active)
        {
            return;
        }
        
        if (!angleMeasurementState)
        {
            return;
        }

        // Dragging measures only once all three points exist.
        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0 && picking.pick(e) == true && pickCount == 3)
        {
            measure(picking.getIntersection(), true);
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;

        if (active)
        {
            setHighlighted(true);
        }
        else
        {
            setHighlighted(false);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Method to detach the scene graph of this tool
     *
     */
    public void removeFromSceneGraph()
    {
        // References are cleared only for graphs that were live. A graph already hidden with
        // setVisible(false) keeps its reference. After this no mouse input reaches the tool.
        if (angleBG != null)
        {
            if (angleBG.isLive())
            {
                angleBG.detach();
                angleBG = null;
            }
        }

        if (pickingSpheresBG != null)
        {
            if (pickingSpheresBG.isLive())
            {
                pickingSpheresBG.detach();
                pickingSpheresBG = null;
            }
        }

        // remove selfs from mouselisteners
        canvas.removeMouseListener(this);
        canvas.removeMouseMotionListener(this);
        picking = null;
    }
    
    /**
     * Shows or hides the tool by attaching or detaching its branch groups.
     *
     * @param visible A boolean containing the next visibility state of the tool.
     */
    public void setVisible(boolean visible)
    {
        // Acts only on a change of state, so repeated calls never add a graph that is already
        // live.
        if (visible != this.visible)
        {
            this.visible = visible;

            if (visible)
            {
        		if (pickingSpheresBG != null && !pickingSpheresBG.isLive())
        		{
        			locale.addBranchGraph(pickingSpheresBG);
        		}
        		
        		if (angleBG != null && !angleBG.isLive())
        		{
        			locale.addBranchGraph(angleBG);
        		}
            } 
            else
            {
        		if (pickingSpheresBG != null && pickingSpheresBG.isLive())
        		{
        			pickingSpheresBG.detach();
        		}
        		
        		if (angleBG != null && angleBG.isLive())
        		{
        			angleBG.detach();
        		}
            }
        }
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        // Returns null while hidden. The angle stays -1.0 until the first complete measurement.
        return visible ? Double.toString(angle) : null;
    }

    /**
     * Only the arrows switch appearance. The plates and the label keep their own.
     */
    private void setHighlighted(boolean highlighted)
    {
        if (highlighted)
        {
            arrow1.setAppearance(highlightedAppearance);
            arrow2.setAppearance(highlightedAppearance);
        }
        else
        {
            arrow1.setAppearance(angleAppearance);
            arrow2.setAppearance(angleAppearance);
        }
    }

    /**
     * Updates the spheres, arrows, angle plates and label for the picked point.
     * 
     * @param point
     *            The point that has been picked.
     * @param isDragged
     *            Whether the point comes from a mouse drag.
     */
    private void measure(Point3d point, boolean isDragged)
    {
        // lengthScale is the scale of the arrow cones. It is 3.0 unless the arrows are short.
        double dist = 0.0;
        double scale = 0.0;
        double lengthScale = 3.0;

        // first clicked point
        if (pickCount == 1)
        {
            pickedPointsP3d[0] = point;
            // removes the gfx and restore the default state
            if (angleBG != null && angleBG.isLive())
            {
                angleBG.detach();
            }

            // place the first spheres TG according to the user clicked point
            // I need to find scale
            t3D.setIdentity();
            // The sphere scale is the distance from the view transform's translation to the point,
            // divided by 100, so handles keep a similar on-screen size. At 50 units the 0.5 radius
            // is scaled by 0.5, giving 0.25.
            viewTG.getTransform(t3D);
            t3D.get(v3d);
            dist = point.distance(new Point3d(v3d));

            scale = (dist) / 100.0;
            v3d.set(point);

            t3D.setIdentity();
            t3D.set(scale);
            t3D.setTranslation(v3d);
            sphere1TG.setTransform(t3D);
            sphere1.getAppearance().getRenderingAttributes().setVisible(true);
            // end: place the first spheres TG according to the user clicked point
        }
        // second clicked point
        else if (pickCount == 2)
        {
            // A second point equal to the first is rejected and the count is reverted, so the next
            // click retries point 1.
            if (point.equals(pickedPointsP3d[0]))
            {
                pickCount--;
                return;
            }

            pickedPointsP3d[1] = point;

            // The normal from the second pick is kept for offsetting the label, so the label
            // depends on this step having run.
            normalV3f = picking.getVWNormal();

            // place the second TG according to the user clicked point
            // I need to find scale
            t3D.setIdentity();
            viewTG.getTransform(t3D);
            t3D.get(v3d);
            dist = point.distance(new Point3d(v3d));

            scale = (dist) / 100.0;
            v3d.set(point);

            t3D.setIdentity();
            t3D.set(scale);
            t3D.setTranslation(v3d);
            sphere2TG.setTransform(t3D);
            sphere2.getAppearance().getRenderingAttributes().setVisible(true);
            // end: place the second spheres TG according to the user clicked point
        }
        // third clicked point
        else if (pickCount == 3)
        {
            // The third point gets the same rejection. During a drag, a position equal to a stored
            // point is ignored.
            if (pickedPointsP3d[0].equals(point) || pickedPointsP3d[1].equals(point))
            {
                if (!isDragged)
                {
                    pickCount--;
                }
                return;
            }

            // no mouse dragging
            if (!isDragged)
            {
                // A click stores the third point and hides both handles. Later drags edit this
                // measurement.
                pickedPointsP3d[2] = point;

                // makes the spheres invisible
                sphere1.getAppearance().getRenderingAttributes().setVisible(false);
                sphere2.getAppearance().getRenderingAttributes().setVisible(false);

            }
            // with mouse drag
            else
            {
                // Moves whichever stored point is strictly nearest, and ties fall to point 2. The
                // points are updated in place.
                double distZeroTo = point.distance(pickedPointsP3d[0]);
                double distOneTo = point.distance(pickedPointsP3d[1]);
                double distTwoTo = point.distance(pickedPointsP3d[2]);

                if (distZeroTo < distOneTo && distZeroTo < distTwoTo)
                {
                    pickedPointsP3d[0].set(point);
                }
                else if (distOneTo < distZeroTo && distOneTo < distTwoTo)
                {
                    pickedPointsP3d[1].set(point);
                }
                else
                {
                    pickedPointsP3d[2].set(point);
                }
            }

            // Both vectors run from an outer point to the vertex. With points (1,0,0), (0,0,0) and
            // (0,1,0) they are (-1,0,0) and (0,-1,0), which gives π/2 and then 90 degrees.
            arrow1V3d.set(pickedPointsP3d[1].x - pickedPointsP3d[0].x,
                          pickedPointsP3d[1].y - pickedPointsP3d[0].y,
                          pickedPointsP3d[1].z - pickedPointsP3d[0].z);

            arrow2V3d.set(pickedPointsP3d[1].x - pickedPointsP3d[2].x,
                          pickedPointsP3d[1].y - pickedPointsP3d[2].y,
                          pickedPointsP3d[1].z - pickedPointsP3d[2].z);

            // the angle
            angle = arrow1V3d.angle(arrow2V3d) / 3.141592653589793 * 180;

            // first arrow
            lengthArrow1 = arrow1V3d.length();

            // second arrow
            lengthArrow2 = arrow2V3d.length();

            // scaling of the arrow cone
            if ((lengthArrow1 + lengthArrow2) < 6.0f)
            {
                lengthScale = (lengthArrow1 + lengthArrow2) / 2;
            }

            // ----------------- first arrow -----------------------
            // geometry scaling
            scaleArrow1T3D.setIdentity();
            // X and Y scale the cone thickness, and Z scales the arrow length.
            v3d.set(lengthScale, lengthScale, lengthArrow1);
            scaleArrow1T3D.setScale(v3d);

            // geometry positioning
            v3d.sub(pickedPointsP3d[0], pickedPointsP3d[1]);
            // lookAt has no defined orientation when the direction is parallel or antiparallel to
            // the up vector. An exact match nudges point 0 by 0.0001 along X, which also changes
            // the stored point.
            if (v3d.angle(upVector) == 0 || v3d.angle(upVector) == Math.PI)
            {
                pickedPointsP3d[0].x += 0.0001;
            }

            // place arrow
            posArrow1T3D.lookAt(pickedPointsP3d[1], pickedPointsP3d[0], upVector);

            // trick to lookAt +Z instead of -Z
            try
            {
                posArrow1T3D.invert();
            }
            catch (SingularMatrixException smex)
            {
                System.out.println(this.getClass() + " - uninvertable matrix");
                // Returns before any transform group is written, so the previous arrows and plates
                // stay in place.
                return;
            }

            // ----------------- second arrow -----------------------

            // geometry scaling
            scaleArrow2T3D.setIdentity();
            v3d.set(lengthScale, lengthScale, lengthArrow2);
            scaleArrow2T3D.setScale(v3d);

            // geometry positioning
            v3d.sub(pickedPointsP3d[2], pickedPointsP3d[1]);
            if (v3d.angle(upVector) == 0 || v3d.angle(upVector) == Math.PI)
            {
                pickedPointsP3d[2].x += 0.0001;
            }

            // place arrow
            posArrow2T3D.lookAt(pickedPointsP3d[1], pickedPointsP3d[2], upVector);

            // trick to lookAt +Z instead of -Z
            try
            {
                posArrow2T3D.invert();
            }
            catch (SingularMatrixException smex)
            {
                System.err.println(this.getClass() + " - uninvertable matrix");
                return;
            }

            // ------ transforming geometry according to
            // scaling and position ---------
            scaleArrow1TG.setTransform(scaleArrow1T3D);
            arrow1TG.setTransform(posArrow1T3D);

            scaleArrow2TG.setTransform(scaleArrow2T3D);
            arrow2TG.setTransform(posArrow2T3D);

            // ------------ the area ------------------
            
            Vector3d offset = new Vector3d();
            // The offset is the unit normal of the angle plane (zero for collinear points) scaled
            // to 0.01. Plate 1 sits at
            // +0.01. Negating and doubling gives -0.02, so plate 2 sits at -0.01. Halving to -0.01
            // and subtracting then returns the points to their picked positions.
            offset.cross(arrow1V3d, arrow2V3d);
            if (offset.lengthSquared() > 0.0)
            {
                offset.normalize();
            }
            offset.scale(0.01);
            
            pickedPointsP3d[0].add(offset);
            pickedPointsP3d[1].add(offset);
            pickedPointsP3d[2].add(offset);
            
            // The layout is x, y, z per vertex in pick order. setCoordinates ignores any array
            // whose length is not 9.
            float[] coords1 = new float[9];
            coords1[0] = (float) pickedPointsP3d[0].x;
            coords1[1] = (float) pickedPointsP3d[0].y;
            coords1[2] = (float) pickedPointsP3d[0].z;
            coords1[3] = (float) pickedPointsP3d[1].x;
            coords1[4] = (float) pickedPointsP3d[1].y;
            coords1[5] = (float) pickedPointsP3d[1].z;
            coords1[6] = (float) pickedPointsP3d[2].x;
            coords1[7] = (float) pickedPointsP3d[2].y;
            coords1[8] = (float) pickedPointsP3d[2].z;

            anglePlate1.setCoordinates(coords1);
            // Java3D calls back AnglePlate.updateData from here, which is where the by-reference
            // coordinate array may be swapped on live geometry.
            anglePlate1.getGeometry().updateData(anglePlate1);

            
            offset.negate();
            offset.scale(2.0);
            
            pickedPointsP3d[0].add(offset);
            pickedPointsP3d[1].add(offset);
            pickedPointsP3d[2].add(offset);
            
            float[] coords2 = new float[9];
            coords2[0] = (float) pickedPointsP3d[0].x;
            coords2[1] = (float) pickedPointsP3d[0].y;
            coords2[2] = (float) pickedPointsP3d[0].z;
            coords2[3] = (float) pickedPointsP3d[1].x;
            coords2[4] = (float) pickedPointsP3d[1].y;
            coords2[5] = (float) pickedPointsP3d[1].z;
            coords2[6] = (float) pickedPointsP3d[2].x;
            coords2[7] = (float) pickedPointsP3d[2].y;
            coords2[8] = (float) pickedPointsP3d[2].z;
            
            anglePlate2.setCoordinates(coords2);
            anglePlate2.getGeometry().updateData(anglePlate2);

            // move back geometry
            offset.scale(0.5);
            pickedPointsP3d[0].sub(offset);
            pickedPointsP3d[1].sub(offset);
            pickedPointsP3d[2].sub(offset);
            
            // makes the angle geometry visible - if not visible
            if (angleBG != null && !angleBG.isLive())
            {
                locale.addBranchGraph(angleBG);
            }
            
            // ---------------- label positioning & set text --------------
            textLabelRaster.setText(decimalFormat.format(angle) + (char)176);

            // The label sits at the vertex, shifted along the second-pick normal by lengthScale ×
            // 0.01. With lengthScale 3, that is 0.03 times the normal.
            v3f.set((float)pickedPointsP3d[1].x, (float)pickedPointsP3d[1].y, (float)pickedPointsP3d[1].z);
            scaledNormalV3f.set(normalV3f);
            scaledNormalV3f.scale((float)lengthScale * 0.01f);
            v3f.add(scaledNormalV3f);            
            textT3D.setTranslation(v3f);
            textTG.setTransform(textT3D);
        }
    }

    /**
     * This is the intersecting plate visualising the angle
     */
    private class AnglePlate implements GeometryUpdater
    {
        TriangleArray geom;

        /**
         * A placeholder triangle used until measure() supplies the picked points.
         */
        float[] coordinates = new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, };

        /**
         * Constructor
         */
        public AnglePlate()
        {

        }

        /**
         * 
         * Creates and returns the JAVA3D representation of the plate
         * 
         * @return The shape of the triangular plate
         * 
         */
        public Shape3D createAnglePlate()
        {
            // With BY_REFERENCE the geometry reads the coordinates array directly. A new array
            // takes effect through updateData.
            geom = new TriangleArray(3, TriangleArray.COORDINATES | TriangleArray.BY_REFERENCE);
            geom.setCapability(128);

            geom.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
            geom.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
            geom.setCapability(TriangleArray.ALLOW_COUNT_WRITE);
            geom.setCoordRefFloat(coordinates);

            Shape3D shape = new Shape3D(geom);
            Appearance a = new Appearance();
            a.setColoringAttributes(new ColoringAttributes(0.5f, 0.5f, 0.5f, ColoringAttributes.SHADE_GOURAUD));
            a.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE,
                0.0f));
            a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.7f));
            shape.setAppearance(a);

            return shape;
        }

        public void updateData(Geometry geometry)
        {
            if (geom != null)
            {
                geom.setCoordRefFloat(coordinates);
            }
        }

        public TriangleArray getGeometry()
        {
            return geom;
        }

        public void setCoordinates(float[] coordinates)
        {
            // An array that does not hold exactly three vertices is ignored, and the previous
            // triangle is kept.
            if (coordinates.length != 9)
            {
                return;
            }
            this.coordinates = coordinates;
        }
    }
}
