/*
 * Builds Path adapters for two kinds of editable geometry. A line source is treated as two
 * endpoints on its local z axis at plus and minus half its length. A Vec3List property holds
 * points in a component's local space. Both adapters return points in world space. Each turns an
 * edited world-space path back into property edits whose old values come from the snapshot taken
 * in startTransform.
 */
package no.zenriro.hvrc.vred.input;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.primitives.Vec3List;
import no.zenriro.hvrc.vreng.radiation.LineSource;

public class MovePathToolPathFactory {
	public static MovePathTool.Path createPathForLine(LineSource lineSource) {
		return new MovePathTool.Path() {
			// Snapshot fields set by startTransform; createEdit uses these defaults if no drag has
			// started.
			float startLength = 0;
			Mat4 startTransform = new Mat4();

			@Override
			public void startTransform() {
				startLength = lineSource.length.get();
				startTransform = new Mat4(lineSource.getTransform().localTransform.get());
			}

			@Override
			public List<Vec3> getPath() {
				List<Vec3> path = new ArrayList<>();
				// A length of 4 gives local points (0,0,-2) and (0,0,2), which are then moved into
				// world space.
				Vec3 p0 = new Vec3(0, 0, -lineSource.length.get() / 2);
				Vec3 p1 = new Vec3(0, 0, lineSource.length.get() / 2);
				Mat4 t = lineSource.getTransform().getWorldTransform();
				t.transformAsPoint(p0);
				t.transformAsPoint(p1);
				path.add(p0);
				path.add(p1);
				return path;
			}

			@Override
			public boolean isClosed() {
				return false;
			}

			@Override
			public Edit createEdit(List<Vec3> oldPath, List<Vec3> newPath) {
				Edits edits = new Edits();

				// Only the first two points of newPath are used, as start and end.
				Mat4 correctTransform = calculateTransform(lineSource.getTransform().getParentWorldTransform(), newPath.get(0), newPath.get(1));

				edits.addEdit(new SetPropertyEdit(lineSource.getTransform().localTransform, startTransform, correctTransform));

				// Length is the endpoint distance, e.g. (0,0,0) to (3,4,0) gives 5.
				float newLength = newPath.get(0).distance(newPath.get(1));
				edits.addEdit(new SetPropertyEdit(lineSource.length, startLength, newLength));
				edits.setPresentationName(VREditorI18N.get("Edit_Path"));
				return edits;
			}

			// Places the line at the midpoint of start and end, oriented along end minus start,
			// e.g. (0,0,0) and (0,0,4) give center (0,0,2). The result is then combined with the
			// parent's world transform, so it can be stored as the local transform.
			private Mat4 calculateTransform(Mat4 parentToWorld, Vec3 start, Vec3 end) {
				Vec3 center = new Vec3(start).add_(end).scale(0.5);
				Vec3 rotation = new Vec3(end).sub_(start);
				Mat4 correct = new Mat4().translate(center).lookAtDir(rotation).invert_();
				correct = Mat4.calculateDifference(correct, parentToWorld);
				return correct;
			}

			@Override
			public String toString() {
				return lineSource.toString();
			}
		};
	}

	public static MovePathTool.Path createPathForVec3ListProperty(SimulationComponent sc, Property<Vec3List> vec3List) {
		return new MovePathTool.Path() {
			// Null until startTransform runs; createEdit then returns an Edits with no edit added.
			Vec3List old;
			Mat4 startTransform = new Mat4();

			@Override
			public void startTransform() {
				old = vec3List.get().cloneVec3List();
				startTransform = new Mat4(sc.getTransform().localTransform.get());
			}

			@Override
			public List<Vec3> getPath() {
				return copyAndTransform(sc.getTransform().getWorldTransform(), vec3List.get().list);
			}

			@Override
			public boolean isClosed() {
				return vec3List.get().closed.get();
			}

			// Each point is copied before transforming, so the source list is never modified.
			private List<Vec3> copyAndTransform(Mat4 transform, List<Vec3> path) {
				List<Vec3> p = new ArrayList<>();
				for (Vec3 v : path) {
					p.add(transform.transformAsPoint(new Vec3(v)));
				}
				return p;
			}

			@Override
			public Edit createEdit(List<Vec3> oldPath, List<Vec3> newPath) {
				Edits edits = new Edits();
				// The inverted world transform maps edited world points back into the component's
				// local space; the closed flag is taken from the snapshot.
				Mat4 worldTransform = sc.getTransform().getWorldTransform().invert_();
				List<Vec3> localPath = copyAndTransform(worldTransform, newPath);
				if (old != null)
					edits.addEdit(new SetPropertyEdit(vec3List, old.cloneVec3List(), new Vec3List(old.closed.get(), localPath)));
				edits.setPresentationName(VREditorI18N.get("Edit_Vec3List"));
				return edits;
			}

			@Override
			public String toString() {
				return vec3List.toString();
			}
		};
	}
}
