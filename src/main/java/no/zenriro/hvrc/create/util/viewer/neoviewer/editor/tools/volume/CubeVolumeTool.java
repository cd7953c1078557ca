/*
 * Lets the user draw a box-shaped volume in a Java 3D scene with the mouse, then edit it. While
 * initializing, registerPoint stores an anchor, and each drag stretches a red outline rectangle to
 * the picked point. A drag-end call, in which all three arguments are null, then builds the box
 * through create. After that, drags are routed by the picked node: four sphere handles reshape the
 * box, the box body moves the whole tool, and a rotate drag turns it about the vertical axis.
 * Handle positions are kept in root's local space, linked by connection rules, and read back to
 * size and place the VolumeVisualisation.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.volume;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.create.util.viewer.calc.RectangularVolume;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ToolInputListener;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.VolumeVisualisation;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class CubeVolumeTool implements ToolInputListener.MouseTool {
	/**
	 * A handle sphere that is red and 40% transparent. The outer sphereTG holds its position and
	 * the inner scaleTG holds its size, so resizing a handle never shifts where it sits. The
	 * constructor attaches the handle to root at once.
	 */
	private class DraggablePoint {
		Sphere sphere;
		TransformGroup sphereTG, scaleTG;
		RenderingAttributes renderingAttributes;
		
		public DraggablePoint(Vector3f position) {
			this.sphere = new Sphere(0.15f, Primitive.ENABLE_APPEARANCE_MODIFY, 16, new SolidTransparent());
			sphere.getAppearance().getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			sphere.getAppearance().getColoringAttributes().setColor(new Color3f(new Color(1f, 0f, 0f).getColorComponents(null)));
			sphere.getAppearance().getTransparencyAttributes().setTransparency(0.4f); 

			renderingAttributes = new RenderingAttributes();			
			// The read and write capabilities let visibility change after the sphere is live in
			// the scene graph.
			renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
			renderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
			sphere.getAppearance().setRenderingAttributes(renderingAttributes);
			
			scaleTG = SGUtils.createTransformGroup(new Mat4(), sphere);
			sphereTG = SGUtils.createTransformGroup(new Mat4().setTranslation_(position), scaleTG);
			
			root.addContent(SGUtils.wrapInBrancGroup(sphereTG));
		}
		
		public void setVisible(boolean visible) {
			// The attribute is written only when the value actually changes.
			if(renderingAttributes.getVisible() != visible) {
				renderingAttributes.setVisible(visible);
			}
		}
	}
	
	/**
	 * Links two handles; each component of axis that is 1 names a coordinate copied from the moved
	 * handle to the other one.
	 */
	private static class DraggablePointConnection {
		final DraggablePoint p1;
		final DraggablePoint p2;
		final Vec3 axis;
		
		public DraggablePointConnection(DraggablePoint p1, DraggablePoint p2, Vec3 axis) {
			this.p1 = p1;
			this.p2 = p2;
			this.axis = axis;
		}
		
	}
	
	VolumeVisualisation volumeVisualisation;
	ArrayList<DraggablePoint> draggablePoints = new ArrayList<DraggablePoint>();
	/**
	 * Maps a pickable node (a handle sphere or a shape of the volume) to the object that owns it;
	 * draggedObject dispatches through this map.
	 */
	HashMap<Node, Object> nodeTransformGroupHashMap = new HashMap<Node, Object>();
	List<DraggablePointConnection> draggablePointConnections = new ArrayList<DraggablePointConnection>();
	/**
	 * Stays true until create has built the box; while true, drags only stretch the outline
	 * rectangle.
	 */
	boolean initialize = true;
	int initializedPoints = 0;
	int initLimit = 2;
	
	public String description = "";
	
	Vec3[] initialPoints = new Vec3[]{null, null};
	
	public Widget3D root;
	private Point startMousePos;
	private LineStripArray lineStripArray = null;
	private Shape3D rect = null;
	/**
	 * Raises the placed volume 0.005 units in y.
	 */
	private final Vec3 yOffset = new Vec3(0, 0.005f, 0);
	/**
	 * Smallest allowed edge length, used both as a fallback size and as the minimum gap in the
	 * dimension checks.
	 */
	private final static float minSize = 0.01f;
	/**
	 * The negated x/z grab point of a body drag; it is null until the first event of the drag and
	 * is cleared when the drag ends.
	 */
	private Vec3 pickOffset = null;
	
	Color3f selectedLineColor = new Color3f(new Color(25f/255f,49f/255f,98f/255f).getColorComponents(null));
	Color3f selectedFillColor = new Color3f(new Color(0.5f,0.5f,0.5f).getColorComponents(null));
	
	public CubeVolumeTool(BranchGroup root) {
		this.root = new Widget3D(null);
		root.addChild(this.root);
		// Starts as a unit box; updateVolumeVis later sets its real location and scale.
		volumeVisualisation = new VolumeVisualisation(RectangularVolume.create(new Vec3(1,1,1)), SGUtils.createBranchGroup());
		// The handle list is still empty here, so only the volume's colors are set.
		setHighlighted(false);
		
		initLineStrip();
	}

	private void initLineStrip() {
		// create the base structure for the line array
		lineStripArray = new LineStripArray(5, 
				GeometryArray.COORDINATES, new int[]{5});
		// Coordinate writes must be allowed because the strip is edited after it goes live.
		lineStripArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		lineStripArray. setCoordinates(0, new Point3f[] {
				new Point3f(0.0f, 0.0f, 0.0f),
				new Point3f(0.0f, 0.0f, 1.0f),
				new Point3f(1.0f, 0.0f, 1.0f),
				new Point3f(1.0f, 0.0f, 0.0f),
				new Point3f(0.0f, 0.0f, 0.0f)
		});

		// create the shape of the rect.
		rect = new Shape3D(lineStripArray, new Appearance());
		// Line width 5, solid, antialiased.
		rect.getAppearance().setLineAttributes(new LineAttributes(5f, LineAttributes.PATTERN_SOLID, true));
		rect.getAppearance().setColoringAttributes(new ColoringAttributes(new Color3f(new Color(1,0,0).getColorComponents(null)), ColoringAttributes.NICEST));
		rect.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	}
	
	@Override
	public boolean isInitializing() {
		return initialize;
	}
	
	@Override
	public void registerPoint(Vec3 p) {
		// Points beyond initLimit (2) are ignored. Slot 0 is the anchor, and drawInitialRect keeps
		// overwriting slot 1.
		if(initializedPoints >= initLimit) return;
		initialPoints[initializedPoints] = p;
		initializedPoints++;
	}
	
	@Override
	public Node[] getNodeIgnoreList() {
		return new Node[]{root};
	}
	
	@Override
	public void setHighlighted(boolean highlighted) {
		volumeVisualisation.setColor(highlighted ? selectedFillColor:MeasurementTool.TOOL_FILL_COLOR);
		volumeVisualisation.setLineColor(highlighted ? selectedLineColor:MeasurementTool.TOOL_LINE_COLOR);
		for(DraggablePoint dp:draggablePoints) {
			dp.sphere.getAppearance().getColoringAttributes().setColor(highlighted ? selectedLineColor:MeasurementTool.TOOL_LINE_COLOR);
		}
	}
	
	@Override
	public void draggedObject(final Node node, final MouseEvent evt, final Pick pick, final boolean rotateWorld) {
		// All-null arguments signal the end of a drag. The box is built if both corners exist,
		// otherwise the pivot is re-centered. The drag state is then reset so the next drag starts
		// fresh.
		if(node == null && evt == null && pick == null) {
			if(initialize == true) {
				// the volume is only created once a rect has been drawn
				if(initialPoints[0] != null && initialPoints[1] != null) {
					create();
					initialize = false;
				}
			}else{
				updateRootToCenter();
			}
			
			startMousePos = null;
			pickOffset = null;
			return;
		}
		
		if(initialize == true) {
			drawInitialRect(pick);
			return;
		}
		
		if(rotateWorld) {
			int mouseX = evt != null ? evt.getX():0;
			int mouseY = evt != null ? evt.getY():0;
			if(startMousePos != null) {
				// A rotation of 100 pixels horizontally equals a full turn; for example, 25 px
				// gives 90 degrees about y. The first event only records the mouse position.
				double heading = (mouseX-startMousePos.x)/100.0*Math.PI*2;
				root.setTransform(root.getTransform().rotateEuler(new Vec3(0, -heading, 0)));
			}
			
			startMousePos = new Point(mouseX, mouseY);
			return;
		}
		
		// Primitive is checked first so that clicks on a Sphere resolve to its handle; other hits
		// fall back to the enclosing Shape3D of the volume.
		Node parent = SGUtils.getFirstParent(node, null, Primitive.class);
		if(parent == null)
			parent = SGUtils.getFirstParent(node, null, Shape3D.class);
			
		if(!pick.foundIntersection() && !nodeTransformGroupHashMap.containsKey(parent)) {
			return;
		}

		// A hit node that is not in the map gives null, and the drag is then ignored.
		Object item = nodeTransformGroupHashMap.get(parent);
		if(item instanceof DraggablePoint) {
			pointDragged(evt, pick, (DraggablePoint)item);
		}else if(item instanceof VolumeVisualisation) {
			volumeDragged(pick);
			return;
		}
	}

	/**
	 * Turns the two drawn corners into four handles in root-local space: point 0 at the origin,
	 * point 1 at +x (width), point 2 at -z (depth) and point 3 at height 1.
	 */
	private void create() {
		root.removeAllContent();
		Mat4 tomf = SGUtils.getWorldTransform(root.getTransformGroup()).invert_();
		
		Vec3 p1 = tomf.transformAsPoint(new Vec3(initialPoints[0]));
		Vec3 p2 = tomf.transformAsPoint(new Vec3(initialPoints[1]));
		// After sorting, p1 holds the minimum of each component and p2 the maximum.
		checkPoints(p1, p2);
		// p3 differs from p1 only in z, so it is the corner (minX, minY, maxZ) that becomes root's
		// origin, and dz is simply the z extent.
		Vec3 p3 = new Vec3(p1);
		p3.z = p2.z;
		// The x distance is measured with y and z zeroed. For corners (1,0,2) and (4,0,5), dx = 3
		// and dz = 3.
		float dx = (new Vec3(p1)).scale(1,0,0).distance((new Vec3(p2)).scale(1,0,0));
		
		if(dx <= 0)
			dx = minSize;
		
		float dz = p1.distance(p3);
		if(dz <= 0)
			dz = minSize;

		// Converts p3 back to world space so that it can become root's translation.
		tomf.invert_().transformAsPoint(p3);
		draggablePoints.add(new DraggablePoint(new Vec3(0,0,0)));
		draggablePoints.add(new DraggablePoint(new Vec3(dx,0,0)));
		draggablePoints.add(new DraggablePoint(new Vec3(0,0,-dz)));
		draggablePoints.add(new DraggablePoint(new Vec3(0,1,0)));
		// Width handle 1 shares y and z with point 0, depth handle 2 shares x and y, and height
		// handle 3 shares x and z.
		draggablePointConnections.add(new DraggablePointConnection(draggablePoints.get(0), draggablePoints.get(1), new Vec3(0, 1, 1)));
		draggablePointConnections.add(new DraggablePointConnection(draggablePoints.get(0), draggablePoints.get(2), new Vec3(1, 1, 0)));
		draggablePointConnections.add(new DraggablePointConnection(draggablePoints.get(0), draggablePoints.get(3), new Vec3(1, 0, 1)));
		
		
		volumeVisualisation.getBranchGroup().setPickable(true);
		root.addContent(volumeVisualisation.getBranchGroup().getParent());
		
		for(Shape3D s:SGUtils.getNodesByType(volumeVisualisation.getBranchGroup(), Shape3D.class)) {
			nodeTransformGroupHashMap.put(s, volumeVisualisation);
		}
		
		for(DraggablePoint dr:draggablePoints) {
			nodeTransformGroupHashMap.put(dr.sphere, dr);
		}
		
		setHighlighted(true);
		root.setTransform(root.getTransform().setTranslation_(p3.add_(yOffset)));

		updateRootToCenter();		
		volumeVisualisation.setAnnotationsVisible(true);
		return;
	}

	/**
	 * Rewrites both arguments in place into their component-wise min and max corners.
	 */
	private void checkPoints(Vec3 p1, Vec3 p2) {
		Vec3 p1b = new Vec3(
				p1.x < p2.x ? p1.x:p2.x,
				p1.y < p2.y ? p1.y:p2.y,
				p1.z < p2.z ? p1.z:p2.z);
		
		Vec3 p2b = new Vec3(
				p1.x > p2.x ? p1.x:p2.x,
				p1.y > p2.y ? p1.y:p2.y,
				p1.z > p2.z ? p1.z:p2.z);
		
		p1.set(p1b);
		p2.set(p2b);
	}
	
	/**
	 * Tests the box as it would be with one handle moved. It relies on there being exactly four
	 * handles, in creation order.
	 */
	private boolean checkDimensionsForNewVolumeLoc(DraggablePoint point, Mat4 newLocation) {
		Vec3[] points = new Vec3[]{null, null, null, null};
		for(int i = 0; i < draggablePoints.size();i++) {
			DraggablePoint dp = draggablePoints.get(i);
			if(dp == point) {
				points[i] = newLocation.getTranslation();
			}else{
				points[i] = SGUtils.getTransform(dp.sphereTG).getTranslation();
			}
		}
		
		return checkVolumeDimensions(points[0], points[1], points[2], points[3]);
	}
	
	private boolean checkVolumeDimensions(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4) {
		// Requires point 1 to lie at least minSize to the +x of points 0 and 2, point 2 at least
		// minSize toward -z of points 0 and 1, and point 3 at least minSize above the other three.
		boolean res =  !(p2.x < p1.x+minSize 
				|| p2.x < p3.x + minSize 
				|| p3.z > p1.z-minSize  
				|| p3.z > p2.z-minSize
				|| p4.y < p1.y + minSize 
				|| p4.y < p2.y + minSize 
				|| p4.y < p3.y + minSize
				);
		
		return res;
	}

	/**
	 * Moves root to the center of the box footprint and shifts all handles by the opposite amount,
	 * so the box stays in place while root's origin, the pivot for rotation, sits at the center.
	 */
	private void updateRootToCenter() {
		Vec3 p1 = SGUtils.getWorldTransform(draggablePoints.get(0).sphereTG).getTranslation();
		
		Vec3 p2 = SGUtils.getTransform(draggablePoints.get(1).sphereTG).getTranslation();
		Vec3 p3 = SGUtils.getTransform(draggablePoints.get(2).sphereTG).getTranslation();
		
		
		Vec3 wp1 = new Vec3(p1);
		// This is the far footprint corner: the x of point 1 and the z of point 2.
		Vec3 wp2 = new Vec3(p2.x,p2.y,p3.z);
		
		SGUtils.getWorldTransform(root.getTransformGroup()).transformAsPoint(wp2);
		
		Vec3 newLocWorld = wp1.interpolate_(wp2, 0.5f);
		
		Vec3 center = p2.interpolate_(p3, 0.5f);

		// y is zeroed so that handles move only horizontally. For example, with width 2 and depth
		// 4 the center is (1,0,-2), so the offset is (-1,0,2).
		Vec3 offset = new Vec3(center).negate_().scale(new Vec3(1,0,1));
		
		draggablePoints.get(0).sphereTG.setTransform(SGUtils.getTransform(draggablePoints.get(0).sphereTG).translate(offset));
		draggablePoints.get(1).sphereTG.setTransform(SGUtils.getTransform(draggablePoints.get(1).sphereTG).translate(offset));
		draggablePoints.get(2).sphereTG.setTransform(SGUtils.getTransform(draggablePoints.get(2).sphereTG).translate(offset));
		draggablePoints.get(3).sphereTG.setTransform(SGUtils.getTransform(draggablePoints.get(3).sphereTG).translate(offset));
		
		root.setTransform(root.getTransform().setTranslation_(newLocWorld));
		
		updateVolumeVis(null);
	}

	/**
	 * Derives the box size from the handles along each axis, then places the visualisation at the
	 * footprint center, p1 + (dx/2, 0, -dz/2).
	 */
	private void updateVolumeVis(DraggablePoint fromPoint) {
		Vec3 p1 = SGUtils.getTransform(draggablePoints.get(0).sphereTG).getTranslation();
		Vec3 p2 = SGUtils.getTransform(draggablePoints.get(1).sphereTG).getTranslation();
		Vec3 p3 = SGUtils.getTransform(draggablePoints.get(2).sphereTG).getTranslation();
		Vec3 p4 = SGUtils.getTransform(draggablePoints.get(3).sphereTG).getTranslation();
		
		if(fromPoint != null) {
			// A depth of 2 lets a change reach the linked handles and their own links too; moving
			// point 1, for example, updates point 0, and point 0 then updates points 2 and 3.
			updateAffected(fromPoint, 2);
		}
		
		float dx = (new Vec3(p1)).scale(1,0,0).distance((new Vec3(p2)).scale(1,0,0));
		float dz = (new Vec3(p1)).scale(0,0,1).distance((new Vec3(p3)).scale(0,0,1));
		float dy = (new Vec3(p1)).scale(0,1,0).distance((new Vec3(p4)).scale(0,1,0));
		
		Vec3 offset = new Vec3(dx * 0.5f, 0, dz * -0.5f);
		
		volumeVisualisation.setLocation(p1.add_(offset));
		volumeVisualisation.setScale(new Vec3(dx,dy,dz));
		// Handles grow with the smallest box edge, but no further than 2. With edges 2, 1 and 0.5,
		// the scale is 0.5*0.75+0.1 = 0.475.
		float scale = Math.min(Math.min(dx, dz), dy) * 0.75f + 0.1f;
		if(scale > 2) scale = 2;
		draggablePoints.get(0).scaleTG.setTransform(SGUtils.getTransform(draggablePoints.get(0).scaleTG).setScale_(scale));
		draggablePoints.get(1).scaleTG.setTransform(SGUtils.getTransform(draggablePoints.get(1).scaleTG).setScale_(scale));
		draggablePoints.get(2).scaleTG.setTransform(SGUtils.getTransform(draggablePoints.get(2).scaleTG).setScale_(scale));
		draggablePoints.get(3).scaleTG.setTransform(SGUtils.getTransform(draggablePoints.get(3).scaleTG).setScale_(scale));
		
		// The annotations are hidden and then shown again after the volume changes.
		volumeVisualisation.setAnnotationsVisible(false);
		volumeVisualisation.setAnnotationsVisible(true);		
	}

	private void updateAffected(DraggablePoint dp, int maxLevel) {
		// The post-decrement means a call with maxLevel 2 processes two levels of links, after
		// which the recursion stops.
		if(maxLevel-- <= 0) return;
		Vec3 pos = SGUtils.getTransform(dp.sphereTG).getTranslation();
		
		for(DraggablePointConnection c : draggablePointConnections) {
			DraggablePoint dpa = null;
			if(dp == c.p1) {
				dpa = c.p2;
			}else if(dp == c.p2) {
				dpa = c.p1;
			}
			
			if(dpa == null) continue;
			
			Mat4 t = SGUtils.getTransform(dpa.sphereTG);
			Vec3 offset = new Vec3(c.axis).scale(t.getTranslation());
			// Moves the linked handle so that its axis-selected coordinates equal those of dp,
			// while its other coordinates stay as they were.
			t = t.translate(new Vec3(c.axis).scale(pos).sub_(offset));
			
			dpa.sphereTG.setTransform(t);
			
			updateAffected(dpa, maxLevel);
		}
	}
	
	private void drawInitialRect(Pick pick) {
		// The rectangle lies in the horizontal plane at the anchor's y, using the x and z values
		// of both corners.
		initialPoints[1] = new Vec3(pick.getIntersectionWorld());
		
		// move the line to form the rect.
		lineStripArray.setCoordinates(0, new Point3f[] {
				new Point3f(initialPoints[0].toFloats()),
				new Point3f(initialPoints[0].x, initialPoints[0].y, initialPoints[1].z),
				new Point3f(initialPoints[1].x, initialPoints[0].y, initialPoints[1].z),
				new Point3f(initialPoints[1].x, initialPoints[0].y, initialPoints[0].z),
				new Point3f(initialPoints[0].toFloats())
		});
		
		// The outline is attached only on the first drag; later drags only rewrite its
		// coordinates.
		if(!rect.isLive()) {
			root.addContent(SGUtils.wrapInBrancGroup(rect));
		}
	}
	
	private void pointDragged(final MouseEvent evt, final Pick pick, final DraggablePoint dp) {
		TransformGroup sphereTG = dp.sphereTG;
		Mat4 sphereTGTransform = SGUtils.getTransform(sphereTG);
		// Handle 3 controls the height. It moves vertically by the mouse's y delta, 100 pixels per
		// unit, and upward movement on screen raises it.
		if(dp == draggablePoints.get(3)) {
			int mouseX = evt.getX();
			int mouseY = evt.getY();
			if(startMousePos != null) {
				sphereTGTransform = sphereTGTransform.translate(0, (mouseY-startMousePos.y)/100.0f*-1, 0);
			}
			
			startMousePos = new Point(mouseX, mouseY);
		}else{
			// Other handles follow the cursor's root-local x/z position while keeping their own y.
			sphereTGTransform = sphereTGTransform.translate(
					SGUtils.getWorldTransform(root.getTransformGroup()).invert_().transformAsPoint(new Vec3(pick.getIntersectionWorld())).scale(1, 0, 1).sub_(
					sphereTGTransform.getTranslation().scale(1,0,1))
					);
		}
		
		// A move that would make the box thinner than minSize on any axis is dropped, but the
		// visualisation is still refreshed.
		if(checkDimensionsForNewVolumeLoc(dp, sphereTGTransform)) {
			sphereTG.setTransform(sphereTGTransform);
		}
		updateVolumeVis(dp);
	}
	
	private void volumeDragged(final Pick pick) {
		Mat4 tform = root.getTransform();
		Vec3 pos = SGUtils.getWorldTransform(root.getTransformGroup()).invert_().transformAsPoint(new Vec3(pick.getIntersectionWorld()));
		// The first event of a body drag only records the grab point.
		if(pickOffset == null) {
			pickOffset = new Vec3(pos).scale(1,0,1).negate_();
			return;
		}
		
		// Translates root by the cursor's local position plus yOffset, then by the stored grab
		// offset.
		tform.translate(pos.scale(1,1,1).add_(yOffset));
		tform.translate(pickOffset);
		root.setTransform(tform);
		
	}

	@Override
	public BranchGroup getRoot() {
		return root;
	}

	@Override
	public void destroy() {
		// Detaches the tool and clears all handle bookkeeping.
		root.detach();
		volumeVisualisation.destroy();
		draggablePoints.clear();
		draggablePointConnections.clear();
		nodeTransformGroupHashMap.clear();
	}
	
	@Override
	public String toString() {
		// Returns the localized "Volume" label followed by the description.
		return ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Volume")+" " + description;
	}
}
