package no.zenriro.hvrc.vred.input;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.grid.Grid;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.radiation.LineSource;
import no.zenriro.hvrc.vreng.sg.Distance;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

/**
 * Factory for creating path objects for edit path tools.
 */
public class EditPathToolPathFactory {
  // --- Path Factory Methods ---

  /**
   * Creates a {@link DragPathTool.Path} for a {@link LineSource}.
   *
   * @param lineSource the line source to use for the path
   * @return the path for the line source
   */
  public static DragPathTool.Path createPathForLine(final LineSource lineSource) {
    // A line source is edited as exactly two corners, one at each end of the segment.
    return new DragPathTool.Path() {
      float startLength = 0;
      Mat4 startTransform = new Mat4();

      @Override
      public void startTransform() {
        // The length and local transform are captured at drag start. createEdit uses them as the
        // "before" values, so undo restores the pre-drag state even after intermediate redo()
        // calls have changed both properties.
        startLength = lineSource.length.get();
        startTransform = new Mat4((Transform3D) lineSource.getTransform().localTransform.get());
      }

      /** Returns the path for the line source. */
      @Override
      public DragPathEditor.Path getPath() {
        DragPathEditor.Path path = new DragPathEditor.Path();
        // The line lies along local Z, centred on the origin. For example, length 4 gives ends at
        // z = -2 and z = +2 before the world transform is applied.
        Vec3 p1 = new Vec3(0, 0, - lineSource.length.get() / 2);
        Vec3 p2 = new Vec3(0, 0, lineSource.length.get() / 2);
        // Corners are handed to the editor in world coordinates.
        Mat4 mat = lineSource.getTransform().getWorldTransform();
        mat.transformAsPoint(p1);
        mat.transformAsPoint(p2);
        path.corners.add(new DragPathEditor.DefaultCorner(p1));
        path.corners.add(new DragPathEditor.DefaultCorner(p2));
        return path;
      }

      /**
       * Creates an edit for the line source path.
       *
       * @param pathParam the modified path
       * @return the edit
       */
      @Override
      public Edit createEdit(DragPathEditor.Path pathParam) {
        Edits edits = new Edits();
        // Dragged corners arrive in world space. The inverse parent world transform brings them
        // into the space the local transform is expressed in.
        Mat4 mat = lineSource.getTransform().getParentWorldTransform();
        // Only the first two corners are read, so the path must hold at least two.
        Vec3 p1 = pathParam.corners.get(0).getPosition();
        Vec3 p2 = pathParam.corners.get(1).getPosition();
        Mat4 invMat = new Mat4(mat).invert_();
        p1 = (Vec3) invMat.transformAsPoint(new Vec3(p1));
        p2 = (Vec3) invMat.transformAsPoint(new Vec3(p2));
        // The centre is the midpoint of the ends. For example, p1 = (0,0,0) and p2 = (0,0,4) give
        // centre (0,0,2) and new length 4, which matches the ±length/2 layout in getPath.
        Vec3 center = new Vec3(p1).add_(p2).scale(0.5);
        Vec3 dir = new Vec3(p2).sub_(p1);
        Mat4 newTransform = new Mat4().translate(center).lookAtDir(dir).invert_();
        float newLength = (float) p1.distance(p2);
        edits.addEdit(new SetPropertyEdit(lineSource.getTransform().localTransform, startTransform, newTransform));
        edits.addEdit(new SetPropertyEdit(lineSource.length, startLength, newLength));
        // Both property edits form one named group, so the transform and length change undo
        // together.
        edits.setPresentationName(VREditorI18N.get("Edit_Path"));
        return edits;
      }

      /**
       * Picks an object except the selected simulation object.
       */
      @Override
      public Pick pickExceptSelected(Editor editor, int x, int y) {
        // The line's own object is excluded from picking, so a dragged end never lands on the line
        // being edited.
        return editor.getTrainingViewer().pickExcept(x, y, new SimulationObject[] {lineSource.getSimulationObject()});
      }

      /**
       * Returns the position unchanged; no snapping is done.
       *
       * @param position the position
       * @return the same position
       */
      @Override
      public Vec3 snap(Vec3 position) {
        return position;
      }

      /**
       * Adding corners is not supported; returns null.
       */
      @Override
      public DragPathEditor.Corner createCorner(Vec3 position) {
        // Returning null means no corner can be inserted; the line always stays at two ends.
        return null;
      }

      /** Updates the grid for this path. */
      @Override
      public void updateGrid(Grid grid) { grid.config.spacing.set(0f); }

      /** Returns the name of the line source. */
      @Override
      public String toString() { return lineSource.toString(); }
    };
  }

  /**
   * Creates a {@link DragPathTool.Path} for a {@link Distance} measurement.
   *
   * @param distance the distance measurement to use for the path
   * @return the path for the distance measurement
   */
  public static DragPathTool.Path createPathForDistance(final Distance distance) {
    return new DragPathTool.Path() {
      SimulationObject startObject1;
      SimulationObject startObject2;
      Vec3 startPosition1 = new Vec3();
      Vec3 startPosition2 = new Vec3();

      @Override
      public void startTransform() {
        // Both attached objects and both stored positions are captured as the "before" state for
        // createEdit.
        startObject1 = distance.object1.get();
        startObject2 = distance.object2.get();
        startPosition1 = new Vec3(distance.position1.get());
        startPosition2 = new Vec3(distance.position2.get());
      }

      /** Returns the path for the distance measurement. */
      @Override
      public DragPathEditor.Path getPath() {
        DragPathEditor.Path path = new DragPathEditor.Path();
        // Each stored position is local to its attached object, or already in world space when
        // that object is null.
        Vec3 p1 = new Vec3(distance.position1.get());
        Vec3 p2 = new Vec3(distance.position2.get());
        SimulationObject object1 = distance.object1.get();
        if (object1 != null) {
          Mat4 mat1 = object1.getTransform().getWorldTransform();
          mat1.transformAsPoint(p1);
        }
        SimulationObject object2 = distance.object2.get();
        if (object2 != null) {
          Mat4 mat2 = object2.getTransform().getWorldTransform();
          mat2.transformAsPoint(p2);
        }
        // Each corner carries its attached object, so the attachment is visible to the editor and
        // comes back in createEdit.
        path.corners.add(new DragPathEditor.DefaultCorner(p1, object1));
        path.corners.add(new DragPathEditor.DefaultCorner(p2, object2));
        return path;
      }

      /**
       * Creates an edit for the distance measurement path.
       */
      @Override
      public Edit createEdit(DragPathEditor.Path pathParam) {
        // Any corner count other than two yields no edit.
        if (pathParam.corners.size() != 2) {
          return null;
        }
        SimulationObject object1 = pathParam.corners.get(0).getOnSimulationObject();
        SimulationObject object2 = pathParam.corners.get(1).getOnSimulationObject();
        Vec3 point1 = new Vec3(pathParam.corners.get(0).getPosition());
        // The world position is converted back into the attached object's local space. Without an
        // object, it is stored as a world position.
        if (object1 != null) {
          Mat4 transform1 = object1.getTransform().getWorldTransform().invert_();
          transform1.transformAsPoint(point1);
        }
        Vec3 point2 = new Vec3(pathParam.corners.get(1).getPosition());
        if (object2 != null) {
          Mat4 transform2 = object2.getTransform().getWorldTransform().invert_();
          transform2.transformAsPoint(point2);
        }

        // Objects and positions are grouped so that one undo restores both ends together.
        Edits edits = new Edits();
        edits.addEdit(new SetPropertyEdit(distance.object1, startObject1, object1));
        edits.addEdit(new SetPropertyEdit(distance.object2, startObject2, object2));
        edits.addEdit(new SetPropertyEdit(distance.position1, startPosition1, point1));
        edits.addEdit(new SetPropertyEdit(distance.position2, startPosition2, point2));
        return edits;
      }

      /**
       * Picks an object except the selected simulation object.
       */
      @Override
      public Pick pickExceptSelected(Editor editor, int x, int y) {
        return editor.getTrainingViewer().pickExcept(x, y, new SimulationObject[] {distance.getSimulationObject()});
      }

      /**
       * Returns the position unchanged; no snapping is done.
       *
       * @param position the position
       * @return the same position
       */
      @Override
      public Vec3 snap(Vec3 position) {
        return position;
      }

      /**
       * Adding corners is not supported; returns null.
       */
      @Override
      public DragPathEditor.Corner createCorner(Vec3 position) {
        return null;
      }

      // A spacing of 0 keeps the grid hidden while this path is edited.
      @Override
      public void updateGrid(Grid grid) { grid.config.spacing.set(0f); }

      /** Returns the name of the distance measurement. */
      @Override
      public String toString() { return distance.toString(); }
    };
  }
}
