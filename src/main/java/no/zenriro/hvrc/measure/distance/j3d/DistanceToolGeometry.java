/*
 * Draws and edits a 3D distance measurement in a Java 3D scene graph. A DistanceTool holds the two
 * endpoints, and each setter stores into it and then calls drawDistanceTool, which resizes a
 * two-headed arrow, orients it between the endpoints and places a text label. Mouse events are
 * picked against pickBG through a J3DPickingHandler, which is created only once both the canvas
 * and pickBG are set. In measuring mode, clicks alternately set the start and end points, and
 * button-1 drags move an endpoint of a finished line. All drawn parts hang under a Switch inside
 * mainBG, which callers attach to their own scene.
 */
package no.zenriro.hvrc.measure.distance.j3d;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.measure.distance.DistanceTool;
import no.zenriro.hvrc.measure.j3d.MeasurementToolGeometry;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;
import no.zenriro.hvrc.viewerextensions.viewer.picking.j3d.J3DPickEvent;
import no.zenriro.hvrc.viewerextensions.viewer.picking.j3d.J3DPickingHandler;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

public class DistanceToolGeometry extends MeasurementToolGeometry {

	// core components
	private Canvas3D canvas;

	/**
	 * Branch searched for picked points; together with the canvas it is required before a picking
	 * handler exists.
	 */
	private BranchGroup pickBG;
	
	/**
	 * Its translation is used as the eye position to scale the first-point marker; when null, a
	 * fixed distance of 10 is used instead.
	 */
	private TransformGroup viewTG;
	
	/**
	 * Measuring mode: while false, clicks and drags have no effect, and setDistanceState(false)
	 * detaches the line and the marker.
	 */
	private boolean distanceState;

	/**
	 * Root returned by getBranchGroup; its only child is visibilitySwitch.
	 */
	private BranchGroup mainBG = SGUtils.createBranchGroup();

	/**
	 * setVisible toggles this Switch between all children and none; distanceBG and pickingSphereBG
	 * are added and removed at runtime.
	 */
	private Switch visibilitySwitch = SGUtils.createSwitch();

	// geometry components
	private TwoHeadedArrow3D distanceArrow;

	private Appearance distanceArrowApp;

	/**
	 * Moves the arrow's local frame to fromPoint with -Z facing toPoint; set in drawDistanceTool.
	 */
	private TransformGroup distanceTG = SGUtils.createTransformGroup();

	/**
	 * Places the arrow inside distanceTG: rotated, then shifted half the distance along -Z so it
	 * lies midway between the endpoints.
	 */
	private TransformGroup prePosArrowTG = SGUtils.createTransformGroup();

	/**
	 * Recomputed on each draw as distance/120 up to a distance of 3, and fixed at 0.025 beyond.
	 */
	private float arrowRadius = 1.f/120;
	
	/**
	 * True while the next click sets the start point; false after a start point is placed and the
	 * next click sets the end.
	 */
	private boolean firstPoint = true;

	/**
	 * Marker shown at the start point between the first and second clicks.
	 */
	private Sphere pickingSphere;

	private BranchGroup pickingSphereBG = SGUtils.createBranchGroup();

	private TransformGroup pickingSphereTG = SGUtils.createTransformGroup();
	
	// picking components
	private J3DPickingHandler pickingHandler;

	/**
	 * Holds the arrow and the label; it is detached from the switch while only a start point is
	 * placed.
	 */
	private BranchGroup distanceBG = SGUtils.createBranchGroup();

	// controller components
	private boolean active;

	// Text Geometry
	private TextLabelRaster textLabelRaster;
	
	private TransformGroup textTG = SGUtils.createTransformGroup();
	
	private Switch textVisibilitySwitch = SGUtils.createSwitch();

	/**
	 * point0 and point1 hold the last handled screen positions so that repeated events at the same
	 * pixel do not re-measure.
	 */
	private Point point0 = new Point();

	private Point point1 = new Point();

	private DistanceTool distanceTool;

	/**
	 * Set by a button-1 release; the next drag then picks which endpoint to move, and the flag is
	 * cleared so that choice holds for the rest of the drag.
	 */
	private boolean checkSwitch = true;

	/**
	 * Cleared around setter calls in measure and restored afterwards, so the scene is redrawn once
	 * per update rather than after each setFromPoint or setToPoint.
	 */
	private boolean drawDistanceTool = true;

	/**
	 * DistanceToolGeometry constructor
	 */
	public DistanceToolGeometry() {
		// The default mode puts the arrow and the label under an OrderedGroup.
		this(false);
	}

	/**
	 * DistanceToolGeometry constructor
	 * 
	 * @param threeDPlusOne
	 */
	public DistanceToolGeometry(boolean threeDPlusOne) {
		// Must exist before the arrow is built: the default endpoints (0,0,-1) and (0,0,1) give an
		// initial length of 2.
		distanceTool = new DistanceTool();

		setVisible(true);

		distanceArrow = new TwoHeadedArrow3D(arrowRadius, (float) getDistance(),2,3);
		ColoringAttributes ca = new ColoringAttributes();
		// ALLOW_COLOR_WRITE lets setLineColor change the colour after the appearance is live.
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		
		distanceArrowApp = new Appearance();
		distanceArrowApp.setColoringAttributes(ca);
		
		distanceArrow.setAppearance(distanceArrowApp);

		prePosArrowTG.addChild(distanceArrow);

		// primitive flags 64, 16 divisions
		pickingSphere = new Sphere(0.5f, 64, 16, appearancePickingSphere());

		textLabelRaster = new TextLabelRaster("",80,threeDPlusOne);
		textTG.addChild(textLabelRaster);
		textVisibilitySwitch.addChild(textTG);
		setTextVisible(true);
		
		// With threeDPlusOne, the arrow and the label are plain siblings; otherwise the
		// OrderedGroup renders the arrow first and then the label, in child order.
		if (threeDPlusOne) {
			distanceTG.addChild(prePosArrowTG);
			distanceTG.addChild(textVisibilitySwitch);
		} else {
			OrderedGroup og = new OrderedGroup();
			og.addChild(prePosArrowTG);
			og.addChild(textVisibilitySwitch);
			distanceTG.addChild(og);
		}
		distanceBG.addChild(distanceTG);
		
		pickingSphereTG.addChild(pickingSphere);
		pickingSphereBG.addChild(pickingSphereTG);

		// The first draw attaches distanceBG under the switch, because it is not yet live and has
		// no parent.
		drawDistanceTool();

		mainBG.addChild(visibilitySwitch);
	}

	/**
	 * set the canvas3d instance used for picking
	 * 
	 * @param canvas
	 */
	public void setCanvas(Canvas3D canvas) {
		
		// The handler is rebuilt only when the canvas actually changes.
		if (canvas != this.canvas) {
			this.canvas = canvas;
			
			configurePicking();
		}
	}
	
	/**
	 * get the canvas3d instance used for picking
	 * 
	 * @return canvas3D
	 */
	public Canvas3D getCanvas() {
		return canvas;
	}
	
	/**
	 * set picking branch group, i.e the branch group representing the
	 * scenegraph structure to be searched during picking
	 * 
	 * @param pickBG
	 */
	public void setPickBG(BranchGroup pickBG) {
		
		if (pickBG != this.pickBG) {
			this.pickBG = pickBG;
			
			configurePicking();
		}
	}
	
	/**
	 * get picking branch group, i.e the branch group representing the
	 * scenegraph structure to be searched during picking
	 * 
	 * @return BranchGroup
	 */
	public BranchGroup getPickBG() {
		return pickBG;
	}
	
	/**
	 * set the transform group of the view platform used for view handling
	 * 
	 * @param viewTG
	 */
	public void setViewTG(TransformGroup viewTG) {
		this.viewTG = viewTG;
	}
	
	/**
	 * get transform group of the view platform used for view handling
	 * 
	 * @return TransformGroup
	 */
	public TransformGroup getViewTG() {
		return viewTG;
	}
	
	/**
	 * set the start XYZ coordinates
	 * 
	 * @param point
	 */
	public void setFromPoint(double[] point) {
		// DistanceTool throws IllegalArgumentException for a null array or one shorter than 3,
		// before any redraw; the array is kept by reference.
		distanceTool.setFromPoint(point);
		drawDistanceTool();
	}

	/**
	 * get the start XYZ coordinates
	 * 
	 * @return fromPoint
	 */
	public double[] getFromPoint() {
		return distanceTool.getFromPoint();
	}
	
	/**
	 * set the end XYZ coordinates
	 * 
	 * @param point
	 */
	public void setToPoint(double[] point) {
		distanceTool.setToPoint(point);
		drawDistanceTool();
	}
	
	/**
	 * get the end XYZ coordinates
	 * 
	 * @return toPoint
	 */
	public double[] getToPoint() {
		return distanceTool.getToPoint();
	}
	
	/**
	 * get the measured distance
	 * 
	 * @return double
	 */
	public double getDistance() {
		return distanceTool.getDistance();
	}
	
	/**
	 * set measuring state
	 * 
	 * @param distanceState
	 */
	public void setDistanceState(boolean distanceState) {
		this.distanceState = distanceState;

		if (this.distanceState) {
			// enable picking sphere
			if (pickingSphereBG.getParent() == null) {
				// The parent check keeps the same BranchGroup from being added twice, which Java
				// 3D rejects.
				visibilitySwitch.addChild(pickingSphereBG);
			}
			// The marker stays hidden until a first click places a start point.
			pickingSphere.getAppearance().getRenderingAttributes().setVisible(
					false);
		} else {			
			// disable everything
			if (distanceBG.getParent() != null) {
				visibilitySwitch.removeChild(distanceBG);
				// The reset happens only when a line was attached, so the next measurement starts
				// with a start point.
				firstPoint=true;
			}

			if (pickingSphereBG.getParent() != null) {
				visibilitySwitch.removeChild(pickingSphereBG);
			}
		}
	}
	
	/**
	 * get measuring state
	 * 
	 * @return boolean
	 */
	public boolean getDistanceState() {
		return distanceState;
	}
	
	
	public void setActive(boolean active) {
		this.active = active;
		// The arrow is recoloured with newly built appearances: red when active, yellow otherwise.
		setHighlighted(active);
	}

	public boolean isActive() {
		return active;		
	}
	
	public void setVisible(boolean visible) {
		visibilitySwitch.setWhichChild(visible ? Switch.CHILD_ALL
				: Switch.CHILD_NONE);
	}

	public boolean getVisible() {
		return (visibilitySwitch.getWhichChild() == Switch.CHILD_ALL);
	}
	
	/**
	 * set tool color
	 * 
	 * @param color
	 */
	public void setLineColor(Color3f color) {
		// set color
		distanceArrowApp.getColoringAttributes().setColor(color);
		distanceArrow.setAppearance(distanceArrowApp);
	}
	
	/**
	 * get associated appearance
	 * 
	 * @return Appearance
	 */
	public Appearance getAppearance() {
		return distanceArrowApp;
	}
	
	public void setTextVisible(boolean visible) {
		textVisibilitySwitch.setWhichChild(visible ? Switch.CHILD_ALL
				: Switch.CHILD_NONE);
	}

	public boolean getTextVisible() {
		return (textVisibilitySwitch.getWhichChild() == Switch.CHILD_ALL);
	}
	
	public void removeFromSceneGraph() {
		// After this, processMouseEvent returns at once until setCanvas or setPickBG is called
		// with a different value.
		mainBG.detach();
		
		pickingHandler = null;
	}
	
	@Override
	public String toString() {
		// Returns the raw distance only while the tool is visible, and null otherwise.
		if (getVisible())
			return Double.toString(getDistance());
		else
			return null;
	}
	
	@Override
	public synchronized void processMouseEvent(MouseEvent e) {
		
		if(e == null || pickingHandler == null) return;
		
		int id = e.getID();
		Point point = e.getPoint();

		// get picking event
		J3DPickEvent j3dEvent = pickingHandler.pick(point);

		if (j3dEvent == null) {
			// A button-1 release off any pickable object still re-arms the endpoint choice for the
			// next drag.
			if (id == MouseEvent.MOUSE_RELEASED
					&& (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				checkSwitch = true;
			}
			return;
		}
		
		j3dEvent.getPickedObject();
		
		
		double[] pickP = j3dEvent.getPickedPoint();
		
		switch(id) {
		case MouseEvent.MOUSE_CLICKED:
			if (!active) 
				return;
			
			if (!distanceState) 
				return;
			
			// Only left-button clicks place points.
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				point0 = point;

				// An event at the same pixel as the last handled one is ignored.
				if (!point0.equals(point1)) {
					point1 = point0;
					measure(new Point3d(pickP), true);
				}
			}
			break;
			
		case MouseEvent.MOUSE_RELEASED:
			if (!active) 
				return;
			
			if (!distanceState) 
				return;
			
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				checkSwitch = true;
			}
			break;

			
		case MouseEvent.MOUSE_DRAGGED:
			if (!active) 
				return;
			
			if (!distanceState) 
				return;
			
			// A button-1 drag moves an endpoint through measure(…, false).
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				point0 = e.getPoint();

				if (!point0.equals(point1)) {
					point1 = point0;
					measure(new Point3d(pickP), false);
				}
			}
			break;	
		
		}
	}

	public BranchGroup getBranchGroup() {
		return mainBG;
	}

	private void configurePicking() {
		
		// If either value is still null, no handler is made, and any earlier handler is kept.
		if (canvas != null && pickBG != null) {
			pickingHandler = new J3DPickingHandler(canvas, pickBG);
		}		
	}
	
	private void setHighlighted(boolean highlighted) {
		if(highlighted) {
			distanceArrow.setAppearance(createHighlightAppearance());
		} else {
			distanceArrow.setAppearance(createDistanceToolAppearance());
		}
	}
 
	
	private void drawDistanceTool() {
		// Skipped while measure is batching setter calls.
		if (!drawDistanceTool)
			return;
		
		Point3d pickP1 = getFromP3d();

		Point3d pickP2 = getToP3d();
		
		pickingSphere.getAppearance().getRenderingAttributes().setVisible(
				false);
		
		double distance = distanceTool.getDistance();
		
		Vector3d t3d;

		// scale the arrow radius
		if (distance <= 3) {
			arrowRadius = (float) distance / 120;
		} else {
			arrowRadius =(float)(0.025);
		}
		
		distanceArrow.update(arrowRadius,(float)distance);
		
		// calculate rotation and sub directional vector between points
		Vector3d direction;
		Vector3d normal;
		direction = new Vector3d();
		direction.sub(pickP2, pickP1);

		// check is equal points exist
		if (pickP1.equals(pickP2)) {
			prePosArrowTG.setTransform(new Transform3D());
		} else {
			normal = new Vector3d(direction);
			normal.normalize();
			Vector3d up = new Vector3d(0, 1, 0);
			// The up vector switches to X when the direction is nearly parallel to Y, because
			// lookAt is degenerate when up is parallel to the view direction.
			if (Math.abs(normal.y) >= 0.9999999) {
				up.set(1., 0., 0.);
			}
			Transform3D trans = new Transform3D();

			// lookAt builds a view matrix with its eye at pickP1 looking down -Z toward pickP2;
			// inverting it yields a model transform that places the local origin at pickP1 facing
			// pickP2.
			trans.lookAt(pickP1, pickP2, up);

			
			try {
				trans.invert();
			} catch (SingularMatrixException s) {
				// On failure, the transforms and the label keep their previous state, and
				// distanceBG is not re-added.
				System.out.println(this.getClass() + " - uninvertable matrix");
				return;
			}

			distanceTG.setTransform(trans);
			
			t3d = new Vector3d();

			trans.setIdentity();
			// A rotation of -90° about X maps local +Y onto -Z; the translation then centres the
			// arrow at the midpoint, for example z = -2 for endpoints 4 apart.
			trans.rotX(-Math.PI / 2);
		
			t3d.set(0, 0,  -(distance/2));

			trans.setTranslation(t3d);

			prePosArrowTG.setTransform(trans);
			
		}
		
		textLabelRaster.setText(getText());
		
		// Lifts the label by the arrow radius above the axis at the midpoint; for example,
		// distance 1.2 gives (0, 0.01, -0.6).
		if (distance <=3){
			t3d = new Vector3d(0.,  distance/120,  -(distance/2));
		}else{
			t3d = new Vector3d(0., 0.025,  -(distance/2));
		}
		Transform3D trans2 = new Transform3D();
		trans2.setTranslation(t3d);
		textTG.setTransform(trans2);
		
		// Re-attaches the line after measure detached it on a first click.
		if (distanceBG != null && !distanceBG.isLive() && distanceBG.getParent() == null) {
			visibilitySwitch.addChild(distanceBG);
		}
		return;
		
	}
	
	private Point3d getFromP3d() {
		return  new Point3d(distanceTool.getFromPoint());
	}

	private Point3d getToP3d() {
		return  new Point3d(distanceTool.getToPoint());
	}
	

	/**
	 * setFrom and setTo go through the public setters, so validation applies, and they redraw
	 * unless drawDistanceTool is cleared.
	 */
	private void setFrom(Point3d p) {
		double[] arr = new double[3];
		p.get(arr);
		setFromPoint(arr);		
	}
			
	private void setTo(Point3d p) {
		double[] arr = new  double[3];
		p.get(arr);
		setToPoint(arr);		
	}
	
	/**
	 * get the text label
	 * 
	 * @return String
	 */
	public String getText() {
		// The unit switch thresholds apply to the raw distance: metric uses the large unit above
		// 0.5 and imperial above 3, so metric 0.3 uses the small unit; any other unit gives an
		// empty label.
		double value = getDistance();
		if (UnitConverter.getUnit() == UnitConverter.METRIC) {
			if (value > 0.5) {
				return (UnitConverter.convertDistance(value) + UnitConverter
						.getDistanceUnitLabel());
			} else {
				return (UnitConverter.convertSmallDistance(value) + UnitConverter
						.getSmallDistanceUnitLabel());
			}
		} else if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
			if (value > 3) {
				return (UnitConverter.convertDistance(value) + UnitConverter
						.getDistanceUnitLabel());
			} else {
				return (UnitConverter.convertSmallDistance(value) + UnitConverter
						.getSmallDistanceUnitLabel());
			}
		}
		return "";
	}

		
	/**
	 * update the measured points from a picked point
	 * 
	 * @param p picked point
	 * @param firstPress true for a click, false for a drag
	 */
	private void measure(Point3d p, boolean firstPress) {
		// from and to are copies, so changing them alters nothing until setFrom or setTo is
		// called.
		Point3d from = getFromP3d();
		Point3d to = getToP3d();
		
		if (firstPress) {
			// A first click stores the start, shows the marker there and hides the old line.
			if (firstPoint) {
				from.set(p);
				drawDistanceTool = false;
				setFrom(from);
				drawDistanceTool = true;
								
				// set position and scale of the picking indicator
				Transform3D transform = new Transform3D();
				Vector3d translation = new Vector3d();
				double pickingEpsilon;
				// The marker radius of 0.5 is scaled by the eye distance divided by 100: a point
				// 20 units away gives 0.1, and without viewTG the radius is 0.05.
				if (viewTG == null) {
					pickingEpsilon = 10.;
				} else {
					viewTG.getTransform(transform);

					transform.get(translation);
					
					pickingEpsilon = p.distance(new Point3d(translation));
				}								
				
				pickingEpsilon /= 100;
				
				translation.set(p);

				transform.setIdentity();

				// Sets a uniform scale; setTranslation then keeps that scale.
				transform.set(pickingEpsilon);

				transform.setTranslation(translation);
				
				// position the indicator
				pickingSphereTG.setTransform(transform);
		
				// make the indicator visible
				pickingSphere.getAppearance().getRenderingAttributes().setVisible(
						true);
				
				// hide the current line
				if (distanceBG.getParent() != null) {
					visibilitySwitch.removeChild(distanceBG);
				}
				
				firstPoint=false;
				return;
			} else {
				// A second click exactly on the start point is ignored, and the marker stays.
				if (from.equals(p)) {
					return;
				}
				
				to.set(p);
				drawDistanceTool = false;
				setTo(to);
				drawDistanceTool = true;
			
				pickingSphere.getAppearance().getRenderingAttributes().setVisible(
						false);		

				// The next click begins a new measurement.
				firstPoint=true;
			} 
		} else {
			// Drags adjust only a completed line whose endpoints differ.
			if (!firstPoint) {
				return;
			}
			if (from.equals(to)) {
				return;
			}
			
			// check on the points
			if (checkSwitch) {
				
				// If the cursor is nearer from, the old to becomes the fixed start and the cursor
				// end moves instead. For example, with from (0,0,0), to (10,0,0) and p (1,0,0),
				// this gives from (10,0,0) and to (1,0,0).
				if (p.distance(from) < p.distance(to)) {
					from.set(to);
					to.set(p);
					drawDistanceTool = false;
					setFrom(from);
					setTo(to);
					drawDistanceTool = true;
				}
				checkSwitch = false;
			}
			to.set(p);
			drawDistanceTool = false;
			setTo(to);
			drawDistanceTool = true;
		}
		// One redraw after all endpoint changes.
		drawDistanceTool();
		
		return;
	}
	
	
	private Appearance createDistanceToolAppearance() {
		Appearance appearance = new Appearance();
		appearance.setColoringAttributes(new ColoringAttributes(1.f, 1.f, 0.f, ColoringAttributes.SHADE_GOURAUD));
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0));
		return appearance;
	}
	
	private Appearance createHighlightAppearance() {
		Appearance appearance = new Appearance();
		appearance.setColoringAttributes(new ColoringAttributes(1.f, 0.f, 0.f, ColoringAttributes.SHADE_GOURAUD));
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0));
		return appearance;
	}
	
	private Appearance appearancePickingSphere() {
		Appearance appearance = new Appearance();
		RenderingAttributes ra = new RenderingAttributes();
		// These capabilities let the marker's visibility change while the scene is live.
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		ra.setVisible(false);
		appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		appearance.setColoringAttributes(new ColoringAttributes(1.f, 0.f, 0.f,
				ColoringAttributes.SHADE_GOURAUD));
		appearance.setPolygonAttributes(new PolygonAttributes(
				PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0));
		appearance.setRenderingAttributes(ra);
		return appearance;
	}

	
}
