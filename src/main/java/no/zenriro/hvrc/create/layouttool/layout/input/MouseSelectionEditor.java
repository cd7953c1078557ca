package no.zenriro.hvrc.create.layouttool.layout.input;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.SelectionVisualisation;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.DecoratorEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.DragEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.DuplicateEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.RotateEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.SelectionEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.TransformEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.WallEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.WallSplitIndicator;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.ObjectHandle;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.ObjectHandleEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.WallGroupEditor;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.util.parametric.room.POSurface;
import no.zenriro.hvrc.create.util.viewer.input.FrameUpdateTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PickUtil;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.FrameMeasureClock;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.MathPickPlane;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vred.tools.transform.TransformToolUser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Vector3d;

public final class MouseSelectionEditor implements MouseEventTool {

    private static final Logger log = Logger.getLogger(MouseSelectionEditor.class.getName());

    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private final ObjectPicker picker;

    private final View view;
    private final TransformGroup viewTG;
    private final BranchGroup rootBG;

    private SelectionEditor editor;
    private SelectionEditor lastUsedEditor = null;
    private TransformObject objectForEditor = null;
    private boolean rotate = false;
    private boolean edited = false;
    private boolean enabled = true;
    private boolean mouseEventHandled = false;
    private boolean keepAlive = false;
    private boolean isDragEnabled = true;

    /**
     * Flag to track if a wall was split during this press
     */
    private boolean wallSplitPerformed = false;

    /**
     * Flag to track if a wall was made editable during this press.
     * Used to ignore the following click
     */
    private boolean wallMadeEditable = false;
    private Selection lastUsedSelection = null;
    final EditorPopup editorPopup;
    private final InputState inputState;
    private final DragEditor dragEditor;
    private final DuplicateEditor duplicateEditor;

    private final FrameMeasureClock timer = new FrameMeasureClock();

    public final TransformEditor transformEditor;
    private final MyTransformToolUser myTransformToolUser;
    private final WallSplitIndicator wallSplitIndicator;

    final FrameUpdateTool frameUpdateTool = new FrameUpdateTool() {

        Transform3D viewT3D = new Transform3D();
        Transform3D prevViewT3D = new Transform3D();

        @Override
        public boolean update(float tpf, InputState inputState) {
            // Runs every frame. The transform editor is told only when the view transform has
            // changed since the last frame. false is returned on every call.
            viewT3D = SGUtils.getTransform(viewTG);
            if (!prevViewT3D.equals(viewT3D)) {
                transformEditor.viewChanged();
                prevViewT3D.set(viewT3D);
            }
            return false;
        }
    };

    // Set to true to use the transform tool for moving and rotating objects
    private boolean useTransformTool = false;

    public MouseSelectionEditor(
            TransformGroup viewTG,
            Component canvas,
            InputState inputState,
            SceneModel sceneModel,
            SceneController sceneController,
            ObjectPicker picker,
            BranchGroup rootBG,
            View view) {
        this.view = view;
        this.viewTG = viewTG;
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        this.picker = picker;
        this.rootBG = rootBG;
        this.inputState = inputState;
        this.dragEditor = new DragEditor(sceneModel);
        this.duplicateEditor = new DuplicateEditor(sceneController, sceneModel);
        this.myTransformToolUser = new MyTransformToolUser();
        this.transformEditor = new TransformEditor(myTransformToolUser);
        this.wallSplitIndicator = new WallSplitIndicator(rootBG);
        editorPopup = new EditorPopup(canvas, sceneModel, sceneController, this);
    }

    /**
     * Processing of relevant AWT MouseEvents to handle object selection. Detects MouseEvent and delegates calls to
     * appropriate internal method for further processing.
     *
     * @param event AWT MouseEvent received
     * @return true - if processed
     */
    @Override
    public boolean handleMouseEvent(MouseEvent event) {
        // When mouse events are handled the editors are probably manipulating an object. Need to update transform
        // editor here in case that it as brought into an inconsistent state.
        //
        transformEditor.viewChanged();
        // The view check above runs even when the tool is disabled. A disabled tool handles
        // nothing.
        if (!enabled) {
            return false;
        }
        mouseEventHandled = false;
        // isDragEnabled is switched back on by any click, press or release. A drag that continues
        // after reset() is therefore ignored until the next button event.
        if (isType(event, MouseEvent.MOUSE_CLICKED)) {
            isDragEnabled = true;
            mouseClicked(event);
        }
        if (isType(event, MouseEvent.MOUSE_PRESSED)) {
            isDragEnabled = true;
            mousePressed(event);
        }
        if (isType(event, MouseEvent.MOUSE_RELEASED)) {
            isDragEnabled = true;
            mouseReleased(event);
        }
        if (isType(event, MouseEvent.MOUSE_DRAGGED) && isDragEnabled) {
            mouseDragged(event);
        }
        if (isType(event, MouseEvent.MOUSE_MOVED)) {
            mouseMoved(event);
        }
        return mouseEventHandled;
    }

    public static boolean isType(MouseEvent event, int type) {
        return event.getID() == type;
    }

    /**
     *
     * Checks if event should be processed by this tool.
     *
     * @param event AWT MouseEvent received to be checked for further processing
     * @return when true calls to update for tool will be done. When false tool is left out.
     */
    @Override
    public boolean isEventCriteriaSupported(MouseEvent event) {
        // Events pass when the left button is held, on any release, on a left click, on a right
        // press, and on any move. Right press is included so popup menus can open on platforms
        // that trigger them on press.
        return (event.getModifiersEx()
                & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK
                || event.getID() == MouseEvent.MOUSE_RELEASED
                || (event.getButton() == MouseEvent.BUTTON1 && event.getID() == MouseEvent.MOUSE_CLICKED)
                || (event.getButton() == MouseEvent.BUTTON3 && event.getID() == MouseEvent.MOUSE_PRESSED)
                || event.getID() == MouseEvent.MOUSE_MOVED;
    }

    /**
     * Processing of AWT MouseEvent with MOUSE_CLICKED type, this includes edit handling for wall, wall group and
     * parametric objects.
     *
     * @param event AWT MouseEvent to process
     */
    public void mouseClicked(MouseEvent event) {
        log.log(Level.FINE, "Mouse clicked");
        
        // Check we are not coming from a wall split operation
        if (wallSplitPerformed) {
            return;
        }

        // Don't handle click if wall was just made editable
        if (wallMadeEditable) {
            return;
        }

        // Check for left mouse button
        if (SwingUtilities.isLeftMouseButton(event)) {

            // Run pick selection and if there is a selected object try to filter the selection
            Selection result = picker.selectTransformObject(event);
            // The copy keeps the object actually hit, usually a wall. SelectionFilter.filter below
            // may replace result.selectedObject in place with a higher level object such as the
            // wall group.
            Selection unfilteredResult = (result != null) ? new Selection(result) : null;
            if (result != null) {

                // A double-left-click on a wall of an editable wall group - make the wall editable
                if (event.getClickCount() == 2 && result.selectedObject != null
                        && result.selectedObject.getType() == TransformObject.ObjectType.WALL
                        && result.selectedObject.hasComponent(WallComponent.class)) {
                    TransformObject wallObj = result.selectedObject;
                    TransformObject parentWG = wallObj.getParentTransformObject();
                    if (parentWG != null && parentWG.isEditable()) {
                        WallComponent wallComp = wallObj.getComponent(WallComponent.class);
                        EditorComponent editorComp = parentWG.getComponent(EditorComponent.class);
                        ObjectHandleEditor oe = editorComp.getEditor();
                        boolean alreadyEditable = oe != null && oe instanceof WallGroupEditor
                                && ((WallGroupEditor) oe).isEditableWall(wallComp);
                        
                        // The wall becomes editable on the first double click, and the method
                        // stops so nothing else in the group changes. Splitting happens on a later
                        // double press of a wall that is already editable.
                        if (!alreadyEditable) {
                            boolean needSelect = !parentWG.isEditable();
                            Selection prevFilteredResult = null;
                            if (needSelect) {
                                prevFilteredResult = new Selection(unfilteredResult);
                                prevFilteredResult.selectedObject = parentWG;
                            }
                            makeWallEditable(wallObj, parentWG, needSelect, prevFilteredResult);
                        }
                        mouseEventHandled |= true;
                        return;
                    }
                }

                //  Selection filtering
                //
                // Filtering of selection to lock objects in levels as well as filtering away non-editable sub-selections.
                SelectionFilter.filter(result, sceneModel, sceneController);
                /*
                 * If double-clicked on child wall of editable WG then keep it selected
                 */
                if (event.getClickCount() == 2 && result.selectedObject != null
                        && result.selectedObject.getType() == TransformObject.ObjectType.WALL_GROUP
                        && result.selectedObject.isEditable()
                        && unfilteredResult != null
                        && unfilteredResult.selectedObject != null
                        && unfilteredResult.selectedObject.getType() == TransformObject.ObjectType.WALL
                        && unfilteredResult.selectedObject.hasComponent(WallComponent.class)) {
                    WallComponent wall = unfilteredResult.selectedObject.getComponent(WallComponent.class);
                    EditorComponent editorComp = result.selectedObject.getComponent(EditorComponent.class);
                    ObjectHandleEditor senderEditor = null;
                    if (editorComp != null) {
                        ObjectHandleEditor oe = editorComp.getEditor();
                        if (oe != null && oe instanceof WallGroupEditor) {
                            WallGroupEditor wge = (WallGroupEditor) oe;

                            if (wge.isEditableWall(wall)) {
                                senderEditor = wge;
                            }
                        }
                    }
                    if (senderEditor != null) {
                        mouseEventHandled |= true; // Mark as handled without changing command. This will avoid a new click will cause deselection
                        return;
                    }
                }

                // Handle selection and filtered selection for double mouse click
                if (event.getClickCount() == 2) {

                    // Object has been selected
                    if (result.selectedObject != null) {

                        TransformObject.ObjectType type = result.selectedObject.getType();
                        if (rotate && (type == TransformObject.ObjectType.PARAMETRIC
                                || type == TransformObject.ObjectType.WALL
                                || type == TransformObject.ObjectType.WALL_GROUP)) {
                            sceneController.setRotationMode(false);
                        }

                        // mark as handled without changing command. This will avoid a new click will cause deselection
                        if (type == TransformObject.ObjectType.PARAMETRIC
                                || type == TransformObject.ObjectType.WALL
                                || type == TransformObject.ObjectType.WALL_GROUP) {

                            // Select the object
                            updateSelectionModel(result);

                            // Toggle editing mode
                            if (type == TransformObject.ObjectType.WALL_GROUP || type == TransformObject.ObjectType.PARAMETRIC) {
                                boolean setSelectedWall = result.selectedObject.isEditable()
                                        && unfilteredResult != null && unfilteredResult.selectedObject != null
                                        && unfilteredResult.selectedObject.getType() == TransformObject.ObjectType.WALL
                                        && unfilteredResult.selectedObject.hasComponent(WallComponent.class);
                                if (setSelectedWall && type == TransformObject.ObjectType.WALL_GROUP) {
                                    WallComponent wall = unfilteredResult.selectedObject.getComponent(WallComponent.class);
                                    EditorComponent editorComp = result.selectedObject.getComponent(EditorComponent.class);
                                    ObjectHandleEditor senderEditor = null;
                                    ObjectHandleEditor oe = editorComp.getEditor();
                                    if (oe != null && oe instanceof WallGroupEditor) {
                                        WallGroupEditor wge = (WallGroupEditor) oe;
                                        if (wge.isEditableWall(wall)) {
                                            senderEditor = wge;
                                        }
                                    }
                                    if (senderEditor != null) {
                                        mouseEventHandled |= true; // Mark as handled without changing command.
                                        return;
                                    }
                                }

                                if (result.selectedObject.isEditable() && !setSelectedWall) {
                                    lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
                                    editor = null;
                                    edited = false;
                                    lastUsedSelection = null;
                                    result.selectedObject.setEditable(false);
                                    result.selectedObject.setMoving(false);
                                    SelectionVisualisation vi = result.selectedObject.getComponent(SelectionVisualisation.class);
                                    if (vi != null) {
                                        vi.showDimension.set(sceneModel.isShowDimensions());
                                    }
                                    if (type == TransformObject.ObjectType.WALL_GROUP && result.selectedObject.hasComponent(WallGroupComponent.class)) {
                                        for (TransformObject wall : result.selectedObject.getChildrenList()) {
                                            if (wall.hasComponent(WallComponent.class) && wall.hasComponent(SelectionVisualisation.class)) {
                                                wall.getComponent(SelectionVisualisation.class).showDimension.set(sceneModel.isShowDimensions());
                                            }
                                        }
                                    }
                                } else {
                                    if (sceneModel.getEditingPolicy().isEditAllowed(result.selectedObject)) {
                                        setToBeEdited(result);
                                    }
                                }
                            }
                            mouseEventHandled |= true;
                        }
                    }
                } // Single mouse click selection of an object
                else {
                    if (result.selectedObject != null) {
                        // A single click on an already selected object deselects it in
                        // multi-select mode. It does not when keepAlive is set, which means the
                        // preceding press had just selected it. So the click that selects an
                        // object never immediately deselects it.
                        if (result.selectedObject.isSelected() && !keepAlive && sceneModel.isMultiSelect()) {
                            sceneController.setDeselectObject(result.selectedObject);
                        }
                    }
                }
            }
        }
        // keepAlive lives for exactly one press and click pair. It is cleared here even when the
        // method returned early above, so the next click judges it afresh.
        keepAlive = false; // Clear flag for next mouse click
    }

    /**
     * Show wall split indicator when hovering over a wall
     * in an editable WallGroup
     *
     * @param event MOUSE_MOVED event
     */
    public void mouseMoved(MouseEvent event) {
        // MOUSE_MOVED events arrive with no buttons held, so this check normally passes.
        if (!SwingUtilities.isLeftMouseButton(event)) {
            Selection result = picker.selectTransformObject(event);
            if (result != null && result.selectedObject != null) {
                Selection unfilteredResult = new Selection(result);
                TransformObject hitObj = unfilteredResult.selectedObject;
                
                // Check if hit object is a wall inside an editable WallGroup
                if (hitObj.getType() == TransformObject.ObjectType.WALL
                        && hitObj.hasComponent(WallComponent.class)) {
                    TransformObject parentWG = hitObj.getParentTransformObject();
                    if (parentWG != null && parentWG.isEditable()) {
                        WallGroupComponent wgComp = parentWG.getComponent(WallGroupComponent.class);
                        if (wgComp != null) {
                            float height = wgComp.getHeight();
                            float floorHeight = WallGroupComponent.getFloorHeight(wgComp);
                            
                            // Calculate offset position using normal
                            float thickness = wgComp.getThickness();
                            // The indicator is pushed out of the wall surface along the picked
                            // normal by half the wall thickness plus 0.01. Example: a thickness of
                            // 0.2 gives an offset of 0.11. Only x and z are offset. The height
                            // comes from the wall group's floor height and wall height, not from
                            // the picked point.
                            double offset = thickness / 2.0 + 0.01; // Small additional offset to avoid z-fighting
                            
                            // Calculate position offset along normal
                            double x = unfilteredResult.pickedPoint.x + unfilteredResult.normal.x * offset;
                            double z = unfilteredResult.pickedPoint.z + unfilteredResult.normal.z * offset;
                            
                            // Every path that does not reach this point ends at the hide call
                            // below. The indicator shows only while hovering over a wall of an
                            // editable wall group.
                            wallSplitIndicator.updatePosition(x, floorHeight, z, height);
                            wallSplitIndicator.show();
                            return;
                        }
                    }
                }
            }
        }
        // Hide indicator when not hovering over a valid wall
        wallSplitIndicator.hide();
    }

    /**
     * Processing of AWT MouseEvent with MOUSE_PRESSED type
     *
     * @param event AWT MouseEvent to process
     */
    public void mousePressed(MouseEvent event) {
        log.log(Level.FINE, "Mouse pressed");

        // Reset the wall flags when starting a new mouse press
        wallSplitPerformed = false;
        wallMadeEditable = false;
        
        // Hide wall split indicator
        wallSplitIndicator.hide();
        
        boolean isLeftPopup = event.isPopupTrigger();
        // Check we have pressed the left mouse button or a popup trigger
        if (SwingUtilities.isLeftMouseButton(event) || isLeftPopup) {

            // Run object pick selection
            Selection result = picker.selectTransformObject(event);
            Selection unfilteredResult = (result != null) ? new Selection(result) : null;
            log.log(Level.FINE, "Unfiltered object = {0}", unfilteredResult != null && unfilteredResult.selectedObject != null ? unfilteredResult.selectedObject.getName() : "null");
            if (result != null && result.selectedObject != null) {
                mouseEventHandled |= true; // mark as handled without changing command.
            }

            // Filter selection to level of TransformObject to operate on
            Selection selection = filterSelectionToAlreadySelected(result);
            selection = filterSelection(selection);

            log.log(Level.FINE, "Filtered object = {0}", selection != null && selection.selectedObject != null ? selection.selectedObject.getName() : "null");

            // Handle double press event
            if (event.getClickCount() == 2 && !isLeftPopup
                    && unfilteredResult != null && unfilteredResult.selectedObject != null) {

                TransformObject clickedObj = unfilteredResult.selectedObject;
                TransformObject.ObjectType type = clickedObj.getType();

                // Find the editable wall group and the wall a split may apply to
                TransformObject parentWG = null;
                WallComponent senderWall = null;
                if (selection != null && selection.selectedObject != null) {
                    if (selection.selectedObject.getType() == TransformObject.ObjectType.WALL_GROUP
                            && selection.selectedObject.isEditable()) {
                        // Direct WallGroup selection
                        parentWG = selection.selectedObject;
                        wallMadeEditable = true;
                        if (type == TransformObject.ObjectType.WALL && clickedObj.hasComponent(WallComponent.class)) {
                            senderWall = clickedObj.getComponent(WallComponent.class);
                        }
                    } else if (selection.selectedObject.getType() == TransformObject.ObjectType.WALL
                            && selection.selectedObject.hasComponent(WallComponent.class)) {
                        // Selection filtered to a wall - check if it is an editable wall of its parent WallGroup
                        TransformObject selectedWall = selection.selectedObject;
                        TransformObject wgParent = selectedWall.getParentTransformObject();
                        if (wgParent != null && wgParent.isEditable()) {
                            WallComponent wc = selectedWall.getComponent(WallComponent.class);
                            EditorComponent editorComp = wgParent.getComponent(EditorComponent.class);
                            if (editorComp != null) {
                                ObjectHandleEditor oe = editorComp.getEditor();
                                if (oe != null && oe instanceof WallGroupEditor
                                        && ((WallGroupEditor) oe).isEditableWall(wc)) {
                                    parentWG = wgParent;
                                    senderWall = wc;
                                    wallMadeEditable = true;
                                }
                            }
                        }
                    }
                }

                // Handle double press event for rotation mode
                if (rotate && (type == TransformObject.ObjectType.PARAMETRIC
                        || type == TransformObject.ObjectType.WALL
                        || type == TransformObject.ObjectType.WALL_GROUP)) {
                    sceneController.setRotationMode(false);
                }

                // Handle wall splitting
                if (type == TransformObject.ObjectType.WALL && clickedObj.hasComponent(WallComponent.class)) {
                    TransformObject parent = clickedObj.getParentTransformObject();
                    if (parent != null && parent.isEditable()) {
                        WallComponent sWall = clickedObj.getComponent(WallComponent.class);
                        TransformObject sParent = parent;
                        WallComponent wall = clickedObj.getComponent(WallComponent.class);
                        EditorComponent editorComp = parent.getComponent(EditorComponent.class);
                        ObjectHandleEditor oe = editorComp.getEditor();
                        boolean alreadyEditable = oe != null && oe instanceof WallGroupEditor
                                && ((WallGroupEditor) oe).isEditableWall(wall);

                        // Wall is not editable yet: make it editable and stop here
                        if (!alreadyEditable) {

                            // Select the parent WG first if it is not editable
                            boolean needSelect = !parent.isEditable();
                            Selection prevFilteredResult = null;
                            if (needSelect) {
                                prevFilteredResult = new Selection(unfilteredResult);
                                prevFilteredResult.selectedObject = parent;
                            }
                            makeWallEditable(clickedObj, parent, needSelect, prevFilteredResult);

                            // Set wallMadeEditable flag to ignore the following click
                            wallMadeEditable = true;
                            mouseEventHandled |= true;
                            return;
                        }

                        /*
                         * splitting the wall
                         */

                        // Use the filtered selection's wall if available, otherwise the clicked wall
                        wallSplitPerformed = true;
                        boolean unfilteredIsWall = selection != null
                                && selection.selectedObject != null
                                && selection.selectedObject.hasComponent(WallComponent.class);
                        WallComponent sparent = unfilteredIsWall
                                ? selection.selectedObject.getComponent(WallComponent.class)
                                : clickedObj.getComponent(WallComponent.class);

                        Selection sResult = unfilteredIsWall ? selection : unfilteredResult;
                        // The local picked point locates the split on the wall, and the world
                        // point is passed alongside. The filtered selection's points are used when
                        // it resolved to a wall, otherwise those of the raw hit.
                        Change change = WallEditor.splitWall(
                                sparent, 
                                new Vec3(sResult.localPickedPoint), 
                                new Vec3(sResult.pickedPoint));
                        // The change is recorded for undo first. Then the wall group is rebuilt
                        // from the split wall, and its editor is updated so its handles match the
                        // new walls. An empty change leaves everything untouched, but the event
                        // still counts as handled.
                        if (!change.isEmpty()) {
                            sceneController.setChangedObjects(change, LayoutToolI18N.getString("Split_Wall"));
                            TransformObject wg = parent;
                            wg.getComponent(WallGroupComponent.class).updateWallGroup(sparent);
                            EditorComponent newEditorComp = wg.getComponent(EditorComponent.class);
                            if (newEditorComp != null) {
                                ObjectHandleEditor newOe = newEditorComp.getEditor();
                                if (newOe != null && newOe instanceof WallGroupEditor) {
                                    WallGroupEditor newWge = (WallGroupEditor) newOe;
                                    newWge.update(true);
                                }
                            }
                        }
                        mouseEventHandled |= true;
                        return;
                    }
                }
                
                // Reached when the clicked object is not itself a wall under an editable parent,
                // but the filtered selection still names an editable wall. The split then uses the
                // raw hit points.
                if (parentWG != null && senderWall != null) {
                    ObjectHandleEditor oe = parentWG.getComponent(EditorComponent.class).getEditor();
                    if (oe != null && oe instanceof WallGroupEditor) {
                        WallGroupEditor wge = (WallGroupEditor) oe;
                        if (wge.isEditableWall(senderWall)) {
                            wallSplitPerformed = true;
                            Change change = WallEditor.splitWall(
                                    senderWall, 
                                    new Vec3(unfilteredResult.localPickedPoint), 
                                    new Vec3(unfilteredResult.pickedPoint));
                            if (!change.isEmpty()) {
                                sceneController.setChangedObjects(change, LayoutToolI18N.getString("Split_Wall"));
                                parentWG.getComponent(WallGroupComponent.class).updateWallGroup(senderWall);
                                EditorComponent newEditorComp = parentWG.getComponent(EditorComponent.class);
                                if (newEditorComp != null) {
                                    ObjectHandleEditor newOe = newEditorComp.getEditor();
                                    if (newOe != null && newOe instanceof WallGroupEditor) {
                                        WallGroupEditor newWge = (WallGroupEditor) newOe;
                                        newWge.update(true);
                                    }
                                }
                            }
                            mouseEventHandled |= true;
                            return;
                        }
                    }
                }
            }

            // A press on empty space clears the selection. Rooms, walls and popup presses update
            // the selection but get no editor, and any transform tool is removed.
            if (selection == null) {
                sceneController.setClearSelection();
                transformEditor.kill();
            } else {
                if (selection.selectedObject != null) {
                    updateSelectionModel(selection);
                    if (!isLeftPopup
                            && !selection.selectedObject.getType().equals(TransformObject.ObjectType.ROOM)
                            && selection.selectedObject.getType() != TransformObject.ObjectType.WALL) {
                        setEditor(selection, selection.selectedObject);
                        // Starts the drag delay measured in mouseDragged.
                        timer.reset();
                        timer.nextFrame();
                    } else {
                        transformEditor.kill();
                    }
                } else {
                    sceneController.setClearSelection();
                    transformEditor.kill();
                }
            }
            // On platforms whose popup trigger comes on press, the menu opens here, after the
            // selection has been updated. Otherwise it opens from mouseReleased.
            if (isLeftPopup) {
                editorPopup.show(event.getX(), event.getY(), selection, unfilteredResult);
            }
        }
    }

    /**
     * Processing of AWT MouseEvent with MOUSE_DRAGGED made for drag and also duplicate operations
     *
     * @param event AWT MouseEvent to process
     */
    public void mouseDragged(MouseEvent event) {
        timer.nextFrame();
        log.log(Level.FINE, "Mouse dragged");

        // Check left mouse button has been used on the dragging
        if (SwingUtilities.isLeftMouseButton(event)) {

            // Check something is selected
            if (sceneModel.getSelection().size() > 0) {

                // Run pick selection and save in Selection object result
                Selection result = picker.selectTransformObject(event);

                // Filter selection to TransformableObject
                if (result != null) {
                    Selection selection = filterSelectionToEditableObjects(result);
                    if (editor != null) {
                        long millis = timer.getTimeMillis();
                        // The clock is reset and ticked when an editor is set on press, and ticked
                        // on every drag. Drag events are dropped until it reports at least 50 ms
                        // for a DragEditor, or 100 ms for a DuplicateEditor. A tiny movement
                        // during a click therefore neither moves nor duplicates anything.
                        if (editor instanceof DragEditor && millis < 50) {
                            return;
                        } else if (editor instanceof DuplicateEditor && millis < 100) {
                            return;
                        }
                    }

                    // The object edited is the scene's active selected object, not the one under
                    // the cursor. The picked selection only tells the editor where the pointer is.
                    // For a drag it also becomes the drop target used for reparenting on release.
                    setEditor(selection, sceneModel.getSelection().getSelectedObject());
                }
            }
        }
    }

    /**
     * Processing of AWT MouseEvent with MOUSE_RELEASED type: shows the popup on a popup trigger, otherwise finishes
     * the edit
     *
     * @param event AWT MouseEvent to process
     */
    public void mouseReleased(MouseEvent event) {
        // On platforms whose popup trigger comes on release, the menu opens here. The selection is
        // filtered but not moved to an already selected object, as it is on press.
        if (event.isPopupTrigger()) {

            // Run object pick selection
            Selection result = picker.selectTransformObject(event);
            Selection unfilteredResult = (result != null) ? new Selection(result) : null;
            log.log(Level.FINE, "Unfiltered object = {0}", unfilteredResult != null && unfilteredResult.selectedObject != null ? unfilteredResult.selectedObject.getName() : "null");

            // Filter selection to level of TransformObject to operate on
            Selection selection = filterSelection(result);
            log.log(Level.FINE, "Filtered object = {0}", selection != null && selection.selectedObject != null ? selection.selectedObject.getName() : "null");
            if (selection != null && selection.selectedObject != null) {
                updateSelectionModel(selection);
            } else {
                sceneController.setClearSelection();
            }

            editorPopup.show(event.getX(), event.getY(), selection, unfilteredResult);
        } else if (SwingUtilities.isLeftMouseButton(event)) {
            Selection result = picker.selectTransformObject(event);
            // The reparent and snap flags are read from the current editor while the arguments are
            // evaluated, before editFinished sets editor to null. Computing them inside
            // editFinished would always give false.
            editFinished(result, editRequiresReparenting(), editRequiresCheckSnapBoxes());
        }
    }

    public boolean hasActiveEditor() {
        return editor != null;
    }

    /**
     * Filter Selection to the transform tool's object when the pick hit the transform tool and the active or last
     * used editor is a TransformEditor.
     *
     * @param selection input Selection to filter.
     * @return Filtered Selection
     */
    private Selection filterToEditor(Selection selection) {
        if (selection != null && 
                (((editor != null && editor instanceof TransformEditor) 
                || (lastUsedEditor != null && lastUsedEditor instanceof TransformEditor)))) {
            // filterSelectionToNode returns the same instance when the pick did not hit under
            // transformToolBG, so the identity check tells whether the transform tool's geometry
            // was hit. If it was, the selection is redirected to the object that the tool
            // manipulates.
            Selection lookCameraFilteredResult = ObjectPicker.filterSelectionToNode(selection, myTransformToolUser.transformToolBG);
            if (lookCameraFilteredResult != selection) {
                log.log(Level.FINE, "Filtered {0} to {1}", new Object[]{selection.selectedObject, myTransformToolUser.transformObject});
                lookCameraFilteredResult.selectedObject = myTransformToolUser.transformObject;
                selection = lookCameraFilteredResult;
            }
        }
        return selection;
    }

    /**
     * Filter sub-selections of a level which are not editable and not the transform object of the TransformEditor.
     *
     * @param selection input Selection to filter.
     * @return Filtered Selection
     */
    private Selection filterSelection(Selection selection) {
        Selection returnSelection;
        if (selection != null && selection.selectedObject != null) {
            // Filter to editable objects
            selection = filterSelectionToEditableObjects(selection);

            // Filter to the transform tool's object
            selection = filterToEditor(selection);

            // Order matters. Editor handles are checked first, then the transform tool, then
            // SelectionFilter, so a hit on a handle or the tool is resolved before level filtering
            // can lift the selection elsewhere.
            SelectionFilter.filter(selection, sceneModel, sceneController);
            returnSelection = selection;
        } else {
            returnSelection = filterToEditor(selection);
        }
        return returnSelection;
    }

    private Selection filterSelectionToAlreadySelected(Selection selection) {
        if (selection != null && selection.selectedObject != null
                && !sceneModel.getSelection().contains(selection.selectedObject)) {
            // Each pass asks for the closest facing hit among the remaining pick results, then
            // drops the first entry. The first hit that is already selected, is not rejected by
            // isDescendant, and lies within 1e-3 of the original picked point replaces the
            // selection. An object behind a coincident surface, for instance an item flush with a
            // wall, can then be picked when it is already selected. With no pick infos the
            // selection is returned unchanged.
            PickInfo pickInfos[] = selection.pickInfos;
            if (pickInfos != null && pickInfos.length > 0) {
                // Rerun the pick series to find an already selected object at the same picked point
                var pickIntersectionWrappers = PickUtil.toPickInfoPickIntersectionWrappers(pickInfos);
                Vec3 eyePos = SGUtils.getWorldTransform(viewTG).getTranslation();
                while (!pickIntersectionWrappers.isEmpty()) {
                    Selection closestFacingSelection = picker.getClosestFacingSelection(pickIntersectionWrappers, eyePos,
                            selection.mouseEvent);
                    if (closestFacingSelection != null && closestFacingSelection.selectedObject != null
                            && sceneModel.getSelection().contains(closestFacingSelection.selectedObject)
                            && !selection.selectedObject.isDescendant(closestFacingSelection.selectedObject)
                            && new Vec3(closestFacingSelection.pickedPoint).distance(selection.pickedPoint) < 1e-3f) {
                        log.log(Level.FINE, "Filtered to selected object {0}, from {1}",
                                new Object[]{closestFacingSelection.selectedObject, selection.selectedObject});
                        selection = closestFacingSelection;
                        return selection;
                    }
                    pickIntersectionWrappers.remove(0);

                }
            }
        }
        return selection;
    }

    /**
     * Updates selected objects in transform tool and scene graph
     *
     * @param selection Object to select most probably picked with mouse event
     */
    private void updateSelectionModel(Selection selection) {
        // Remember whether the object is newly selected, so the following click does not deselect it
        keepAlive = !sceneModel.getSelection().contains(selection.selectedObject);
        // Update model and transform tool
        sceneController.setObjectSelected(selection.selectedObject);
        // Make other selected objects not editable
        for (TransformObject selectedTFO : sceneModel.getSelection()) {
            if (selectedTFO != selection.selectedObject && selectedTFO.isEditable()) {
                // Keep the parent WallGroup editable when one of its walls is selected
                boolean isParentEditable = (selection.selectedObject.hasComponent(WallComponent.class)
                        && selectedTFO.hasComponent(WallGroupComponent.class)
                        && selection.selectedObject.getParentTransformObject() == selectedTFO)
                        ? true : false;
                if (!isParentEditable) {
                    selectedTFO.setEditable(false);
                }
            }
        }

    }

    private boolean editRequiresReparenting() {
        boolean needsReparenting = editor != null && (editor instanceof DragEditor);
        return needsReparenting;
    }

    /**
     * Do we have a DragEditor or RotateEditor, whose edits are checked for snapping afterwards.
     *
     * @return true if rotate or move
     */
    private boolean editRequiresCheckSnapBoxes() {
        return editor != null && ((editor instanceof DragEditor) || (editor instanceof RotateEditor));
    }

    void editFinished(Selection selection) {
        editFinished(selection, false, false);
    }

    /**
     * Housekeeping after an edit, reset of internal states, etc.
     *
     * @param reparent when true, the edited objects may be reparented to the picked object
     * @param checkSnap when true, the moved object is checked against snapping of parametric decorations, i.e. for
     * cabinet doors and, where successful, reparented
     */
    private void editFinished(Selection selection, boolean reparent, boolean checkSnap) {
        log.log(Level.FINE, "Edit finished");
        // Read before duplicateEditor.cleanUp() below clears the duplicate map. Reading it
        // afterwards would always report false to setChangedObjects.
        boolean isDuplicate = duplicateEditor.hasDuplicatedObjects();
        if (editor != null) {
            log.log(Level.FINE, "Edit finished ({0}), edited = {1}", new Object[]{editor.getClass(), edited});
            editor.cleanUp();
        }
        if (duplicateEditor.hasDuplicatedObjects()) {
            // Cleanup all references to duplicated objects and clear duplicate map
            duplicateEditor.cleanUp();
        }
        TransformObject activeObject = sceneModel.getSelection().getSelectedObject();
        List<TransformObject> selectedObjects = sceneModel.getSelection().getSelection();
        List<TransformObject> changedObjects = new ArrayList<>();
        changedObjects.addAll(sceneModel.getDirtyObjects());

        if (activeObject != null && selection != null) {
            for (TransformObject selectedObject : selectedObjects) {
                if (edited) {
                    boolean reparented = false;
                    if (checkSnap) {
                        // Snapping, for example a cabinet door onto a cabinet, takes priority.
                        // When it succeeds, drop reparenting below is skipped for this object.
                        Pair<TransformObject, TransformObject> snaps = tryToSnap(selectedObject, selectedObject);
                        if (snaps != null) {
                            TransformObject newParent = snaps.getFirst();
                            newParent.addChildObj(selectedObject);
                            changedObjects.add(newParent);
                            TransformObject oldParent = snaps.getSecond();
                            // The second element is the object that snapped, which may be a
                            // descendant of the moved object. That object is added as changed too.
                            if (oldParent != selectedObject) {
                                changedObjects.add(oldParent);
                            }
                            reparented = true;
                        }
                    }

                    /*
                        Reparent as result of a move
                     */
                    if (reparent && !reparented && selection.selectedObject != null
                            && selectedObject.getParentTransformObject() != selection.selectedObject
                            && !AddToSceneFactory.isObjectGrouped(selectedObject)
                            // Linked objects are not reparented
                            && !selectedObject.isLinked()
                            // Walls, floors and ceilings should not be reparented by drop on other TransformObject.
                            && selectedObject.getType() != TransformObject.ObjectType.WALL
                            && selectedObject.getType() != TransformObject.ObjectType.FLOOR
                            && selectedObject.getType() != TransformObject.ObjectType.CEILING) {

                        // Filter what parent to accept.
                        ParentingFilter.filter(selection);

                        // Reparent
                        selection.selectedObject.addChildObj(selectedObject);
                    }
                }

                selectedObject.setMoving(false);

                // Restore show dimension on objects other than wall groups, walls, floors and ceilings
                if (selectedObject.getType() != TransformObject.ObjectType.WALL_GROUP
                        && selectedObject.getType() != TransformObject.ObjectType.WALL
                        && selectedObject.getType() != TransformObject.ObjectType.FLOOR
                        && selectedObject.getType() != TransformObject.ObjectType.CEILING) {
                    SelectionVisualisation vi = selectedObject.getComponent(SelectionVisualisation.class);
                    if (vi != null) {
                        vi.showDimension.set(sceneModel.isShowDimensions());
                    }
                }
            }
        }
        // Make sure selected objects are in the changed set, with the active object last
        if (edited) {
            // Selected objects are added after the dirty objects and any snap parents, skipping
            // those already present. The active object is left for the end. Example: dirty [A, P]
            // with selection [A, B] and A active gives [A, P, B], and then [P, B, A] after the
            // next lines.
            changedObjects.addAll(selectedObjects.stream().filter(obj -> obj != activeObject && !changedObjects.contains(obj)).collect(Collectors.toList()));
            // A loop rather than one remove, because the list can hold the active object more than
            // once: once from the dirty objects and once from a snap or reparent. After this it
            // appears exactly once, at the end.
            while (changedObjects.contains(activeObject)) {
                changedObjects.remove(activeObject);
            }
            changedObjects.add(activeObject);
            sceneController.setChangedObjects(changedObjects, isDuplicate, LayoutToolI18N.getString("Edit"));
        }
        log.log(Level.FINE, "Resetting editor references");
        lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
        editor = null;
        edited = false;
        lastUsedSelection = null;
    }

    /**
     * Tries to snap the argument child object, or one of its descendants, to a matching parent, i.e. cabinet door to
     * cabinet.
     *
     * @param selectedObject object, or descendant of it, to snap
     * @param originalObject the object originally moved
     * @return pair of the new parent and the snapped object, or null if nothing snapped
     */
    private Pair<TransformObject, TransformObject> tryToSnap(TransformObject selectedObject, TransformObject originalObject) {
        // Depth first: the object itself, then each child subtree in order. The first successful
        // snap wins. The result pairs the new parent with the object that snapped.
        Pair<TransformObject, TransformObject> newOldParent = null;
        TransformObject newParent = SnapObjectsHandler.snapChildObject(selectedObject, originalObject);
        if (newParent == null) {
            for (TransformObject child : selectedObject.getChildrenList()) {
                newOldParent = tryToSnap(child, originalObject);
                if (newOldParent != null) {
                    return newOldParent;
                }
            }
        } else {
            newOldParent = new Pair<>(newParent, selectedObject);
        }
        return newOldParent;
    }

    /**
     * Filter the selection to a handle of an editable selected object's editor, when the pick hit one of those
     * handles.
     *
     * @param selection input Selection to filter
     * @return Filtered Selection
     */
    private Selection filterSelectionToEditableObjects(Selection selection) {
        for (TransformObject t : sceneModel.getSelection()) {
            if (t.isEditable()) {
                EditorComponent editorComponent = t.getComponent(EditorComponent.class);
                if (editorComponent != null) {
                    log.log(Level.FINER, "Filtering selection to look for editable handles");
                    // The break stops at the first matching handle of one object. A later editable
                    // selected object can still replace the selection with one of its own handles.
                    // The loop relies on getEditor() being non-null for every EditorComponent.
                    for (ObjectHandle handle : editorComponent.getEditor().getObjectHandles()) {
                        Selection lookCameraFilteredResult = ObjectPicker.filterSelectionToNode(selection, handle.getTransformGroup());
                        if (lookCameraFilteredResult != selection) {
                            log.log(Level.FINER, "Forcing selection to editable objects handle");
                            selection = lookCameraFilteredResult;
                            break;
                        }
                    }
                }
            }
        }
        return selection;
    }

    private void setEditor(Selection selection, TransformObject selectedObject) {
        log.log(Level.FINE,
                "\nCurrent editor = {0}"
                + "\nselectedObject.ObjectType = {1} ({2})"
                + "\nselection.selectedObject.ObjectType = {3} ({4})\n\n",
                new Object[]{
                    editor != null ? editor.getClass() : "null",
                    selectedObject != null ? selectedObject.getType() : "null",
                    selectedObject != null ? selectedObject : "null",
                    selection != null && selection.selectedObject != null ? selection.selectedObject.getType() : "null",
                    selection != null && selection.selectedObject != null ? selection.selectedObject : "null"
                });

        /*
         * reset editor when new selection is done different than editor object.
         */
        // A wall whose parent is the editor object keeps the editor
        if (editor != null && selectedObject != null
                && objectForEditor != null
                && objectForEditor != selectedObject
                && (!selectedObject.hasComponent(WallComponent.class)
                || selectedObject.getParentTransformObject() != objectForEditor)) {
            log.log(Level.FINE, "Reset editor, different object is selected\n\n");
            lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
            editor = null;
        }

        // Find editor if editor is null and selection is new
        if (editor == null && selection != null && selectedObject != null) {
            // Deselect objects which should not be editable
            filterNotEditableObjects();

            lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
            // Create the editor to use by object type
            editor = getEditor(selectedObject);

            objectForEditor = selectedObject;

            // A newly created editor normally gets no edit call on the event that created it, and
            // drag edits start with the next event. TransformEditor is the exception because its
            // tool must be attached at once. A WallEditor on a wall group is another exception,
            // below.
            if (editor instanceof TransformEditor) {
                myTransformToolUser.setSelected(selectedObject);
                editor.edit(selection, selectedObject);
            } else if (lastUsedEditor != null) {
                if (lastUsedEditor instanceof TransformEditor) {
                    ((TransformEditor) lastUsedEditor).kill();
                }
            }

            if (selectedObject.getType() == TransformObject.ObjectType.WALL_GROUP
                    && editor instanceof DragEditor
                    || (selectedObject.getType() != TransformObject.ObjectType.WALL_GROUP
                    && selectedObject.getType() != TransformObject.ObjectType.WALL)) {
                // Operator precedence groups this as (WALL_GROUP and DragEditor) or (neither
                // WALL_GROUP nor WALL). Wall groups are flagged as moving only when they are
                // dragged whole, and single walls never are. Every selected object is flagged, not
                // just the one picked.
                sceneModel.getSelection().getSelection().forEach((sel) -> {
                    sel.setMoving(true);
                });
            }

            if (selectedObject.getType() == TransformObject.ObjectType.WALL_GROUP && editor instanceof WallEditor) {
                log.log(Level.FINE,
                        "Selected object is WALL_GROUP, special case will notify editor about the edit in same call as editor is created");
                editor.edit(selection, selectedObject);
            }
            // Creating the editor is not an edit. This keeps a press without movement from
            // producing an undo entry in editFinished.
            edited = false;
            mouseEventHandled |= true;
            log.log(Level.FINE, "New editor = {0}\n\n", editor != null ? editor.getClass().getSimpleName() : "null");
        } else if (editor != null) {
            log.log(Level.FINE, "Using current editor = {0}", editor.getClass().getSimpleName());
            // Keep edited true once any edit call has succeeded
            boolean isDetectable = editor.edit(selection, selectedObject);
            // Once any edit call reports a change, edited stays true until editFinished or reset.
            // A later call that changes nothing does not hide an earlier change from the undo
            // record.
            edited |= isDetectable;
            mouseEventHandled |= edited;
            lastUsedSelection = selection;
        }
    }

    /**
     * Selects the editor to use for the object
     *
     * @param selectedObject Object typically selected when decided editor type
     * @return Editor Instance of editor to use
     */
    private SelectionEditor getEditor(TransformObject selectedObject) {
        SelectionEditor seditor = null;

        if (selectedObject != null) {
            // Model nodes other than the model root always get the transform editor, in rotation
            // mode too and whatever useTransformTool says.
            if (selectedObject.hasComponent(ModelNodeComponent.class)
                    && (!(boolean) selectedObject.getComponent(ModelNodeComponent.class).isModelRoot.get())) {
                seditor = transformEditor;
            } else {
                // Object type specific
                TransformObject.ObjectType type = selectedObject.getType();
                // In rotation mode every type except ROOM and TEMPORARY rotates, including walls
                // without an editable parent. A fresh RotateEditor is built on each call, unlike
                // the shared drag and duplicate editors.
                if (rotate && !type.isTypeAnyOf(TransformObject.ObjectType.ROOM, TransformObject.ObjectType.TEMPORARY)) {
                    // Use RotateTool editor except on rooms
                    seditor = useTransformTool ? transformEditor : new RotateEditor(sceneModel, rootBG);
                } else {
                    // Normal behaviour, except rooms
                    boolean duplicate = inputState.isKeyDown(KeyMappings.DUPLICATE_MODIFIER);
                    switch (type) {
                        case WALL:
                            // A wall gets an editor only while its wall group is editable.
                            // Otherwise seditor stays null and the wall is not moved on its own.
                            if (selectedObject.getParentTransformObject() != null
                                    && selectedObject.getParentTransformObject().isEditable()) {
                                seditor = new WallEditor(viewTG, rootBG, sceneModel);
                            }
                            break;
                        case CR_OBJECT:
                            seditor = getDragEditor(duplicate);
                            break;
                        case GROUP:
                            seditor = getDragEditor(duplicate);
                            break;
                        case WALL_GROUP:
                            seditor = selectedObject.isEditable()
                                    ? new WallEditor(viewTG, rootBG, sceneModel) : getDragEditor(duplicate);
                            break;
                        case PARAMETRIC:
                            seditor = selectedObject.isEditable()
                                    ?  new DecoratorEditor(viewTG, rootBG, sceneModel) : getDragEditor(duplicate);
                            break;
                        // These types return at once and skip the "no editor" log. Rooms, floors
                        // and ceilings are never moved by dragging.
                        case FLOOR:
                        case CEILING:
                        case ROOM:
                        case TEMPORARY:
                            return null;
                        default:
                            break;
                    }
                    if (seditor == null) {
                        log.log(Level.FINE, "No Editor registered for type {0}", type.toString());
                    }
                }
            }
        } else {
            log.log(Level.FINE, "No Editor because object is null");
        }
        return (seditor);
    }

    private SelectionEditor getDragEditor(boolean duplicate) {
        SelectionEditor seditor;
        if (useTransformTool) {
            seditor = transformEditor;
        } else if (duplicate) {
            // Populate DragEditor compensation and ignore list with content from DuplicateEditor if available
            if (duplicateEditor.hasDuplicatedObjects() && dragEditor.getIgnoreList().isEmpty()) {
                dragEditor.setCompensationMap(duplicateEditor.getCompensationMap());
                dragEditor.setIgnoreList(duplicateEditor.getIgnoreList());
            }
            // With the duplicate modifier held, the first editor is the DuplicateEditor, which
            // creates the copies. Once copies exist, the DragEditor moves them, using the
            // compensation map and ignore list copied once above, when its ignore list is still
            // empty.
            seditor = duplicateEditor.hasDuplicatedObjects() == true ? dragEditor : duplicateEditor;
        } else {
            seditor = dragEditor;
        }
        return seditor;
    }

    public void useTransformTool(boolean useTransformTool) {
        this.useTransformTool = useTransformTool;
        if (!useTransformTool) {
            myTransformToolUser.setSelected(null);
            transformEditor.kill();
        }
    }

    @SuppressFBWarnings(value = "UC_USELESS_OBJECT",
            justification = "Need to copy objects to deselect into its own array because callbacks from deselection will cause the selection in scene model to be modified resulting in a concurrency exception")
    private void filterNotEditableObjects() {
        // The objects to deselect are collected first, because deselection callbacks change the
        // scene selection while it is being iterated. Floor surfaces and rooms are dropped from
        // the selection.
        List<TransformObject> toDeselect = new ArrayList<>();
        for (TransformObject selected : sceneModel.getSelection()) {
            if (selected.hasComponent(SurfaceComponent.class)
                    && POSurface.SurfaceType.FLOOR.equals(selected.getComponent(SurfaceComponent.class).getType())) {
                toDeselect.add(selected);
            } else if (selected.getType() == TransformObject.ObjectType.ROOM) {
                toDeselect.add(selected);
            }
        }

        toDeselect.forEach((selected) -> {
            log.log(Level.FINE, "Deselecting selected object ({0}), editing of object is not allowed", selected);
            sceneController.setDeselectObject(selected);
        });
    }

    public void setRotationMode(boolean rotate) {
        log.log(Level.FINE, "Rotation mode = {0}", rotate);
        // Dropping the editor makes the next press pick an editor for the new mode. The transform
        // tool flags are set so that exactly one of rotate and move is on.
        lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
        editor = null;
        this.rotate = rotate;

        // Configure the transform tool for rotation or move
        if (rotate) {
            transformEditor.transformTool.changePivot.set(false);
            transformEditor.transformTool.move.set(false);
            transformEditor.transformTool.scale.set(false);
            transformEditor.transformTool.rotate.set(true);
        } else {
            transformEditor.transformTool.changePivot.set(false);
            transformEditor.transformTool.rotate.set(false);
            transformEditor.transformTool.scale.set(false);
            transformEditor.transformTool.move.set(true);
        }
    }

    public void setEnabled(boolean enabled) {
        log.log(Level.FINE, "Enabled = {0}", enabled);

        this.enabled = enabled;
        if (!enabled) {

            // Finish any edit if we disable ourselves
            finishAnyEdit(false);

            // Reset any editors and internal state
            reset();
        }
    }

    /**
     * Reset internal state. Used when changing application state
     */
    public void reset() {
        log.log(Level.FINE, "reset");
        wallSplitIndicator.hide();
        lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
        editor = null;
        dragEditor.cleanUp();
        duplicateEditor.cleanUp();
        edited = false;
        objectForEditor = null; // do not keep the object
        mouseEventHandled = false;
        // Drags are blocked until the next click, press or release.
        isDragEnabled = false;
        lastUsedSelection = null;
    }

    public void finishAnyEdit() {
        finishAnyEdit(true);
    }

    public void finishAnyEdit(boolean forced) {
        log.log(Level.FINE, "Finish any edit, forced = {0}", forced);
        // An edit is recorded only when something actually changed and a selection from a drag
        // exists. A plain selection produces no undo entry.
        if (editor != null && edited && lastUsedSelection != null) {
            // If there are just selected objects and no edit has been done then
            // edit stays FALSE and nothing should be reissued by editFinished()
            editFinished(lastUsedSelection, editRequiresReparenting(), editRequiresCheckSnapBoxes());
        }
        // Forced finishing also ends editing on the editor object. For a wall, editing ends on its
        // editable wall group instead.
        if (objectForEditor != null && forced) {
            if (objectForEditor.isEditable()) {
                objectForEditor.setEditable(false);
            } else if (objectForEditor.hasComponent(WallComponent.class)
                    && objectForEditor.getParentTransformObject() != null
                    && objectForEditor.getParentTransformObject().hasComponent(WallGroupComponent.class)
                    && objectForEditor.getParentTransformObject().isEditable()) {
                objectForEditor.getParentTransformObject().setEditable(false);
            }
        }

        if (lastUsedEditor != null && lastUsedEditor instanceof TransformEditor) {
            if (forced) {
                ((TransformEditor) lastUsedEditor).kill();
            }
        }

        wallSplitIndicator.hide();
    }

    public void edit() {
        TransformObject selectedObject = sceneModel.getSelection().getSelectedObject();
        if (selectedObject != null) {
            if (!selectedObject.isEditable()) {
                if (sceneModel.getEditingPolicy().isEditAllowed(selectedObject)) {
                    // A synthetic selection with zero points and a placeholder mouse event, with
                    // click count 1 and no pick infos, lets editing start without a mouse press.
                    Selection selection = new Selection(selectedObject, new Vector3d(), new Vector3d(), new Vector3d(), null, new MouseEvent(dummy, 0, 0, 0, 0, 0, 1, false), 0, 0, new PickInfo[]{});

                    // For a wall, the parent wall group is selected and made editable first, and
                    // then the wall.
                    if (selectedObject.hasComponent(WallComponent.class)) {
                        selection.selectedObject = selectedObject.getParentTransformObject();
                        makeWallEditable(selectedObject, selectedObject.getParentTransformObject(), true, selection);
                    } else {
                        setToBeEdited(selection);
                    }
                } else {
                    // Objects the editing policy does not allow to edit still get an ordinary
                    // editor, without becoming editable.
                    Selection selection = new Selection(selectedObject, new Vector3d(), new Vector3d(), new Vector3d(), null, new MouseEvent(dummy, 0, 0, 0, 0, 0, 1, false), 0, 0, new PickInfo[]{});
                    setEditor(selection, selection.selectedObject);
                    timer.reset();
                    timer.nextFrame();
                }
            } else {
                // Already editable: the call toggles editing off and restores dimension display on
                // the object and on the walls of a wall group.
                lastUsedEditor = (editor != null) ? editor : lastUsedEditor;
                editor = null;
                edited = false;
                lastUsedSelection = null;
                selectedObject.setEditable(false);
                selectedObject.setMoving(false);
                SelectionVisualisation vi = selectedObject.getComponent(SelectionVisualisation.class);
                if (vi != null) {
                    vi.showDimension.set(sceneModel.isShowDimensions());
                }
                if (selectedObject.hasComponent(WallGroupComponent.class)) {
                    for (TransformObject wall : selectedObject.getChildrenList()) {
                        if (wall.hasComponent(WallComponent.class) && wall.hasComponent(SelectionVisualisation.class)) {
                            wall.getComponent(SelectionVisualisation.class).showDimension.set(sceneModel.isShowDimensions());
                        }
                    }
                }
            }
        }
    }

    /**
     * A shared placeholder component used as the source of the synthetic mouse events in edit().
     */
    public static final JLabel dummy = new JLabel();

    /**
     * Helper method to wrap up making Walls and WallGroups editable.
     *
     * @param clickedObj the wall to make editable
     * @param wallGroup the wall group holding the wall
     * @param select when true, the wall group is selected and set to be edited first
     * @param prevFilteredResult selection used when setting the wall group to be edited
     */
    public void makeWallEditable(TransformObject clickedObj, TransformObject wallGroup, boolean select, Selection prevFilteredResult) {
        // Check the WallGroup is editable or we need to select it
        if (wallGroup.isEditable() || select) {

            // Save and temporarily set multi select flag
            boolean oldMultiSelect = sceneModel.isMultiSelect();
            // Multi-select is turned on temporarily so that selecting the wall adds to the wall
            // group selection rather than replacing it. It is restored at the end only when it was
            // off before.
            if (!oldMultiSelect) {
                sceneController.setMultiSelect(true);
            }

            // Set WallGroup as editable by selecting it
            if (select) {
                sceneController.setObjectSelected(wallGroup);

                // Make WallGroup editable
                Selection result = new Selection(prevFilteredResult);
                result.selectedObject = wallGroup;
                setToBeEdited(result);
            }

            // Find the WallComponent for the selection
            WallComponent wall = clickedObj.getComponent(WallComponent.class);
            // Find the editor component of the wall group
            EditorComponent editorComp = wallGroup.getComponent(EditorComponent.class);
            ObjectHandleEditor handleEditor = editorComp.getEditor();
            // Make the wall editable in the editor unless it already is
            if (handleEditor != null && handleEditor instanceof WallGroupEditor) {
                WallGroupEditor wge = (WallGroupEditor) handleEditor;
                if (!wge.isEditableWall(wall)) {
                    wge.setEditableWall(wall);
                }
            }

            // Add the wall to the multi-selection
            sceneController.setObjectSelected(clickedObj);

            // Reset multi select back to its prior state unless it was originally enabled
            if (!oldMultiSelect) {
                sceneController.setMultiSelect(false);
            }
        }
    }

    void setToBeEdited(Selection selection) {
        if (selection != null && selection.selectedObject != null) {
            log.log(Level.FINE, "Set object to be edited {0}", selection.selectedObject);

            // Entering edit on WallGroup means disable show dimension in SelectionVisualisation
            if (selection.selectedObject.hasComponent(WallGroupComponent.class)) {
                if (selection.selectedObject.hasComponent(SelectionVisualisation.class)) {
                    selection.selectedObject.getComponent(SelectionVisualisation.class).showDimension.set(false);
                }
                for (TransformObject wall : selection.selectedObject.getChildrenList()) {
                    if (wall.hasComponent(WallComponent.class) && wall.hasComponent(SelectionVisualisation.class)) {
                        wall.getComponent(SelectionVisualisation.class).showDimension.set(false);
                    }
                }
            } // Entering edit on Wall means disable show dimension in SelectionVisualisation for parent WallGroup and Wall
            else if (selection.selectedObject.hasComponent(WallComponent.class)) {
                if (selection.selectedObject.hasComponent(SelectionVisualisation.class)) {
                    selection.selectedObject.getComponent(SelectionVisualisation.class).showDimension.set(false);
                }
                TransformObject parentWallGroup = selection.selectedObject.getParentTransformObject();
                if (parentWallGroup != null && parentWallGroup.hasComponent(SelectionVisualisation.class)) {
                    parentWallGroup.getComponent(SelectionVisualisation.class).showDimension.set(false);
                }
            }
            selection.selectedObject.setEditable(true);

            // Continues only when the object reports editable after the call. Other selected
            // objects then lose editing, and an editor is chosen for this one.
            if (selection.selectedObject.isEditable()) {
                // If the object is editable make sure other objects are not editable
                for (TransformObject selectedTFO : sceneModel.getSelection()) {
                    if (selectedTFO != selection.selectedObject && selectedTFO.isEditable()) {
                        selectedTFO.setEditable(false);
                    }
                }

                setEditor(selection, selection.selectedObject);
                // Dimensions are hidden again after setEditor, in case setting up the editor
                // changed them.
                if (selection.selectedObject.hasComponent(SelectionVisualisation.class)) {
                    selection.selectedObject.getComponent(SelectionVisualisation.class).showDimension.set(false);
                }
            }
        }
    }

    /**
     * Transform tool user backing the TransformEditor.
     */
    public class MyTransformToolUser implements TransformToolUser {

        public final BranchGroup bg;
        final BranchGroup transformToolBG;
        final MathPickPlane pickPlane;
        /**
         * filterToEditor redirects hits on the tool to this object. It may be null after
         * setSelected(null).
         */
        TransformObject transformObject;
        ArrayList<Transformable> selection = new ArrayList<>();

        public MyTransformToolUser() {
            bg = SGUtils.createBranchGroup();
            transformToolBG = SGUtils.createBranchGroup();
            bg.addChild(transformToolBG);
            // The tool's scene branch is attached under the root once, when the editor is built.
            // Tool geometry goes under transformToolBG so hits on it can be recognised by
            // filterToEditor.
            rootBG.addChild(bg);

            pickPlane = new MathPickPlane(view);

        }

        public void setSelected(TransformObject selectedObject) {
            this.transformObject = selectedObject;
            selection.clear();
            if (selectedObject != null) {
                // The mode is fixed when the object is selected. Changing rotation mode later does
                // not affect this transformable until setSelected is called again.
                selection.add(new MyTransformable(selectedObject, rotate
                        ? TransformEditor.TransformMode.ROTATE
                        : TransformEditor.TransformMode.TRANSLATE));
            }

        }

        @Override
        public PickPlane createPickPlane() {
            return pickPlane;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public Node getViewNode() {
            return viewTG;
        }

        @Override
        public void addBranchGroup(BranchGroup bg) {
            transformToolBG.addChild(bg);
        }

        @Override
        public List<? extends Transformable> getSelection() {
            return selection;
        }

        @Override
        public void setChanges(List<TransformTool.Change> changes) {
        }
    }

    private class MyTransformable implements Transformable {

        final TransformObject transformObject;
        final TransformEditor.TransformMode mode;

        MyTransformable(TransformObject transformObject, TransformEditor.TransformMode mode) {
            this.transformObject = transformObject;
            this.mode = mode;
        }

        public TransformData getTransformData() {
            final TransformData data = new TransformData();
            data.parent = new MyTransformParent();
            // Model nodes always use their full transform. Other objects use the rotation
            // transform in rotate mode and the full transform otherwise. setTransformData and
            // getWorldTransform follow the same rule, so reads and writes stay in the same space.
            if (transformObject.hasComponent(ModelNodeComponent.class)) {
                data.setLocalTransform(new Mat4(transformObject.getTransform().transform.get()));
            } else {
                data.setLocalTransform(new Mat4(mode == TransformEditor.TransformMode.ROTATE
                        ? transformObject.getTransform().rotationTransform.get()
                        : transformObject.getTransform().transform.get()));
            }
            return data;
        }

        public Transformable setTransformData(TransformData transformData) {
            if (transformObject.hasComponent(ModelNodeComponent.class)) {
                transformObject.getTransform().transform.set(transformData.getLocalTransform());
            } else if (mode == TransformEditor.TransformMode.ROTATE) {
                transformObject.getTransform().rotationTransform.set(transformData.getLocalTransform());
            } else {
                transformObject.getTransform().transform.set(transformData.getLocalTransform());
            }
            return this;
        }

        class MyTransformParent implements TransformData.TransformParent {

            public Mat4 getWorldTransform() {
                if (transformObject.hasComponent(ModelNodeComponent.class)) {
                    return transformObject.getTransform().getLocalToVworldTransform();
                } else {
                    return (mode == TransformEditor.TransformMode.ROTATE
                            ? transformObject.getTransform().getLocalToVworldRotationTransform()
                            : transformObject.getTransform().getLocalToVworldTransform());
                }
            }

            @Override
            public String toString() {
                return "MyTransformable parent";
            }
        }
    }
}
