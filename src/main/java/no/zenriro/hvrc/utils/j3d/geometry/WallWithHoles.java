/*
 * Splits a rectangular wall into axis-aligned rectangles around rectangular holes and shows them
 * as Java3D boxes. splitOptimisedHorizontally sorts the overlapping holes by x and merges holes
 * whose x ranges overlap into groups. It emits full-height strips between the groups, then splits
 * each group's column either again along y (by swapping axes and rerunning the same pass) or as a
 * plain grid. Visualisation turns each rectangle into a box spanning the z range, flattens cells
 * whose centre lies in a hole, and keeps a pool of boxes so repeated set calls reuse scene-graph
 * nodes.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import java.awt.geom.Rectangle2D.Float;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

public class WallWithHoles {

	public static final Appearance WALL_APPEARANCE = createDefaultWallAppearance();

	/**
	 * Screen-door transparency at 0.5 with a flat light blue, so hole panes stay visible but
	 * see-through.
	 */
	public static final Appearance TRANSPARENT_BLUE = createDefaultHoleAppearance();

	public static Appearance createDefaultHoleAppearance() {
		Appearance appearance = new Appearance();
		appearance.setTransparencyAttributes(new TransparencyAttributes(
				TransparencyAttributes.SCREEN_DOOR, 0.5f));
		appearance.setColoringAttributes(new ColoringAttributes(0.5f, 0.5f,
				1.0f, ColoringAttributes.SHADE_FLAT));
		return appearance;
	}

	public static Appearance createDefaultWallAppearance() {
		Appearance appearance = new Appearance();
		appearance.setMaterial(new Material());
		appearance.getMaterial().setSpecularColor(new Color3f());
		return appearance;
	}

	/**
	 * A run of x-sorted holes whose x ranges overlap or touch; maxx is the rightmost hole edge so
	 * far. getMinX relies on the first hole being the leftmost, which createGroups ensures by
	 * reading a sorted list.
	 */
	static class Group {

		List<Float> holes = new ArrayList<Float>();
		float maxx = 0;
		float maxy;

		public float getMaxX() {
			return maxx;
		}

		public float getMinX() {
			return holes.get(0).x;
		}
	}

	/**
	 * Builds a full grid from every hole edge strictly inside the bounds. Example: bounds 0..1 by
	 * 0..1 and one hole x 0.2..0.4, y 0.3..0.6 give x stops {0,0.2,0.4,1} and y stops
	 * {0,0.3,0.6,1}, so 3x3=9 cells, the middle one matching the hole. The sets drop equal edges,
	 * so no zero-width cells appear.
	 */
	public static List<Float> split(Float bounds, List<Float> holes) {

		float minx = (float) bounds.getX();
		float miny = (float) bounds.getY();
		float maxx = (float) (bounds.getX() + bounds.getWidth());
		float maxy = (float) (bounds.getY() + bounds.getHeight());

		Set<java.lang.Float> xstopsSet = new HashSet<java.lang.Float>();
		Set<java.lang.Float> ystopsSet = new HashSet<java.lang.Float>();

		xstopsSet.add(minx);
		xstopsSet.add(maxx);
		ystopsSet.add(miny);
		ystopsSet.add(maxy);

		for (Float hole : holes) {

			float holeMinX = (float) hole.getX();
			float holeMinY = (float) hole.getY();
			float holeMaxX = (float) (hole.getX() + hole.getWidth());
			float holeMaxY = (float) (hole.getY() + hole.getHeight());

			if (holeMinX > minx && holeMinX < maxx)
				xstopsSet.add(holeMinX);
			if (holeMaxX > minx && holeMaxX < maxx)
				xstopsSet.add(holeMaxX);
			if (holeMinY > miny && holeMinY < maxy)
				ystopsSet.add(holeMinY);
			if (holeMaxY > miny && holeMaxY < maxy)
				ystopsSet.add(holeMaxY);
		}

		List<java.lang.Float> xstops = new ArrayList<java.lang.Float>(xstopsSet);
		Collections.sort(xstops);
		List<java.lang.Float> ystops = new ArrayList<java.lang.Float>(ystopsSet);
		Collections.sort(ystops);

		List<Float> rects = new ArrayList<Float>();

		// Rows are the outer loop and columns the inner one, so cells come out row by row from the
		// lowest y.
		for (int i1 = 0; i1 < ystops.size() - 1; i1++) {
			for (int i0 = 0; i0 < xstops.size() - 1; i0++) {
				float x0 = xstops.get(i0);
				float x1 = xstops.get(i0 + 1);
				float y0 = ystops.get(i1);
				float y1 = ystops.get(i1 + 1);
				rects.add(new Float(x0, y0, x1 - x0, y1 - y0));
			}
		}

		return rects;
	}

	public static List<Float> splitOptimisedHorizontally(Float bounds,
			List<Float> holes, boolean processVertical) {

		List<Float> holesList = getIntersectingHoles(bounds, holes);
		sortHolesOnX(holesList);

		List<Group> groups = createGroups(holesList);

		List<Float> result = new ArrayList<Float>();

		// With no intersecting hole, the whole bounds is returned as one rectangle.
		if (groups.isEmpty()) {
			result.add((Float) bounds.getBounds2D());
			return result;
		}

		float x0 = (float) bounds.getX();
		float y0 = (float) bounds.getY();

		// Adds a full-height strip left of the first group when the group starts inside the wall.
		if (groups.get(0).getMinX() > x0)
			result.add(new Float(x0,y0,groups.get(0).getMinX()-x0,(float)bounds.getHeight()));

		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			float xend;
			if (i < groups.size() - 1)
				xend = groups.get(i + 1).getMinX();
			else
				xend = (float) bounds.getMaxX();
			// The strip right of each group runs to the next group's left edge or the wall's right
			// edge. It is skipped when its width is not positive, for example when a hole sticks
			// out past the right side.
			if (xend - group.getMaxX() > 0) {
				Float r = new Float(group.getMaxX(), y0, xend - group.getMaxX(),
						(float) bounds.getHeight());
				result.add(r);
			}

		}

		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			// The group's column is clipped to the bounds because holes may reach outside the
			// wall. With main's data, hole x -0.2..0.2 gives the column 0..0.2.
			Float area = (Float) new Float(group.getMinX(), y0, group.getMaxX()
					- group.getMinX(), (float) bounds.getHeight()).createIntersection(bounds);

			// The vertical pass calls back with processVertical false, so the axis swap happens at
			// most once.
			if (processVertical) {
				result.addAll(splitOptimisedVertically(area, group.holes));
			} else {
				result.addAll(split(area, group.holes));
			}
		}

		return result;
	}

	private static void sortHolesOnX(List<Float> holesList) {
		Collections.sort(holesList, new Comparator<Float>() {

			public int compare(Float o1, Float o2) {
				// The int bits of a float keep its sign bit, so the result has the sign of the x
				// difference, as compare requires.
				return java.lang.Float.floatToIntBits(o1.x - o2.x);
			}
		});
	}

	private static List<Float> getIntersectingHoles(Float bounds,
			List<Float> holes) {
		List<Float> holesList = new ArrayList<Float>();
		for (Float hole : holes) {
			// Rectangle2D.intersects needs interior overlap, so holes only touching the edge are
			// ignored.
			if (bounds.intersects(hole))
				holesList.add(hole);
		}
		return holesList;
	}

	/**
	 * Consumes holesList, which must already be sorted on x. With main's holes (x -0.2, 0.5,
	 * 0.55), the first group spans -0.2..0.2. Since 0.5 > 0.2, a new group starts at 0.5..0.7, and
	 * 0.55 ≤ 0.7 joins it with maxx 0.75. A hole starting exactly at maxx joins, because only a
	 * strictly greater x breaks.
	 */
	private static List<Group> createGroups(List<Float> holesList) {
		List<Group> groups = new ArrayList<Group>();
		while (!holesList.isEmpty()) {
			Float holex = holesList.remove(0);

			Group group = new Group();
			group.holes.add(holex);
			groups.add(group);
			group.maxx = holex.x + holex.width;

			while (true) {
				if (holesList.isEmpty())
					break;

				Float holey = holesList.get(0);
				if (holey.x > group.getMaxX()) {
					break;
				}
				group.maxx = Math.max(group
						.getMaxX(), holey.x + holey.width);
				group.holes.add(holesList.remove(0));
			}
		}
		return groups;
	}

	/**
	 * Swapping x and y makes the horizontal pass group holes along y. The result is swapped back
	 * into wall coordinates.
	 */
	public static List<Float> splitOptimisedVertically(Float bounds,
			List<Float> holes) {
		
		List<Float> fholes = flipAxis(holes);
		Float fbounds = flipAxis(bounds);
		
		List<Float> r = splitOptimisedHorizontally(fbounds, fholes, false);
		return flipAxis(r);
	}

	private static List<Float> flipAxis(List<Float> holes) {
		List<Float> fholes = new ArrayList<Float>();
		for (Float hole : holes) {
			fholes.add(flipAxis(hole));
		}
		return fholes;
	}

	private static Float flipAxis(Float r) {
		return new Float((float) r.getY(), (float) r.getX(), (float) r
				.getHeight(), (float) r.getWidth());
	}

	/**
	 * Tests the cell's centre, so a cell that only shares an edge with a hole is not counted as
	 * inside it.
	 */
	public static boolean insideHole(List<Float> holes, Float r) {
		return insideHole(holes, r.x + r.width / 2, r.y + r.height / 2);
	}

	public static boolean insideHole(List<Float> holes, float x, float y) {
		for (Float hole : holes) {
			if (hole.contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * The rectangle gives x and y, the z range runs from zmin to zmin+height, and the far corner
	 * is the near corner plus the size.
	 */
	public static BBox toBBox(Float r, float zmin, float height) {
		Vec3 v0 = new Vec3(r.x,r.y,zmin);
		Vec3 v1 = new Vec3(r.width,r.height,height).add_(v0);
		return new BBox(v0,v1);
	}

	public static List<Float> toList(Float... rects) {
		return Arrays.asList(rects);
	}

	static class Part {
		private final ResizableBox box;
		boolean isInsideAHole;

		Part(ResizableBox box, boolean isInsideAHole) {
			this.box = box;
			this.isInsideAHole = isInsideAHole;
		}
	}

	/**
	 * A pool of boxes filled in one pass: reset, then add for each cell, then crop. size counts
	 * the entries used in the current pass, and entries past it are detached by crop.
	 */
	static class ResizableBoxes {

		int size = 0;
		List<Part> list = new ArrayList<Part>();
		BranchGroup rootBG;

		ResizableBoxes() {
			rootBG = SGUtils.createBranchGroup();
		}

		public synchronized void reset() {
			size = 0;
		}

		public synchronized void add(BBox bounds, boolean isInsideAHole) {

			// Creates and attaches a new box only when the pool has no entry at index size;
			// otherwise the existing entry is reused below.
			while (list.size() <= size) {
				ResizableBox box = new ResizableBox();
				box.setBounds(bounds);
				list.add(new Part(box, isInsideAHole));
				rootBG.addChild(box.getRootBG());
			}

			list.get(size).box.setBounds(bounds);
			list.get(size).isInsideAHole = isInsideAHole;

			size++;
		}

		public synchronized void crop() {
			while (list.size() > size) {
				list.get(list.size() - 1).box.getRootBG().detach();
				list.remove(list.size() - 1);
			}
		}
	}

	public static class Visualisation {

		private final ResizableBoxes boxes = new ResizableBoxes();
		public final BranchGroup rootBG = boxes.rootBG;
		private Appearance wallAppearance = WALL_APPEARANCE;
		private Appearance holeAppearance = TRANSPARENT_BLUE;

		public Visualisation() {
		}

		public Visualisation(Float bounds, float zmin, float height,
				List<Float> holes) {
			set(bounds, zmin, height, holes);
		}

		public synchronized void set(Float bounds, float zmin, float height,
				List<Float> holes) {
			// Resetting first and cropping after filling lets a wall with fewer cells than before
			// drop its surplus boxes.
			boxes.reset();

			List<Float> rects = splitOptimisedHorizontally(bounds, holes, true);

			for (Float cell : rects) {
				BBox b = WallWithHoles.toBBox(cell, zmin, height);
				boolean insideHole = WallWithHoles.insideHole(holes, cell);
				if (insideHole) {
					// A hole cell keeps its centre, but the size component at index 2 becomes
					// tiny, leaving a thin pane inside the wall.
					b = BBox.fromCenterAndSize(b.getCenter(),b.getSize().set(2, 0.00001f));
				}
				boxes.add(b, insideHole);
			}
			boxes.crop();

			// Runs after crop, so only boxes still in the pool get an appearance.
			updateAppearances();
		}

		public synchronized void setAppearance(Appearance wallAppearance,
				Appearance holeAppearance) {
			this.wallAppearance = wallAppearance;
			this.holeAppearance = holeAppearance;
			updateAppearances();
		}

		/**
		 * Each part's flag picks the hole or wall appearance, so changing either one restyles all
		 * live boxes.
		 */
		private void updateAppearances() {
			for (Part part : boxes.list) {
				part.box
						.setAppearance(part.isInsideAHole ? holeAppearance
								: wallAppearance);
			}
		}
	}

	/**
	 * Demo with one hole partly left of the wall and two holes that overlap in x and form one
	 * group, with the walls drawn as lines.
	 */
	public static void main(String[] args) {

		float zmin = (float) 0;
		float height = (float) 0.10;

		List<Float> holesInFront = toList(
				new Float(-0.2f, 0.1f, 0.4f, 0.2f),
				new Float(0.5f, 0.2f, 0.2f, 0.2f),
				new Float(0.55f, 0.6f, 0.2f, 0.2f));

		Visualisation wall = new Visualisation(
				new Float(0.0f, 0.0f, 1.0f, 1.0f), zmin,
				height, holesInFront);

		Material mat = new Material();
		mat.setSpecularColor(new Color3f());

		Appearance wallAppearance = new Appearance();
		wallAppearance.setMaterial(mat);
		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		wallAppearance.setPolygonAttributes(polyAttrib);

		wall.setAppearance(wallAppearance, WallWithHoles.TRANSPARENT_BLUE);

		BranchGroup rootBG = wall.rootBG;
		ObjectViewer.view(rootBG);
	}
}
