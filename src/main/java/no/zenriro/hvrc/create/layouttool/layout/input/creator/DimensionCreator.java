package no.zenriro.hvrc.create.layouttool.layout.input.creator;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.layout.input.InputUtil;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.PickQuad;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapTool;
import no.zenriro.hvrc.create.util.parametric.neoparametric.DimensionObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class DimensionCreator implements Creator {
	private static final Logger log = Logger.getLogger(DimensionCreator.class.getName());

	// using array.. can create x points (2 points required)
	Vec3[] points = new Vec3[2];
	Selection firstSelection;


	boolean isInitializing = true;
	// A BG we can use for initialization
	BranchGroup rootBG = SGUtils.createBranchGroup();
	Shape3D rect = null;
	LineStripArray lineStripArray = null;
	DistanceVisualisation xDimension;
	DistanceVisualisation zDimension;
	// Helper class 
	PickQuad pickQuad;

	Mat4 worldTransform = null;
	Mat4 worldToLocalTransform = null;

	private SnapTool snapTool;
	// Registered points so far
	int registeredPoints = 0;

	boolean draggedLast = false;
	boolean pressedLast = false;

	// Input
	private DimensionCreator() {};
	public <T extends ParametricObject & DimensionObject> DimensionCreator(Class<T> poType, SnapTool snapTool) {
		super();
		// App
		this.poType = poType;		
		this.snapTool = snapTool;			

		initLineStrip();
	}

	private void initLineStrip() {
		// Five vertices make a closed outline; the last vertex repeats the first.
		lineStripArray = new LineStripArray(5, LineStripArray.COORDINATES, new int[]{5});
		lineStripArray.setCapability(LineStripArray.ALLOW_COORDINATE_WRITE);
		lineStripArray.setCoordinates(0, new Point3f[] 
				{
					new Point3f(0, 0,0),
					new Point3f(0, 0, 1),
					new Point3f(1, 0, 1),
					new Point3f(1,0, 0),
					new Point3f(0, 0, 0)
				});

		rect = new Shape3D(lineStripArray, new Appearance());
		rect.getAppearance().setLineAttributes(new LineAttributes(2, LineAttributes.PATTERN_SOLID, true));
		rect.getAppearance().setColoringAttributes(new ColoringAttributes(new Color3f(new Color(1f, 0f, 0f).getColorComponents(null)), ColoringAttributes.NICEST));
		rect.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		xDimension = new DistanceVisualisation(new DistanceResult(), rootBG);
		xDimension.setVisible(false);
		zDimension = new DistanceVisualisation(new DistanceResult(), rootBG);
		zDimension.setVisible(false);

		pickQuad = new PickQuad((float) 100, 1);
	}
	
	// Interface to implement

	@Override
	public void setCreationBG(BranchGroup bg) {
		bg.addChild(rootBG);
	}

	@Override
	public void edit(Selection selection, MouseEvent mouseEvent) {
		if (isInitializing && selection != null) {
			handleInit(selection, mouseEvent);
		}
	}

	private void handleInit(Selection selection, MouseEvent mouseEvent) {
		// After the first point, picks are projected onto the quad placed at the first point. This
		// keeps the second point on that first surface's plane.
		if (points[0] != null) {
			// Filter to project selected point onto quad if first point is selected
			selection = ObjectPicker.filterSelectionToNode(selection, pickQuad.getRoot());
		}
		
		if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
			log.log(Level.FINE, "Mouse pressed");
			// Register first point
			if (!pressedLast) {
				registerPoint(selection);
			}
		} 
		// Mouse is only pressed on registation of object point..
		else if (mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
			log.log(Level.FINE, "Mouse dragged");
			// Need to register first point if not registered for 
			// drag (mouse already pressed when we initialize)  
			if (points[0] == null) {
				registerPoint(selection);
			} else {
				draggedLast = true;
				
				snapPointToGrid(selection);

				drawInitializationRect(points[0], new Vec3(selection.pickedPoint));
			}
		} else if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
			log.log(Level.FINE, "Mouse moved");
			// If any point is registered, draw rect on move
			if (points[0] != null) {
				snapPointToGrid(selection);

				drawInitializationRect(points[0], new Vec3(selection.pickedPoint));
			}
		} else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
			log.log(Level.FINE, "Mouse released");
			// only register release if last was drag (we do similar thing for mouse click..)
			if (draggedLast) {
					registerPoint(selection);
					// TODO: Draw dimension here and allow direct editing
					// (must be above removal of resource..)
					drawInitializationRect(points[0], new Vec3(selection.pickedPoint));
			}
		}

		// These flags are set after handling, so during handling they describe the previous event.
		pressedLast = mouseEvent.getID() == MouseEvent.MOUSE_PRESSED;
		draggedLast = mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED;
	}


	private void snapPointToGrid(Selection selection) {
		// When a first pick exists, snapping always refers to its object, so both points snap
		// against the same object.
		if (snapTool.isSnapEnabled()) {
			selection.pickedPoint = new Vector3d(
				snapTool.snapPoint(new Vec3(selection.pickedPoint), new Vec3(selection.normal), firstSelection != null ? firstSelection.selectedObject : selection.selectedObject)
			);
		}
	}

	private void registerPoint(Selection selection) {		
		// Points beyond the second are ignored.
		if (registeredPoints < points.length) {
			snapPointToGrid(selection);
			points[registeredPoints] = new Vec3(selection.pickedPoint);
			if (registeredPoints == 0) {
				// store first selection
				firstSelection = selection;
				// create matrices for local/world conversion
				worldTransform = InputUtil.getTransform(new Vec3(firstSelection.pickedPoint), new Vec3(firstSelection.normal), InputUtil.WORLD_UP);
				// The frame is built from the first pick's point and normal. The first point
				// becomes the local origin, and later points are stored relative to it in that
				// frame.
				worldToLocalTransform = new Mat4(worldTransform).invert_();
				
				// Index 0 should be first point.. by definition..
				points[registeredPoints].set(0, 0, 0);

				pickQuad.setTransform(worldTransform);
				rootBG.addChild(pickQuad.getRoot());
			} else {
				worldToLocalTransform.transformAsPoint(points[registeredPoints]);
			}

			log.log(Level.FINE, "Register point (idx = {0}), local = {1}, world = {2}", new Object[]{registeredPoints, points[registeredPoints], selection.pickedPoint});
			registeredPoints ++;
			// done?
			if (registeredPoints >= points.length) {
				log.log(Level.FINE, "Finished initial point registration");
				isInitializing = false;
			}
		}

	}


	private void drawInitializationRect(Vec3 p0, Vec3 p1) {
		// set points
		// TODO: Set points based on level.. y is up/down in local but 0 is up/down in global..
		Vec3 local = new Vec3(p1);
		// This is null only before the first point is registered. Until then the point is used
		// without conversion.
		if (worldToLocalTransform != null) {
					worldToLocalTransform.transformAsPoint(local);
		}
		
		lineStripArray.setCoordinates(0, new Point3f[] 
		{
			new Point3f(p0.toFloats()),
			new Point3f(p0.x, local.y, local.z),
			new Point3f(local.x, local.y, local.z),
			new Point3f(local.x, p0.y, p0.z),
			new Point3f(p0.toFloats())
		});

		// The rectangle and the dimension labels are attached and shown once, on the first draw.
		if (!rect.isLive()) {
			rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{SGUtils.createTransformGroup(worldTransform, new Node[]{rect})}));
			xDimension.setTransform(worldTransform);
			zDimension.setTransform(worldTransform);
			xDimension.setVisible(true);
			zDimension.setVisible(true);
		}

		// set feedback params
		xDimension.setLocation(new Vec3[]{p0, new Vec3(p0.x, p0.y, local.z)});
		zDimension.setLocation(new Vec3[]{new Vec3(p0.x, local.y, local.z), new Vec3(local.x, local.y, local.z)});

	}


	@Override
	public boolean finishCreation() {
		boolean ok = false;
		// With no points this does nothing. With only the first point it removes the feedback and
		// returns false.
		if (isCreating()) {
			// done.. handle finished creation
			if (!isInitializing) {
				// Mark ok
				ok = true;
				// nothing else to do
			} else {
				// still initializing
				// abort
				rootBG.detach();	
			}
		}

		return ok;
	}

	@Override
	public boolean isFinished() {
		// Each call builds a new instance and detaches the feedback group.
		return getParametricObject() != null;
	}

	private Class<? extends ParametricObject> poType;
	@Override
	public ParametricObject getParametricObject() {
// Could instead of storing points, store dimension of world..
		ParametricObject po = null;
		// This returns null until both points are registered.
		if (!isInitializing) {
			// Create new instance of object sent in	
			try {
				ParametricObject created = poType.getDeclaredConstructor().newInstance();
				// `points[1]` is the local offset from the first point. Taking absolute values
				// makes the result independent of drag direction.
				final Vec3 dim = new Vec3(points[1]).absolute_();
				// The height is 1.25 times the smaller footprint side, capped at 1. Example:
				// x=0.4, z=2 gives 0.5; x=2, z=3 gives 1.
				dim.y = Math.min(Math.min(dim.x, dim.z) * 1.25f, 1f);
				((DimensionObject) created).setDimension(dim);
				po = created;
	
				rootBG.detach();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return po;
	}

	@Override
	public Selection getSelection() {
		// This overwrites the first pick's point with the world position of the rectangle's centre
		// on every call. It is only meaningful once both points exist.
		firstSelection.pickedPoint.set( worldTransform.transformAsPoint(getOffsetFromCenter()) );
		return firstSelection;
	}
	
	// Some extra methods
	/**
	 * @return If the creator is currently creating. Not the same as !isFinished().<br>
	 * isFinished() returns true only if an object can be created
	 */
	public boolean isCreating() {
		// If at least 1 point is registered
		return registeredPoints > 0;
	}

	private Vec3 getOffsetFromCenter() {
		Vec3 v = new Vec3(points[1]);
		// Y is dropped, so the centre stays on the picked surface. Example: an offset of (2, 0.3,
		// 4) gives (1, 0, 2).
		v.scale(.5f, 0, .5f);
		return v;
	}

}
