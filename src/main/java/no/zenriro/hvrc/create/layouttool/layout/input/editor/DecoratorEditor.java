/*
 * Lets the user drag the handles of an object's EditorComponent. A left-button press on a handle
 * marks the object as moving and places a PickQuad in the view plane at that handle. While
 * dragging, the pick is restricted to that quad, grid-snapped, and given to the component's editor
 * as the handle's new position. cleanUp removes the quad and tells the component the edit is
 * finished. For parametric objects that implement GetSnapPoints, it also refreshes the transforms
 * of their snap boxes and reports the affected objects to the SceneModel as dirty. The quad and
 * lastObjectHandle together keep one handle active per drag.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.ObjectPicker;
import no.zenriro.hvrc.create.layouttool.layout.input.PickQuad;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.ObjectHandle;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapBoxComponent;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.GetSnapPoints;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class DecoratorEditor implements SelectionEditor {

    private static final Logger log = Logger.getLogger(DecoratorEditor.class.getName());
    /**
     * Used to orient the pick quad toward the viewer through ObjectHandle.getViewPlaneTransform.
     */
    private final TransformGroup viewTransformGroup;
    /**
     * Holds only the pick quad, under the parent passed to the constructor; reset empties it.
     */
    private final BranchGroup decoratorEditorBG = SGUtils.createBranchGroup();
    private final PickQuad pickQuad;
    private List<ObjectHandle> touchedHandles = new ArrayList<>();
    /**
     * Set on each handled MOUSE_DRAGGED and read by cleanUp to finish the edit and update snapped
     * objects.
     */
    private TransformObject modifiedObject = null;
    /**
     * Handle the live quad belongs to; cleared whenever the quad is detached, which stops drags
     * from moving anything.
     */
    private ObjectHandle lastObjectHandle = null;
    private final SceneModel sceneModel;

    public DecoratorEditor(TransformGroup viewTransformGroup, BranchGroup decoratorEditorParentBG, SceneModel sceneModel) {
        this.viewTransformGroup = viewTransformGroup;
        this.sceneModel = sceneModel;
        decoratorEditorParentBG.addChild(decoratorEditorBG);

        pickQuad = new PickQuad(100, 2);
    }

    @Override
    public void cleanUp() {
        // Runs first, so the quad is gone before the component hears that the edit finished.
        reset();

        if (modifiedObject != null && modifiedObject.getComponent(EditorComponent.class) != null) {
            modifiedObject.getComponent(EditorComponent.class).editFinished();

            List<TransformObject> transformObjects = new ArrayList<>();
            ParametricObjectComponent poc = modifiedObject.getComponent(ParametricObjectComponent.class);
            if (poc != null) {
                ParametricObject po = poc.getParametricObject();
                // Snap boxes are updated only when the parametric object implements GetSnapPoints,
                // and only non-null update results are collected.
                if (po != null && po instanceof GetSnapPoints) {
                    List<SnapBoxComponent> sbcList = modifiedObject.getComponents(SnapBoxComponent.class);
                    for (SnapBoxComponent sbc : sbcList) {
                        SnapBoxComponent result = SnapObjectsHandler.updateSnappedObjTransformation(sbc);
                        if (result != null) {
                            transformObjects.add(result.getTransformObject());
                        }
                    }
                }
            }
            // Called even when no snap box produced a result, passing an empty list.
            sceneModel.addDirtyObjects(transformObjects);
        }
    }

    public void reset() {
        removePickQuad();
        decoratorEditorBG.removeAllChildren();
    }

    @Override
    public boolean edit(Selection selectedObjects1, TransformObject selectedObject) {
        boolean result = false;

        // Without a selection, an object that has an EditorComponent gets its edit finished and
        // the quad removed, which counts as handled; otherwise nothing happens.
        if (selectedObjects1 == null) {
            if (selectedObject != null && selectedObject.getComponent(EditorComponent.class) != null) {
                removePickQuad();
                selectedObject.getComponent(EditorComponent.class).editFinished();
                return true;
            }
            return false;
        }

        log.log(Level.FINE, "Selection.selectedObject = {0}, selectedObject = {1}", new Object[]{selectedObjects1.selectedObject, selectedObject});

        // When the quad is present, picks are limited to it, so drag positions come from the
        // quad's plane rather than from scene geometry.
        Selection selection = ObjectPicker.filterSelectionToNode(selectedObjects1, pickQuad.getRoot());
        log.log(Level.FINER, "Selection after filtering = {0}", selection.selectedObject);

        // Only left-button events on an object with an EditorComponent are handled; everything
        // else returns false.
        if (SwingUtilities.isLeftMouseButton(selection.mouseEvent) && selectedObject != null && selectedObject.getComponent(EditorComponent.class) != null) {
            log.log(Level.FINER, "Selection has a EditorComponent, it can be edited");

            EditorComponent editorComponent = selectedObject.getComponent(EditorComponent.class);

            if (selection.mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
                log.log(Level.FINER, "Mouse dragged");

                modifiedObject = selectedObject;

                // addPickQuad does nothing while a quad is already placed, so the handle chosen on
                // press stays the active one for the whole drag.
                ObjectHandle objectHandle = editorComponent.getEditor().getObjectHandle(selection.pickedNode);
                addPickQuad(objectHandle);

                // A handle moves only while the quad is live and a handle is recorded, that is,
                // after a press or drag that started on a handle.
                if (pickQuad.getRoot().isLive() && lastObjectHandle != null) {
                    log.log(Level.FINER, "Handled");

                    Vec3 pickedPoint = new Vec3(selection.pickedPoint);
                    Vec3 normal = new Vec3(selection.normal);

                    // Snaps relative to the modified object's parent; the snapped point is what
                    // the editor receives.
                    pickedPoint = SnapToGrid.snap(pickedPoint, normal, modifiedObject.getParentTransformObject(), sceneModel, true);

                    // The editor's answer becomes the return value, telling the caller whether the
                    // drag changed anything.
                    result = editorComponent.getEditor().setObjectHandleMoved(lastObjectHandle, pickedPoint);
                }
            } else if (selection.mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                log.log(Level.FINER, "Mouse pressed");

                ObjectHandle objectHandle = editorComponent.getEditor().getObjectHandle(selection.pickedNode);
                if (objectHandle != null) {
                    log.log(Level.FINE, "Set selected object {0} as moving", selectedObject);
                    selectedObject.setMoving(true);
                    addPickQuad(objectHandle);
                    result = true;
                }
            }
        }

        log.log(Level.FINE, "Finished, handled = {0}", result);

        return result;
    }

    private void removePickQuad() {
        // lastObjectHandle is cleared together with the detach, so drags after this do nothing
        // until a handle is pressed again.
        if (pickQuad.getRoot().isLive()) {
            pickQuad.getRoot().detach();
            lastObjectHandle = null;
        }
    }

    private void addPickQuad(ObjectHandle objectHandle) {
        // The quad is placed at most once per drag: it must be neither live nor attached to a
        // parent, and the handle must be non-null.
        if (!pickQuad.getRoot().isLive() && pickQuad.getRoot().getParent() == null && objectHandle != null) {
            log.log(Level.FINE, "Add pick quad to handle = {0}", objectHandle);

            this.lastObjectHandle = objectHandle;
            touchedHandles.add(this.lastObjectHandle);

            // Puts the quad in the view plane through the handle, so later picks on it follow the
            // cursor across the screen.
            pickQuad.setTransform(objectHandle.getViewPlaneTransform(viewTransformGroup));
            decoratorEditorBG.addChild(pickQuad.getRoot());
        } else {
            log.log(Level.FINER, "Do not add pick quad for handle = {0}", objectHandle);
        }
    }
}
