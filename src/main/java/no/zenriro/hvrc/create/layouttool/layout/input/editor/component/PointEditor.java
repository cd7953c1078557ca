/*
 * Builds one draggable sphere handle per point of a SetPoints and one distance label between each
 * pair of consecutive points, all attached to the given branch group. When a handle is dragged,
 * the world position is mapped into the local frame of worldTransform, the handle is moved, the
 * point is written back into SetPoints, and the labels touching that point are updated. Handles,
 * points and labels share indices: label i spans points i and i+1.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetPoints;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Editor with one handle per point of a {@link SetPoints}, showing the distance
 * between consecutive points.
 */
public class PointEditor implements ObjectHandleEditor {

	private static final Logger log = Logger.getLogger(PointEditor.class.getName());

	/**
	 * Holds one entry per point, in point order, so a handle's index is also its position here.
	 */
	private final List<Handle> handles = new ArrayList<>();
	/**
	 * Holds one fewer entry than there are points, or none for zero or one point.
	 */
	private final List<DistanceVisualisation> distanceVisualisations = new ArrayList<>();

	private final Mat4 worldTransform;

	private final SetPoints setPoints;

	/**
	 * Shared placeholder returned for lower and upper: identity transforms, index 0, and a new
	 * empty transform group on each call.
	 */
	private static ObjectHandle dummy = new ObjectHandle() {

		@Override
		public TransformGroup getTransformGroup() {
			return SGUtils.createTransformGroup();
		}

		@Override
		public Mat4 getOriginalTransform() {
			return new Mat4();
		}

		@Override
		public int getIndex() {
			return 0;
		}

		@Override
		public Transform3D getViewPlaneTransform(TransformGroup tg) {
			return new Mat4();
		}

	};

	public PointEditor(BranchGroup bg, SetPoints setPoints, Mat4 worldTransform) {
		this.setPoints = setPoints;
		this.worldTransform = worldTransform;

		List<Vec3> points = Arrays.asList(setPoints.getPoints());
		for (int i = 0; i < points.size(); i++) {
			Vec3 p = points.get(i);
			Handle h = new Handle(p, i);
			bg.addChild(h.bg);
			handles.add(h);
		}

		// Starting at 1 pairs each point with the one before it, so n points give n-1 labels.
		for (int i = 1; i < points.size(); i++) {
			Vec3 p0 = points.get(i - 1);
			Vec3 p1 = points.get(i);
			DistanceVisualisation dv = new DistanceVisualisation(new DistanceResult(p0, p1), bg);
			dv.showOnlyDistanceText(true);
			this.distanceVisualisations.add(dv);
		}
	}

	@Override
	public ObjectHandle getObjectHandle(Node n) {
		// Finds which handle was picked by checking whether the node lies under that handle's
		// transform group; returns null if it lies under none.
		for (Handle h : handles) {
			if (SGUtils.isDescendant(h.tg, n))
				return h;
		}
		return null;
	}

	@Override
	public List<ObjectHandle> getObjectHandles() {
		return new ArrayList<ObjectHandle>(handles);
	}

	@Override
	public ObjectHandle getLower() {
		return dummy;
	}

	@Override
	public ObjectHandle getUpper() {
		return dummy;
	}

	@Override
	public boolean setObjectHandleMoved(ObjectHandle h, Vec3 pWorld) {
		// Applies the inverse world transform to pWorld, which is then used as the local
		// coordinate for both the handle and the stored point.
		new Mat4(worldTransform).invert_().transformAsPoint(pWorld);
		h.getTransformGroup().setTransform(new Mat4().setTranslation_(pWorld));

		Vec3[] points = setPoints.getPoints();
		points[h.getIndex()] = pWorld;
		setPoints.setPoints(points);

		// With three points, moving index 1 sets the end (slot 1) of label 0 and the start (slot
		// 0) of label 1; moving index 2 sets only the end of label 1.
		int idx = h.getIndex();
		// A lone point has no label, so index 0 updates one only when a second point exists.
		if (idx == 0 && points.length > 1)
			distanceVisualisations.get(idx).setLocation(points[idx], 0);
		else if (idx > 0) {
			distanceVisualisations.get(idx - 1).setLocation(points[idx], 1);
			if (idx < points.length - 1)
				distanceVisualisations.get(idx).setLocation(points[idx], 0);
		}
		return true;
	}

	@Override
	public void cleanUp() {
	}

	private static class Handle implements ObjectHandle {
		public final BranchGroup bg;
		public final TransformGroup tg;
		public final int idx;
		public final Mat4 originalTransform;

		/**
		 * Assumes that translation == coordinate
		 * 
		 * @param p point coordinate
		 * @param index index of the point
		 */
		public Handle(Vec3 p, int index) {
			// Kept as the starting position; the getter returns a copy so callers cannot change
			// it.
			originalTransform = new Mat4().setTranslation_(p);
			tg = SGUtils.createTransformGroup(new Mat4().setTranslation_(p));
			SphereLOD.addLODSwitch(tg);
			this.bg = SGUtils.wrapInBrancGroup(tg);
			idx = index;
		}

		@Override
		public TransformGroup getTransformGroup() {
			return tg;
		}

		@Override
		public Mat4 getOriginalTransform() {
			return new Mat4(originalTransform);
		}

		@Override
		public int getIndex() {
			return idx;
		}

		@Override
		public Transform3D getViewPlaneTransform(TransformGroup tg) {
			Mat4 ret = new Mat4();
			ret.set(SGUtils.getWorldTransform(this.tg));
			ret.rotateEulerDeg(90f, 0f, 0f);
			return ret;
		}

	}

}
