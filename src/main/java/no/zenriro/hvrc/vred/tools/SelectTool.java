package no.zenriro.hvrc.vred.tools;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.J3DHud;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.PickSettings;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/** Handles rubberband (drag select), single click select and ctrl-click select (multiselect).
 *  <p>
 *  Places a "window" quad in the Hud group to draw the rubberband, then selects all
 *  shapes inside the rectangular frustum bounded by the rubberband.
 */
public class SelectTool extends DefaultPropertyOwner {
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	
	/** Radius around the press point where we forget about the released point when determining if a drag area is defined. */
	private final int CLICK_MARGIN = 5;
	
	/** Editor. */
	private final Editor editor;

	/** Multi or single select. */
	private final Selection.Type selectionType;
	
	/** Keep track of when we are dragging the rubberband. */
	protected boolean isDragging = false;

	/********** Values for current drag operation. ***********/
	/** The start point of the drag. */
	protected Point dragStart = new Point();
	/** True if mouse was pressed while this Tool was active. */
	private boolean pressed = false;

	/** The orthogonal view used to draw and select inside the "fake ortho" rectangular frustum. */
	private final J3DHud hud;
	
	/** The quad drawn over the rectangular frustum, for showing the rubberband. */
	private QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES);
	
	/** The quad itself is the widget whos visibility we will control. */
	private Widget3D widget;
	
	/********** Values viewer on selection press. ***********/
	/** The copy of the selection being modified on press, and applied to the selection
	 *  when the drag is done. */
	private Selection pressSelection;
	
	
	/** Create a new select tool. */
	public SelectTool(final Editor editor, final Selection.Type selectionType) {
		this.editor = editor;
		this.selectionType = selectionType;
		final TransformGroup navigationTG = editor.getTrainingViewer().getNavigationTG();
		hud = new J3DHud(editor.getTrainingViewer().getView(), navigationTG);
		initWidget();
	}

	/** Create the widget - a transparent quad at depth 0. */
	private void initWidget() {
		final Group yDownScreenGroup = hud.getYDownScreenGroup();
		
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		// Without the depth test the outline draws over scene geometry.
		renderingAttributes.setDepthBufferEnable(false);
		
		PolygonAttributes shp_pa;
		shp_pa = new PolygonAttributes();
		// Dragging up or left reverses the quad's winding, so culling is off to keep the outline
		// drawn either way.
		shp_pa.setCullFace(PolygonAttributes.CULL_NONE);
		shp_pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);

		Appearance app = new Appearance();
		app.setPolygonAttributes(shp_pa);
		app.setTransparencyAttributes
			       (new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f, 5, 0));
		app.setRenderingAttributes(renderingAttributes);
		
		
		// Placeholder corners, replaced on the first drag before the widget is shown.
		float[] coords = new float[] {
				-100, -100, 0,
				200, -100, 0,
				200, 200, 0,
				-100, 200, 0
		};
		
		// This capability lets the coordinates change after the quad is attached to the hud.
		quad.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
		quad.setCoordinates(0, coords);
		
		SortableShape shape = new SortableShape(quad, app, 75);
		widget = new Widget3D(shape);
		widget.setVisible(false);
		yDownScreenGroup.addChild(widget);
	}

	// TODO: Allow for multiple selection by holding down the ctrl key.
	public void selectClosestObjectAt(final Point p) {
		final Selection sel = editor.getSelection();
		Selection newSel = getClosestObjectAt(p);
		sel.setSelection(newSel);
	}

	public Selection getClosestObjectAt(final Point p) {
		// A pick that hits nothing yields an empty selection, so a click on empty space clears the
		// selection.
		final SimulationComponent comp = editor.getTrainingViewer().pick(p.x, p.y).simulationComponent;

		final Selection selection = new Selection(selectionType);
		if (comp != null) {
			selection.add(comp);
		}
		return selection;
	}

	public boolean handleMouseEvent(MouseEvent e) {
		
		// A disabled tool leaves every event unhandled.
		if(!enabled.get()) {
			return false;
		}
		
		final boolean LMB = (e.getButton() == MouseEvent.BUTTON1);
		final boolean pressed = LMB && e.getID() == MouseEvent.MOUSE_PRESSED;
		final boolean dragged = e.getID() == MouseEvent.MOUSE_DRAGGED;
		final boolean released = e.getID() == MouseEvent.MOUSE_RELEASED;
		
		final int button = e.getButton();
		
		boolean handled = false;
		
		if (pressed) {
			this.pressed = true;
			// Only multi-select tools start a rubberband. In single mode the press alone sets the
			// selection.
			isDragging = selectionType == Selection.Type.MULTI;
			dragStart = e.getPoint();
			// The copy is taken before handleSelectOnClick changes the editor selection. A
			// rectangle released outside the margin is therefore applied to the selection as it
			// stood at press, and it overrides the click result.
			pressSelection = new Selection(editor.getSelection());
			
			handled = true;
			handleSelectOnClick(e);
			
		} else if (dragged && isDragging) {
			final Point pt = e.getPoint();
			// Corners run press point, current x on the press row, current point, then press x on
			// the current row. They are mouse pixels placed in the y-down screen group.
			float[] points = {
					dragStart.x, dragStart.y, 0, 
					pt.x, dragStart.y, 0, 
					pt.x, pt.y, 0, 
					dragStart.x, pt.y, 0
			};
			quad.setCoordinates(0, points);
			widget.setVisible(true);
			
			handled = true;
			
		} else if (LMB && released) {
			
			if (isDragging) {
				
				handled = true;
				isDragging = false;
				widget.setVisible(false);
				
				// A release within 5 pixels of the press on both axes counts as a click, and the
				// selection made on press stays. Press (10,10) with release (14,13) is a click;
				// release (15,10) is a rectangle.
				if (!isWithinMargin(dragStart, e.getPoint())) {
					boolean ctrlDown = (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
					final List<SimulationObject> removed = getObjectsInRectangle(dragStart, e.getPoint());
					if (ctrlDown) {
						// Holding the menu shortcut key (Ctrl, or Command on macOS) toggles each
						// object in the rectangle against the press selection. Without it, the
						// rectangle replaces the selection.
						pressSelection.invertAll(removed);
					} else {
						pressSelection.clear();
						pressSelection.addAll(removed);
					}
					editor.getSelection().setSelection(pressSelection);
				}
				
			} else if (!this.pressed) {
				handled = true;
				editor.getSelection().setSelection(getClosestObjectAt(e.getPoint()));
			}
			this.pressed = false;
		}
		return handled;
	}

	private boolean isCtrlDown(MouseEvent e) {
		boolean ctrlDown = (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
		return ctrlDown;
	}

	public void handleSelectOnClick(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		final Selection selection = getClosestObjectAt(e.getPoint());
		if (isCtrlDown(e)) {
			editor.getSelection().invertAll(selection.getAll());
		} else {
			editor.getSelection().setSelection(selection);
		}
	}
	
	/** Get all objects that are within the rectangle, given as two points. */
	List<SimulationObject> getObjectsInRectangle(final Point p1, final Point p2) {
		// Direct callers also get an empty list for a rectangle too small to tell apart from a
		// click.
		if (isWithinMargin(p1, p2)) {
			return new ArrayList<SimulationObject>();
		}
				
		final TrainingViewer trainingViewer = editor.getTrainingViewer();
		final View view = trainingViewer.getView();
		
		// Sorting the corners makes the result the same for any drag direction. With pixel y
		// growing downward, "bottom" holds the smaller y.
		double left = Math.min(p1.x, p2.x);
		double right = Math.max(p1.x, p2.x);
		double bottom = Math.min(p1.y, p2.y);
		double top = Math.max(p1.y, p2.y);
		int vpWidth = view.getCanvas3D(0).getWidth();
		int vpHeight = view.getCanvas3D(0).getHeight();
		if (vpWidth <= 0 && vpHeight <= 0) {
			return new ArrayList<SimulationObject>();
		}
		
		Vec3 leftTop = hud.getViewPlatformPos((int)left, (int)bottom);
		Vec3 rightBottom = hud.getViewPlatformPos((int)right, (int)top);
		
		// Each side plane passes through the eye at the origin. For leftTop (x,y,z),
		// (-z,0,x)·(x,y,z) is 0, so the left plane contains that corner's ray and the vertical
		// axis.
		Vector3d leftNormal = new Vector3d(-leftTop.z, 0, leftTop.x);
		Vector3d rightNormal = new Vector3d(leftTop.z, 0, -rightBottom.x);
		Vector3d topNormal = new Vector3d(0, leftTop.z, -leftTop.y);
		Vector3d bottomNormal = new Vector3d(0, -leftTop.z, rightBottom.y);
		Vector3d frontNormal = new Vector3d(0, 0, -1);
		Vector3d backNormal = new Vector3d(0, 0, 1);
		
		// With parallel projection the side planes run along the view direction, so their normals
		// drop the z part.
		if (hud.getView().getProjectionPolicy() == View.PARALLEL_PROJECTION) {
			leftNormal.z = 0;
			rightNormal.z = 0;
			topNormal.z = 0;
			bottomNormal.z = 0;
		}
		
		// Normalizing comes after the z parts are zeroed, so the normals have unit length in both
		// projections.
		leftNormal.normalize();
		rightNormal.normalize();
		topNormal.normalize();
		bottomNormal.normalize();
		

		Mat4 mat4 = SGUtils.getWorldTransform(trainingViewer.getViewingPlatform());
		Point3d leftTopPoint = new Point3d(leftTop);
		Point3d rightBottomPoint = new Point3d(rightBottom);
		// TODO: This assumes that origo is at eye.
		Point3d frontPoint = new Point3d(0, 0, -hud.getView().getFrontClipDistance());
		Point3d backPoint = new Point3d(0, 0, -hud.getView().getBackClipDistance());
		
		Point3d eyePoint = new Point3d(0, 0, 0);
		mat4.transform(eyePoint);
		mat4.transform(leftTopPoint);
		mat4.transform(rightBottomPoint);
		mat4.transform(frontPoint);
		mat4.transform(backPoint);
		
		mat4.transform(leftNormal);
		mat4.transform(rightNormal);
		mat4.transform(topNormal);
		mat4.transform(bottomNormal);
		mat4.transform(frontNormal);
		mat4.transform(backNormal);
		
		Plane pLeft = new Plane(leftTopPoint, leftNormal);
		Plane pRight = new Plane(rightBottomPoint, rightNormal);
		Plane pTop = new Plane(leftTopPoint, topNormal);
		Plane pBottom = new Plane(rightBottomPoint, bottomNormal);
		Plane pFront = new Plane(frontPoint, frontNormal);
		Plane pBack = new Plane(backPoint, backNormal);
		
		Plane[] planes = new Plane[] {pLeft, pRight, pTop, pBottom, pFront, pBack};
		
		// Flip the plane normals.
		for (Plane p : planes) {
			p.normal.scale(-1);
		}

		List<SimulationObject> selectedObjects = new ArrayList<SimulationObject>();
		for (SimulationObject s : editor.getWorld().getAllSimulationObjects()) {
			// Only objects shown in the transform tree are candidates. Any geometry inside the
			// volume, partial or whole, selects the object.
			if (s.getTransform().showInTransformTree() && isSelected(planes, extract(s))) {
				selectedObjects.add(s);
			}
		}
		
		return selectGroups(selectedObjects);
	}

	/** If groupOnSelect is true for a parent, never add the object to the list of objects in rectangle, 
	 *  add the root transform of the group instead. */
	private List<SimulationObject> selectGroups(List<SimulationObject> selectedObjects) {
		// The linked set drops duplicates when several members map to one group root, and it keeps
		// first-found order.
		LinkedHashSet<SimulationObject> selectedGroups = new LinkedHashSet<SimulationObject>();
		for (SimulationObject object : selectedObjects) {
			SimulationObject groupRoot = object;
			SimulationObject parent = object.getParent();
			// The walk continues to the root, so the outermost ancestor with grouping enabled
			// wins.
			while (parent != null) {
				PickSettings pickSettings = parent.getComponent(PickSettings.class);
				if (pickSettings != null && pickSettings.group.get()) {
					groupRoot = parent;
				}
				parent = parent.getParent();
			}
			selectedGroups.add(groupRoot);
		}
		return new ArrayList<SimulationObject>(selectedGroups);
	}

	/** Return {@code true} if the two points are close enough to each other
	 *  so they should not be used as opposite corners of a rectangle. */
	private boolean isWithinMargin(final Point p1, final Point p2) {
		return Math.abs(p1.x - p2.x) < CLICK_MARGIN && Math.abs(p1.y - p2.y) < CLICK_MARGIN;
	}

	private GeometryExtractor extract(SimulationObject s) {
		Group cp = s.getTransform().getContentParent();
		SGUtils.NodeFilter nf = new SGUtils.NodeFilter(false, false);
		return GeometryExtractor.extractPathsInLocalSpace(SGUtils.getPathsToType(cp, Shape3D.class, nf), new Transform3D());
	}
	
	private boolean isSelected(Plane[] planes, GeometryExtractor geometryExtractor) {
		
		// TODO: Reuse a single ConvexVolume for all extractions by setting plane values from
		// 		 an array of planes.
		
		ConvexVolume cv = new ConvexVolume();
		cv.planes.addAll(Arrays.asList(planes));
		
		ConvexVolume.IntersectionType isect = cv.intersects(geometryExtractor.getCoords(), geometryExtractor.getIndices());
		return isect != ConvexVolume.IntersectionType.NONE;
	}
	
	/** Reset the drag state and the press selection. */
	public void clear() {
		if (pressSelection != null) {
			pressSelection.clear();
		}
		isDragging = false;
		pressed = false;
	}
}
