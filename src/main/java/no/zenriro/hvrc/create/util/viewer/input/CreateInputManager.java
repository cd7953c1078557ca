/*
 * Turns AWT input from the view's first canvas into camera navigation and tool actions, driven by
 * a Java 3D behavior that wakes every frame. Each frame the queued events are folded into the
 * shared InputState and offered to the default key tools, the compass and the current mode's tool
 * stacks, newest tool first, until one handles them; then the mode's frame tools run, the cursor
 * is refreshed and the compass advances. setMode keeps the current, previous and last-used
 * navigation modes and mirrors them onto the ExamineAndFlyTool's mode, enabled flag and orbit
 * distance. Whether tools handled input in a frame decides when the scene controller hears that
 * navigation started or stopped.
 */
package no.zenriro.hvrc.create.util.viewer.input;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.camera.NavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.CursorChangeListener;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.AxisRotation;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.OrbitCameraUpdater;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.utils.util.FrameMeasureClock;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.compass.Compass;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyToolUser;
import no.zenriro.hvrc.vred.tools.navigation.InputActionEvent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

public class CreateInputManager implements NavigationModeListener, OrbitCameraUpdater, AxisRotation {

    private final static Logger log = Logger.getLogger(CreateInputManager.class.getName());

    /**
     * Behavior returned by getInputBehavior; its scheduling bounds are set to an infinite sphere
     * in the constructor so it is scheduled wherever the view is.
     */
    private final InputBehavior inputBehavior = new InputBehavior();

    /**
     * Advanced once per frame; its frame duration in seconds feeds the frame tools and the
     * compass.
     */
    private final FrameMeasureClock worldClock = new FrameMeasureClock();

    private final InputQueue inputQueue;

    /**
     * Updated with each event before that event is dispatched, so tools read a state that already
     * includes it.
     */
    private final InputState inputState = new InputState();
    /**
     * Indexed by key code, true after a press and false after a release; codes outside 0..254 are
     * not recorded.
     */
    private boolean[] keyClicked = new boolean[255];

    public final ExamineAndFlyTool navigationTool;

    /**
     * Adapter that hands the navigation tool the view, view tracker, view transform and picking
     * through pickUser.
     */
    public final MyExamineAndFlyTool toolUser;

    private TransformGroup viewTG;
    private PickUser pickUser;
    private final SceneModel sceneModel;
    private final SceneController sceneController;


    /**
     * Starts in SELECTION; prevMode is what toggleNavigationMode switches to, and
     * lastUsedNavigation only ever holds FLY, ORBIT or PAN.
     */
    private CameraHandler.NavigationMode mode = CameraHandler.NavigationMode.SELECTION;
    private CameraHandler.NavigationMode prevMode = CameraHandler.NavigationMode.ORBIT;
    private CameraHandler.NavigationMode lastUsedNavigation = prevMode;

    /**
     * Tools are appended at the tail of a mode's deque and dispatched with descendingIterator, so
     * the most recently added tool gets the first chance at an event.
     */
    private final HashMap<CameraHandler.NavigationMode, Deque<MouseEventTool>> mouseTools = new HashMap<>();
    private final HashMap<CameraHandler.NavigationMode, Deque<FrameUpdateTool>> frameUpdateTools = new HashMap<>();
    private final HashMap<CameraHandler.NavigationMode, Deque<KeyEventTool>> keyTools = new HashMap<>();
    /**
     * Unlike the per-mode tools, these see every key event in every mode, and all of them see it,
     * whatever they return.
     */
    private final List<KeyEventTool> defaultKeyTools = new ArrayList<>();

    private CursorChangeListener cursorChangeListener;
    /**
     * True while the cursor shows a navigation action; cleared once no action is pending and all
     * mouse buttons are up.
     */
    private boolean resetCursor = false;

    private boolean lockAxisRotation = false;

    /**
     * Requested enable state; setMode overrides it to false while in WALK.
     */
    private boolean navigationEnabled = true;

    private boolean isNavigating = false;
    /**
     * Lets navigation start only on a frame that handles input after a frame that did not, so a
     * handled stream already in progress does not trigger it.
     */
    private boolean wasHandledLastFrame = false;

    public CreateInputManager(View view, ViewTracker viewTracker, TransformGroup viewTG,
                              PickUser pickUser, SceneModel sceneModel, SceneController sceneController) {

        this.viewTG = viewTG;
        this.pickUser = pickUser;
        this.sceneModel = sceneModel;
        this.sceneController = sceneController;

        inputQueue = new InputQueue(view.getCanvas3D(0));

        inputBehavior.setSchedulingBounds(SGUtils.infiniteSphere);

        toolUser = new MyExamineAndFlyTool(view, viewTracker, viewTG);
        navigationTool = new ExamineAndFlyTool(toolUser);

        // Seeds the orbit distance from the view's current transform, measured against a fresh
        // Mat4.
        navigationTool.distance.set(new Mat4().distance(new Mat4(viewTG)));
        navigationTool.enabled.set(true);

        navigationTool.compass = new Compass(navigationTool);
        // The compass and the origin widget start hidden; updateCursor later shows the widget
        // while a navigation action is in progress.
        navigationTool.compass.setVisible(false);
        navigationTool.compass.setAllowPerspectiveChange(true);
        navigationTool.widgetVisible.set(false);

        // Must run before any add*Tool call, since those look up each mode's deque with get and
        // would fail on a missing key.
        initInputToolMaps();
        // Base mouse tool for FLY, ORBIT and PAN: being added first it runs last, takes every
        // event and forwards it to the navigation tool.
        addMouseTool(new MouseEventTool() {
            @Override
            public boolean handleMouseEvent(MouseEvent event) {
                return handleExamine(event);
            }

            @Override
            public boolean isEventCriteriaSupported(MouseEvent event) {
                return true;
            }
        }, CameraHandler.NavigationMode.FLY, CameraHandler.NavigationMode.ORBIT, CameraHandler.NavigationMode.PAN);
        // Moves the camera every frame and reports input as handled while mouse button 1, 2 or 3
        // is down, which is what starts and stops navigation in processStimulus.
        addFrameUpdateTool((dt, state) -> {
            navigationTool.update(dt, state);
            return (state.isMouseButtonDown(MouseEvent.BUTTON1) || state.isMouseButtonDown(MouseEvent.BUTTON2) || state.isMouseButtonDown(MouseEvent.BUTTON3));
        }, CameraHandler.NavigationMode.FLY, CameraHandler.NavigationMode.ORBIT, CameraHandler.NavigationMode.PAN);

    }

    private void initInputToolMaps() {
        for (CameraHandler.NavigationMode mode : CameraHandler.NavigationMode.values()) {
            mouseTools.put(mode, new ArrayDeque<>());
            frameUpdateTools.put(mode, new ArrayDeque<>());
            keyTools.put(mode, new ArrayDeque<>());
        }
    }

    /**
     * Registers one tool in each listed mode; adding the same tool again is not filtered out,
     * unlike addDefaultKeyTool.
     */
    public void addMouseTool(MouseEventTool tool, CameraHandler.NavigationMode... navModes) {
        for (CameraHandler.NavigationMode navMode : navModes) {
            mouseTools.get(navMode).add(tool);
        }
    }

    public void addFrameUpdateTool(FrameUpdateTool tool, CameraHandler.NavigationMode... navModes) {
        for (CameraHandler.NavigationMode navMode : navModes) {
            frameUpdateTools.get(navMode).add(tool);
        }
    }

    public void addKeyTool(KeyEventTool keyEventTool, CameraHandler.NavigationMode... navModes) {
        for (CameraHandler.NavigationMode navMode : navModes) {
            keyTools.get(navMode).add(keyEventTool);
        }
    }

    /**
     * A tool already in the list (by equals) is ignored, so each default tool is called once per
     * event.
     */
    public void addDefaultKeyTool(KeyEventTool tool) {
        if (!defaultKeyTools.contains(tool)) defaultKeyTools.add(tool);
    }

    public void setNavigationEnabled(boolean enabled) {
        log.log(Level.FINE, "Set Navigation Enabled = {0}", enabled);
        this.navigationEnabled = enabled;
        // setMode later recomputes this flag from navigationEnabled, so the value survives mode
        // changes except WALK.
        navigationTool.enabled.set(enabled);
    }


    /**
     * Events other than key or mouse events are not dispatched, but every event, mouse events
     * included, is followed by handleKeyModifiersChanged on each default key tool.
     */
    private boolean handleEvent(EventObject event) {

        boolean handled = false;

        if (event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) event;
            handled = handleKeyEvent(keyEvent);
        } else if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) event;
            handled = handleMouseEvent(mouseEvent);
        }
        defaultKeyTools.stream().forEach(KeyEventTool::handleKeyModifiersChanged);
        return handled;
    }

    /**
     * The result reflects only the mode's tools; default tools run first and their return values
     * are ignored.
     */
    private boolean handleKeyEvent(KeyEvent event) {

        boolean handled = false;

        boolean pressed = (event.getID() == KeyEvent.KEY_PRESSED);
        boolean released = (event.getID() == KeyEvent.KEY_RELEASED);

        // handle default tools
        defaultKeyTools.stream().filter(keyTool -> keyTool.isEventCriteriaSupported(event)).forEach(keyTool -> keyTool.handleKeyEvent(event));

        // handle current navigation mode
        Iterator<KeyEventTool> iterator = keyTools.get(mode).descendingIterator();
        while (iterator.hasNext()) {
            KeyEventTool tool = iterator.next();
            if (tool.isEventCriteriaSupported(event) && tool.handleKeyEvent(event)) {
                handled = true;
                break;
            }
        }

        if (event.getKeyCode() >= 0 && event.getKeyCode() < keyClicked.length) {
            // KEY_PRESSED gives true, KEY_RELEASED gives false, and any other key event ID also
            // gives true.
            keyClicked[event.getKeyCode()] = !released || pressed;
        }

        return handled;
    }

    /**
     * The compass gets the event first; when it consumes it, no mode tool is called and false is
     * returned, so that event does not count as handled by tools.
     */
    private boolean handleMouseEvent(MouseEvent event) {

        boolean handled = false;

        if (!navigationTool.compass.handleMouseEvent(event)) {
            Iterator<MouseEventTool> it = mouseTools.get(mode).descendingIterator();
            while (it.hasNext()) {
                MouseEventTool tool = it.next();
                if (tool.isEventCriteriaSupported(event) && tool.handleMouseEvent(event)) {
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    private boolean handleExamine(MouseEvent event) {
        // Returns false while the tool is disabled, which happens in WALK or after
        // setNavigationEnabled(false).
        if (!navigationTool.enabled.get()) return false;
        return navigationTool.handleMouseEvent(event, inputState);
    }

    public InputBehavior getInputBehavior() {
        return inputBehavior;
    }

    @Override
    public void navigationModeChanged(CameraHandler.NavigationMode navigationMode) {
        setMode(navigationMode);
    }

    /**
     * A repeated mode returns early, so storePreviousMode always sees two different modes;
     * lastUsedNavigation is copied first because storePreviousMode overwrites it.
     */
    public void setMode(CameraHandler.NavigationMode newMode) {
        log.log(Level.FINE, "Set Navigation Mode = {0}", newMode);

        if (newMode == mode) {
            return;
        }

        CameraHandler.NavigationMode currentLastUsedNav = lastUsedNavigation;
        storePreviousMode(newMode);
        mode = newMode;

        // Axis rotation is locked exactly while panning and is read through isLocked.
        setLockAxisRotation(mode == CameraHandler.NavigationMode.PAN);

        switch (mode) {
            case PAN:
                // Coming from FLY, the pivot distance is re-picked so panning and orbiting work
                // around what the camera now faces; e.g. FLY, then SELECTION, then ORBIT still
                // re-picks because lastUsedNavigation is FLY.
                if (currentLastUsedNav == CameraHandler.NavigationMode.FLY) updateDistance();
                navigationTool.mode.set(ExamineAndFlyTool.Mode.PAN);
                break;
            case FLY:
                navigationTool.mode.set(ExamineAndFlyTool.Mode.FLY);
                break;
            case ORBIT:
                if (currentLastUsedNav == CameraHandler.NavigationMode.FLY) updateDistance();
                navigationTool.mode.set(ExamineAndFlyTool.Mode.EXAMINE);
                break;
            default:
                break;
        }
        navigationTool.enabled.set(mode == CameraHandler.NavigationMode.WALK ? false : navigationEnabled);
    }

    /**
     * setMode passes the new mode as the parameter, while mode is still the old one. Trace from
     * SELECTION, prev ORBIT: setMode(FLY) sets prev to SELECTION and last to FLY;
     * setMode(SELECTION) sets prev to FLY; ORBIT to FLY (both navigation) leaves prev at
     * SELECTION, so toggling swaps between selection and the navigation last used.
     */
    private void storePreviousMode(CameraHandler.NavigationMode currentLastUsedNav) {
        if (mode != currentLastUsedNav && !isNavigation(mode, currentLastUsedNav)
                && prevMode != CameraHandler.NavigationMode.WALK && mode != CameraHandler.NavigationMode.WALK) {
            prevMode = mode;
        } else if (currentLastUsedNav == prevMode) {
            if (isNavigation(currentLastUsedNav)) {
                prevMode = CameraHandler.NavigationMode.SELECTION;
            } else {
                prevMode = lastUsedNavigation;
            }
        }

        if (isNavigation(currentLastUsedNav)) lastUsedNavigation = currentLastUsedNav;
    }

    /**
     * True only if every argument is FLY, ORBIT or PAN; with no arguments it returns true.
     */
    private boolean isNavigation(CameraHandler.NavigationMode... modes) {
        boolean isNavigation = true;
        for (CameraHandler.NavigationMode mode : modes) {
            isNavigation &= mode == CameraHandler.NavigationMode.FLY || mode == CameraHandler.NavigationMode.ORBIT
                    || mode == CameraHandler.NavigationMode.PAN;
        }
        return isNavigation;
    }

    public CameraHandler.NavigationMode getMode() {
        return mode;
    }

    public CameraHandler.NavigationMode getPreviousMode() {
        return prevMode;
    }

    public CameraHandler.NavigationMode getLastUsedNavMode() {
        return lastUsedNavigation;
    }

    private void updateExamineCameraDistance() {
        updateDistance();
        // A distance of 0.00001 or less is replaced by 1.
        if (navigationTool.distance.get() <= 0.00001f) {
            navigationTool.distance.set(1.0f);
        }
    }

    /**
     * Does not change mode itself; it hands prevMode to the scene controller.
     */
    public void toggleNavigationMode() {
        sceneController.setNavigationModeChanged(prevMode);
    }

    @Override
    public void updateDistance() {
        setDistanceFromTool(getDistance());
    }

    public void setDistanceFromTool(float distance) {
        // Distances below 0.25 are raised to it, e.g. a pick hit 0.1 away yields 0.25.
        distance = Math.max(0.25f, distance);
        log.log(Level.FINE, "Set Distance From Tool: {0}", distance);
        navigationTool.distance.set(distance);
    }

    /**
     * Casts a ray from the camera position along its forward axis; the result is the distance to
     * the hit, or 1.0 when nothing is hit.
     */
    private float getDistance() {
        Mat4 origo = SGUtils.getTransform(viewTG);
        Pick pick = pickUser.pickRay(origo.getTranslation(), origo.getForward());
        return pick != null ? origo.getTranslation().distance(pick.getIntersectionWorld()) : 1.0f;
    }

    public void setCursorChangeListener(CursorChangeListener listener) {
        cursorChangeListener = listener;
    }

    /**
     * Runs each frame and calls the listener without a null check, so setCursorChangeListener must
     * have run before the navigation tool reports an action.
     */
    private void updateCursor() {
        if (navigationTool.hasInputActionEvent()) {
            InputActionEvent lastInputActionEvent = navigationTool.getLastInputActionEvent();
            cursorChangeListener.setCursor(lastInputActionEvent);
            resetCursor = true;
        } else if (resetCursor && !inputState.isAnyMouseButtonsDown()) {
            // A blank event restores the default cursor once the action has ended and no mouse
            // button is held.
            cursorChangeListener.setCursor(new InputActionEvent(Object.class, false, ""));
            resetCursor = false;
        }
        // The origin widget is shown only during a navigation action and only when the scene model
        // shows the origin.
        navigationTool.widgetVisible.set(resetCursor && sceneModel.isShowOrigo());
    }

    public InputState getInputState() {
        return inputState;
    }

    public Compass getCompass() {
        return navigationTool.compass;
    }

    /**
     * Behavior which dispatches the queued input events and the frame updates
     * to the tools of the current navigation mode every frame.
     */
    private class InputBehavior extends Behavior {

        @Override
        public void initialize() {
            // Java 3D wakeup conditions fire once, so processStimulus re-arms this at its end;
            // zero elapsed frames means every frame.
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        @Override
        public void processStimulus(Iterator<WakeupCriterion> i) {

            boolean handledByTools = false;
            // All queued events are drained each frame, and the handled flags are OR-ed so one
            // handled event marks the frame.
            while (!inputQueue.queue.isEmpty()) {
                EventObject event = inputQueue.queue.poll();
                inputState.processEvent(event);
                handledByTools |= handleEvent(event);
            }

            worldClock.nextFrame();

            // Frame tools also run newest first and stop at the first that returns true.
            if (frameUpdateTools.containsKey(mode)) {
                Iterator<FrameUpdateTool> it = frameUpdateTools.get(mode).descendingIterator();
                while (it.hasNext()) {
                    FrameUpdateTool tool = it.next();
                    if (tool.update(worldClock.getFrameDurationSec(), inputState)) {
                        handledByTools = true;
                        break;
                    }
                }
            }

            updateCursor();

            navigationTool.compass.update(worldClock.getFrameDurationSec());

            // Signal if we have started or stopped navigating
            if (sceneModel.getNavigationMode() != null && sceneModel.getNavigationMode().isNavigation()) {
                if (handledByTools && !wasHandledLastFrame && !isNavigating) {
                    isNavigating = true;
                    sceneController.setNavigationStarted();
                } else if (!handledByTools && isNavigating) {
                    isNavigating = false;
                    sceneController.setNavigationStopped();
                }

            } else {
                // Ensure that an ongoing navigation is always stopped
                if (!handledByTools && isNavigating) {
                    isNavigating = false;
                    sceneController.setNavigationStopped();
                }
            }
            wasHandledLastFrame = handledByTools;
            wakeupOn(new WakeupOnElapsedFrames(0));
        }

        @Override
        public void setEnable(boolean enable) {
            super.setEnable(enable);
            // Clearing on both enable and disable keeps events queued in between from being
            // replayed.
            inputQueue.queue.clear();
        }
    }

    /**
     * Hands the navigation tool its view objects and collects the branch groups it adds under
     * toolRoot.
     */
    public class MyExamineAndFlyTool implements ExamineAndFlyToolUser {

        View view;
        ViewTracker viewTracker;
        TransformGroup viewTG;

        public BranchGroup toolRoot = SGUtils.createBranchGroup();

        public MyExamineAndFlyTool(View view, ViewTracker viewTracker, TransformGroup viewTG) {
            this.view = view;
            this.viewTracker = viewTracker;
            this.viewTG = viewTG;
        }

        @Override
        public void addBranchGroup(BranchGroup bg) {
            toolRoot.addChild(bg);
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public ViewTracker getViewTracker() {
            return viewTracker;
        }

        @Override
        public TransformGroup getViewTG() {
            return viewTG;
        }

        @Override
        public Pick pickExcept(int x, int y, SimulationObject skip) {
            // The skip argument is not passed on; picking goes through pickUser with no ignored
            // nodes.
            return pickUser.pickNodeExcept(x, y);
        }

    }

    private void setLockAxisRotation(boolean lockAxisRotation) {
        this.lockAxisRotation = lockAxisRotation;
    }

    @Override
    public boolean isLocked() {
        return lockAxisRotation;
    }
}
