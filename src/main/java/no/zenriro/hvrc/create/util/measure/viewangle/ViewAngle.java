package no.zenriro.hvrc.create.util.measure.viewangle;

import java.awt.event.MouseEvent;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.create.util.measure.viewangle.geometry.CircumferenceLine;
import no.zenriro.hvrc.create.util.measure.viewangle.geometry.NewCone;
import no.zenriro.hvrc.utils.j3d.Picking;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

/**
 * Places a cone-shaped view angle marker on a left click on the pickable scene. The marker points
 * along the surface normal at the picked point, and a text label shows the angle. Nothing is shown
 * until setViewAngleState(true) and setActive(true) are both set and a click hits something.
 */
public class ViewAngle extends MeasurementTool{
	
	private Canvas3D canvas;
	private Locale locale;
	private BranchGroup shapeBG; // the BG in which to add the tool
	private BranchGroup pickableBG; // the BG that is pickable
	private boolean firstClick = true;
	private boolean viewAngleState;
	
	/** The picking object for selection */
	private Picking picking;
	
	/** The cone height angle in degrees */
	private double coneHeightAngle = 50.0;
	
	/** The ViewAngle BranchGroup */
	private BranchGroup viewAngleBG = new BranchGroup(); /* Set the viewAngle group */
	private OrderedGroup viewAngleOG = new OrderedGroup(); /* Set an ordered group to store the viewangle + text label */
	private TransformGroup viewAngle1TG = new TransformGroup(); /* For rotation on the positive Y axis to be correctly placed. */
	private TransformGroup viewAngle2TG = new TransformGroup(); /* Switch to align with y axis. */
	private TransformGroup viewAngleScaleTG = new TransformGroup(); 
	
	private Transform3D viewAngleT3D = new Transform3D(); /* Transform operator for semi-circle rotation and translation */
	
	protected CircumferenceLine circumferenceLineZ = null;
	protected CircumferenceLine circumferenceLineX = null;
	private Point3d viewAngleP3d = new Point3d(0,0,0); // position
	private Vector3d angleNormalV3d = new Vector3d(); // The viewAngle Normal
	private Vector3d angleUpV3d = new Vector3d(0,1,0); // The viewAngle Up vector
	
	/** Transform for orientation on AngleNormal V3d */
	private Transform3D transformT3D = new Transform3D();
	
	/* The view angle in degrees */
	private double viewAngleInDegrees;
	
	private static double DEFAULT_VIEWANGLE = 120.0;
	
	private boolean active;
	
	private TextLabelRaster textLabelRaster;
	private BranchGroup textBG;
	private TransformGroup textTG;
	private Transform3D textT3D;
	
	private String angleString;
	
	private float TRANSPARENCY_VALUE_ON = 0.6f;
	private float TRANSPARENCY_VALUE_OFF = 0.0f;
	
	// an extra internal cone with wireframe appearance
	private NewCone coneViewAngle;
	private NewCone coneViewAngleWireFrame;
	private Appearance coneAngleAppearance;
	private Appearance coneAngleWireFrameApperance;
	
	private boolean visible = true;
	
	private Vector viewAngleListeners;
	
	/**
	 * Creates a view angle tool with the specified view angle.
	 * 
	 * @param viewAngleInDegrees the view angle in degrees
	 */
	public ViewAngle(Canvas3D canvas, Locale locale, BranchGroup shapeBG, BranchGroup pickableBG, double viewAngleInDegrees) {
		// Must be assigned before init, because createSceneGraph and setAngle read it.
		this.viewAngleInDegrees = viewAngleInDegrees;
		init(canvas, locale, shapeBG, pickableBG);
	}
	
	/**
	 * Creates a view angle tool with the default view angle.
	 */
	public ViewAngle(Canvas3D canvas, Locale locale, BranchGroup shapeBG, BranchGroup pickableBG) {
		// set view angle to default 
		this.viewAngleInDegrees = DEFAULT_VIEWANGLE;
		init(canvas, locale, shapeBG, pickableBG);
	}
	
	/**
	 * Creates the scenegraph for the view angle tool.
	 *  
	 * @return the scenegraph with view angle
	 */
	public BranchGroup createSceneGraph() {
		// create cone appearance
		coneAngleAppearance = createConeAngleAppearance();
		setConeAngleAppearance(coneAngleAppearance);
		coneAngleWireFrameApperance = createConeAngleWireFrameAppearance();
		setConeAngleWireFrameAppearance(coneAngleWireFrameApperance);

		/* Instantiate the viewAngle geometry for both axes and circumference */
		circumferenceLineZ = new CircumferenceLine(
				fromDegreesToRadians(270 - coneHeightAngle/2.0),
				fromDegreesToRadians(270 + coneHeightAngle/2.0), 
				1.0, 50, 7);
		
		// Same arc centred on 180°: 155°..205° here, and 120..240 after setAngle(120).
		circumferenceLineX = new CircumferenceLine(
				fromDegreesToRadians(180 - coneHeightAngle/2.0),
				fromDegreesToRadians(180 + coneHeightAngle/2.0), 
				1.0, 50, 1);
		
		// The first argument is passed as is (25.0 for a 50 height angle). Only the view angle is
		// converted to radians, e.g. 120° is about 2.094.
		coneViewAngle = new NewCone(
				coneHeightAngle/2.0, 
				fromDegreesToRadians(viewAngleInDegrees), 
				coneAngleAppearance);
		
		coneViewAngleWireFrame = new NewCone(
				coneHeightAngle/2.0, 
				fromDegreesToRadians(viewAngleInDegrees), 
				coneAngleWireFrameApperance);
		
	    /** Allow for changes in viewAngle geometry and appearance */
		circumferenceLineZ.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		circumferenceLineZ.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		circumferenceLineZ.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		circumferenceLineZ.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		circumferenceLineX.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		circumferenceLineX.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		circumferenceLineX.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		circumferenceLineX.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		coneViewAngle.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		coneViewAngle.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		coneViewAngle.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		coneViewAngle.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		coneViewAngleWireFrame.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		coneViewAngleWireFrame.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		coneViewAngleWireFrame.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		coneViewAngleWireFrame.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		/** The text label showing the angle */
		angleString = (int)viewAngleInDegrees+"'";
		textLabelRaster = new TextLabelRaster(angleString,80);
		
		textBG = new BranchGroup();
		textBG.addChild(textLabelRaster);
		textT3D = new Transform3D();
		textTG = new TransformGroup(textT3D);
		// measure rewrites this transform to move the label.
		textTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		textTG.addChild(textBG);
		
		/* BranchGroup */
		viewAngleBG.setCapability(BranchGroup.ALLOW_DETACH);
		
		/* Capabilities for transform read and write. */
		viewAngle1TG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		viewAngle1TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		viewAngleScaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		viewAngleScaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		/* Switch angle to XYZ axes for z up rotation */
		transformT3D.setIdentity();
		// Fixed 90° turn about X. viewAngle2TG has no write capability, so it can only be set
		// before compile.
		transformT3D.rotX(Math.PI/2);
		viewAngle2TG.setTransform(transformT3D);
		
		/* Add children of viewAngle transformGroup */
		viewAngleScaleTG.addChild(coneViewAngle);
		viewAngleScaleTG.addChild(coneViewAngleWireFrame);
		viewAngleScaleTG.addChild(circumferenceLineZ);
		viewAngleScaleTG.addChild(circumferenceLineX);

		viewAngle2TG.addChild(viewAngleScaleTG);
		viewAngle1TG.addChild(viewAngle2TG);
		/* Add children to view angle Z Y transform group */
		viewAngleOG.addChild(viewAngle1TG);
		viewAngleOG.addChild(textTG);
		viewAngleBG.addChild(viewAngleOG);
		
		return viewAngleBG;
	}
	
	/**
	 * Adds a viewangle listener.
	 * 
	 * @param listener to be added
	 */
	public void addViewAngleListener( ViewAngleActivateListener listener ){
		// Duplicates are not rejected; each registration gets its own notification.
		viewAngleListeners.add(listener);
	}
	
	/**
	 * Removes a viewangle listener.
	 * 
	 * @param listener to be removed
	 */
	public void removeViewAngleListener( ViewAngleActivateListener listener ) {
		// Matches by reference, not equals.
		for ( int i = 0; i < viewAngleListeners.size(); i++) {
			if ((ViewAngleActivateListener)viewAngleListeners.elementAt(i) == listener)
				viewAngleListeners.removeElementAt(i--);
		}
	}
	
	/**
	 * Gets the viewangle value.
	 * 
	 * @return the viewangle value in degrees
	 */
	public double getAngle() {
		return viewAngleInDegrees;
	}
	
	/**
	 * Sets the viewangle.
	 * 
	 * @param viewAngleInDegrees the new angle in degrees
	 */
	public void setAngle(double viewAngleInDegrees) {
		// Requires createSceneGraph to have run. coneHeightAngle is not changed.
		this.viewAngleInDegrees = viewAngleInDegrees;
		/* Set viewAngle geometry */
		circumferenceLineZ.setAngle(
				fromDegreesToRadians(270 - this.viewAngleInDegrees/2.0), 
				fromDegreesToRadians(270 + this.viewAngleInDegrees/2.0));
		circumferenceLineX.setAngle(
				fromDegreesToRadians(180 - this.viewAngleInDegrees/2.0), 
				fromDegreesToRadians(180 + this.viewAngleInDegrees/2.0));
		coneViewAngle.setAngle(fromDegreesToRadians(this.viewAngleInDegrees));
		coneViewAngleWireFrame.setAngle(fromDegreesToRadians(this.viewAngleInDegrees));
		
		textLabelRaster.setText(String.valueOf(this.viewAngleInDegrees));
	}
	
	/**
	 * Sets the view angle to be active or not.
	 * 
	 * @param state active or not
	 */
	public void setViewAngleState( boolean state) {
		// false detaches the tool and resets its placement without notifying listeners. true only
		// enables clicks; the tool attaches on the next placement.
		viewAngleState = state;
		if( !viewAngleState && viewAngleBG != null) {
			viewAngleBG.detach();
			clear();
		}
	}
	
	/**
	 * Returns the state of the view angle; true if the tool is active.
	 * 
	 * @return the state of the view angle
	 */
	public boolean getViewAngleState() {
		return viewAngleState;
	}
	
	/**
	 * Places the view angle at the picked point on a left click.
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked( MouseEvent e ) {
		if( !active ) 
			return;
		if (!viewAngleState)
			return;
		
		// getIntersection is only valid after pick returned true.
		if ( e.getButton() == MouseEvent.BUTTON1 && picking.pick(e)) {
			measure(picking.getIntersection());
			// Selected colours are applied only on the first successful placement. After that, the
			// colours follow setActive.
			if (firstClick) {
				setConeAngleSelectedAppearance(coneViewAngle.getAppearance());
				setConeAngleWireFrameSelectedAppearance(coneViewAngleWireFrame.getAppearance());
				firstClick = false;
			}
		}
	}
	
	/**
	 * Sets this tool to be active
	 * @param active
	 */
	public void setActive(boolean active) {
		// Also notifies listeners through setHighlighted.
		this.active = active;
		if (active) {
			setHighlighted(true);
		} else {
			setHighlighted(false);
		}
	}
	
	/**
	 * Returns if this tool is active.
	 * @return true if the tool is active, false otherwise
	 */
	public boolean isActive() {
		return this.active;
	}
	
	/**
	 * Returns if the tool cone is transparent.
	 * @return transparent or not
	 */
	public boolean isTransparent() {
		// Checks only the filled cone. Any non-zero transparency counts as transparent; an
		// exception also reports true.
		try {
			if (this.coneViewAngle.getAppearance().getTransparencyAttributes().getTransparency() != TRANSPARENCY_VALUE_OFF) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Only the filled cone changes. The wireframe stays at TRANSPARENCY_VALUE_ON. A transparency
	 * of 0 is opaque in Java3D.
	 */
	public void setTransparency(boolean t) {
		try {
			// enable transparency
			if (t) {
				setTransparencyAttributesValue(this.coneViewAngle, this.TRANSPARENCY_VALUE_ON);
			}
			else {
				setTransparencyAttributesValue(this.coneViewAngle, this.TRANSPARENCY_VALUE_OFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the tool from the scenegraph.
	 */
	public void removeFromSceneGraph() {
		// Once viewAngleBG is nulled, setVisible and measure can no longer re-attach the tool.
		if (viewAngleBG != null && viewAngleBG.isLive()) {
			viewAngleBG.detach();
			// remove reference, set to null
			viewAngleBG = null;
			notifyListener(false);
		}
		// remove this tool from the mouse listener chain
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
		picking = null;
	}

	public void setVisible( boolean v ) {
		// Acts only on a change. Listeners get true only when the tool was actually attached here.
		if (v != visible) {
			visible = v;
			if (visible) {
				// set it visible
				if (viewAngleBG!=null && !viewAngleBG.isLive()) {
					shapeBG.addChild(viewAngleBG);
					notifyListener(true);
				}
				else notifyListener(false);
			}
			else {
				// turn visibility to false
				if (viewAngleBG!=null && viewAngleBG.isLive()) {
					viewAngleBG.detach();
				}
				notifyListener(false);
			}
		}
		
	}
	
	@Override
	public String toString() {
		// return the result string
		// returns null if it is not visible
		if (visible) {
			return Double.toString(viewAngleInDegrees);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Listeners are called synchronously, in registration order, on the calling thread.
	 */
	protected void notifyListener(final boolean state) {
		for (int i = 0; i < viewAngleListeners.size(); i++) {
			((ViewAngleActivateListener)viewAngleListeners.get(i)).setActive(this, state);
		}
	}
	
	/**
	 * Sets the tool selected or unselected.
	 * 
	 * @param highlighted true graphic selected, false unselected
	 */
	private void setHighlighted(boolean highlighted) {
		// Active is reported as true only while the tool is in the live scene.
		if (highlighted) {
			setConeAngleSelectedAppearance(coneViewAngle.getAppearance());
			setConeAngleWireFrameSelectedAppearance(coneViewAngleWireFrame.getAppearance());
			if (viewAngleBG != null && viewAngleBG.isLive()) {
				// only report active if the viewangle is in the scene
				notifyListener(true);
			}
			else {
				notifyListener(false);
			}
		} else {
			setConeAngleUnselectedAppearance(coneViewAngle.getAppearance());
			setConeAngleWireFrameUnselectedAppearance(coneViewAngleWireFrame.getAppearance());
			notifyListener(false);
		}
	}
	
	/**
	 * Clears previous viewAngle placing.  
	 */
	private void clear() {
		// set(0.0) replaces the identity with a zero scale, which collapses the tool to a point
		// until the next measure call sets a real placement.
		transformT3D.setIdentity();
		transformT3D.set(0.0);
		viewAngle1TG.setTransform(transformT3D);
	}
	
	/** initialise*/
	private void init(
			Canvas3D canvas,
			Locale locale, 
			BranchGroup shapeBG, 
			BranchGroup pickableBG) {
		// Created first so listeners can be added or notified once construction finishes.
		viewAngleListeners = new Vector();
		
		this.canvas = canvas;
		this.locale = locale;
		this.shapeBG = shapeBG;
		this.pickableBG = pickableBG;
		
		//Adds picking to the viewAngle see Picking class
		picking = new Picking(canvas, pickableBG);
		//Builds the scenegraph
		createSceneGraph();
		
		// Every setCapability call must come before compile. Java3D refuses capability changes on
		// compiled or live nodes, so the attributes could not be changed afterwards.
		viewAngleBG.compile();
		
		// set default angle
		setAngle(viewAngleInDegrees);
		
		/* This tool is used as mouse listener */
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		setViewAngleState(false);
	}
	
	//Place at click point and apply projection and transformations.
	private void measure(Point3d point) {
		angleNormalV3d.set(picking.getVWNormal());
		// If the normal is exactly parallel to the up vector, lookAt has no defined sideways axis,
		// so x is nudged by 0.0001, e.g. (0,1,0) becomes (0.0001,1,0). Only an angle of exactly 0
		// or π triggers this.
		if (angleNormalV3d.angle(angleUpV3d)==0.0 || angleNormalV3d.angle(angleUpV3d)==Math.PI) {
			angleNormalV3d.x = angleNormalV3d.x+0.0001;
		}
		//Add normal to point.
		viewAngleP3d.set(point);
		viewAngleP3d.add(angleNormalV3d);
		
		// Orient to selected normal
		viewAngleT3D.set(new Vector3d(point));
		// lookAt builds a world-to-eye viewing matrix with the eye at the picked point, looking
		// toward point + normal. It is inverted below so the tool is placed at the point and faces
		// along the normal.
		viewAngleT3D.lookAt(point, viewAngleP3d, angleUpV3d);
		
		// place the text
		Vector3d textPosition = new Vector3d(point);
		textPosition.add(angleNormalV3d);		
		textT3D.setTranslation(textPosition);
		textTG.setTransform(textT3D);
		
		
		// The label has already moved when inversion fails. On failure the tool keeps its previous
		// placement and is not attached.
		try {
			// Invert the transform 
			viewAngleT3D.invert();
		} catch (SingularMatrixException e) {
			System.out.println(getClass() + " - uninvertable matrix");
			return;
		}
		// Apply translation transform using invert
		viewAngle1TG.setTransform(viewAngleT3D);
		
		// The tool is attached on the first successful placement only. Later clicks just move it.
		// Once removeFromSceneGraph has nulled viewAngleBG, nothing re-attaches it.
		if (viewAngleBG != null && !viewAngleBG.isLive()) {
			// add to the shapeBG if it is not live yet
			shapeBG.addChild(viewAngleBG);
			notifyListener(true);
		}
	}
	
	/**
	 * Capabilities are granted so the highlight and transparency methods can edit these attributes
	 * after compile.
	 */
	private Appearance createConeAngleAppearance() {
		
		Appearance cone_angle_app = new Appearance();
		cone_angle_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		cone_angle_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		cone_angle_app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
	    cone_angle_app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
	    cone_angle_app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
	    cone_angle_app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
	    
	    TransparencyAttributes tans = new TransparencyAttributes();
	    tans.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
	    tans.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
	    tans.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
	    cone_angle_app.setTransparencyAttributes(tans);
	    
	    PolygonAttributes pans = new PolygonAttributes();
	    pans.setCapability(PolygonAttributes.ALLOW_MODE_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
	    pans.setCapability(PolygonAttributes.ALLOW_OFFSET_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);
	    pans.setCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
	    cone_angle_app.setPolygonAttributes(pans);
	    
	    ColoringAttributes cans = new ColoringAttributes();
	    cans.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
	    cans.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
	    cans.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
	    cans.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
	    cone_angle_app.setColoringAttributes(cans);
	    
	    return cone_angle_app;
	}

	/**
	 * Blended at 0.6. No culling, so the inside of the cone is also drawn.
	 */
	private Appearance setConeAngleAppearance( Appearance viewAngle_app) {
		
	    TransparencyAttributes tans = viewAngle_app.getTransparencyAttributes();
	    tans.setTransparencyMode(TransparencyAttributes.BLENDED);
	    tans.setTransparency(TRANSPARENCY_VALUE_ON);
	    viewAngle_app.setTransparencyAttributes(tans);
	    
	    PolygonAttributes pans = viewAngle_app.getPolygonAttributes();
	    pans.setPolygonMode(PolygonAttributes.POLYGON_FILL);
	    pans.setCullFace(PolygonAttributes.CULL_NONE);
	    viewAngle_app.setPolygonAttributes(pans);
	    
	    return viewAngle_app;
	}
	
	/**
	 * Edits the shared attributes in place and returns the same appearance.
	 */
	private Appearance setConeAngleSelectedAppearance( Appearance viewAngle_app) {
		ColoringAttributes cans = viewAngle_app.getColoringAttributes();
		cans.setColor(TOOL_SELECTED_FILL_COLOR);
		return viewAngle_app;
	}
	
	private Appearance setConeAngleUnselectedAppearance( Appearance viewAngle_app) {
		ColoringAttributes cans = viewAngle_app.getColoringAttributes();
		cans.setColor(TOOL_FILL_COLOR);
		return viewAngle_app;
	}
	
	private Appearance createConeAngleWireFrameAppearance() {
		
		Appearance cone_angle_app = new Appearance();
		cone_angle_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		cone_angle_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		cone_angle_app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
	    cone_angle_app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
	    
	    cone_angle_app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
	    cone_angle_app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
	    
	    TransparencyAttributes tans = new TransparencyAttributes();
	    tans.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
	    tans.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
	    tans.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
	    tans.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
	    cone_angle_app.setTransparencyAttributes(tans);
	    
	    ColoringAttributes cans = new ColoringAttributes();
	    cans.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
	    cans.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
	    cans.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
	    cans.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
	    cone_angle_app.setColoringAttributes(cans);
	    
	    PolygonAttributes pans = new PolygonAttributes();
	    pans.setCapability(PolygonAttributes.ALLOW_MODE_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
	    pans.setCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
	    pans.setCapability(PolygonAttributes.ALLOW_OFFSET_READ);
	    pans.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);
	    cone_angle_app.setPolygonAttributes(pans);
	    
	    return cone_angle_app;
	}
	

	/**
	 * Reapplies the wireframe base settings before the colour.
	 */
	private Appearance setConeAngleWireFrameUnselectedAppearance(Appearance viewAngle_app) {
		setConeAngleWireFrameAppearance(viewAngle_app);
		ColoringAttributes cans = viewAngle_app.getColoringAttributes();
		cans.setColor(new Color3f(TOOL_LINE_COLOR));
		return viewAngle_app;
	}
	
	/**
	 * Errors such as a missing capability are printed and swallowed.
	 */
	private void setTransparencyAttributesValue(Shape3D shape, float t) {
		try {
			shape.getAppearance().getTransparencyAttributes().setTransparency(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Line mode draws the cone as a wireframe over the filled cone.
	 */
	private Appearance setConeAngleWireFrameAppearance(Appearance viewAngle_app) {
	    TransparencyAttributes tans = viewAngle_app.getTransparencyAttributes();
	    tans.setTransparencyMode(TransparencyAttributes.BLENDED);
	    tans.setTransparency(TRANSPARENCY_VALUE_ON);
	    viewAngle_app.setTransparencyAttributes(tans);
	    
	    viewAngle_app.getColoringAttributes().setShadeModel(ColoringAttributes.SHADE_GOURAUD);
	    
	    PolygonAttributes pans = viewAngle_app.getPolygonAttributes();
	    pans.setPolygonMode(PolygonAttributes.POLYGON_LINE);
	    pans.setCullFace(PolygonAttributes.CULL_NONE);
	    viewAngle_app.setPolygonAttributes(pans);
	    
	    return viewAngle_app;
	}
	
	private Appearance setConeAngleWireFrameSelectedAppearance(Appearance app) {
		setConeAngleWireFrameAppearance(app);
		ColoringAttributes cans = app.getColoringAttributes();
		cans.setColor(new Color3f(TOOL_SELECTED_LINE_COLOR));
		return app;
	}
	
	/**
	 * Converts from degrees to radians.
	 */
	protected double fromDegreesToRadians(double degrees) {
		// For example, 180 becomes π.
		return degrees*Math.PI/180.0;
	}
	
	/**
	 * Converts from radians to degrees.
	 */
	protected double fromRadiansToDegrees(double radians) {
		return radians*180.0/Math.PI;
	}

}
