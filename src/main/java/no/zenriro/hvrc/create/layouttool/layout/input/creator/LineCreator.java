/*
 * Builds a polyline parametric object from successive left-button presses in the scene. The first
 * accepted press fixes a creation plane and a world transform at the picked point and creates the
 * scene object through AddToSceneFactory. Each later press is projected and snapped if snapping is
 * on, made relative to the first point, turned into local axes and appended to the object's
 * points, and the controller is told of the change. A double-click or finishCreation ends input;
 * only then do getTransformObject and getParametricObject return the built object.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.creator;

import java.awt.event.MouseEvent;
import java.util.Collections;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.InputUtil;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapTool;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetLineParams;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetPoints;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Tuple3f;

public class LineCreator implements Creator {
	
	/**
	 * Distance in local units below which a new point counts as the previous one; a point 0.002
	 * from the last is dropped.
	 */
	public final static float DIST_TO_SAME_POINT = 0.0025f;		// Experimental
	/**
	 * Applied only when the created object implements SetLineParams; it is a mutable static, so a
	 * change affects every later creator.
	 */
	public static float LINE_WIDTH = 1.f / 256;						// Experimental
	


	// Input
	
	private SnapTool snapTool;
	private SceneController sceneController;
	
	private Selection firstSelection;
	private Plane plane;
	private Mat4 worldToLocal = new Mat4();
	private Mat4 worldTransform = new Mat4();

	/**
	 * While true, edit accepts presses and the object is withheld from getTransformObject and
	 * getParametricObject.
	 */
	private boolean isInitializing = true;
	/**
	 * Stored after every event so that a press straight after another press adds no point.
	 */
	private boolean pressedLast = false;

	private TransformObject transformObject;
	private SetPoints setPoints;
	
	// Input
	private LineCreator() { };
	
	public <T extends ParametricObject & SetPoints> LineCreator(
			Class<T> poType, SnapTool snapTool, SceneController sceneController) {
		super();
		// App
		this.poType = poType;
		this.snapTool = snapTool;
		this.sceneController = sceneController;
	}
	
	@Override
	public void setCreationBG(BranchGroup creationBG) {
		// not used
	}

	@Override
	public void edit(Selection selection, MouseEvent mouseEvent) {
		if (isInitializing && selection != null) {
			handleInit(selection, mouseEvent);
		}
	}

	private void handleInit(Selection selection, MouseEvent mouseEvent) {
		if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && mouseEvent.getButton() == MouseEvent.BUTTON1) {
			// A second click of a double-click ends input instead of adding a point, but only once
			// at least one point exists.
			if (mouseEvent.getClickCount() >= 2 && isCreating()) {
				// If user doubleclick on ground: Finished this input
				isInitializing = false;
			} else if (!pressedLast) {
				// Otherwise add a new point
				registerPoint(selection);
			}
		}
		pressedLast = mouseEvent.getID() == MouseEvent.MOUSE_PRESSED;
	}

	@Override
	public boolean isFinished() {
		return getParametricObject() != null;
	}

	@Override
	public TransformObject getTransformObject() {
		return isInitializing ? null : transformObject;
	}

	private void registerPoint(Selection selection) {
		// Only do first point if parent not set.. allows for multiple entries of plane.. Ignore if not on same parent
		if (!isObjectOk() || setPoints.getPoints().length == 0) {
			this.firstSelection = selection;

			// First point.. create and init plane
			Vec3 p0 = new Vec3(firstSelection.pickedPoint);
			Vec3 normal = new Vec3(firstSelection.normal);
			plane = new Plane(p0, normal);

			// Offset plane slightly along its normal
			plane.transform(new Mat4().setTranslation_(new Vec3(normal).scale_(0.001f))); 

			// Create temp world transform ..
			Mat4 worldTransform = InputUtil.getTransform(new Vec3(0, 0, 0), normal, InputUtil.WORLD_UP);
			// Full transform is translation to the first point followed by the rotation built from
			// the surface normal.
			this.worldTransform = new Mat4().setTranslation_(p0);
			this.worldTransform.mul(worldTransform);
			// Inverts only the rotation, because picked points have the first point subtracted
			// before they go through this matrix.
			this.worldToLocal = worldTransform.invert_();


			// Create parametric object
			if (!isObjectOk()) {
				createObject();
			}
		} else if (snapTool.isSnapEnabled() && selection.selectedObject != this.firstSelection.selectedObject) {
			// Ignore if not on same parent
			return;
		}

		// Register add arg to points
		Vec3 pp = new Vec3(selection.pickedPoint); 
		if (snapTool.isSnapEnabled()) {			
			pp.set(snapPointToGrid(selection));
		}
		// Makes the first point the local origin; a first pick at (2,0,3) and a next at (3,0,3)
		// give (1,0,0) before rotation.
		pp.sub(this.firstSelection.pickedPoint);

		// transform
		this.worldToLocal.transformAsPoint(pp);		
		
		if (!isTooCloseToPreviousPoint(pp)) {
			setPoints.setPoints(ArrayUtils.concat(setPoints.getPoints(), new Vec3[]{pp}));
			// Each accepted point is reported as an edit of the scene object.
			sceneController.setChangedObjects(Collections.singletonList(transformObject),
					LayoutToolI18N.getString("Edit"));
		}
	}

	
	private boolean isObjectOk() {
		return transformObject != null && transformObject.hasComponent(ParametricObjectComponent.class);
	}

	/**
	 * The new object is parented to the object under the first pick.
	 */
	void createObject() {
		ParametricObject po = getPO();
		setPoints = (SetPoints) po;
		// this po is used once creation has finished
		// TODO: Use parameters from setPoints and just add the TransformObject during each set point..
		transformObject = AddToSceneFactory.createParametricObject(firstSelection.selectedObject, po, worldTransform);
	}

	private Class<? extends ParametricObject> poType;

	private ParametricObject getPO() {
		// Create new instance of object sent in
		ParametricObject po = null;
		try {
			// Requires a public or accessible no-argument constructor; any failure is printed and
			// null returned.
			ParametricObject created = poType.getDeclaredConstructor().newInstance();
			if (created instanceof SetLineParams) {
				((SetLineParams)created).setWidth(LINE_WIDTH);
			}
			po = created;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return po;
	}

	private Vec3 snapPointToGrid(Selection selection) {
		// Project onto the creation plane before snapping
		Tuple3f projected = plane.projectPoint(new Vec3(selection.pickedPoint));
		// Snaps relative to the object of the first pick, using the plane normal rather than the
		// picked normal.
		return snapTool.snapPoint(new Vec3(projected), plane.normal, firstSelection.selectedObject);
	}

	boolean isTooCloseToPreviousPoint(Vec3 point) {
		Vec3[] points = setPoints.getPoints();
		// Only the last point is compared, so returning to an earlier point is still accepted.
		return points.length > 0 && point.distance(points[points.length - 1]) <= DIST_TO_SAME_POINT;
	}

	@Override
	public ParametricObject getParametricObject() {
		ParametricObject po = null;
		if (!isInitializing) {
			po = transformObject.getComponent(ParametricObjectComponent.class).getParametricObject();
		}
		return po;
	}

	@Override
	public Selection getSelection() {
		return firstSelection;
	}

	@Override
	public boolean finishCreation() {
		boolean ok = false;
		// A line needs at least 2 points unless input was already finished
		if (isCreating() && (!isInitializing || setPoints.getPoints().length >= 2)) {
			isInitializing = false;
			ok = true;
		}
		return ok;
	}

	private boolean isCreating() {
		return setPoints != null && setPoints.getPoints().length > 0;
	}

}
