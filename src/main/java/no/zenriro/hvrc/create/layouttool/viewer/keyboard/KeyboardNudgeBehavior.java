package no.zenriro.hvrc.create.layouttool.viewer.keyboard;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snapobjects.SnapObjectsHandler;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.room.SurfaceComponent;
import no.zenriro.hvrc.create.layouttool.room.WallComponent;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.input.FrameUpdateTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyEventTool;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;

/**
 * Activated when the tool is enabled and any arrow key is pressed
 */
public class KeyboardNudgeBehavior implements KeyEventTool, FrameUpdateTool {

    private static final Logger log = Logger.getLogger(KeyboardNudgeBehavior.class.getName());

    // The scene whose selection is moved
    private final SceneModel sceneModel;

    private final SceneController sceneController;
    
    private final InputState inputState;
    
    /** Tells whether this tool is actually enabled for use. */
    private boolean isToolEnabled = false;

    /** Tells whether this tool is currently enabled and actually moving stuff */
    private boolean enabled = false;
    
    /** An interval to move only so often */
    private float elapsedTime = 0.0f;
    
    /** The speed unit step per second */
    private final float speed = 1;
    private final float altSpeed = 0.01f;
    
    /** Collected touched objects during this "a key is down" episode */
    private final List<TransformObject> touchedObjects =  new ArrayList<>();
    

    public KeyboardNudgeBehavior(SceneModel sceneModel, SceneController sceneController, InputState inputState) {
        this.sceneModel = sceneModel;
        this.sceneController = sceneController;
        this.inputState = inputState;
    }
    
    /** 
     * Tells whether this tool will actually be used if any keys go down.
     * We specifically handle "enabled" to swallow "key release" 
     * independent of the actual enabled
     * @param enabled 
     */
    public void setEnabled(boolean enabled) {
        isToolEnabled = enabled;
    }

    /**
     * Needed by KeyEventTool interface
     * @return true if we used it. 
     */
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        boolean wasEnabled = enabled;
        // The tool is active only while enabled and an arrow key is down. The return value tells
        // the caller the event was used.
        boolean nowEnabled = isToolEnabled 
                && inputState.isAnyKeysDown(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN);
        
        if (wasEnabled != nowEnabled) {
            // When the last arrow key is released, everything moved during this key-down episode
            // is reported once as a single "Edit".
            if (!nowEnabled && !touchedObjects.isEmpty()) {
                log.log(Level.FINE, "Edit finished");
                // Snap references are updated before the objects are reported, so the report
                // includes their effects.
                SnapObjectsHandler.updateIndirectSnapReferences(touchedObjects, sceneModel);
                List<TransformObject> changedObjects = new ArrayList<>();
                changedObjects.addAll(sceneModel.getDirtyObjects());
                // The same object can appear in both dirty and touched lists.
                changedObjects.addAll(touchedObjects);
                sceneController.setChangedObjects(changedObjects, LayoutToolI18N.getString("Edit"));
            }
            touchedObjects.clear();
            // A large elapsed time makes the first update of an episode move immediately instead
            // of waiting 0.2 s.
            elapsedTime = 99999.0f;
        }
        
        enabled = nowEnabled;
        
        return enabled;
    }

    @Override
    public void handleKeyModifiersChanged() { }

    /** 
     * Needed by KeyEventTool interface
     * @param event
     * @return Tells us if we support the event criteria in the given event
     */
    @Override
    public boolean isEventCriteriaSupported(KeyEvent event) {
        return KeyMappings.isKey(event, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN);
    }    

    /**
     * Needed by FrameUpdateTool interface
     * @param frameTimeInSeconds
     * @param inputState
     * @return true if we did something.
     */
    @Override
    public boolean update(float frameTimeInSeconds, InputState inputState) {
        boolean doneSomething = false;
        
        boolean anyKeysDown = inputState.isAnyKeysDown(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN);
        if (enabled && anyKeysDown) {
            move(frameTimeInSeconds, inputState);
            doneSomething = true;
        }
        
        return doneSomething;
    }        
    
    private boolean move(float delta, InputState inputState) {
        if (!enabled) {
            return false;
        } 
        
        boolean updated = false;
        
        // Steps happen at most once per 0.2 s of accumulated frame time, regardless of frame rate.
        if (elapsedTime >= 0.2f) {

            /*
            * Keys are mapped to a displacement where
            * +X goes to the screen's right side and
            * -Z goes to the top of the screen.
            */
            
            Vec3 displacement = new Vec3();
            //Define the motion vector
            if (inputState.isKeyDown(KeyEvent.VK_LEFT)) {
                // Opposite keys cancel: left plus right gives x = 0, so no sideways step.
                displacement.x += -1;
            }
            if (inputState.isKeyDown(KeyEvent.VK_RIGHT)) {
                displacement.x += 1;
            }
            if (inputState.isKeyDown(KeyEvent.VK_UP)) {
                displacement.z += -1;
            }
            if (inputState.isKeyDown(KeyEvent.VK_DOWN)) {
                displacement.z += 1;
            }
            //Alt gives fine-grained movement without grid snapping
            boolean fineGrain = inputState.isKeyDown(KeyEvent.VK_ALT);            
            boolean snapToGrid = !fineGrain && sceneModel.isSnapToGrid();
            if (fineGrain) {
                // Alt scales the unit step by 0.01, so up with Alt gives z = -0.01.
                displacement.scale(altSpeed);
            }

            //For anything in the selection thats not locked - move
            for (TransformObject to : sceneModel.getSelection()) {
                // Locked objects and unsupported types are skipped but still let the others move.
                if (!to.isPositionLocked() && isObjectSupported(to)) {

                    Mat4 localTransform = new Mat4(to.getTransform().transform.get());
                    
                    Mat4 dispMat = new Mat4();
                    Vec3 gridAdjust = new Vec3(displacement);                    
                    if (snapToGrid) {
                        SnapToGridComponent stgComp = SnapToGrid.getComponent(to, to.getParentTransformObject(), sceneModel);
                        if (stgComp != null) {
                            // With grid snapping, one step equals the grid cell distance. A cell
                            // of 0.5 moves 0.5 per step.
                            gridAdjust.scale(stgComp.gridCellDistance.get());
                        }
                    }

                    // The step is rotated by the parent's world rotation so it follows the
                    // parent's orientation. As a vector it picks up no translation.
                    dispMat.setTranslation(to.getParentTransformObject().getTransform().getWorldRotationTransform().transformAsVector(gridAdjust));
                    //Apply the movement to the world space
                    Mat4 mWorldTrans = to.getTransform().getLocalToWorldTransform();
                    Mat4 worldTrans = to.getTransform().getWorldTransform();
                    worldTrans.mul(dispMat);

                    if (snapToGrid) {
                        SnapToGrid.snap(to, worldTrans, to.getParentTransformObject(), sceneModel);
                    }
                    
                    //Go back to local space and make new transform local
                    mWorldTrans.invert_().mul_(worldTrans);
                    
                    localTransform.set(mWorldTrans);
                    to.getTransform().transform.forceSet(localTransform);
                    registerTouchedObject(to);
                    
                    updated = true;
                }
            }
            
            // The timer resets after a step and delta is added below, so the next step waits
            // another 0.2 s.
            elapsedTime = 0.0f;
        }
        
        elapsedTime += delta;
        
        return updated;
    }
    
    private boolean isObjectSupported(TransformObject obj) {
        // Walls, surfaces and groups are never nudged.
        return  !(obj.hasComponent(WallComponent.class) 
                || obj.hasComponent(SurfaceComponent.class)
                || obj.getType() == TransformObject.ObjectType.GROUP);
    }
    
    private void moveWall(POWall wall, Vector3d normal, double distance, 
            TransformGroup toTG, Transform3D t3D,  Transform3D wallT3D) {
    }
    
    private void registerTouchedObject(TransformObject obj) {
        // Each object is listed once per episode, however many steps it took.
        if (!touchedObjects.contains(obj)) {
            touchedObjects.add(obj);
        }
    }
}
