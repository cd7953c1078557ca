/*
 * A Java3D behavior that wakes every frame, drains the AWT key and mouse events queued from the
 * viewer canvas, and routes them by navigation mode: selection goes to the rule, creator, drag and
 * select tools, walk goes to the manikin view tool, and orbit, fly and pan go to the
 * examine-and-fly tool. Mode changes are requested through the camera handler, while setMode,
 * reached from navigationModeChanged, records the previous and last navigation modes and enables
 * the matching tools. Each frame also advances one clock whose duration drives the navigation
 * tool, the world and the compass. The behavior starts disabled, and initialize must run to arm
 * the first wakeup.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import static java.awt.event.KeyEvent.*;
import static no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.NavigationMode.*;
import static no.zenriro.hvrc.create.util.viewer.input.KeyMappings.CONTROL;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.camera.NavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinNavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.AxisRotation;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ManikinViewTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.NeoDragTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.NeoToolUser;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreatorTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraUpdater;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.RuleTool;
import no.zenriro.hvrc.create.util.viewer.picking.RotateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.util.FrameMeasureClock;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.tools.SelectTool;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;
import no.zenriro.hvrc.vred.tools.navigation.InputActionEvent;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

public class InputManager extends Behavior implements SelectionListener, RotateListener, NavigationModeListener, ManikinNavigationModeListener, OrbitCameraUpdater, AxisRotation {
  private final static Logger log = Logger.getLogger(InputManager.class.getName());

  private NeoEditor neoEditor;
  private final InputQueue inputQueue;
  
  private CameraHandler.NavigationMode mode = SELECTION;
  /**
   * Mode that the shift toggle and resumePreviousMode switch back to; kept up to date by
   * storePreviousMode.
   */
  private CameraHandler.NavigationMode prevMode = ORBIT;
  /**
   * Last of ORBIT, FLY or PAN entered; setMode uses it to tell whether the camera is leaving fly
   * mode.
   */
  private CameraHandler.NavigationMode lastUsedNavigation = prevMode;
  private InputState inputState = new InputState();

  public final SelectTool selectTool;
  private final RuleTool ruleDragTool;
  private final ObjectCreatorTool objectCreatorTool;
  private final NeoDragTool neoDragTool;
  public final ExamineAndFlyTool navigationTool;
  private final ManikinViewTool manikinViewTool;
  private Transform3D prevViewT3D = new Transform3D();
  /**
   * Starts at -1 so an object whose last change is 0 still triggers the first tool refresh.
   */
  private long lastSelectionChange = -1;
  private final FrameMeasureClock worldClock = new FrameMeasureClock();
  public final NeoToolUser toolUser;
  
  /**
   * Reported through isLocked; setMode turns it on only in PAN mode.
   */
  private boolean lockAxisRotation = false;

  private CursorChangeListener cursorChangeListener;
  /**
   * Set once the navigation tool has shown an action cursor, so the default cursor is restored
   * only after every mouse button is released.
   */
  private boolean resetCursor = false;
  private final boolean isMacOSX = HostPlatform.isMacOSX();
  private boolean navigationEnabled = true;
  /**
   * Shift state seen at the last mode toggle, so both pressing and releasing shift toggle once.
   */
  private boolean wasToggleModeDown = false;
  /**
   * True only while resumePreviousNavigationMode runs, and read through
   * ignoreManikinNavModeCallback.
   */
  private boolean ignoreHack = false;



  public InputManager(final NeoEditor neoEditor, CreateManikinManager manager) {
    this.neoEditor = neoEditor;
    // The queue has to exist before setEnable below, because the overridden setEnable clears it.
    inputQueue = new InputQueue(neoEditor.getTrainingViewer().getCanvas3D());
    setSchedulingBounds(SGUtils.infiniteSphere);
    setEnable(false);
    BranchGroup group = new BranchGroup();
    group.addChild(this);
    TransformGroup navigationTG = neoEditor.getTrainingViewer().getNavigationTG();
    // Tools read the current mode as a string through this supplier, so they always see the live
    // value.
    toolUser = new NeoToolUser(neoEditor, () -> String.valueOf(mode));
    neoDragTool = new NeoDragTool(toolUser);
    neoDragTool.widgetEnabled.set(false);
    neoDragTool.dragOnObjectsOnly.set(true);
    neoDragTool.setLookAtComponents(ManikinInfoComponent.class);
    selectTool = new SelectTool(neoEditor, Selection.Type.SINGLE);
    selectTool.enabled.set(true);
    objectCreatorTool = new ObjectCreatorTool(toolUser);
    objectCreatorTool.enabled.set(true);
    ruleDragTool = new RuleTool(neoEditor, toolUser);
    manikinViewTool = new ManikinViewTool(toolUser, manager);
    navigationTool = new ExamineAndFlyTool(toolUser);
    navigationTool.setAltRightMouseButtonKey(KeyEvent.VK_ALT);
    navigationTool.setAltMiddleMouseButtonKey(KeyEvent.VK_CONTROL);
    // Seeds the examine distance from the navigation transform, measured against a fresh Mat4.
    navigationTool.distance.set(new Mat4().distance(new Mat4(navigationTG)));
    navigationTool.enabled.set(true);
    neoEditor.addGeometry(group);
    navigationTool.compass = new Compass(navigationTool);
    navigationTool.compass.setVisible(false);
    navigationTool.compass.setAllowPerspectiveChange(true);
    navigationTool.widgetVisible.set(false);
    neoEditor.getSelection().addListener(this);
  }

  
  
  @Override
  public void selectionChanged(Selection selection) {
    Object last = neoEditor.getSelection().getLast();
    if (last instanceof SimulationBase) {
      updateDragNormal(((SimulationBase)last).getSimulationObject());
    }
  }

  private void updateDragNormal(SimulationObject object) {
    // Manikins are dragged with an up normal of (0, 1, 0); every other object gets a null normal.
    neoDragTool.normal.set(isManikin(object) ? new Vec3(0, 1, 0) : null); 
  }
  
  public static boolean isManikin(SimulationObject object) {
    return object.getComponent(ManikinInfoComponent.class) != null;
  }
  
    
  /**
   * Any value at or below 1e-5, negatives included, becomes 1, so 0 gives 1 while 0.5 stays 0.5.
   */
  public void setDistanceFromTool(float distance) {
    if (distance <= 0.00001f) {
      distance = 1; //set to 1 instead if it ends up 0
    }
    navigationTool.distance.set(distance);
  }

  public void setCursorChangeListener(CursorChangeListener cursorChangeListener) {
    this.cursorChangeListener = cursorChangeListener;
  }
  
  /**
   * Returns early on the current mode, so a repeated request neither logs a mode switch nor
   * touches the tools.
   */
  private void setMode(CameraHandler.NavigationMode mode) {
    log.log(Level.FINE, "Set Navigation Mode = {0}", mode);
    if (mode == this.mode) {
      return;
    }
    // Copied before storePreviousMode overwrites the field, so the switch below can still see that
    // the camera came from FLY and recompute the orbit distance by picking.
    CameraHandler.NavigationMode lastUsedNavigation = this.lastUsedNavigation; 
    storePreviousMode(mode);
    this.mode = mode;
    setLockAxisRotation(mode == CameraHandler.NavigationMode.PAN);
    switch(this.mode) {
      case ORBIT:
        if (lastUsedNavigation == CameraHandler.NavigationMode.FLY) {
          updateDistance();
        }
        navigationTool.mode.set(ExamineAndFlyTool.Mode.EXAMINE);
        break;
      case FLY:
        navigationTool.mode.set(ExamineAndFlyTool.Mode.FLY);
        break;
      case PAN:
        if (lastUsedNavigation == CameraHandler.NavigationMode.FLY) {
          updateDistance();
        }
        navigationTool.mode.set(ExamineAndFlyTool.Mode.PAN);
        break;
      default:
        break;
    }
    // The navigation tool runs only outside WALK and only while navigation is enabled, and the
    // manikin tool runs only in WALK.
    navigationTool.enabled.set(this.mode != WALK && navigationEnabled);
    manikinViewTool.enabled.set(this.mode == WALK);
    neoEditor.getUI().createViewerUI.getRotateButton().setSelected(this.mode == CameraHandler.NavigationMode.SELECTION && isRotateMode());
  }

  /**
   * The argument is the new mode, while the field mode still holds the old one. From SELECTION to
   * ORBIT, prevMode becomes SELECTION. From ORBIT to FLY both are navigation modes, so prevMode is
   * kept. When leaving WALK for SELECTION while prevMode is SELECTION, prevMode takes the last
   * navigation mode, so shift then toggles back to it.
   */
  private void storePreviousMode(CameraHandler.NavigationMode lastUsedNavigation) {
    if (mode != lastUsedNavigation && !isNavigation(mode, lastUsedNavigation) && prevMode != WALK && mode != WALK) {
      this.prevMode = mode;
    } else if (lastUsedNavigation == prevMode) {
      if (isNavigation(lastUsedNavigation)) {
        prevMode = SELECTION;
      } else {
        prevMode = this.lastUsedNavigation;
      }
    }
    if (isNavigation(lastUsedNavigation)) {
      this.lastUsedNavigation = lastUsedNavigation;
    }
  }

  /**
   * True only if every argument is FLY, ORBIT or PAN, and also true when no argument is given.
   */
  private boolean isNavigation(CameraHandler.NavigationMode...modes) {
    boolean result = true;
    for(CameraHandler.NavigationMode mode : modes) {
      result &= mode == FLY|| mode == ORBIT || mode == PAN;
    }
    return result;
  }
  
  private boolean isSelection(CameraHandler.NavigationMode mode) {
    return mode == CameraHandler.NavigationMode.SELECTION;
  }

  private void updateExamineCameraDistance() {
    setDistanceFromTool(getDistance());
  }
  
  public CameraHandler.NavigationMode getMode() {
    return mode;
  }

  public CameraHandler.NavigationMode getLastUsedNavMode() {
    return lastUsedNavigation;
  }

  /**
   * Arms the first wakeup; each processStimulus then arms the next one, giving one run per frame.
   */
  public void initialize() {
    wakeupOn(new WakeupOnElapsedFrames(0));
  }

  @Override
  public void setEnable(boolean enabled) {
    // Clearing the queue drops any events gathered while the behavior was off, so they are never
    // replayed later.
    super.setEnable(enabled);
    inputQueue.queue.clear();
  }

  public void setNavigationEnabled(boolean navigationEnabled) {
    log.log(Level.FINE, "Set Navigation Enabled = {0}", navigationEnabled);
    // Takes effect at once here, and setMode later also keeps the tool off in WALK.
    this.navigationEnabled = navigationEnabled;
    navigationTool.enabled.set(navigationEnabled);
  }
  
  @Override
  public void processStimulus(Iterator<WakeupCriterion> iterator) {
    // Tools are refreshed before the new events so that drags start from the current object state.
    updateToolsIfSelectedObjectsHasChanged();
    // With no events, the manikin tool still gets a null event every frame while in WALK.
    if (mode == CameraHandler.NavigationMode.WALK && inputQueue.queue.isEmpty()) manikinViewTool.handleMouseEvent(null);
    while (!inputQueue.queue.isEmpty()) {
      EventObject object = inputQueue.queue.poll();
      // The input state records each event before it is dispatched, so the handlers see the keys
      // and buttons as they are after that event.
      inputState.processEvent(object);
      handleEvent(object);
    }
    // The view check runs first and stores the transform every frame whatever the mode; only the
    // drag tool's notice depends on selection mode.
    if (viewMovedSinceLastFrame() && isSelection(mode)) {
      neoDragTool.viewChanged();
    }
    worldClock.nextFrame();
    if (isNavigation(mode)) {
      navigationTool.update(worldClock.getFrameDurationSec(), inputState);
    }
    updateCursor();
    // A frame with no world still updates the clock, the cursor and the compass.
    if (neoEditor.getWorld() != null) {
      neoEditor.getWorld().update(worldClock.getFrameDurationSec());
    }
    navigationTool.compass.update(worldClock.getFrameDurationSec());
    wakeupOn(new WakeupOnElapsedFrames(0));
  }

  private void updateCursor() {
    if (navigationTool.hasInputActionEvent()) {
      InputActionEvent lastInputActionEvent = navigationTool.getLastInputActionEvent();
      // The listener must be set before the first frame in which the navigation tool reports an
      // action.
      cursorChangeListener.setCursor(lastInputActionEvent);
      resetCursor = true;
    } else if (resetCursor && !inputState.isAnyMouseButtonsDown()) {
      // Sends a neutral event to put the default cursor back.
      cursorChangeListener.setCursor(new InputActionEvent(Object.class, false, ""));
      resetCursor = false;
    }
    // The origin widget shows only while a navigation cursor is active and the create.showOrigo
    // preference is on.
    navigationTool.widgetVisible.set(resetCursor && UserPreferences.getPrefs().getBooleanProperty("create.showOrigo")); 
  }

  private void updateToolsIfSelectedObjectsHasChanged() {
    // Skipped while a drag is transforming, so the tools are not rebuilt in the middle of it.
    if (neoDragTool.isTransforming()) return;
    long latestChange = 0;
    for(Object selected : neoEditor.getSelection()) {
      if (selected instanceof SimulationBase) {
        SimulationBase base = (SimulationBase)selected;
        latestChange = Math.max(latestChange, base.getLastChange());
        // The first changed object triggers one refresh, and the world's change counter, not the
        // object's own value, becomes the new mark.
        if (base.getLastChange() > lastSelectionChange) {
          lastSelectionChange = neoEditor.getWorld().getChangeCounter().get();
          updateTools();
          return;
        }
      }
    }
  }

  private void updateTools() {
    neoDragTool.update();
  }

  private boolean handleEvent(EventObject object) {
    boolean b = false;
    if (object instanceof KeyEvent) {
      handleKeyEvent((KeyEvent)object);
    } else if (object instanceof MouseEvent) {
      b = handleMouseEvent((MouseEvent)object);
    }
    // Runs after each event of any kind, so a shift change is caught even when it comes with a
    // mouse event.
    handleKeyModifiersChanged();
    return b;
  }

  private void handleKeyEvent(KeyEvent event) {
    // R switches to selection if needed and clicks the rotate button; in selection mode with
    // rotate already on it does nothing, and it is ignored while a mouse button is down or in
    // WALK.
    if (mode != WALK && isKey(VK_R, event) && !inputState.isAnyMouseButtonsDown()
        && (!isRotateMode() || getMode() != SELECTION)) {
      if (getMode() != SELECTION) notifyAboutModeChange(SELECTION);
      neoEditor.getUI().click(neoEditor.getUI().createViewerUI.getRotateButton());
    }
    // Escape and the keys below are exclusive through the else-if chain, but R is tested on its
    // own above.
    if (isKey(KeyEvent.VK_ESCAPE, event)) {
      neoEditor.getUI().abortAction();
    } else if (isKey(VK_Q, event, CONTROL)) {
      // Returns to selection and turns rotate off if it was on.
      if (getMode() != SELECTION) notifyAboutModeChange(SELECTION);
      if (isRotateMode()) neoEditor.getUI().click(neoEditor.getUI().createViewerUI.getRotateButton());
    } else if (isKey(VK_W, event, CONTROL)) {
      if (getMode() != ORBIT)  notifyAboutModeChange(ORBIT);
    } else if (isKey(VK_E, event, CONTROL)) {
      if (getMode() != FLY) notifyAboutModeChange(FLY);
    } else if (isKey(VK_T, event)) {
      neoEditor.getUI().seek_();
    } else if (isKey(VK_G, event, CONTROL)) {
      // Flips the grid action's selected state by reading and negating its current value.
      neoEditor.getUI().getGridAction().putValue(Action.SELECTED_KEY, !(Boolean)neoEditor.getUI().getGridAction().getValue(Action.SELECTED_KEY));
    } else if (!isMacOSX && isKey(VK_SPACE, event)) {
      neoEditor.getUI().straightenCamera();
    }
  }
  
  /**
   * Matches when KeyMappings accepts the event, the key is not marked down in the input state, and
   * none of the given modifiers is marked down.
   */
  private boolean isKey(int keyCode, KeyEvent event, int...modifiers) {
    boolean result = KeyMappings.isKey(keyCode, event) && !inputState.isKeyDown(keyCode);
    if (result) {
      for(int modifier : modifiers) result &= !inputState.isKeyDown(modifier);
    }
    return result;
  }
  
  private boolean handleMouseEvent(MouseEvent event) {
    boolean b = false;
    // An event the compass consumes reaches no other tool, and false is returned even then.
    if (navigationTool.compass.handleMouseEvent(event)) return b;
      
    if (mode == CameraHandler.NavigationMode.SELECTION) {
      boolean b1 = false;
      // The rule tool sees presses, drags and releases only while a rule is selected; if it
      // declines, the same event falls through to the drag chain.
      if (neoEditor.getUI().getSelectedRule() != null && (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED || event.getID() == MouseEvent.MOUSE_RELEASED)) {
        b = b1 = ruleDragTool.handleMouseEvent(event);
      }
      if (!b1 && (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED || event.getID() == MouseEvent.MOUSE_RELEASED)) {
        b = handleDrag(event);
      }
    } else if (mode == WALK) {
      if (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED || event.getID() == MouseEvent.MOUSE_RELEASED) {
        b = manikinViewTool.handleMouseEvent(event);
      }
    } else if (isNavigation(mode) && isViewDetached()) {
      b = handleExamine(event);
    }
    return b;
  }

  private boolean isViewDetached() {
    return neoEditor.getWorld().getSystem(SceneGraphSystem.class).viewParent.get() == null;
  }

  private boolean handleExamine(MouseEvent event) {
    if (!navigationTool.enabled.get()) return false;
    return navigationTool.handleMouseEvent(event, inputState);
  }

  /**
   * Tools are asked in order (creator, drag, select), and the first to accept the event ends the
   * chain.
   */
  private boolean handleDrag(MouseEvent event) {
    boolean result = false;
    if (!result) result = objectCreatorTool.handleMouseEvent(event);
    if (!result) result = neoDragTool.handleMouseEvent(event, inputState);
    if (!result) result = selectTool.handleMouseEvent(event);
    return result;
  }

  private boolean viewMovedSinceLastFrame() {
    Mat4 worldTransform = SGUtils.getWorldTransform(neoEditor.getTrainingViewer().getLegacyViewTG());
    // Stores the new transform when it differs, so each view change is reported in exactly one
    // frame.
    if (!prevViewT3D.equals(worldTransform)) {
      prevViewT3D.set(worldTransform);
      return true;
    }
    return false;
  }

  private void handleKeyModifiersChanged() {
    boolean keyDown = inputState.isKeyDown(VK_SHIFT);
    if (keyDown != wasToggleModeDown) {
      // In WALK the stored shift state is left alone, so a shift change made there takes effect
      // after WALK is left.
      if (!mode.equals(WALK)) {
        notifyAboutModeChange(prevMode);
        wasToggleModeDown = keyDown;
      }
    }
  }

  public void setLockAxisRotation(boolean lockAxisRotation) {
    this.lockAxisRotation = lockAxisRotation;
  }

  @Override
  public boolean isLocked() {
    return lockAxisRotation;
  }

  public void select(SimulationObject object) {
    toolUser.select(object);
  }

  public Compass getCompass() {
    return navigationTool.compass;
  }

  @Override
  public void setRotateMode(boolean rotate) {
    neoDragTool.rotateMode.set(rotate);
  }
  
  public boolean isRotateMode() {
    return neoDragTool.rotateMode.get();
  }

  @Override
  public void navigationModeChanged(CameraHandler.NavigationMode mode) {
    setMode(mode);
  }

  @Override
  public void activateManikinView() {
    notifyAboutModeChange(WALK);
  }

  @Override
  public void resumePreviousNavigationMode() {
    // The flag is set only for the length of this resume, so callbacks that come from it can tell
    // through ignoreManikinNavModeCallback.
    ignoreHack = true;
    resumePreviousMode();
    ignoreHack = false;
  }
  
  public boolean ignoreManikinNavModeCallback() {
    return ignoreHack;
  }
  
  public void resumePreviousMode() {
    notifyAboutModeChange(prevMode);
  }

  private void notifyAboutModeChange(CameraHandler.NavigationMode mode) {
    // Goes through the camera handler instead of calling setMode, so the handler stays in step.
    neoEditor.neoViewer.getCameraHandler().setNavigationMode(mode);
  }
  
  @Override
  public void updateDistance() {
    setDistanceFromTool(getDistance());
  }
  
  /**
   * Casts a pick ray forward from the navigation transform, excluding no objects; with no hit it
   * measures to the world origin, so a camera at (0, 0, 10) facing an empty scene gives 10.
   */
  private float getDistance() {
    Mat4 transform = SGUtils.getTransform(neoEditor.getTrainingViewer().getNavigationTG());
    Pick pick = neoEditor.getTrainingViewer().pickRay(transform.getTranslation(), transform.getForward(), new SimulationObject[0]);
    return transform.getTranslation().distance(pick.foundIntersection() ? pick.getIntersectionWorld() : new Vec3(0, 0, 0));
  }

  
  public void clear() {
    selectTool.clear();
    neoDragTool.clear();
  }

}
