/*
 * Builds a slab-shaped surface as a Java 3D group from a flat list of points taken in pairs, inner
 * end then outer end. Any property change calls update, which regroups the points into
 * EndPointsWrapper pairs. It builds a bottom face at -thickness and a top face at 0 through
 * WallGroupSurface and adds a band of edge quads around the outline. It then replaces the content
 * of rootBG. All shapes share one Appearance, and getObject also rebuilds before returning the
 * group.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;
import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

public class POSurface extends DefaultPropertyOwner implements ParametricObject {

	public static final Color3f DEFAULT_COLOR = new Color3f(0.7f, 0.7f, 0.7f);
	/**
	 * The default is four pairs: an inner square with corners at ±0.5 and an outer square at
	 * ±0.55, all on y = 0.
	 */
	public final Property<Array> points = addObjectProperty("points", new Array(new Vec3[]{
			new Vec3(-0.5f, 0.0f, -0.5f),
			new Vec3(-0.55f, 0.0f, -0.55f),
			new Vec3(-0.5f, 0.0f, 0.5f),
			new Vec3(-0.55f, 0.0f, 0.55f),
			new Vec3(0.5f, 0.0f, 0.5f),
			new Vec3(0.55f, 0.0f, 0.55f),
			new Vec3(0.5f, 0.0f, -0.5f),
			new Vec3(0.55f, 0.0f, -0.55f)}, Vec3.class));
	private final ArrayList<EndPointsWrapper> innerPoints = new ArrayList<>();
	private final BranchGroup rootBG = SGUtils.createBranchGroup();

	public final Property<Boolean> closed = addObjectProperty("closed", false);

	public final Property<Color3f> color = addObjectProperty("color", DEFAULT_COLOR);

	public static final String SURFACE_THICKNESS = "surfaceThickness";
	public final Property<Float> thickness = addObjectProperty(SURFACE_THICKNESS, 0.1f);

	/**
	 * Field initializers run in textual order and createAppearance reads color, so this line must
	 * stay below the color property, or color would still be null.
	 */
	private final Appearance appearance = createAppearance();
	public final Property<SurfaceType> surfaceType = addObjectProperty("surfaceType", SurfaceType.FLOOR);

	/**
	 * Ignores which property changed and rebuilds everything.
	 */
	public void ownerPropertyChange(PropertyChangeEvent evt) {
		update();
	}

	private void update() {
		innerPoints.clear();
		// Steps by two and reads i + 1, so the array length must be even; an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < points.get().array.length; i = i + 2) {
			innerPoints.add(new EndPointsWrapper(new Point3d[]{new Point3d((Vec3) points.get().array[i]), new Point3d((Vec3) points.get().array[i + 1])}));
		}
		// Fewer than three pairs cannot form a polygon; returning here leaves the previously built
		// geometry in place.
		if (innerPoints.size() <= 2) return;
		removeGeometry();
		GeometryArray bottom = WallGroupSurface.createSurface(innerPoints, -thickness.get(), false, true);
		GeometryArray top = WallGroupSurface.createSurface(innerPoints, 0, true, true);
		final var bottomShape = new Shape3D();
		bottomShape.addGeometry(bottom);
		final var topShape = new Shape3D();
		topShape.addGeometry(top);
		appearance.getMaterial().setDiffuseColor(color.get());

		bottomShape.setAppearance(appearance);
		topShape.setAppearance(appearance);

		final var surfaceBranchGroup = SGUtils.createBranchGroup();
		surfaceBranchGroup.addChild(bottomShape);
		surfaceBranchGroup.addChild(topShape);

		final var edges = createEdges(innerPoints, thickness.get());
		edges.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
		edges.setAppearance(appearance);
		surfaceBranchGroup.addChild(edges);

		rootBG.addChild(surfaceBranchGroup);
	}

	private void removeGeometry() {
		rootBG.removeAllChildren();
	}

	/**
	 * Takes the winding from the sign of the y component of the normal that WallGroupSurface
	 * computes; zero counts as counter-clockwise.
	 */
	private boolean isCounterClockwise(Point3f[] normal) {
		return WallGroupSurface.computeNormal(normal).y >= 0;
	}

	/**
	 * Makes one four-point polygon per pair, joining each pair to the next and the last back to
	 * the first, so four pairs give four quads. The winding test uses the outer ends of the first
	 * three pairs; counter-clockwise outlines then use the inner ends and others the outer ends.
	 */
	private Shape3D createEdges(List<EndPointsWrapper> pointsL, float height) {
		EndPointsWrapper[] points = pointsL.toArray(new EndPointsWrapper[pointsL.size()]);
		final int pointsPerStrip = 4;
		final Shape3D surface = new Shape3D();
		boolean isCounterClockwise = isCounterClockwise(new Point3f[]{
				new Point3f(points[0].getEndPoints()[1]),
				new Point3f(points[1].getEndPoints()[1]),
				new Point3f(points[2].getEndPoints()[1])
		});

		for (int i = 0; i < points.length; i++) {
			final EndPointsWrapper p1 = points[i], p2 = i == points.length - 1 ? points[0] : points[i + 1];
			final var point1 = p1.getEndPoints()[isCounterClockwise ? 0 : 1];
			final var point2 = p2.getEndPoints()[isCounterClockwise ? 0 : 1];
			// For an open surface, the closing strip has both top points set to y = 0 in place;
			// this writes into the Point3d objects held by innerPoints, which the next update
			// rebuilds from points.
			if (!closed.get() && i == points.length - 1) {
				point1.y = 0;
				point2.y = 0;
			}
			final var coords = new Point3d[pointsPerStrip];
			// Both branches list the same corners in opposite order, so the quad's winding follows
			// the detected orientation of the outline.
			if (isCounterClockwise) {
				coords[0] = new Point3d(point1.x, -height, point1.z);
				coords[1] = new Point3d(point2.x, -height, point2.z);
				coords[2] = point2;
				coords[3] = point1;
			} else {
				coords[0] = point1;
				coords[1] = point2;
				coords[2] = new Point3d(point2.x, -height, point2.z);
				coords[3] = new Point3d(point1.x, -height, point1.z);
			}

			final var geomInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			geomInfo.setStripCounts(new int[]{pointsPerStrip});
			geomInfo.setCoordinates(coords);
			new NormalGenerator().generateNormals(geomInfo);
			surface.addGeometry(geomInfo.getGeometryArray());
		}
		return surface;
	}

	private Appearance createAppearance() {
		final var appearance = new Appearance();
		final var material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setLightingEnable(true);
		material.setDiffuseColor(color.get());
		material.setSpecularColor(new Color3f());
		appearance.setMaterial(material);
		return appearance;
	}

	@Override
	public BranchGroup getObject() {
		update();
		return rootBG;
	}

	public Color3f getColour() {
		return color.get();
	}

	public void setColour(Color3f colour) {
		color.set(colour);
	}

	public void setThickness(float thickness) {
		this.thickness.set(thickness);
	}

	public float getThickness() {
		return this.thickness.get();
	}

	/**
	 * An empty list is ignored; otherwise each wrapper becomes two entries, inner then outer,
	 * matching the pairing update expects, so three wrappers give six entries.
	 */
	public void setPoints(ArrayList<EndPointsWrapper> arrayList) {
		if (!arrayList.isEmpty()) {
			var array = new Vec3[arrayList.size() * 2];
			for (int i = 0; i < arrayList.size(); i++) {
				EndPointsWrapper w = arrayList.get(i);
				array[i * 2] = new Vec3(w.getEndPoints()[0]);
				array[i * 2 + 1] = new Vec3(w.getEndPoints()[1]);
			}
			this.points.set(new Array(array));
		}
	}

	public void setClosed(boolean closed) {
		this.closed.set(closed);
	}

	public static void main(String[] args) {
		ParametricObjectViewer.view(POSurface.class);
	}

	public enum SurfaceType {
		FLOOR, CEILING
	}
}
