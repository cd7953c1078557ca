/*
 * Builds a 3D solid by sweeping a 2D cross-section line strip along a 3D path, and keeps that
 * solid in step with its properties. Both the strip and the path are smoothed with Hermite
 * interpolation. Geometry properties trigger recreateVisualisation, which has the inner
 * SweepVisualisation resample both curves and turn the path into one frame per sample. It then
 * extrudes the lifted cross section through those frames and puts the single resulting Shape3D
 * into its own branch group. That group sits inside rootBG, which is added to the owning object's
 * transform on attach and removed before detach. Appearance and texture changes go to the existing
 * shape without a rebuild.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.Extrusion;
import no.zenriro.hvrc.utils.j3d.geometry.ExtrusionUtil;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.room.LineStrip;
import no.zenriro.hvrc.vreng.room.SimpleLineStrip;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Tuple3f;

@I18N
public class Sweep extends SimulationComponent {
	/**
	 * Supplies the localized header labels that setI18N writes into the cross-section and path
	 * i18n maps.
	 */
	private static final SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/vreng/primitives/primitives");

	public final Property<SimpleLineStrip> crossSection = addObjectProperty("CrossSection", new SimpleLineStrip());

	/**
	 * Samples per cross-section segment, used as the divisor in t = i / divisions; 1 gives one
	 * sample per segment at t = 0.
	 */
	public final Property<Integer> crossSectionDivisions = addObjectProperty("CrossSectionDivisions", 1);

	public final Property<Float> crossSectionTension = addObjectProperty("CrossSectionTension", 0.75f);

	public final Property<Boolean> capBottom = addObjectProperty("CapBottom", true);
	public final Property<Boolean> capTop = addObjectProperty("CapTop", true);

	/**
	 * Points the cross section is swept along; its closed flag wraps the path from the last point
	 * back to the first and is also passed to the extrusion.
	 */
	public final Property<Vec3List> path = addObjectProperty("Path", new Vec3List());

	public final Property<Integer> pathDivisions = addObjectProperty("PathDivisions", 1);

	public final Property<Float> pathTension = addObjectProperty("PathTension", 0.75f);

	public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());

	public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));

	private final SweepVisualisation sweepVisualisation = new SweepVisualisation();

	/**
	 * ContentGroup around the visualisation's branch group; only this node is attached and
	 * detached, so the inner group can be refilled without re-parenting.
	 */
	private final BranchGroup rootBG;

	public Sweep() {
		rootBG = new ContentGroup(this, sweepVisualisation.rootBG);

		// Default two-corner strip from (0,0) to (1,0) and a two-point path along x, so a new
		// sweep has visible geometry before any editing.
		crossSection.get().addCorner(0, 0);
		crossSection.get().addCorner(1, 0);

		setI18N(crossSection.get(), path.get());

		path.get().list.add(new Vec3(0, 0, 0));
		path.get().list.add(new Vec3(1, 0, 0));

		sweepVisualisation.setAppearance(appearance.get());
		// Builds the first shape, so geometry exists before the component is attached.
		recreateVisualisation();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		final Object source = event.getSource();

		// A whole new strip or list may have been set as the value, so its i18n map is filled
		// again.
		if (source == crossSection || source == path) {
			setI18N(crossSection.get(), path.get());
		}

		// Every property that changes the solid's shape rebuilds it; appearance and texture only
		// update the existing shape.
		if (source == crossSection || source == path || source == pathDivisions || source == pathTension || source == capBottom
			|| source == capTop || source == crossSectionDivisions || source == crossSectionTension) {
			recreateVisualisation();
		} else if (event.getSource() == appearance) {
			updateAppearance();
		} else if (event.getSource() == texture) {
			reloadTexture();
		}
	}

	private void setI18N(final LineStrip crossSection, final Vec3List path) {
		crossSection.i18n.put("header", BUNDLE.get("CrossSection"));
		crossSection.i18n.put("cornerHeader", BUNDLE.get("Point"));

		path.i18n.put("header", BUNDLE.get("Path"));
	}

	/**
	 * The texture is stored on the Appearance object, so after swapping appearances it is loaded
	 * again onto the current one.
	 */
	private void updateAppearance() {
		sweepVisualisation.setAppearance(appearance.get());
		reloadTexture();
	}

	/**
	 * Loads the texture through the scene graph's cache; when getSystem finds no SceneGraphSystem,
	 * nothing is set.
	 */
	private void reloadTexture() {
		final SceneGraphSystem sceneGraph = getSystem(SceneGraphSystem.class);
		if (sceneGraph != null) {
			appearance.get().setTexture(sceneGraph.textureCache.loadTexture(texture.get()));
		}
	}

	/**
	 * Synchronized so two rebuilds do not clear and refill the shared branch group and shape list
	 * at once; listeners are notified after the new shape is in place.
	 */
	public synchronized void recreateVisualisation() {
		sweepVisualisation.update();
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	/**
	 * Multiplies this component's world transform by the first sweep frame and a -90 degree
	 * rotation about x, placing the cross section's plane at the path start in world space. With
	 * no frames, only the world transform and the rotation are used. The path is resampled on
	 * every call.
	 */
	public Mat4 getCrossSectionL2W() {
		final Mat4 pathTransform = getTransform().getWorldTransform();
		final List<Mat4> pathTransformations = sweepVisualisation.createTransformations();
		if (!pathTransformations.isEmpty()) {
			pathTransform.mul(pathTransformations.get(0));
		}
		pathTransform.rotateEulerDeg(-90, 0, 0);
		return pathTransform;
	}

	/**
	 * Holds the branch group and the shapes built from the outer component's properties; update
	 * puts at most one shape in the list.
	 */
	class SweepVisualisation {
		BranchGroup rootBG = SGUtils.createBranchGroup();
		List<Shape3D> shapes = new ArrayList<>();

		/**
		 * Rebuilds the extruded shape by sweeping the interpolated cross section along the path transformations.
		 */
		void update() {
			// Old geometry is dropped first so repeated rebuilds never stack shapes.
			rootBG.removeAllChildren();
			shapes.clear();

			List<Mat4> transformations = createTransformations();

			LineStrip strip = crossSection.get();

			// Lift the 2D corners to vertices with z = 0 and apply interpolation
			List<Vec3> corners = new ArrayList<>();
			for (LineStrip.Corner corner : strip.corners) {
				corners.add(new Vec3(corner.getX(), corner.getY(), 0));
			}

			List<Vec3> template = interpolateHermit(corners, strip.closed.get(), crossSectionDivisions.get(), crossSectionTension.get());

			// An empty cross section, or a path that yields no frames, such as an open path with
			// one point, leaves the group empty.
			if (template.size() > 0 && transformations.size() > 0) {
				Shape3D extrusionShape = ExtrusionUtil.createShape3D(Extrusion.createExtrusionGeometries(
					template, transformations, strip.isClockwise(), strip.closed.get(), capBottom.get(), capTop.get(), path.get().closed.get()),
					appearance.get());
				// Lets setAppearance replace the appearance of the live shape without a rebuild.
				extrusionShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				shapes.add(extrusionShape);
				rootBG.addChild(SGUtils.wrapInBrancGroup(extrusionShape));
			}
		}

		/**
		 * Turns the resampled path into frames. First it builds one matrix per edge from point i
		 * towards point i + 1, then blends each shared point between its incoming and outgoing
		 * edge. With n resampled points, an open path has n - 1 edges and a closed path has n
		 * edges; both return n frames. Example: the default path (0,0,0) to (1,0,0) with one
		 * division gives one edge and two frames.
		 */
		List<Mat4> createTransformations() {
			List<Mat4> transformations = new ArrayList<>();
			List<Vec3> interpolatedPath = interpolateHermit(path.get().list, path.get().closed.get(), pathDivisions.get(), pathTension.get());
			// A closed path gets the extra edge from the last point back to the first.
			int edgeCount = interpolatedPath.size() - (path.get().closed.get() ? 0 : 1);

			Tuple3f edgeUp = null;
			for (int i = 0; i < edgeCount; i++) {
				Vec3 edgeTranslation = interpolatedPath.get(i);
				Vec3 edgeDirection = interpolatedPath.get((i + 1) % interpolatedPath.size());

				Mat4 edgeTransformation;
				if (edgeUp == null) {
					// Places the matrix at the edge start facing the next point, then inverts it.
					edgeTransformation = new Mat4().translate(edgeTranslation).lookAtDir(new Vec3(edgeDirection).sub_(edgeTranslation));
					edgeTransformation.invert_();
				} else {
					edgeTransformation = new Mat4().lookAtDir(edgeTranslation, edgeDirection, edgeUp).invert_();
				}
				transformations.add(edgeTransformation);
			}

			// Blend neighbouring edge transformations at each path point
			if (transformations.size() > 0) {
				if (path.get().closed.get()) {
					List<Mat4> angleNode = new ArrayList<>();
					// Starting at -1 pairs the last edge with the first, so the first frame blends
					// across the closing point; each blend takes its translation from the outgoing
					// edge.
					for (int i = -1; i < transformations.size() - 1; i++) {
						Mat4 trans1 = transformations.get((i + transformations.size()) % transformations.size());
						Mat4 trans2 = transformations.get(i + 1);
						// bisector angle
						Mat4 interpolatedMat4 = Mat4.interpolate(trans1, trans2, 0.5);
						interpolatedMat4.setTranslation_(trans2.getTranslation());
						angleNode.add(interpolatedMat4);
					}
					return angleNode;
				} else {
					// An open path keeps the first edge frame unblended, since no edge enters the
					// first point.
					List<Mat4> angleNode = new ArrayList<>();
					angleNode.add(transformations.get(0));

					for (int i = 0; i < transformations.size() - 1; i++) {
						Mat4 trans1 = transformations.get(i);
						Mat4 trans2 = transformations.get(i + 1);
						// bisector angle
						Mat4 interpolatedMat4 = Mat4.interpolate(trans1, trans2, 0.5);
						interpolatedMat4.setTranslation_(trans2.getTranslation());
						angleNode.add(interpolatedMat4);
					}

					// No edge starts at the final point, so the last edge's orientation is copied
					// and moved onto that point.
					Mat4 finalMat4 = new Mat4(transformations.get(transformations.size() - 1));
					finalMat4.setTranslation_(interpolatedPath.get(interpolatedPath.size() - 1));
					angleNode.add(finalMat4);
					return angleNode;
				}
			}
			return transformations;
		}

		/**
		 * Affects only shapes already built; while the list is empty this changes nothing, and
		 * update passes the appearance to new shapes itself.
		 */
		public void setAppearance(final Appearance appearance) {
			for (Shape3D shape : shapes) {
				shape.setAppearance(appearance);
			}
		}
	}

	/**
	 * Resamples points with a Hermite spline: each segment i to i + 1 is sampled at t = 0,
	 * 1/divisions, and so on below 1, with neighbours i - 1 and i + 2 as controls. Closed lists
	 * give size * divisions points. Open lists give (size - 1) * divisions + 1, so 3 points at 4
	 * divisions give 9. With divisions of 0 or less, open lists return only their last point and
	 * closed lists return nothing.
	 */
	private static List<Vec3> interpolateHermit(final List<Vec3> vec3List, final boolean closed, final int divisions,
		final float tension) {
		List<Vec3> outputVec3List = new ArrayList<>();
		List<MathUtils.HermitConstants> hermitConstants = new ArrayList<>();
		for (int i = 0; i < divisions; i++) {
			final float t = (float) i / (float) (divisions);
			final MathUtils.HermitConstants h = new MathUtils.HermitConstants(t, tension);
			hermitConstants.add(h);
		}

		if (closed) {
			for (int i = 0; i < vec3List.size(); i++) {
				for (int j = 0; j < hermitConstants.size(); j++) {
					final Vec3 vec = MathUtils.interpolateTuple(
						vec3List.get(ArrayUtils.clampIndexToLength(i - 1, vec3List.size())),
						vec3List.get(ArrayUtils.clampIndexToLength(i, vec3List.size())),
						vec3List.get(ArrayUtils.clampIndexToLength(i + 1, vec3List.size())),
						vec3List.get(ArrayUtils.clampIndexToLength(i + 2, vec3List.size())),
						hermitConstants.get(j));
					outputVec3List.add(vec);
				}
			}
		} else {
			// clampIndex repeats the end points where a neighbour index falls before the start or
			// past the end.
			for (int i = 0; i < vec3List.size() - 1; i++) {
				for (int j = 0; j < hermitConstants.size(); j++) {
					outputVec3List.add(MathUtils.interpolateTuple(
						vec3List.get(clampIndex(i - 1, vec3List.size() - 1)),
						vec3List.get(clampIndex(i, vec3List.size() - 1)),
						vec3List.get(clampIndex(i + 1, vec3List.size() - 1)),
						vec3List.get(clampIndex(i + 2, vec3List.size() - 1)),
						hermitConstants.get(j)));
				}
			}
			// t never reaches 1, so the final point is added explicitly; the check keeps an empty
			// list empty.
			if (!vec3List.isEmpty()) {
				outputVec3List.add(vec3List.get(vec3List.size() - 1));
			}
		}
		return outputVec3List;
	}

	/**
	 * Keeps i within 0..maxIndex, so -1 becomes 0 and maxIndex + 1 becomes maxIndex.
	 */
	private static int clampIndex(final int i, final int maxIndex) {
		return MathUtils.clamp(i, 0, maxIndex);
	}

}
