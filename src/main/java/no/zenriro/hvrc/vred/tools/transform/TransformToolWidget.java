/*
 * Builds a Java 3D transform gizmo of axis move arrows, a view-plane move square, axis rotation
 * circles, a view rotation circle, axis scale arrows and a uniform scale box, all under one
 * TransformGroup, and reports which handle lies under a screen point. pickWidget fills the picked*
 * fields, which updateMouseOverColor and TransformTool then read, so a pick must precede any use
 * of them. updateMouseOverColor recolours the hovered handle yellow and remembers its base colour
 * so the next call can restore it. updateVisibility narrows the shown handles to the dragged one
 * during a transform and restores the full set afterwards.
 */
package no.zenriro.hvrc.vred.tools.transform;

import java.awt.Color;
import java.util.ArrayList;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickCone;
import org.jogamp.java3d.PickCylinderRay;
import org.jogamp.java3d.PickShape;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

class TransformToolWidget extends Widget3D {
	/**
	 * Hover colour given to whichever handle lies under the cursor.
	 */
	static final Color3f YELLOW = new Color3f(Color.YELLOW.getColorComponents(null));

	PickCanvas pickCanvas;

	Appearance
		xMoveApp = new Appearance(),
		yMoveApp = new Appearance(),
		zMoveApp = new Appearance(),
		moveApp = new Appearance(),
		xScaleApp = new Appearance(),
		yScaleApp = new Appearance(),
		zScaleApp = new Appearance(),
		scaleApp = new Appearance(),
		xRotateApp = new Appearance(),
		yRotateApp = new Appearance(),
		zRotateApp = new Appearance(),
		rotateApp = new Appearance(),
		mouseOverApp = null;
	/**
	 * Base colour of the appearance held in mouseOverApp, written back by restoreMouseOverColor;
	 * it is reused and filled with set() rather than replaced.
	 */
	Color3f mouseOverColor = new Color3f();

	// Parts that I need to record for various reasons
	Arrow xarrow, yarrow, zarrow, xscale, yscale, zscale;
	Circle xcircle, ycircle, zcircle, circle;
	Widget3D viewMoveObject, moveWidget, scaleWidget, rotateWidget, uniformScaleObject;

	TransformGroup scaleTG;

	/**
	 * Handle nodes that a pick hit is mapped onto with SGUtils.getFirstParentInList; pickWidget
	 * compares the result against these fields by identity to choose a mode.
	 */
	ArrayList<Object> parts = new ArrayList<Object>();
	/**
	 * Holds only the view-plane move square; pickWidget compares against movePart.get(0).
	 */
	ArrayList<Object> movePart = new ArrayList<Object>();
	/**
	 * Holds only the uniform scale box group; pickWidget compares against scaleParts.get(0).
	 */
	ArrayList<Object> scaleParts = new ArrayList<Object>();

	// picking results
	Node pickedPart;
	PickResult pickedPickResult;
	/**
	 * Hit point after it is transformed by the picked path's transform, so it is in virtual-world
	 * coordinates rather than the shape's local ones.
	 */
	Vec3 pickedPickIntersection;
	/**
	 * Mode chosen from the picked part and planeMode; stays null when nothing was hit.
	 */
	TransformTool.Mode pickedMode;

	protected TransformToolWidget(Canvas3D canvas) {
		// create the manipulator appearances
		RenderingAttributes ra = new RenderingAttributes();
		// With depth testing off the handles draw on top of scene geometry instead of being hidden
		// inside the object being edited.
		ra.setDepthBufferEnable(false);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
		Appearance shared = new Appearance();
		shared.setRenderingAttributes(ra);
		shared.setTransparencyAttributes(ta);
		LineAttributes lineAttrConstructor= new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, true);
		shared.setLineAttributes(lineAttrConstructor);
		// A shallow clone shares the rendering, transparency and line attributes, but shared has
		// no ColoringAttributes, so setColor creates a separate one for each clone and every
		// handle can change colour on its own.
		xMoveApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(xMoveApp, new Color3f(1.0f,0.0f,0.0f));
		yMoveApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(yMoveApp, new Color3f(0.0f,1.0f,0.0f));
		zMoveApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(zMoveApp, new Color3f(0.0f,0.0f,1.0f));
		moveApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(moveApp, new Color3f(1.0f,1.0f,0.0f));

		xScaleApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(xScaleApp, new Color3f(1.0f,0.0f,0.0f));
		yScaleApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(yScaleApp, new Color3f(0.0f,1.0f,0.0f));
		zScaleApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(zScaleApp, new Color3f(0.0f,0.0f,1.0f));
		scaleApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(scaleApp, new Color3f(1.0f,1.0f,0.0f));

		xRotateApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(xRotateApp, new Color3f(1.0f,0.0f,0.0f));
		yRotateApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(yRotateApp, new Color3f(0.0f,1.0f,0.0f));
		zRotateApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(zRotateApp, new Color3f(0.0f,0.0f,1.0f));
		rotateApp = (Appearance)shared.cloneNodeComponent(false);
		setColor(rotateApp, new Color3f(1.0f,1.0f,0.0f));

		// corners of the view-plane move square
		float[] coords = new float[] {
			-0.125f, -0.125f, 0.0f,
			 0.125f, -0.125f, 0.0f,
			 0.125f,  0.125f, 0.0f,
			-0.125f,  0.125f, 0.0f
		};

		// create moveShape
		PolygonAttributes pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		// Only moveApp gets line polygon mode, so the view-plane move square draws as an outline.
		moveApp.setPolygonAttributes(pa);
		QuadArray gm = new QuadArray(4,GeometryArray.COORDINATES);
		// Coordinate write permission lets the square's corners be changed after the geometry is
		// in the scene graph.
		gm.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		gm.setCoordinates(0, coords);
		SortableShape moveShape = new SortableShape(gm, moveApp, 50);
		viewMoveObject = new Widget3D(moveShape);

		// create the 3 translation arrows
		xarrow = new Arrow(new Vector3f(1.0f, 0.0f, 0.0f), xMoveApp, true);
		yarrow = new Arrow(new Vector3f(0.0f, 1.0f, 0.0f), yMoveApp, true);
		zarrow = new Arrow(new Vector3f(0.0f, 0.0f, 1.0f), zMoveApp, true);

		// create the three-arrows group
		BranchGroup bg = new BranchGroup();
		bg.addChild(xarrow);
		bg.addChild(yarrow);
		bg.addChild(zarrow);
		moveWidget = new Widget3D(bg);

		// create rotateWidget (the group of three circles)

		// the all-view rotation circle:
		circle = new Circle(new Vector3f(0.0f, 0.0f, 1.0f), 1.4f, rotateApp);

		// the three axis-aligned circles
		xcircle = new Circle(new Vector3f(1.0f, 0.0f, 0.0f), 1.125f, xRotateApp);
		ycircle = new Circle(new Vector3f(0.0f, 1.0f, 0.0f), 1.125f, yRotateApp);
		zcircle = new Circle(new Vector3f(0.0f, 0.0f, 1.0f), 1.125f, zRotateApp);

		BranchGroup rg = new BranchGroup();
		rg.addChild(xcircle);
		rg.addChild(ycircle);
		rg.addChild(zcircle);
		rotateWidget = new Widget3D(rg);

		// create scaleWidget

		// the uniform scale box
		float s = 0.0833333333f;
		// Box takes half-extents, so the uniform scale cube is about 0.167 units wide.
		BranchGroup scaleShapes = SortableShape.toGroupOfSortableShapes(new Box(s, s, s,  scaleApp), 50);
		uniformScaleObject = new Widget3D(scaleShapes);

		// the three axis-aligned scale arrows
		xscale = new Arrow(new Vector3f(1.0f, 0.0f, 0.0f), xScaleApp, false);
		yscale = new Arrow(new Vector3f(0.0f, 1.0f, 0.0f), yScaleApp, false);
		zscale = new Arrow(new Vector3f(0.0f, 0.0f, 1.0f), zScaleApp, false);

		BranchGroup sg = new BranchGroup();
		sg.addChild(xscale);
		sg.addChild(yscale);
		sg.addChild(zscale);
		sg.addChild(uniformScaleObject);
		scaleWidget = new Widget3D(sg);

		// create the TG
		scaleTG = new TransformGroup();
		// Write permission lets the owning code set this transform while the widget is live.
		scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scaleTG.addChild(moveWidget);
		scaleTG.addChild(rotateWidget);
		scaleTG.addChild(viewMoveObject);
		scaleTG.addChild(scaleWidget);
		scaleTG.addChild(circle);
		// Every sub-widget and the view rotation circle hang under scaleTG, so one transform
		// positions and sizes the whole gizmo.
		init(scaleTG);

		//that's it, the widget is ready now
		setVisible(false);

		// The view-plane square and the uniform scale box are not in this list; pickWidget finds
		// them through movePart and scaleParts instead.
		parts.add(xarrow);
		parts.add(yarrow);
		parts.add(zarrow);
		parts.add(xcircle);
		parts.add(ycircle);
		parts.add(zcircle);
		parts.add(circle);
		parts.add(xscale);
		parts.add(yscale);
		parts.add(zscale);

		movePart.add(moveShape);
		scaleParts.add(scaleShapes);

		pickCanvas = new PickCanvas(canvas, this);
		// Picking starts from the widget itself, so only gizmo geometry can be hit.
		pickCanvas.setMode(1024);
 		// A tolerance of 4 lets clicks near the thin lines still hit them.
 		pickCanvas.setTolerance(4);
	}

	/**
	 * Creates a ColoringAttributes with colour-write permission on first use, so later calls can
	 * recolour the appearance while it is live.
	 */
	private void setColor(Appearance a, Color3f c) {
		if (a.getColoringAttributes() == null) {
			ColoringAttributes ta = new ColoringAttributes();
			ta.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			ta.setShadeModel(ColoringAttributes.SHADE_FLAT);
			a.setColoringAttributes(ta);
		}

		a.getColoringAttributes().setColor(c);
	}

	/**
	 * Puts back the base colour of the previously hovered handle; does nothing when none is
	 * hovered.
	 */
	private void restoreMouseOverColor() {
		if (mouseOverApp != null) {
			setColor(mouseOverApp, mouseOverColor);
			mouseOverApp = null;
		}
	}

	/**
	 * Restores the old hover colour first, so at most one handle is highlighted at a time. For a
	 * hit, the appearance of the picked handle and its base colour are stored and the handle ends
	 * up YELLOW; a plane mode such as MOVE_YZ lights the arrow it came from, here the red x arrow.
	 * Returns whether a handle was hit.
	 */
	protected boolean updateMouseOverColor(int x, int y, boolean planeMode) {
		restoreMouseOverColor();
		if (pickWidget(x, y, planeMode)) {
			// pick the colors inside the widget
			if (pickedMode == TransformTool.Mode.ROTATE_X) {
				mouseOverApp = xRotateApp;
				mouseOverColor.set(1.0f, 0.0f, 0.0f);
				setColor(xRotateApp, new Color3f(1.0f,0.5f,0.5f));
				setColor(xRotateApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.ROTATE_Y) {
				mouseOverApp = yRotateApp;
				mouseOverColor.set(0.0f, 1.0f, 0.0f);
				setColor(yRotateApp, new Color3f(0.7f,1.0f,0.7f));
				setColor(yRotateApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.ROTATE_Z) {
				mouseOverApp = zRotateApp;
				mouseOverColor.set(0.0f, 0.0f, 1.0f);
				setColor(zRotateApp, new Color3f(0.5f,0.5f,1.0f));
				setColor(zRotateApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.MOVE_X
					|| pickedMode == TransformTool.Mode.MOVE_YZ) {
				mouseOverApp = xMoveApp;
				mouseOverColor.set(1.0f, 0.0f, 0.0f);
				setColor(xMoveApp, new Color3f(1.0f,0.5f,0.5f));
				setColor(xMoveApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.MOVE_Y
					|| pickedMode == TransformTool.Mode.MOVE_XZ) {
				mouseOverApp = yMoveApp;
				mouseOverColor.set(0.0f, 1.0f, 0.0f);
				setColor(yMoveApp, new Color3f(0.5f,1.0f,0.5f));
				setColor(yMoveApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.MOVE_Z
					|| pickedMode == TransformTool.Mode.MOVE_XY) {
				mouseOverApp = zMoveApp;
				mouseOverColor.set(0.0f, 0.0f, 1.0f);
				setColor(zMoveApp, new Color3f(0.5f,0.5f,1.0f));
				setColor(zMoveApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.MOVE_VIEW) {
				mouseOverApp = moveApp;
				mouseOverColor.set(1.0f, 1.0f, 0.0f);
				setColor(moveApp, new Color3f(1.0f,1.0f,0.9f));
				setColor(moveApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.SCALE_X
					|| pickedMode == TransformTool.Mode.SCALE_YZ) {
				mouseOverApp = xScaleApp;
				mouseOverColor.set(1.0f, 0.0f, 0.0f);
				setColor(xScaleApp, new Color3f(1.0f,0.5f,0.5f));
				setColor(xScaleApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.SCALE_Y
					|| pickedMode == TransformTool.Mode.SCALE_XZ) {
				mouseOverApp = yScaleApp;
				mouseOverColor.set(0.0f, 1.0f, 0.0f);
				setColor(yScaleApp, new Color3f(0.5f,1.0f,0.5f));
				setColor(yScaleApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.SCALE_Z
					|| pickedMode == TransformTool.Mode.SCALE_XY) {
				mouseOverApp = zScaleApp;
				mouseOverColor.set(0.0f, 0.0f, 1.0f);
				setColor(zScaleApp, new Color3f(0.5f,0.5f,1.0f));
				setColor(zScaleApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.SCALE_UNIFORM) {
				mouseOverApp = scaleApp;
				mouseOverColor.set(1.0f, 1.0f, 0.0f);
				setColor(scaleApp, new Color3f(1.0f,1.0f,0.9f));
				setColor(scaleApp, YELLOW);
			} else if (pickedMode == TransformTool.Mode.ROTATE_VIEW) {
				mouseOverApp = rotateApp;
				mouseOverColor.set(1.0f, 1.0f, 0.0f);
				setColor(rotateApp, new Color3f(1.0f,1.0f,0.9f));
				setColor(rotateApp, YELLOW);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears all picked* fields first, so a miss leaves them all null.
	 */
	protected boolean pickWidget(int x, int y, boolean planeMode) {
		pickedPart = null;
		pickedPickResult = null;
		pickedPickIntersection = null;
		pickedMode = null;

		// cast pick ray
		pickCanvas.setShapeLocation(x, y);
		PickResult pickResults[] = pickCanvas.pickAllSorted();
		if (pickResults != null && pickResults.length > 0) {
			// The nearest hit is taken by default and mapped onto a handle in parts.
			pickedPickResult = pickResults[0];
			pickedPart = SGUtils.getFirstParentInList(pickResults[0].getNode(PickResult.SHAPE3D), parts);
			// The view-plane square or the uniform scale box wins over any other handle even when
			// it lies behind it, as long as the pick ray reaches it; the first such hit in depth
			// order is used.
			for (PickResult r : pickResults) {					// We got some results. Pick the first of any (better) shapes
				Node movePartHit = SGUtils.getFirstParentInList(r.getNode(PickResult.SHAPE3D), movePart);
				if (movePartHit != null) {
					pickedPart = movePartHit;
					pickedPickResult = r;
					break;
				}
				Node scalePartHit = SGUtils.getFirstParentInList(r.getNode(PickResult.SHAPE3D), scaleParts);
				if (scalePartHit != null) {
					pickedPart = scalePartHit;
					pickedPickResult = r;
					break;
				}
			}
		}

		// find the relevant pick position information
		if (pickedPickResult != null) {
			// get the pick origin
			Point3d o = new Point3d(); // compute the pick origin only when necessary
			PickShape pickShape = pickCanvas.getPickShape();
			// Only cone and cylinder-ray shapes give an origin; for any other shape an error is
			// printed and the origin stays at (0,0,0), so "closest" is measured from there.
			if (pickShape instanceof PickCone) {
				((PickCone)pickShape).getOrigin(o);
			} else if (pickShape instanceof PickCylinderRay) {
				((PickCylinderRay)pickShape).getOrigin(o);
			} else {
				System.err.println(getClass().getSimpleName()+" unsupported pickShape: "+pickShape.getClass());
			}

			PickIntersection pi = pickedPickResult.getClosestIntersection(o);
			pickedPickIntersection = new Vec3(pi.getPointCoordinates());

			// Transform the intersection with the transform of the picked scene graph path
			SceneGraphPath trackBack = pickedPickResult.getSceneGraphPath();
			// The path transform carries the local hit point into world space, so callers can
			// compare it with world positions.
			Mat4 m = new Mat4(trackBack.getTransform());
			m.transformAsPoint(pickedPickIntersection);

		}

		// analyze picked object
		if (pickedPart != null) {
			// pick the mode from the picked part
			if (pickedPart == xarrow) {
				pickedMode = planeMode ? TransformTool.Mode.MOVE_YZ : TransformTool.Mode.MOVE_X;
			} else if (pickedPart == yarrow) {
				pickedMode = planeMode ? TransformTool.Mode.MOVE_XZ : TransformTool.Mode.MOVE_Y;
			} else if (pickedPart == zarrow) {
				pickedMode = planeMode ? TransformTool.Mode.MOVE_XY : TransformTool.Mode.MOVE_Z;
			} else if (pickedPart == movePart.get(0)) {
				pickedMode = TransformTool.Mode.MOVE_VIEW;

			} else if (pickedPart == xcircle) {
				pickedMode = TransformTool.Mode.ROTATE_X;
			} else if (pickedPart == ycircle) {
				pickedMode = TransformTool.Mode.ROTATE_Y;
			} else if (pickedPart == zcircle) {
				pickedMode = TransformTool.Mode.ROTATE_Z;
			} else if (pickedPart == circle) {
				pickedMode = TransformTool.Mode.ROTATE_VIEW;

			} else if (pickedPart == xscale) {
				pickedMode = planeMode ? TransformTool.Mode.SCALE_YZ : TransformTool.Mode.SCALE_X;
			} else if (pickedPart == yscale) {
				pickedMode = planeMode ? TransformTool.Mode.SCALE_XZ : TransformTool.Mode.SCALE_Y;
			} else if (pickedPart == zscale) {
				pickedMode = planeMode ? TransformTool.Mode.SCALE_XY : TransformTool.Mode.SCALE_Z;
			} else if (pickedPart == scaleParts.get(0)) {
				pickedMode = TransformTool.Mode.SCALE_UNIFORM;
			}
		}

		// True exactly when pickedPart was set, even if no mode branch matched it.
		return pickedPart != null;
	}

	/**
	 * Each component sets the length of the matching axis scale arrow; updateVisibility calls this
	 * with (1,1,1) to put them back at their resting length.
	 */
	protected void setScaleLengths(Tuple3f lengths) {
		// modify data
		xscale.setLength(lengths.x);
		yscale.setLength(lengths.y);
		zscale.setLength(lengths.z);

	}

	/**
	 * During a transform, shows only the dragged handle within the group of the active mode; the
	 * other groups are left as they are, and plane and uniform scale modes change nothing here.
	 * Otherwise each group whose widget is visible gets all its handles back, with arrows left to
	 * showIfNotParallel against cameraViewPlat and the view-plane square and view circle following
	 * showGizmo.
	 */
	protected void updateVisibility(TransformTool.Mode mode, boolean activeTransform, Vec3 cameraViewPlat, boolean showGizmo) {
		if (activeTransform)
		{
			// active mode
			if (mode == TransformTool.Mode.ROTATE_X) {
				xcircle.setVisible(true);
				ycircle.setVisible(false);
				zcircle.setVisible(false);
				circle.setVisible(false);
			} else if (mode == TransformTool.Mode.ROTATE_Y) {
				xcircle.setVisible(false);
				ycircle.setVisible(true);
				zcircle.setVisible(false);
				circle.setVisible(false);
			} else if (mode == TransformTool.Mode.ROTATE_Z) {
				xcircle.setVisible(false);
				ycircle.setVisible(false);
				zcircle.setVisible(true);
				circle.setVisible(false);
			} else if (mode == TransformTool.Mode.MOVE_X
					|| mode == TransformTool.Mode.MOVE_YZ) {
				xarrow.setVisible(true);
				yarrow.setVisible(false);
				zarrow.setVisible(false);
				viewMoveObject.setVisible(false);
			} else if (mode == TransformTool.Mode.MOVE_Y
					|| mode == TransformTool.Mode.MOVE_XZ) {
				xarrow.setVisible(false);
				yarrow.setVisible(true);
				zarrow.setVisible(false);
				viewMoveObject.setVisible(false);
			} else if (mode == TransformTool.Mode.MOVE_Z
					|| mode == TransformTool.Mode.MOVE_XY) {
				xarrow.setVisible(false);
				yarrow.setVisible(false);
				zarrow.setVisible(true);
				viewMoveObject.setVisible(false);
			} else if (mode == TransformTool.Mode.MOVE_VIEW) {
				xarrow.setVisible(false);
				yarrow.setVisible(false);
				zarrow.setVisible(false);
				viewMoveObject.setVisible(true);
			} else if (mode == TransformTool.Mode.SCALE_X) {
				xscale.setVisible(true);
				yscale.setVisible(false);
				zscale.setVisible(false);
			} else if (mode == TransformTool.Mode.SCALE_Y) {
				xscale.setVisible(false);
				yscale.setVisible(true);
				zscale.setVisible(false);
			} else if (mode == TransformTool.Mode.SCALE_Z) {
				xscale.setVisible(false);
				yscale.setVisible(false);
				zscale.setVisible(true);
			}

		}
		else
		{
			// inactive mode
			if (rotateWidget.isVisible()) {
				xcircle.setVisible(true);
				ycircle.setVisible(true);
				zcircle.setVisible(true);
				circle.setVisible(showGizmo);
			}

			if (moveWidget.isVisible()) {
				xarrow.showIfNotParallel(cameraViewPlat);
				yarrow.showIfNotParallel(cameraViewPlat);
				zarrow.showIfNotParallel(cameraViewPlat);
				viewMoveObject.setVisible(showGizmo);
			}
			if (scaleWidget.isVisible()) {
				xscale.showIfNotParallel(cameraViewPlat);
				yscale.showIfNotParallel(cameraViewPlat);
				zscale.showIfNotParallel(cameraViewPlat);
				uniformScaleObject.setVisible(true);

				// Reset the scale arrow lengths while no transform is active
				setScaleLengths(new Vec3(1.0f,1.0f,1.0f));
			}
		}

	}
}
