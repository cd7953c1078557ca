/*
 * Builds the layout tool's input wiring: object picking, drag and drop, view tracking and the
 * mouse and keyboard tools, all registered with a CreateInputManager whose behavior node and tool
 * root go into the scene graph. Afterwards it switches between tools as the controller and model
 * change. createParametricObject hands the mouse from the selection editor to a creator, the
 * parametricObjectCreated callbacks add the result to the scene and hand the mouse back, and
 * modelPropertyChange ends or resets edits around scene operations named by property events.
 * Navigation starts disabled and is turned on by a NewSceneLoaded or NavigationToolsEnable event.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TagComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.dnd.DragAndDrop;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.parametric.POHandler;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupCreator;
import no.zenriro.hvrc.create.layouttool.viewer.keyboard.KeyboardNudgeBehavior;
import no.zenriro.hvrc.create.layouttool.viewer.keyboard.KeyboardRotateTool;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POImageSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLabel;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTextArea;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.input.CreateInputManager;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

public class InputHandler implements POHandler, AbstractView
{
    private static final Logger log = Logger.getLogger(InputHandler.class.getName());
    /**
     * One picker shared by drag and drop, the input manager, the selection editor and both
     * creators.
     */
    private final ObjectPicker picker;
    public final MouseSelectionEditor mouseSelectionEditor;
    /**
     * Creator for all parametric objects except walls; the wall group creator is also handed this
     * instance.
     */
    private final ParametricObjectCreator parametricObjectCreator;
    private final WallGroupCreator wallGroupCreator;
    private final KeyboardNudgeBehavior keyboardMoveEditor;
    private final KeyboardRotateTool keyboardRotateTool;
    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private final CreateInputManager createInputManager;
    private final DragAndDrop dragAndDrop;
    private final KeyboardEditor keyboardEditor;
    /**
     * Public so other code can reach the tracker that reports projection changes.
     */
    public final ViewTracker viewTracker;

    public InputHandler(TransformGroup viewTG, Canvas3D canvas, View view,
                        BranchGroup rootBG, SceneModel sceneModel, SceneController sceneController)
    {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;

        // Built first because drag and drop, the input manager, the selection editor and both
        // creators take it, just as viewTracker must exist before the input manager.
        picker = new ObjectPicker(canvas, rootBG);
        dragAndDrop = new DragAndDrop(canvas, rootBG, picker, sceneController, sceneModel);
        // Tracks changes in the view and switches between perspective and parallel mode.
        viewTracker = new ViewTracker(view, viewTG);
        // Maps the view's projection policy to a flag: PERSPECTIVE_PROJECTION gives true, any
        // other policy such as parallel gives false.
        viewTracker.listeners.addListener((ViewTracker.Listener) (tracker, data) -> sceneController.setPerspectiveMode(data.projectionPolicy == View.PERSPECTIVE_PROJECTION));
        createInputManager = new CreateInputManager(view, viewTracker, viewTG, picker, sceneModel, sceneController);

        // wrap behaviours in a group and add them directly to the scene graph.
        rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{createInputManager.getInputBehavior()}));
        // The tool root in the input manager, contains various scene components for doing tool input
        rootBG.addChild(createInputManager.toolUser.toolRoot);

        // tools
        mouseSelectionEditor = new MouseSelectionEditor(viewTG, canvas, createInputManager.getInputState(), sceneModel, sceneController, picker, rootBG, view);
        // The selection editor is the default tool and stays enabled until a creator takes over.
        mouseSelectionEditor.setEnabled(true);

        parametricObjectCreator = new ParametricObjectCreator(picker, this, rootBG, sceneModel, sceneController);
        // Needs parametricObjectCreator, so it must be built after it.
        wallGroupCreator = new WallGroupCreator(picker, sceneController, sceneModel, this, parametricObjectCreator);
        keyboardMoveEditor = new KeyboardNudgeBehavior(sceneModel, sceneController, createInputManager.getInputState());
        keyboardRotateTool = new KeyboardRotateTool(sceneModel, sceneController, createInputManager.getInputState());
        keyboardEditor = new KeyboardEditor(sceneModel, sceneController, createInputManager);

        // All three mouse tools are bound to SELECTION mode, while the selection editor's frame
        // update tool also runs in FLY, ORBIT and PAN.
        createInputManager.addMouseTool(mouseSelectionEditor, CameraHandler.NavigationMode.SELECTION);
        createInputManager.addMouseTool(parametricObjectCreator, CameraHandler.NavigationMode.SELECTION);
        createInputManager.addMouseTool(wallGroupCreator, CameraHandler.NavigationMode.SELECTION);
        createInputManager.addFrameUpdateTool(mouseSelectionEditor.frameUpdateTool,
                CameraHandler.NavigationMode.FLY, CameraHandler.NavigationMode.ORBIT,
                CameraHandler.NavigationMode.PAN, CameraHandler.NavigationMode.SELECTION);

        createInputManager.addDefaultKeyTool(keyboardEditor);
        // Stays off until a NewSceneLoaded or NavigationToolsEnable event turns it on.
        createInputManager.setNavigationEnabled(false);
    }

    /**
     * Completes the selection editor's popup setup, which the constructor leaves undone, so it is
     * called after construction.
     */
    public void initComponents() {
        //complete initialization of the selection tool
        mouseSelectionEditor.editorPopup.initComponents();
    }

    @Override
    public void createParametricObject(Class poClass)
    {
        // Before a new creation starts, any running action is aborted, the selection editor is
        // disabled so it does not compete for the mouse, and both creators finish whatever they
        // were building.
        sceneController.setAbortAction();
        mouseSelectionEditor.setEnabled(false);
        wallGroupCreator.finishCreation();
        parametricObjectCreator.finishCreation();
        // isAssignableFrom is true when poClass is WallGroupComponent or one of its supertypes;
        // the same holds for POWall, and all other classes go to the general creator.
        if (poClass.isAssignableFrom(WallGroupComponent.class)) {
            wallGroupCreator.setCreateWallGroup();
        } else if (poClass.isAssignableFrom(POWall.class)) {
            wallGroupCreator.setCreateSingleWall();
        } else {
            parametricObjectCreator.createParametricObject(poClass);
        }

        // The creators listen only in SELECTION mode, so other navigation modes are switched to
        // it; if already in SELECTION, rotation mode is turned off instead.
        if (sceneModel.getNavigationMode() != CameraHandler.NavigationMode.SELECTION) {
            sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
        } else if (sceneModel.isRotationMode()) {
            sceneController.setRotationMode(false);
        }
    }

    @Override
    public void parametricObjectCreated(ParametricObject pObject, Selection selection) {

        // Translation to the picked point multiplied by a rotation only (zero position passed), so
        // the object is first turned to stand on the surface normal and then moved onto the pick.
        Transform3D transform = new Transform3D();
        transform.setTranslation(selection.pickedPoint);
        transform.mul(InputUtil.getTransform(new Vec3(0, 0, 0), new Vec3(selection.normal), InputUtil.WORLD_UP));
        // Runs before selection.selectedObject is read, so the parent passed to the factory is
        // taken after filtering.
        ParentingFilter.filter(selection);

        TransformObject add = AddToSceneFactory.createParametricObject(selection.selectedObject, pObject, transform);
        if (pObject instanceof POMosaicSurface) {
            // A mosaic surface gets a snap-to-grid component fitted to it and, below, also the
            // tag.
            SnapToGridComponent snapToGrid = add.addComponent(SnapToGridComponent.class);
            SnapToGridComponent.adaptGrid(snapToGrid, pObject);
        }
        if (pObject instanceof POImageSurface || pObject instanceof POTextArea || pObject instanceof POLabel
                || pObject instanceof POMosaicSurface || pObject instanceof LSD || pObject instanceof POPlanView) {
            TagComponent tagComponent = add.addComponent(TagComponent.class);
            // Flat object types are tagged "z-is-up"; other parametric objects get no tag.
            tagComponent.addTag("z-is-up");
        }

        // call second parametricObjectCreated
        parametricObjectCreated(add, selection);
    }

    @Override
    public void parametricObjectCreated(TransformObject addObject, Selection selection)
    {
        // Passes the new object to the controller, then gives the mouse back to the selection
        // editor.
        sceneController.setAddObject(addObject);
        creatorFinished();
    }

    @Override
    public void creatorFinished()
    {
        log.log(Level.FINE, "Creator finished");
        // Undoes the disabling done in createParametricObject.
        mouseSelectionEditor.setEnabled(true);
    }

    public void setRotationMode(boolean rotationMode)
    {
        log.log(Level.FINE, "Rotation mode = {0}", rotationMode);
        // Mouse and keyboard rotation are switched together.
        mouseSelectionEditor.setRotationMode(rotationMode);
        keyboardRotateTool.setEnabled(rotationMode);
    }

    public void setTranslationMode(boolean translationMode)
    {
        log.log(Level.FINE, "Translation mode = {0}", translationMode);
        mouseSelectionEditor.setEnabled(translationMode);
        // Keyboard nudging runs only while translating outside rotation mode; example: translation
        // true with rotation mode on gives nudge off and rotation tools on. A false value leaves
        // the rotation tools as they were.
        keyboardMoveEditor.setEnabled(translationMode && !sceneModel.isRotationMode());
        if (translationMode && sceneModel.isRotationMode()) {
            setRotationMode(true);
        }
    }

    public ObjectPicker getObjectPicker()
    {
        return picker;
    }

    public CreateInputManager getInputManager()
    {
        return createInputManager;
    } // getInputManager

    /* Methods related to Drag and Drop. */
    public DragAndDrop getDragAndDrop()
    {
        return dragAndDrop;
    } // getDragAndDrop

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        // Checked in order and only the first match acts; ShowCompass and NavigationToolsEnable
        // need a non-null Boolean new value.
        if (evt.getPropertyName().equals("ClearScene")) {
            // Clearing resets all tools, hides the compass and turns navigation off until a new
            // scene is loaded.
            mouseSelectionEditor.reset();
            parametricObjectCreator.reset();
            wallGroupCreator.reset();
            createInputManager.getCompass().setVisible(false);
            createInputManager.setNavigationEnabled(false);
        } else if (evt.getPropertyName().equals("NewSceneLoaded")) {
            // Compass follows the model setting again and navigation is turned on.
            createInputManager.getCompass().setVisible(sceneModel.isShowCompass());
            createInputManager.setNavigationEnabled(true);
        } else if (AddToSceneFactory.isEvent(evt, "PRE_DeleteObject", "PRE_Delete", "PRE_Remove")) {
            // Open edits are finished and the selection and any creation dropped before objects
            // are deleted or removed.
            mouseSelectionEditor.finishAnyEdit();
            mouseSelectionEditor.reset();
            parametricObjectCreator.finishCreation();
        } else if (AddToSceneFactory.isEvent(evt, "PRE_Group", "PRE_UnGroup", "PRE_LinkMode", "PRE_Unlink")) {
            // Grouping and linking only finish the open edit and keep the current selection.
            mouseSelectionEditor.finishAnyEdit();
        } else if (AddToSceneFactory.isEvent(evt, "PRE_Paste", "PRE_Duplicate")) {
            // Paste, duplicate, undo and redo finish the open edit and reset the selection editor,
            // but leave creators running.
            mouseSelectionEditor.finishAnyEdit();
            mouseSelectionEditor.reset();
        } else if (AddToSceneFactory.isEvent(evt, "PRE_Undo", "PRE_Redo")) {
            mouseSelectionEditor.finishAnyEdit();
            mouseSelectionEditor.reset();
        } else if (evt.getPropertyName().equals("ShowCompass")) {
            createInputManager.getCompass().setVisible((Boolean) evt.getNewValue());
        } else if (evt.getPropertyName().equals("NavigationToolsEnable")) {
            createInputManager.setNavigationEnabled((Boolean) evt.getNewValue());
        } else if (evt.getPropertyName().equals("AbortAction")) {
            // abort all operations, if any
            mouseSelectionEditor.finishAnyEdit();
            mouseSelectionEditor.reset();
            parametricObjectCreator.finishCreation();
        } else if (evt.getPropertyName().equals("Edit")) {
            mouseSelectionEditor.edit();
        }

        // Every event, matched above or not, also reaches the wall group creator.
        wallGroupCreator.modelPropertyChange(evt);
    }
} // InputHandler
