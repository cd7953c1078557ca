/*
 * Lets the drag path tool move a LineStrip property's corners in the 3D view. Corners go from the
 * strip's local x/y plane into world space for display. Dragged points are picked on a helper
 * plane and snapped to a local grid. When the drag ends, the world positions are mapped back to
 * local coordinates to build a new strip, which becomes a single undoable property edit. Holes are
 * carried over from the old lines or moved onto lines created by inserted corners.
 */
package no.zenriro.hvrc.vreng.room;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.input.DragPathTool;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vred.tools.grid.Grid;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.primitives.Sweep;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;

public class LineStripsPath {

  private final PickQuad pickPlane;
  /**
   * Shared result returned whenever the pointer misses the pick plane.
   */
  private final Pick emptyPick = new Pick(null, null, null, null);


  public LineStripsPath(TrainingViewer trainPlaceViewer) {
    // The pick plane's scene group is attached to the viewer root once, so later picks can hit it.
    pickPlane = new PickQuad(trainPlaceViewer.getView());
    trainPlaceViewer.getRoot().addChild(pickPlane.pickPlaneBG);
  }


  public DragPathTool.Path createPath(final Sweep sweep, final float snapSpacing) {
    // For a sweep, the path edits its cross-section strip in the frame given by the sweep's
    // cross-section transform.
    return createPath(sweep, sweep.crossSection, snapSpacing, new Supplier<Mat4>() {
      @Override
      public Mat4 get() {
        return sweep.getCrossSectionL2W();
      }
    });
  }

  public DragPathTool.Path createPath(final SimulationComponent component, final Property<LineStrip> property, final float snapSpacing) {
    return createPath(component, property, snapSpacing, new Supplier<Mat4>() {
      @Override
      public Mat4 get() {
        return component.getTransform().getWorldTransform();
      }
    });
  }

  public DragPathTool.Path createPath(SimulationComponent component, Property<? extends LineStrip> property, final float snapSpacing, final Supplier<Mat4> getL2W) {
    return new DragPathTool.Path() {
      // Placeholder of the strip's runtime class; startTransform replaces it with a clone of the
      // value at drag start.
      LineStrip startStrip = PropertyOwnerFactory.create(property.get().getClass());
      Mat4 startLocal2World = new Mat4();
      // Largest absolute corner coordinate, set by getPath and read by updateGrid; it stays 0
      // until getPath has run.
      float extent = 0;

      public void startTransform() {
        // createEdit later uses this snapshot as the edit's old value.
        startStrip = property.get().cloneLineStrip();
        startLocal2World = getL2W.get();
        // The pick plane is placed from the start transform rotated by Euler angles (90, 0, 0), so
        // picking uses one fixed plane for the whole drag.
        pickPlane.fromTransform(new Mat4(startLocal2World).rotateEulerDeg(90, 0, 0));
      }

      public DragPathEditor.Path getPath() {
        DragPathEditor.Path path = new DragPathEditor.Path();

        Mat4 l2w = getL2W.get();
        LineStrip lineStrip = property.get();

        extent = 0;
        for (LineStrip.Corner corner : lineStrip.corners) {
          extent = Math.max(extent, Math.abs(corner.getX()));
          extent = Math.max(extent, Math.abs(corner.getY()));
          // A strip corner (x, y) becomes the local point (x, 0, y), with y moved to z, before the
          // transform to world.
          Vec3 point = l2w.transformAsPoint(new Vec3(corner.getX(), 0, corner.getY()));
          // Each path corner keeps its strip corner so createLineStrip can find that corner's
          // holes.
          path.corners.add(new LineStripCorner(corner, point));
        }
        path.isClosed = lineStrip.closed.get();

        return path;
      }

      public Edit createEdit(DragPathEditor.Path path) {
        Edits edits = new Edits();
        // The inverse of the transform at edit time maps dragged world positions back to local
        // coordinates.
        Mat4 w2l = getL2W.get().invert_();
        edits.addEdit(new SetPropertyEdit(property, startStrip, createLineStrip(path, w2l)));
        edits.setPresentationName("Edit_Room");
        return edits;
      }

      public Pick pickExceptSelected(Editor editor, int guiX, int guiY) {
        Vec3 point = pickPlane.pick(guiX, guiY);
        // A hit is reported against the pick plane group; a miss returns the shared empty Pick.
        if (point != null)
          return new Pick(pickPlane.pickPlaneBG, null, new Point3f(point), null);
        else
          return emptyPick;
      }

      public Vec3 snap(Vec3 v) {
        Mat4 l2w = getL2W.get();
        Mat4 w2l = new Mat4(l2w).invert_();

        v = new Vec3(v);
        // Snapping works in local space: height is set to 0 and x and z are rounded to the
        // spacing, so with spacing 0.5 a local x of 1.3 becomes round(2.6) × 0.5 = 1.5; a spacing
        // of 0 or less only flattens.
        Vec3 localV = w2l.transformAsPoint(new Vec3(v));
        localV.y = 0;
        if (snapSpacing > 0) {
          localV.x = Math.round(localV.x / snapSpacing) * snapSpacing;
          localV.z = Math.round(localV.z / snapSpacing) * snapSpacing;
        }
        v = l2w.transformAsPoint(localV);
        return v;
      }

      public DragPathEditor.Corner createCorner(Vec3 v) {
        // A new corner carries no strip corner, which createLineStrip treats as an inserted
        // corner.
        return new LineStripCorner(null, v);
      }

      public void updateGrid(Grid grid) {
        ((Widget3D) grid.getObject()).setTransform((Transform3D) getL2W.get());
        grid.config.spacing.set(snapSpacing);
        // Grid extent in cells, capped at 50 and doubled: extent 3.2 with spacing 0.5 gives
        // round(6.4) = 6, so 12.
        grid.config.extent.set(Math.min(50, Math.round(extent / snapSpacing)) * 2);
      }

      @Override
      public String toString() {
        return component.toString();
      }
    };
  }

  class LineStripCorner implements DragPathEditor.Corner {

    /**
     * Strip corner this path corner came from, or null for a corner created during the drag.
     */
    final LineStrip.Corner corner;
    final Vec3 worldPosition = new Vec3();

    LineStripCorner(LineStrip.Corner corner, Vec3 worldPosition) {
      this.corner = corner;
      this.worldPosition.set(worldPosition);
    }

    @Override
    public Vec3 getPosition() {
      // Returns a copy, so the stored position changes only through setPosition.
      return new Vec3(worldPosition);
    }

    public void setPosition(Vec3 v) {
      worldPosition.set(v);
    }

    public SimulationObject getOnSimulationObject() {
      // These corners are never attached to a simulation object; the setter below ignores its
      // argument.
      return null;
    }

    public void setOnSimulationObject(SimulationObject simulationObject) {
    }
  }


  private static LineStrip createLineStrip(DragPathEditor.Path path, Mat4 world2Local) {
    LineStrip newProperty = new LineStrip();

    // Keys are the new corners and values their source corners; path corners of other kinds are
    // skipped, and drag-created corners map to null.
    Map<LineStrip.Corner, LineStrip.Corner> corners = createCorners(newProperty, path, world2Local);

    newProperty.closed.set(path.isClosed && newProperty.corners.size() > 2); // never closed with less than 3 corners

    // copy holes to new lines
    for (LineStrip.Line newLine : newProperty.lines) {
      // A line whose first corner came from the old strip takes that corner's old outgoing holes;
      // a line starting at an inserted corner takes overflow holes from the line before it.
      LineStrip.Corner corner1 = corners.get(newLine.getCorner1());
      if (corner1 != null)
        copyHoles(newLine, corner1);
      else
        moveHolesOutsidePreviousLine(newProperty, newLine);
    }
    return newProperty;
  }

  private static Map<LineStrip.Corner, LineStrip.Corner> createCorners(LineStrip newProperty, DragPathEditor.Path path, Mat4 world2Local) {
    Map<LineStrip.Corner, LineStrip.Corner> corners = new HashMap<>();
    for (DragPathEditor.Corner corner : path.corners) {
      if (corner instanceof LineStripCorner) {
        LineStrip.Corner oldCorner = ((LineStripCorner)corner).corner;
        Vec3 worldPos = corner.getPosition();
        Vec3 newPos = world2Local.transformAsPoint(worldPos);
        LineStrip.Corner newCorner = newProperty.addCorner(newPos.x, newPos.z);
        corners.put(newCorner, oldCorner);
      }
    }
    return corners;
  }

  /** copy holes from one corner to the starting line of another corner */
  private static void copyHoles(LineStrip.Line newLine, LineStrip.Corner oldCorner) {
    LineStrip.Line oldLine = oldCorner.getNextLine();
    if (oldLine != null) {
      for (Hole hole : oldLine.getHoles()) {
        // Each copy gets the original's id, so holes keep their identity across the edit.
        newLine.addHole(hole).id = hole.id;
      }
    }
  }

  /** move holes in previous line that are outside of last line */
  private static void moveHolesOutsidePreviousLine(LineStrip newProperty, LineStrip.Line newLine) {
    // The first line has no predecessor, so nothing moves at index 0.
    int lineIndex = newProperty.lines.indexOf(newLine);
    if (lineIndex > 0) {
      LineStrip.Line previousLine = newProperty.lines.get(lineIndex - 1);
      for (Hole hole : previousLine.getHoles()) {
        // A hole whose x lies beyond the previous line's length is moved and shifted: line length
        // 2 and hole x 2.5 give x 0.5 on the new line.
        if (hole.x.get() > previousLine.length()) {
          // move hole to new line
          hole.remove();
          hole.x.set(hole.x.get() - previousLine.length());
          newLine.addHole(hole);
        }
      }
    }
  }
}
