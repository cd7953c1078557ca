/*
 * Places one point-like parametric object with the mouse. The constructor builds a preview from a
 * fresh instance of the given class, or from a sphere LOD switch if that instance cannot be made.
 * setCreationBG hangs rootBG into the caller's scene. edit moves the preview to the picked point,
 * snapped when snapping is on, and records the selection on mouse release. getParametricObject
 * then builds the final object and detaches rootBG. The chain rootBG → visualisationBG →
 * visualisationTG is fixed, and visualisationBG sits under rootBG only while the preview should
 * show.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.creator;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapTool;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;

public class PointCreator implements Creator {

    /**
     * Instantiated through its no-arg constructor, both for the preview geometry and for each
     * object getParametricObject returns.
     */
    private Class<? extends ParametricObject> poType;
    private SnapTool snapTool;
    /**
     * Stays null until a MOUSE_RELEASED with a usable pick; once set, isFinished, finishCreation
     * and getParametricObject treat creation as done.
     */
    private Selection creationPoint = null;

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final BranchGroup visualisationBG = SGUtils.createBranchGroup();
    private final TransformGroup visualisationTG = SGUtils.createTransformGroup();

    /**
     * Keeps attachVisualisation from adding visualisationBG to rootBG twice; detachVisualisation
     * resets it.
     */
    private boolean isVisualisationsAttached = false;

    private PointCreator() {
    }

    public <T extends ParametricObject> PointCreator(Class<T> poType, SnapTool snapTool) {
        this.poType = poType;
        this.snapTool = snapTool;

        // The preview uses its own instance, separate from the object handed out later.
        ParametricObject po = createParametricObject();
        if (po != null) {
            visualisationTG.addChild(po.getObject());
        } else {
            // If the type cannot be instantiated, a sphere LOD switch is shown as the preview
            // instead.
            SphereLOD.addLODSwitch(visualisationTG);
        }

        visualisationBG.addChild(visualisationTG);
    }

    @Override
    public void setCreationBG(BranchGroup object) {
        object.addChild(rootBG);
    }

    @Override
    public void edit(Selection selection, MouseEvent mouseEvent) {
        if (selection != null) {
            // Hits on this creator's own subgraph are dropped so the cursor never lands on the
            // preview; a null result or a pick still inside rootBG hides the preview and ends the
            // call.
            selection = ObjectPicker.filterSelectionExcludeNodes(selection, rootBG);

            if (selection == null || SGUtils.isDescendant(rootBG, selection.pickedNode)) {
                detachVisualisation();
                return;
            } else {
                // Snapping rewrites selection.pickedPoint in place, so the branches below and the
                // recorded creationPoint all use the snapped point.
                snapPointToGrid(selection);
            }

            // Press and drag attach the preview; a plain move only repositions it, so a detached
            // preview stays hidden until a button is pressed.
            if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED || mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
                attachVisualisation();

                Mat4 mat4 = Mat4.fromBottomHeavyPreserveYRot(new Vec3(selection.pickedPoint), new Vec3(selection.normal), new Mat4());
                visualisationTG.setTransform(mat4);
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
                Mat4 mat4 = Mat4.fromBottomHeavyPreserveYRot(new Vec3(selection.pickedPoint), new Vec3(selection.normal), new Mat4());
                visualisationTG.setTransform(mat4);
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
                // Recording the selection here is what lets isFinished return true on its next
                // call, provided poType can be instantiated.
                creationPoint = selection;
            }
        } else {
            detachVisualisation();
        }
    }

    private void snapPointToGrid(Selection selection) {
        if (snapTool.isSnapEnabled()) {
            Vector3d snappedPoint = new Vector3d(snapTool.snapPoint(new Vec3(selection.pickedPoint), new Vec3(selection.normal), selection.selectedObject));
            selection.pickedPoint = snappedPoint;
        }
    }

    private void detachVisualisation() {
        visualisationBG.detach();
        isVisualisationsAttached = false;
    }

    private void attachVisualisation() {
        if (!isVisualisationsAttached) {
            isVisualisationsAttached = true;
            rootBG.addChild(visualisationBG);
        }
    }

    @Override
    public boolean isFinished() {
        // Goes through getParametricObject, so every call after a release builds a new instance
        // and detaches rootBG as a side effect.
        return getParametricObject() != null;
    }

    @Override
    public ParametricObject getParametricObject() {
        ParametricObject result = null;
        if (creationPoint != null) {
            result = createParametricObject();

            if (result != null) {
                // Once an object exists, the whole creator subgraph, preview included, leaves the
                // scene.
                rootBG.detach();
            }
        }

        return result;
    }

    private ParametricObject createParametricObject() {
        ParametricObject result = null;
        try {
            // Any reflection failure is printed and yields null.
            result = (ParametricObject) poType.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Selection getSelection() {
        return creationPoint;
    }

    @Override
    public boolean finishCreation() {
        // Checks only that a point was recorded, unlike isFinished, which also needs the object to
        // be built.
        return creationPoint != null;
    }
}
