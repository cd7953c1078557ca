/*
 * Builds a room's 3D scene content from an editable strip of 2D corners: one wall with holes per
 * line, a corner piece at joints and an extruded floor slab. A change to any listed property
 * reaches propertyChange, which rebuilds all three parts through recreateVisualisation and then
 * announces that the scene graph content changed. The three parts hang under one root group that
 * is added to the simulation object's transform on attach and removed on detach. saveAs writes
 * that same root group out as VRML97.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.Corner;
import no.zenriro.hvrc.utils.j3d.geometry.Extrusion;
import no.zenriro.hvrc.utils.j3d.geometry.ExtrusionUtil;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.utils.j3d.geometry.WallWithHoles;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

/**
 * Room component: walls with holes along a LineStrip, with corners and a floor.
 * 
 * <p>Usage: create component, set LineStrip.
 */
public class Room extends SimulationComponent {

	
	/** Walls are described as a sequence of 2D points, depth and height */
	public final Property<LineStrip> lineStrip = addObjectProperty("LineStrip", PropertyOwnerFactory.create(LineStrip.class));
	public final Property<Float> wallHeight = addObjectProperty("WallHeight", 2.5f);
	public final Property<Float> wallDepth = addObjectProperty("WallDepth", 0.1f);
	/** Z coordinate of the wall. */
	public final Property<Float> wallZ = addObjectProperty("WallZ", 0f);
	/** Appearance of the wall */
	public final Property<Appearance> wallAppearance = addObjectProperty("WallAppearance", WallWithHoles.createDefaultWallAppearance());
	/** Appearance of the holes in the wall */
	public final Property<Appearance> holeAppearance = addObjectProperty("HoleAppearance", WallWithHoles.createDefaultHoleAppearance());
	/**
	 * Margin added around the corners' bounding rectangle by the box floor computation.
	 */
	public final Property<Float> floorInsets = addObjectProperty("FloorInsets", 0.5f);
	/** thickness of the floor under the rooms. */
	public final Property<Float> floorThickness = addObjectProperty("FloorThickness", 0.1f);

	/**
	 * Reuses one wall visualisation per line across rebuilds instead of creating new ones each
	 * time.
	 */
	private final VisualisationCache visualisationCache = new VisualisationCache();
	private final ResizableBox floorBox = new ResizableBox();
	private final BranchGroup floorBG = SGUtils.createBranchGroup();
	private final BranchGroup cornerBG = SGUtils.createBranchGroup();
	/**
	 * Single root holding walls, corners and floor; this is the group attached to the world and
	 * exported.
	 */
	private final BranchGroup rootBG = new ContentGroup(this, visualisationCache.rootBG, cornerBG, floorBG);

	public Room() {

		// Seeds a default strip so a new room shows walls, a door and a window before any editing;
		// the holes go on the lines these corners create.
		LineStrip ls = lineStrip.get();
		ls.addCorner(-1f, 1f);
		ls.addCorner(-1f, 2f);
		ls.addCorner(-2f, 2f);
		ls.lines.get(0).addHole(Hole.Type.DOOR, 0.5f, 0.5f, 0.25f, 0.25f);
		ls.lines.get(1).addHole(Hole.Type.WINDOW, 0.5f, 0.5f, 0.25f, 0.25f);

		// Keeps floor thickness non-negative; the box floor treats zero as no floor.
		floorThickness.clamp(0f, Float.MAX_VALUE);
		floorBox.setAppearance(WallWithHoles.WALL_APPEARANCE);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		// Sources are compared by identity against the property objects, so only these properties
		// trigger a full rebuild.
		if(source == lineStrip ||
			source == wallHeight ||
			source == wallDepth ||
			source == wallZ ||
			source == floorThickness ||
			source == floorInsets ||
			source == wallAppearance ||
			source == holeAppearance) {
			recreateVisualisation();
		}
	}

	@EventMethod
	public void saveAs() {
		System.out.println("export");

		// The file chooser is Swing UI, so choosing and writing run on the event dispatch thread.
		UIUtils.invokeInEDT(
			() -> {
				FileNameExtensionFilter wrlExt = new FileNameExtensionFilter("VRML", "wrl");
				File file = FileFactory.getTargetFile(getWorld().getFrame(), null,
					null, wrlExt);

				if (file != null) {
					// Exports the whole root group, so walls, corners and floor all end up in the
					// file.
					String asVRML97 = new VrmlTools(null, false, false, false)
						.toVRML97(rootBG);
					try {
						PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8.name());
						pw.write(asVRML97);
						pw.close();
					} catch (Exception e) {
						// Write failures are only printed; the method returns normally.
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Synchronized so rebuilds from different threads do not interleave their removal and
	 * re-adding of children; the notification comes last so listeners see the finished content.
	 */
	public synchronized void recreateVisualisation() {
		visualisationCache.set(getWallDatas());

		updateExtrudedFloor();

		updateCorners();

		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	private void updateCorners() {
		cornerBG.removeAllChildren();
		LineStrip ls = lineStrip.get();
		// A closed strip gets a corner piece at every vertex, wrapping with modulo; an open strip
		// only at interior vertices, e.g. 3 corners give one piece at corner 1 built from corners
		// 0, 1 and 2. An open strip with fewer than three corners gets none.
		int corners = ls.closed.get() ? ls.corners.size() : ls.corners.size() - 2;
		for(int i = 0; i < corners; i++) {
			LineStrip.Corner pc = ls.corners.get(i);
			LineStrip.Corner cc = ls.corners.get((i+1)%ls.corners.size());
			LineStrip.Corner nc = ls.corners.get((i+2)%ls.corners.size());
			cornerBG.addChild(createCorner(pc, cc, nc, ls.isClockwise()));
		}
	}

	private BranchGroup createCorner(LineStrip.Corner prev, LineStrip.Corner curr, LineStrip.Corner next, boolean isClockwise) {
		// Strip points (x, y) map to the ground plane as (x, 0, y).
		Vec3 p1 = new Vec3(prev.getX(), 0f, prev.getY());
		Vec3 p2 = new Vec3(curr.getX(), 0f, curr.getY());
		Vec3 p3 = new Vec3(next.getX(), 0f, next.getY());
		// For a clockwise strip the outer points are swapped so the corner is built with the same
		// turning order as for a counter-clockwise one.
		if(isClockwise) {
			Vec3 tmp = p1;
			p1 = p3;
			p3 = tmp;
		}

		Shape3D shape = new Shape3D();
		List<Geometry> res = Corner.create(p1, p2, p3, wallDepth.get(), wallHeight.get());
		for(Geometry g : res) {
			// Each geometry is converted to indexed form with generated normals; a zero crease
			// angle gives every face its own normals, so edges stay sharp.
			GeometryInfo gi = new GeometryInfo((GeometryArray) g);
			NormalGenerator ng = new NormalGenerator(0.0);	// no crease angle!
			ng.generateNormals(gi);
			shape.addGeometry(gi.getIndexedGeometryArray());
		}

		shape.setAppearance(wallAppearance.get());
		return SGUtils.wrapInBrancGroup(new Node[]{shape});
	}

	private void updateExtrudedFloor() {
		floorBG.removeAllChildren();

		// Two transforms, at height zero and at floorThickness, extrude the corner outline upward
		// into a slab with its bottom at y = 0; e.g. thickness 0.1 gives a slab from y 0 to 0.1.
		List<Mat4> trans = new ArrayList<>();
		trans.add(new Mat4());
		trans.add(new Mat4().translate(0f, floorThickness.get(), 0f));

		List<Vec3> as = new ArrayList<>();

		LineStrip ls = lineStrip.get();
		for(LineStrip.Corner c : ls.corners) {
			as.add(new Vec3(c.getX(), 0f, c.getY()));
		}
		List<Geometry> geoms = Extrusion.createCappedExtrusionGeometries(as, trans, ls.isClockwise(), true);
		Shape3D shape = ExtrusionUtil.createShape3D(geoms, wallAppearance.get());

		floorBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{shape}));
	}

	/**
	 * Fits the floor box to the corners' bounding rectangle grown by floorInsets, spanning y from
	 * -floorThickness up to 0. For the default corners (-1,1), (-1,2), (-2,2) and insets 0.5 this
	 * spans x -2.5 to -0.5 and z 0.5 to 2.5; a thickness of zero collapses the box to a point at
	 * the origin.
	 */
	private void updateSquareFloor() {
		List<LineStrip.Corner> corners = lineStrip.get().corners;
		// Seeding the rectangle at the first corner keeps the origin out of the union; an empty
		// strip gives an empty rectangle at the origin.
		Rectangle2D.Float joint = corners.isEmpty() ? new Rectangle2D.Float() :
			new Rectangle2D.Float(corners.get(0).getX(), corners.get(0).getY(), 0, 0);
		for(LineStrip.Corner c : corners) {
			joint.add(c.getPointf());
		}
		float insetsSize = floorInsets.get();
		if(floorThickness.get() <= 0f) {
			floorBox.setBounds(new BBox(new Vec3(), new Vec3()));
		} else {
			floorBox.setBounds(new BBox(new Vec3(joint.getX() - insetsSize, -floorThickness.get(), joint.getY() - insetsSize),
				new Vec3(joint.getX() + joint.getWidth() + insetsSize, 0.0, joint.getY() + joint.getHeight() + insetsSize)));
		}
	}

	/**
	 * Produces one WallData per line: the line's placement transform, a wall rectangle as long as
	 * the line and wallHeight tall, and its holes as rectangles from their x, y, width and height.
	 */
	public List<WallData> getWallDatas() {
		List<WallData> res = new ArrayList<>();
		LineStrip ls = lineStrip.get();

		boolean isClockwise = ls.isClockwise();

		for(LineStrip.Line l : ls.lines) {
			Mat4 t3d = getLineTransformLocal(l);

			List<Rectangle2D.Float> holes = new ArrayList<>();
			for(Hole hole : l.getHoles()) {
				holes.add(new Rectangle2D.Float(hole.x.get(), hole.y.get(), hole.width.get(), hole.height.get()));
			}
			res.add(new WallData(t3d, new Rectangle2D.Float(0f, 0f, l.length(), (float) wallHeight.get()), holes, isClockwise));
		}
		return res;
	}

	/**
	 * Places the frame at corner 1 with Y up, aimed toward corner 2 through the inverse look-at;
	 * only the line's two corners affect the result.
	 */
	public static Mat4 getLineTransformLocal(LineStrip.Line l) {
		LineStrip.Corner c1 = l.getCorner1();
		LineStrip.Corner c2 = l.getCorner2();
		Vec3 p1 = new Vec3(c1.getX(), 0f, c1.getY()); // in local coordinates
		Vec3 p2 = new Vec3(c2.getX(), 0f, c2.getY()); // in local coordinates
		return new Mat4().lookAtInv(p1, p2, new Vec3(0f, 1f, 0f)).rotateEulerDeg(0f, -90f, 0f); // rotation to get orientation right
	}

	@Override
	protected void attachedToWorld() {
		// Adds the root group to the owning object's transform so the room moves with it, then
		// tells listeners the scene content changed.
		getSimulationObject().getTransform().addContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		// Removes the same group added on attach.
		getSimulationObject().getTransform().removeContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	/**
	 * Per-line input for one wall visualisation; built fresh by getWallDatas on each rebuild.
	 */
	class WallData {
		private final Mat4 t3d;
		private final Rectangle2D.Float wall;
		private final List<Rectangle2D.Float> holes;
		private final boolean clockwise;

		public WallData(Mat4 t3d, Rectangle2D.Float wall, List<Rectangle2D.Float> holes, boolean clockwise) {
			this.t3d = t3d;
			this.wall = wall;
			this.holes = holes;
			this.clockwise = clockwise;
		}
	}

	/**
	 * Keeps the widget list the same length as the wall data, detaching surplus entries from the
	 * end and appending new ones, then updates every entry in place so existing scene nodes are
	 * reused.
	 */
	class VisualisationCache {
		BranchGroup rootBG = SGUtils.createBranchGroup();
		final List<Pair<Widget3D, WallWithHoles.Visualisation>> visualisations = new ArrayList<>();

		public void set(List<WallData> datas) {
			// remove inputs
			while(visualisations.size() > datas.size()) {
				visualisations.get(visualisations.size() - 1).getFirst().detach();
				visualisations.remove(visualisations.size() - 1);
			}

			// add inputs
			while(visualisations.size() < datas.size()) {
				WallWithHoles.Visualisation visualisation = new WallWithHoles.Visualisation();
				Widget3D widget = new Widget3D(visualisation.rootBG);
				rootBG.addChild(widget);
				visualisations.add(new Pair<>(widget, visualisation));
			}

			// set data
			for(int i = 0; i < datas.size(); i++) {
				WallData wd = datas.get(i);
				// A clockwise wall is shifted back by one depth, e.g. depth 0.1 and WallZ 0 give z
				// = -0.1, so the thickness lies on the other side of the line; WallZ is added in
				// both cases.
				float z = (wd.clockwise ? -wallDepth.get() : 0f) + (float) wallZ.get();
				visualisations.get(i).getFirst().setTransform(wd.t3d);
				WallWithHoles.Visualisation v = visualisations.get(i).getSecond();
				v.set(wd.wall, z, wallDepth.get(), wd.holes);
				v.setAppearance(wallAppearance.get(), holeAppearance.get());
			}
		}
	}
}
