/*
 * Adapts editor components, colliders, visualisation grids and models to the Box interface used by
 * the box editor tool, so one handle-based resize tool can edit cylinders, capsules, spheres,
 * boxes, quads, grids and meshes. Each factory returns an anonymous Box. Its getTransform gives
 * the world frame of the editing box, usually shifted down from the shape's origin by half its
 * height. getSize reports the extents the handles start from, and startDrag snapshots the state
 * that later edits treat as the old value. createEdit turns a start size, a new size and start and
 * end world matrices into a grouped, undoable "Resize" edit. set applies a result at once by
 * building such an edit and calling redo on it.
 */
package no.zenriro.hvrc.vred.input;

import java.util.function.Supplier;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.input.BoxTool.Box;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor.Mode;
import no.zenriro.hvrc.vreng.bullet.BoxCollider;
import no.zenriro.hvrc.vreng.bullet.Collider;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.radiation.BoxShield;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;

public class BoxToolBoxFactory
{
    /**
     * Edits a component whose shape is a cylinder given by a radius and a height. The optional
     * center property is read as an offset in half-extents, so the resize box can follow a shape
     * whose origin is not at its middle.
     */
    public static Box createBoxComponentForCylinder(
        final SimulationComponent comp,
        final Property<Float> radius,
        final Property<Float> height,
        final Property<Vec3> center)
    {
        Box box = new Box()
        {
            // Local transform taken when a drag starts. createEdit uses it as the old value of the
            // transform edit, so startDrag must run before createEdit.
            public Mat4 startLocal;

            @Override
            public Transform3D getTransform()
            {
                // A null center property counts as the zero vector, which leaves only the
                // half-height shift.
                Vec3 c = center != null ? center.get() : new Vec3();
                // Worked example: with radius 0.5, height 2 and center (0,0,0) the shift is
                // (0,-1,0). With center (0,1,0) it becomes (0,-2,0), because the -c.y*h/2 term is
                // added to the usual -h/2.
                Mat4 m = new Mat4()
                    .translate(-c.x * radius.get(), -c.y * height.get() / 2 - height.get() / 2, -c.z * radius.get());
                return comp.getTransform().getWorldTransform().mul_(m);
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                // Passes the same vector as both start and new size. Every size property edit
                // therefore gets equal old and new values, and the transform edit does the actual
                // placing. Redo applies it at once, outside any undo history.
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                // Both horizontal extents are the diameter, so a box resized in x or z will set
                // the radius from x only in createEdit.
                return new Vec3(radius.get() * 2, height.get(), radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startLocal = new Mat4(comp.getTransform().localTransform.get());
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Vec3 c = center != null ? center.get() : new Vec3();
                // Multiplies scaleMat by the inverse of the offset that getTransform uses, rebuilt
                // from the new size. This maps the box frame back to the component's origin before
                // a local transform is derived from it. Example: size (1,2,1) with zero center
                // gives the inverse of translate(0,-1,0), so scaleMat is moved up by 1.
                scaleMat
                    .mul(new Mat4().translate(-c.x * size.x / 2, -c.y * size.y / 2 - size.y / 2, -c.z * size.z / 2)
                        .invert_());
                Edits edits = new Edits(VREditorI18N.get("Resize"));
                // Expresses the new world matrix relative to the parent's world transform, which
                // gives the value to store in localTransform.
                Mat4 newLocal = Mat4.calculateDifference(scaleMat, comp.getTransform().getParentWorldTransform());
                edits.addEdit(new SetPropertyEdit(comp.getTransform().localTransform, startLocal, newLocal));
                // Only the x extent sets the radius: a new size of (3,2,1) gives radius 1.5, and z
                // is ignored.
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                edits.addEdit(new SetPropertyEdit(height, startSize.y, size.y));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.CYLINDER;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Same idea as the cylinder, but the box's height covers the hemispherical caps: getSize y is
     * height plus one diameter. createEdit maps that back to the straight section before storing
     * it.
     */
    public static Box createBoxComponentForCapsule(
        final SimulationComponent comp,
        final Property<Float> radius,
        final Property<Float> height,
        final Property<Vec3> center)
    {
        Box box = new Box()
        {
            public Mat4 startLocal;

            @Override
            public Transform3D getTransform()
            {
                Vec3 c = center != null ? center.get() : new Vec3();
                // Unlike getSize, this shift uses only the height property and not the radius. For
                // radius 0.5 and height 1 it is (0,-0.5,0) while the box is 2 tall.
                Mat4 m = new Mat4()
                    .translate(-c.x * radius.get(), -c.y * height.get() / 2 - height.get() / 2, -c.z * radius.get());
                return comp.getTransform().getWorldTransform().mul_(m);
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                // Example: radius 0.5 and height 1 give (1, 2, 1).
                return new Vec3(radius.get() * 2, height.get() + radius.get() * 2, radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startLocal = new Mat4(comp.getTransform().localTransform.get());
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Vec3 c = center != null ? center.get() : new Vec3();
                // Recovers the straight-section height from a box size, because y equals height
                // plus x. For (1,2,1) this gives 1.
                float startH = startSize.y - startSize.x;
                // Clamped at zero: a box dragged shorter than it is wide, such as (2,1.5,2), gives
                // height 0 and not a negative value.
                float newH = Math.max(0, size.y - size.x);
                // Both matrices get the inverse of the offset rebuilt from their own size. The
                // transform edit made from them by createResizeEdits then has consistent old and
                // new values. Here startLocal is not used.
                scaleStartMat
                    .mul(new Mat4().translate(-c.x * startSize.x / 2, -c.y * startH / 2 - startH / 2, -c.z * startSize.z / 2)
                        .invert_());
                scaleMat
                    .mul(new Mat4().translate(-c.x * size.x / 2, -c.y * newH / 2 - newH / 2, -c.z * size.z / 2)
                        .invert_());
                Edits edits = createResizeEdits(scaleStartMat, scaleMat, comp);
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                edits.addEdit(new SetPropertyEdit(height, startH, newH));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.CYLINDER;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Sphere variant: all three extents equal the diameter, and only the x extent decides the new
     * radius.
     */
    public static Box createBoxComponentForSphere(
        final SimulationComponent comp,
        final Property<Float> radius,
        final Property<Vec3> center)
    {
        Box box = new Box()
        {
            public Mat4 startLocal;
            float startRadius = radius.get();

            @Override
            public Transform3D getTransform()
            {
                Vec3 c = center != null ? center.get() : new Vec3();
                // The vertical shift here is the radius, which is half the box height, plus the
                // scaled center term. Radius 1 and zero center give (0,-1,0).
                Mat4 m = new Mat4()
                    .translate(-c.x * radius.get(), -c.y * radius.get() - radius.get(), -c.z * radius.get());
                return comp.getTransform().getWorldTransform().mul_(m);
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(radius.get() * 2, radius.get() * 2, radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startLocal = new Mat4(comp.getTransform().localTransform.get());
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Vec3 c = center != null ? center.get() : new Vec3();
                // size.y/2 here stands for the radius, so the inverse offset matches getTransform
                // only when the box is resized evenly. Uneven sizes still take the radius from x
                // alone.
                scaleMat
                    .mul(new Mat4().translate(-c.x * size.x / 2, -c.y * size.y / 2 - size.y / 2, -c.z * size.z / 2)
                        .invert_());
                Edits edits = new Edits(VREditorI18N.get("Resize"));
                Mat4 newLocal = Mat4.calculateDifference(scaleMat, comp.getTransform().getParentWorldTransform());
                edits.addEdit(new SetPropertyEdit(comp.getTransform().localTransform, startLocal, newLocal));
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.SPHERE;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Box-shaped component with separate width, height and depth properties. The center property
     * must not be null here, because it is read without the null check used by the round shapes.
     */
    public static Box createBoxComponentForBox(
        final SimulationComponent comp,
        final Property<Float> w,
        final Property<Float> h,
        final Property<Float> d,
        final Property<Vec3> center)
    {
        Box box = new Box()
        {
            public Mat4 startLocal;

            @Override
            public Transform3D getTransform()
            {
                Vec3 c = center.get();
                // Width and depth are full extents, so their halves scale the center term. For
                // w=2, h=4, d=2 and center (1,0,0) the shift is (-1,-2,0).
                Mat4 m = new Mat4().translate(-c.x * w.get() / 2, -c.y * h.get() / 2 - h.get() / 2, -c.z * d.get() / 2);
                return comp.getTransform().getWorldTransform().mul_(m);
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(w.get(), h.get(), d.get());
            }

            @Override
            public void startDrag()
            {
                startLocal = new Mat4(comp.getTransform().localTransform.get());
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Vec3 c = center.get();
                scaleMat
                    .mul(new Mat4().translate(-c.x * size.x / 2, -c.y * size.y / 2 - size.y / 2, -c.z * size.z / 2)
                        .invert_());
                Edits edits = new Edits(VREditorI18N.get("Resize"));
                Mat4 newLocal = Mat4.calculateDifference(scaleMat, comp.getTransform().getParentWorldTransform());
                edits.addEdit(new SetPropertyEdit(comp.getTransform().localTransform, startLocal, newLocal));
                // Each extent maps directly to its own property, with no halving or clamping.
                edits.addEdit(new SetPropertyEdit(w, startSize.x, size.x));
                edits.addEdit(new SetPropertyEdit(h, startSize.y, size.y));
                edits.addEdit(new SetPropertyEdit(d, startSize.z, size.z));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Moves the grid's own transform and size together, keeping gridCenter as it is.
     */
    public static Box createBoxComponentForVisualisationGridTransform(
        final VisualisationGridBase grid,
        final Property<Vec3> gridCenter,
        final Property<Vec3> gridSize)
    {
        Box box = new Box()
        {
            @Override
            public Transform3D getTransform()
            {
                Mat4 localToWorld = grid.getTransform().getWorldTransform();
                // Lowers the frame by half the grid height and then adds the center offset, so the
                // box encloses the grid cells and not just the transform origin.
                localToWorld.translate(0, -gridSize.get().y / 2, 0);
                localToWorld.translate(gridCenter.get());
                return localToWorld;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                // Reverses the getTransform shifts. Translations commute, so undoing the half
                // height before the center gives the same result as the reverse order.
                localTransform.translate(0, position.y / 2, 0);
                localTransform.translate(new Vec3(gridCenter.get()).scale_(-1));
                // Unlike the other set methods, this writes the world transform and size directly
                // and records no edit.
                grid.getTransform().setWorldTransform(localTransform);
                // The position argument is used as the new grid size here.
                gridSize.set(new Vec3(position));
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(gridSize.get());
            }

            @Override
            public void startDrag()
            {
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                // Both matrices have the box offset removed with their own size, so the old and
                // new local transforms in the resize edit describe the grid origin and not the box
                // corner.
                scaleStartMat.translate(0, startSize.y / 2, 0);
                scaleStartMat.translate(new Vec3(gridCenter.get()).scale_(-1));
                scaleMat.translate(0, size.y / 2, 0);
                scaleMat.translate(new Vec3(gridCenter.get()).scale_(-1));
                Edits edits = createResizeEdits(scaleStartMat, scaleMat, grid);
                // Copies both sizes so that later changes to the caller's vectors do not alter the
                // recorded edit values.
                edits.addEdit(new SetPropertyEdit(gridSize, new Vec3(startSize), new Vec3(size)));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return grid.toString() + " Transform";
            }
        };
        return box;
    }

    /**
     * This box tool control does not affect the transform of the grid, only the center of the grid relative to the transform
     */
    public static Box createBoxComponentForVisualisationGridCenter(
        final VisualisationGridBase grid,
        final Property<Vec3> gridCenter,
        final Property<Vec3> gridSize)
    {
        Box box = new Box()
        {
            // gridCenter value at drag start; it serves as the old value of the center edit.
            public Vec3 startPosition;

            @Override
            public Transform3D getTransform()
            {
                // Here the center is added before the half-height drop, the opposite order from
                // the transform variant. Both are pure translations, so the result is the same.
                Mat4 localToWorld = grid.getTransform().getWorldTransform().translate(gridCenter.get());
                localToWorld.translate(0, -gridSize.get().y / 2, 0);
                return localToWorld;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(gridSize.get());
            }

            @Override
            public void startDrag()
            {
                startPosition = gridCenter.get();
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                // Only the half-height lift is undone. The center part is left in scaleMat, so
                // createColliderEdits can read it back as the new translation relative to the
                // grid's world transform.
                scaleMat.translate(0, size.y / 2, 0);
                // No rotation property is passed, so only the center is written. The grid
                // transform stays as it is, and scaleStartMat is not used.
                Edits edits = createColliderEdits(startPosition, null, gridCenter, null, scaleMat, grid);
                edits.addEdit(new SetPropertyEdit(gridSize, startSize, size));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return grid.toString() + " Center";
            }
        };
        return box;
    }

    /**
     * Edits a box shield whose size is kept as a Point3f. The box frame is the component's world
     * transform with no offset.
     */
    public static Box createBoxComponentForPoint3f(final BoxShield comp, final Property<Point3f> size)
    {
        Box box = new Box()
        {
            @Override
            public Transform3D getTransform()
            {
                return comp.getTransform().getWorldTransform();
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(size.get());
            }

            @Override
            public void startDrag()
            {
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 newSize, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Edits edits = createResizeEdits(scaleStartMat, scaleMat, comp);
                // Converts the editor's Vec3 sizes to Point3f, because the property stores that
                // type.
                edits.addEdit(new SetPropertyEdit(size, new Point3f(startSize), new Point3f(newSize)));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Same as the Point3f variant, but the size property holds a Vec3. The vectors are passed
     * through unchanged.
     */
    public static Box createBoxComponentForVec3(final SimulationComponent comp, final Property<Vec3> size)
    {
        Box box = new Box()
        {
            @Override
            public Transform3D getTransform()
            {
                return comp.getTransform().getWorldTransform();
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(size.get());
            }

            @Override
            public void startDrag()
            {
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 newSize, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Edits edits = createResizeEdits(scaleStartMat, scaleMat, comp);
                edits.addEdit(new SetPropertyEdit(size, startSize, newSize));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Flat quad sized by width and height. The box's y extent is fixed at 1, and h maps to the z
     * axis.
     */
    public static Box createBoxComponentForQuad(final SimulationComponent comp, final Property<Float> w, final Property<Float> h)
    {
        Box box = new Box()
        {
            @Override
            public Transform3D getTransform()
            {
                Transform transform = comp.getTransform();
                // A component without a transform falls back to an identity matrix so the tool can
                // still draw a box.
                return transform != null ? transform.getWorldTransform() : new Mat4();
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(w.get(), 1, h.get());
            }

            @Override
            public void startDrag()
            {
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                Edits edits = createResizeEdits(scaleStartMat, scaleMat, comp);
                edits.addEdit(new SetPropertyEdit(w, startSize.x, size.x));
                // The quad's h property follows the z extent of the box, matching getSize. The y
                // extent is ignored.
                edits.addEdit(new SetPropertyEdit(h, startSize.z, size.z));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.QUAD;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }

    /**
     * Box collider placed by position and rotation properties relative to its component. The box
     * frame is the component world transform, then the collider offset, then a drop of half the
     * collider height.
     */
    public static Box createBoxComponentForBoxCollider(
        final BoxCollider comp,
        final Property<Vec3> position,
        final Property<Vec3> rotation)
    {
        return new Box()
        {
            // Position and rotation captured at drag start, used as the old values of the collider
            // edits.
            public Vec3 startPosition;
            public Vec3 startRotation;

            @Override
            public Transform3D getTransform()
            {
                Mat4 m = comp.getTransform().getWorldTransform().mul_(comp.getOffset());
                m.translate(0, -comp.height.get() / 2, 0);
                return m;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(comp.width.get(), comp.height.get(), comp.depth.get());
            }

            @Override
            public void startDrag()
            {
                // Keeps the vector references returned by the properties as the old values.
                startPosition = position.get();
                startRotation = rotation.get();
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleMat, Mat4 newMat)
            {
                // Lifts the matrix by half the new height so it points at the collider's middle
                // again. Example: height 2 gives translate(0,1,0).
                newMat.translate(0, size.y / 2, 0);
                Edits edits = createColliderEdits(startPosition, startRotation, position, rotation, newMat, comp);
                edits.addEdit(new SetPropertyEdit(comp.width, startSize.x, size.x));
                edits.addEdit(new SetPropertyEdit(comp.height, startSize.y, size.y));
                edits.addEdit(new SetPropertyEdit(comp.depth, startSize.z, size.z));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
    }

    /**
     * Cylinder collider with its own radius and height properties, positioned through the collider
     * offset like the box collider.
     */
    public static Box createBoxComponentForCylinderCollider(
        final Collider comp,
        final Property<Vec3> position,
        final Property<Vec3> rotation,
        final Property<Float> radius,
        final Property<Float> height)
    {
        return new Box()
        {
            public Vec3 startPosition;
            public Vec3 startRotation;

            @Override
            public Transform3D getTransform()
            {
                Mat4 m = comp.getTransform().getWorldTransform().mul_(comp.getOffset());
                m.translate(0, -height.get() / 2, 0);
                return m;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                // Example: radius 0.25 and height 1 give (0.5, 1, 0.5). The radius later comes
                // back from x only.
                return new Vec3(radius.get() * 2, height.get(), radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startPosition = position.get();
                startRotation = rotation.get();
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleMat, Mat4 newMat)
            {
                newMat.translate(0, size.y / 2, 0);
                Edits edits = createColliderEdits(startPosition, startRotation, position, rotation, newMat, comp);
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                edits.addEdit(new SetPropertyEdit(height, startSize.y, size.y));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.CYLINDER;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
    }

    /**
     * Sphere collider: its box is lowered by the radius, and the edit writes only position and
     * radius because no rotation property is passed.
     */
    public static Box createBoxComponentForSphereCollider(
        final Collider comp,
        final Property<Vec3> position,
        final Property<Float> radius)
    {
        return new Box()
        {
            public Vec3 startPosition;

            @Override
            public Transform3D getTransform()
            {
                Mat4 m = comp.getTransform().getWorldTransform().mul_(comp.getOffset());
                m.translate(0, -radius.get(), 0);
                return m;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(radius.get() * 2, radius.get() * 2, radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startPosition = position.get();
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleMat, Mat4 newMat)
            {
                // Uses size.y/2 as the half-height. This equals the new radius only when the box
                // keeps equal extents, because the radius comes from size.x.
                newMat.translate(0, size.y / 2, 0);
                Edits edits = createColliderEdits(startPosition, null, position, null, newMat, comp);
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.SPHERE;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
    }

    /**
     * Capsule collider whose box includes both caps: height plus one diameter, lowered by half
     * that total.
     */
    public static Box createBoxComponentForCapsuleCollider(
        final Collider comp,
        final Property<Vec3> position,
        final Property<Vec3> rotation,
        final Property<Float> radius,
        final Property<Float> height)
    {
        return new Box()
        {
            public Vec3 startPosition;
            public Vec3 startRotation;

            @Override
            public Transform3D getTransform()
            {
                Mat4 m = comp.getTransform().getWorldTransform().mul_(comp.getOffset());
                // Example: height 1 and radius 0.5 give a drop of 1, which is exactly half of
                // getSize().y = 2.
                m.translate(0, -height.get() / 2 - radius.get(), 0);
                return m;
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                return new Vec3(radius.get() * 2, height.get() + radius.get() * 2, radius.get() * 2);
            }

            @Override
            public void startDrag()
            {
                startPosition = position.get();
                startRotation = rotation.get();
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleMat, Mat4 newMat)
            {
                newMat.translate(0, size.y / 2, 0);
                Edits edits = createColliderEdits(startPosition, startRotation, position, rotation, newMat, comp);
                edits.addEdit(new SetPropertyEdit(radius, startSize.x / 2, size.x / 2));
                // The straight height is the box height minus the diameter, clamped at zero, as in
                // the capsule component above.
                edits.addEdit(new SetPropertyEdit(height, startSize.y - startSize.x, Math.max(0, size.y - size.x)));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.CYLINDER;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
    }

    /**
     * Create edits positioning and rotating component
     * @param startPosition position before scaling
     * @param startRotation rotation before scaling
     * @param worldMat world transform after scaling
     */
    private static Edits createColliderEdits(
        Vec3 startPosition,
        Vec3 startRotation,
        Property<Vec3> positionProperty,
        Property<Vec3> rotationProperty,
        Mat4 worldMat,
        final SimulationComponent component)
    {
        // The edit group is labelled through VREditorI18N so the undo entry reads "Resize".
        Edits edits = new Edits(VREditorI18N.get("Resize"));
        // The difference is taken against the component's own world transform, not its parent's.
        // The stored position and rotation are therefore relative to the component.
        Mat4 localMat = Mat4.calculateDifference(worldMat, component.getTransform().getWorldTransform());
        edits.addEdit(new SetPropertyEdit(positionProperty, startPosition, localMat.getTranslation()));
        if (rotationProperty != null)
        {
            // Rotation is written as Euler degrees taken from the same difference matrix. Callers
            // with no rotation property pass null and skip this step.
            edits.addEdit(new SetPropertyEdit(rotationProperty, startRotation, localMat.getEulerDeg()));
        }
        return edits;
    }

    /**
     * Wraps one local-transform edit in a "Resize" group, so callers can append their size
     * property edits to the same undo step.
     */
    private static Edits createResizeEdits(Mat4 oldMat, Mat4 newMat, final SimulationComponent component)
    {
        Edits edits = new Edits(VREditorI18N.get("Resize"));
        edits.addEdit(createSetTransformEdit(component, oldMat, newMat));
        return edits;
    }

    /**
     * Returns the component's world transform, lowered by half the supplied size's height unless
     * flat is set. The supplier defers reading the size until the shift is needed.
     */
    private static Transform3D getWorldTransform(final SimulationComponent component, boolean flat, Supplier<Vec3> size)
    {
        Mat4 localToWorld = component.getTransform().getWorldTransform();
        if (!flat)
        {
            localToWorld.translate(0, -size.get().y / 2, 0);
        }
        return localToWorld;
    }

    /**
     * Converts both world matrices to local matrices relative to the parent, because
     * localTransform is stored in parent space. The result is one property edit with old and new
     * values.
     */
    private static Edit createSetTransformEdit(final SimulationComponent component, Mat4 oldMat, Mat4 newMat)
    {
        Mat4 parentTransform = component.getTransform().getParentWorldTransform();
        Mat4 oldLocal = Mat4.calculateDifference(oldMat, parentTransform);
        Mat4 newLocal = Mat4.calculateDifference(newMat, parentTransform);
        return new SetPropertyEdit(component.getTransform().localTransform, oldLocal, newLocal);
    }

    /**
     * Edits a model by scaling its local transform so its mesh bounding box matches the resize
     * box. The bounding box is taken from rootBG when the adapter is built.
     */
    public static Box createBoxComponentForModel(final Model comp)
    {
        Box box = new Box()
        {
            // Bounding box in the model's local space, refreshed at each drag start so later mesh
            // changes are picked up.
            BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(comp.rootBG));
            // Starts as an empty Mat4 and is replaced in startDrag. A set call before any drag
            // records this initial value as the old transform.
            Mat4 startDragTransform = new Mat4();

            @Override
            public Transform3D getTransform()
            {
                // Places the frame at the lower center of the bounding box and forces scale 1. Box
                // handles then work in unscaled space, and getSize supplies the scaled extents.
                return new Mat4(comp.getTransform().getWorldTransform())
                    .translate(bbox.getLowerCenter())
                    .setScale_(1.0);
            }

            @Override
            public void set(Vec3 position, Mat4 localTransform)
            {
                createEdit(position, position, new Mat4(localTransform), localTransform).redo();
            }

            @Override
            public Vec3 getSize()
            {
                // Multiplies the local bounding box size by the world scale per axis. A 2x1x4 box
                // under scale (0.5,1,1) reports (1,1,4).
                return new Vec3(bbox.getSize()).scale(comp.getTransform().getWorldTransform().getScale3());
            }

            @Override
            public void startDrag()
            {
                bbox = new BBox(BoundingBoxHelper.getBoundingBox(comp.rootBG));
                startDragTransform = new Mat4(comp.getTransform().localTransform.get());
            }

            @Override
            public Edit createEdit(Vec3 startSize, Vec3 size, Mat4 scaleStartMat, Mat4 scaleMat)
            {
                // This group is built without the "Resize" label the other adapters use.
                Edits edits = new Edits();
                // Per-axis scale is the target size divided by the bounding box size. For example,
                // box (2,1,4) and size (4,1,4) give scale (2,1,1). A zero box extent gives a float
                // division by zero, which yields Infinity or NaN. The lower-center shift is then
                // undone, and the result is made relative to the parent.
                Mat4 newLocal =
                    Mat4.calculateDifference(
                        new Mat4(scaleMat)
                            .scale(
                                size.x / bbox.getSize().x,
                                size.y / bbox.getSize().y,
                                size.z / bbox.getSize().z)
                            .translate(bbox.getLowerCenter().scale_(-1)),
                        comp.getTransform().getParentWorldTransform());
                edits.addEdit(new SetPropertyEdit(comp.getTransform().localTransform, startDragTransform, newLocal));
                return edits;
            }

            @Override
            public Mode getBoxEditorMode()
            {
                return Mode.BOX;
            }

            @Override
            public String toString()
            {
                return comp.toString();
            }
        };
        return box;
    }
}
