/*
 * Builds a Swing toolbar for six kinds of 3D measurement (distance, right-angle distance, angle,
 * text height, view angle, volume) that work on a Java 3D canvas, and coordinates which kind is
 * selected. Each kind gets a toggle toolbar, a tools manager and a private state listener. The
 * toggle registers three listeners: that state listener, the manager itself, and an anonymous
 * listener that updates the cursor, the external listeners and lastActiveTool. Turning a kind on
 * clears the other five flags, and notifyMeasureToolsListeners switches their toggles off.
 * setEnabled ties every toggle to whether a model is loaded, and reset runs it off and then on to
 * wipe all measurements.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import no.zenriro.hvrc.create.util.measure.anglemeasurement.ui.AngleMeasurementStateListener;
import no.zenriro.hvrc.create.util.measure.anglemeasurement.ui.AngleMeasurementToolbar;
import no.zenriro.hvrc.create.util.measure.anglemeasurement.ui.AngleToolsManager;
import no.zenriro.hvrc.create.util.measure.distance.ui.DistanceStateListener;
import no.zenriro.hvrc.create.util.measure.distance.ui.DistanceToolbar;
import no.zenriro.hvrc.create.util.measure.distance.ui.DistanceToolsManager;
import no.zenriro.hvrc.create.util.measure.rightangledistance.ui.RightAngleDistanceStateListener;
import no.zenriro.hvrc.create.util.measure.rightangledistance.ui.RightAngleDistanceToolbar;
import no.zenriro.hvrc.create.util.measure.rightangledistance.ui.RightAngleDistanceToolsManager;
import no.zenriro.hvrc.create.util.measure.textheight.ui.TextHeightStateListener;
import no.zenriro.hvrc.create.util.measure.textheight.ui.TextHeightToolbar;
import no.zenriro.hvrc.create.util.measure.textheight.ui.TextHeightToolsManager;
import no.zenriro.hvrc.create.util.measure.ui.MeasureToolsToolbar;
import no.zenriro.hvrc.create.util.measure.viewangle.ui.ViewAngleStateListener;
import no.zenriro.hvrc.create.util.measure.viewangle.ui.ViewAngleToolbar;
import no.zenriro.hvrc.create.util.measure.viewangle.ui.ViewAngleToolsManager;
import no.zenriro.hvrc.create.util.measure.volume.ui.VolumeStateListener;
import no.zenriro.hvrc.create.util.measure.volume.ui.VolumeToolbar;
import no.zenriro.hvrc.create.util.viewer.input.PickUser;
import no.zenriro.hvrc.create.util.viewer.neoviewer.NeoViewerI18N;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.MeasurementTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.volume.VolumeToolsManager;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.toolbar.ButtonFactory;
import no.zenriro.hvrc.vred.tools.navigation.InputActionEvent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

public class NeoMeasurementUI {
    /**
     * Action name put into every InputActionEvent built by setCursor, so the cursor listener
     * receives this tag with each measurement cursor request.
     */
    public static final String MEASURE = "MEASURE";
    private JToolBar jToolBar = new JToolBar();
    /**
     * These six flags record which kind is selected. Each private state listener sets its own flag
     * and clears the other five when turned on, so after one switch-on at most one flag is true.
     * isAnyToolActive, setCurrentToolActive and getSelectedToolbar read them in the order
     * distance, text height, view angle, angle, right-angle distance, volume.
     */
    private boolean distanceState = false;
    private boolean textHeightState = false;
    private boolean viewAngleState = false;
    private boolean angleMeasurementState = false;
    private boolean rightAngleDistanceState = false;
    private boolean volumeState = false;
    /**
     * Shared remove/tool toolbar whose listeners are the six managers. It starts hidden. A state
     * listener shows it when its kind turns on, and hides it again only when the last of the six
     * flags goes false.
     */
    private MeasureToolsToolbar measureToolsToolbar;

    /**
     * External listeners told through notifyListeners whenever any kind's anonymous toggle
     * listener fires.
     */
    private ArrayList<NeoMeasurementToolListener> listeners = new ArrayList<NeoMeasurementToolListener>();
    private JButton resetButton;
    /**
     * May stay null; setCursor then sends nothing.
     */
    private CursorChangeListener cursorChangeListener;
    /**
     * Built last in the constructor with this instance, after every manager and toolbar exists.
     */
    public MeasurementTool measurementTool;

    /**
     * The order of steps matters. The add* methods create the managers and toggles before
     * measureToolsToolbar receives the managers as listeners, before addMeasurementToolsChoosers
     * reads their choosers, and before MeasurementToolsController attaches to their combo boxes.
     * Any of those run earlier would meet null fields.
     */
    public NeoMeasurementUI(View view, Canvas3D canvas, TransformGroup vpTrans, Locale locale,
                            BranchGroup contentRoot, PickUser pickUser) {
        jToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
        jToolBar.setFloatable(false);

        // The reset button starts disabled. setEnabled, removeAll and the combo box item listener
        // each recompute it from hasMeasurements, so it is only enabled while some manager holds a
        // measurement.
        resetButton = ButtonFactory.getButton("clearall", NeoViewerI18N.get("Remove_All_Tools"),
                "no/zenriro/hvrc/create/util/viewer/images/ClearAll.gif");
        resetButton.setMargin(new Insets(0, 0, 0, 0));
        resetButton.setBorderPainted(false);
        resetButton.addActionListener(ae -> reset());
        resetButton.setEnabled(false);
        jToolBar.add(resetButton);
        jToolBar.addSeparator();

        // Each add* call appends its toggle to jToolBar, so the on-screen order of the toggles
        // follows these calls. Every toggle is created disabled until setEnabled(true).
        addDistanceTool(canvas, locale, contentRoot, vpTrans);
        addRightAngleDistanceTool(canvas, contentRoot);
        addAngleMeasurementTool(canvas, locale, contentRoot, vpTrans);
        // Text height and view angle managers receive a newly created JFrame as their window
        // argument rather than an existing window.
        addTextHeightTool(canvas, locale, contentRoot, vpTrans, new JFrame());
        addViewAngleTool(canvas, locale, contentRoot, new JFrame());
        addVolumeTool(view, canvas, locale, pickUser);

        measureToolsToolbar = new MeasureToolsToolbar();
        // Hidden until a state listener turns a kind on.
        measureToolsToolbar.setVisible(false);

        measureToolsToolbar.setDistanceToolListener(distanceToolsManager);
        measureToolsToolbar.setRightAngleDistanceToolListener(rightAngleDistanceToolsManager);
        measureToolsToolbar.setAngleToolListener(angleToolsManager);
        measureToolsToolbar.setTextHeightToolListener(textHeightToolsManager);
        measureToolsToolbar.setViewAngleToolListener(viewAngleToolsManager);
        measureToolsToolbar.setVolumeToolListener(volumeToolsManager);

        jToolBar.add(measureToolsToolbar);

        // The choosers are added after the shared toolbar, so they sit to its right. Each add*
        // method has already hidden its chooser. A state listener reveals the chooser when its
        // manager already holds tools.
        addMeasurementToolsChoosers();
        // Created only for its side effects: the constructor registers it on six combo boxes and
        // as a mouse listener on the canvas. No reference is kept.
        new MeasurementToolsController(canvas);
        measurementTool = new MeasurementTool(this);
    }

    public void setCursorChangeListener(CursorChangeListener cursorChangeListener) {
        this.cursorChangeListener = cursorChangeListener;
    }

    /**
     * View angle contributes two components (its chooser and its angle chooser), and text height
     * contributes its chooser plus its properties button.
     */
    private void addMeasurementToolsChoosers() {
        jToolBar.add(distanceToolsManager.getChooser());
        jToolBar.add(rightAngleDistanceToolsManager.getChooser());
        jToolBar.add(angleToolsManager.getChooser());
        jToolBar.add(viewAngleToolsManager.getChooser());
        jToolBar.add(viewAngleToolsManager.getAngleChooser());
        jToolBar.add(textHeightToolsManager.getChooser());
        jToolBar.add(textHeightToolsManager.getTextHeightPropertiesButton());
        jToolBar.add(volumeToolsManager.getChooser());
    }

    /**
     * Loads the image through the system class loader and asks the toolkit of a throwaway AWT
     * Label for a custom cursor. The hot spot is at (15, 15) within the image.
     */
    private Cursor makeCursor(String path, String name) {
        Label l = new Label();
        return l.getToolkit().createCustomCursor((new ImageIcon(ClassLoader.getSystemResource(path))).getImage(),
                new Point(15, 15),
                name);
    }

    /**
     * Also called at the end of notifyMeasureToolsListeners to decide which cursor state to send.
     */
    public boolean isAnyToolActive() {
        return distanceState || textHeightState || viewAngleState || angleMeasurementState
                || rightAngleDistanceState || volumeState;
    }

    /**
     * Only the first set flag, in the order distance, text height, view angle, angle, right-angle
     * distance, volume, is forwarded. For example, if distanceState and volumeState were both
     * true, only the distance manager changes. With no flag set, no manager is touched, but the
     * cursor event is still sent.
     */
    public void setCurrentToolActive(boolean active) {
        if (distanceState)
            distanceToolsManager.setSelectedDistanceToolActive(active);
        else if (textHeightState)
            textHeightToolsManager.setSelectedTextHeightToolActive(active);
        else if (viewAngleState)
            viewAngleToolsManager.setSelectedViewAngleToolActive(active);
        else if (angleMeasurementState)
            angleToolsManager.setSelectedAngleToolActive(active);
        else if (rightAngleDistanceState)
            rightAngleDistanceToolsManager.setSelectedRightAngleDistanceToolActive(active);
        else if (volumeState)
            volumeToolsManager.setSelectedVolumeToolActive(active);

        setCursor(active);
    }

    /**
     * Uses the same precedence as setCurrentToolActive. Returns null when no flag is set.
     */
    public JToggleButton getSelectedToolbar() {
        JToggleButton jToggleButton = null;
        if (distanceState)
            jToggleButton = distanceToolbar;
        else if (textHeightState)
            jToggleButton = textHeightToolbar;
        else if (viewAngleState)
            jToggleButton = viewAngleToolbar;
        else if (angleMeasurementState)
            jToggleButton = angleMeasurementToolbar;
        else if (rightAngleDistanceState)
            jToggleButton = rightAngleDistanceToolbar;
        else if (volumeState)
            jToggleButton = volumeToolbar;

        return jToggleButton;
    }

    /**
     * Unlike setCurrentToolActive, this pushes the state to all six managers whatever the flags
     * are, then sends one cursor event.
     */
    public void setMeasureToolsActive(boolean state) {
        distanceToolsManager.setSelectedDistanceToolActive(state);
        rightAngleDistanceToolsManager.setSelectedRightAngleDistanceToolActive(state);
        angleToolsManager.setSelectedAngleToolActive(state);
        textHeightToolsManager.setSelectedTextHeightToolActive(state);
        viewAngleToolsManager.setSelectedViewAngleToolActive(state);
        volumeToolsManager.setSelectedVolumeToolActive(state);

        setCursor(state);
    }

    /**
     * Steps: reset the cursor when unloading; enable the reset button only if a model is loaded
     * and measurements exist; enable the six toggles to match the argument; force every toggle's
     * state off; call the private state listeners with false; and, only when unloading, delete
     * every measurement.
     */
    public void setEnabled(boolean isTrimodelLoaded) {
        if (!isTrimodelLoaded) {
            // The cursor is switched off up front only on unload. On load, the cursor is left to
            // the toggles' own listeners.
            setCursor(false);
        }
        resetButton.setEnabled(isTrimodelLoaded && hasMeasurements());
        distanceToolbar.setEnabled(isTrimodelLoaded);
        rightAngleDistanceToolbar.setEnabled(isTrimodelLoaded);
        viewAngleToolbar.setEnabled(isTrimodelLoaded);
        angleMeasurementToolbar.setEnabled(isTrimodelLoaded);
        textHeightToolbar.setEnabled(isTrimodelLoaded);
        volumeToolbar.setEnabled(isTrimodelLoaded);

        // Every toggle is forced off on both load and unload, so a reload always starts with no
        // kind selected.
        distanceToolbar.setDistanceState(false);
        rightAngleDistanceToolbar.setRightAngleDistanceState(false);
        viewAngleToolbar.setViewAngleState(false);
        angleMeasurementToolbar.setAngleMeasurementState(false);
        textHeightToolbar.setTextHeightState(false);
        volumeToolbar.setVolumeState(false);

        // The private listeners are called directly with false, so the six flags are cleared and
        // the shared toolbar is hidden once the last one goes false, regardless of what the toggle
        // setters do.
        distanceStateListener.setDistanceState(false);
        rightAngleDistanceStateListener.setRightAngleDistanceState(false);
        angleMeasurementStateListener.setAngleMeasurementState(false);
        textHeightStateListener.setTextHeightState(false);
        viewAngleStateListener.setViewAngleState(false);
        volumeStateListener.setVolumeState(false);

        // On load the existing measurements are kept; only an unload deletes them.
        if (!isTrimodelLoaded) {
            removeAll();
        }
    }

    /**
     * The volume manager is asked containsTools, while the other five are asked containsHandlers.
     * Any one holding something makes the result true.
     */
    private boolean hasMeasurements() {
        return distanceToolsManager.containsHandlers()
                || rightAngleDistanceToolsManager.containsHandlers()
                || angleToolsManager.containsHandlers()
                || viewAngleToolsManager.containsHandlers()
                || textHeightToolsManager.containsHandlers()
                || volumeToolsManager.containsTools();
    }

    /**
     * Each manager's state is switched off first, then its tools are deleted. The reset button is
     * recomputed last, so it turns off unless some manager still reports content.
     */
    public void removeAll() {
        distanceToolsManager.setDistanceState(false);
        rightAngleDistanceToolsManager.setRightAngleDistanceState(false);
        angleToolsManager.setAngleMeasurementState(false);
        textHeightToolsManager.setTextHeightState(false);
        viewAngleToolsManager.setViewAngleState(false);
        volumeToolsManager.setVolumeState(false);

        distanceToolsManager.removeAllDistanceHandlers();
        rightAngleDistanceToolsManager.removeAllRightAngleDistanceHandlers();
        angleToolsManager.removeAllAngleMeasurementHandlers();
        textHeightToolsManager.removeAllTextHeightHandlers();
        viewAngleToolsManager.removeAllViewAngleHandlers();
        volumeToolsManager.removeAllVolumeTools();
        resetButton.setEnabled(hasMeasurements());
    }

    /**
     * setEnabled(false) clears the flags and deletes every measurement. setEnabled(true) then
     * re-enables the six toggles with none selected. The reset button ends disabled, because
     * hasMeasurements finds nothing left.
     */
    public void reset() {
        // Not very nice, but works:
        setEnabled(false);
        setEnabled(true);
    }

    /**
     * The event carries this class, the requested state and the MEASURE tag. Nothing is sent while
     * no cursor listener is set.
     */
    private void setCursor(boolean state) {
        if (cursorChangeListener != null)
            cursorChangeListener.setCursor(new InputActionEvent(this.getClass(), state, MEASURE));
    }

    public JToolBar getToolBar() {
        return jToolBar;
    }

    public void addListener(NeoMeasurementToolListener l) {
        listeners.add(l);
    }

    /**
     * Calls listeners in the order they were added. Adding a listener from inside
     * measurementToolSelected would make the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private void notifyListeners(boolean state) {
        Iterator<NeoMeasurementToolListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            NeoMeasurementToolListener l = iterator.next();
            l.measurementToolSelected(state);
        }
    }

    /**
     * Reacts to the distance toggle. Switching off hides the shared toolbar only when no other
     * kind is on. Switching on either creates a first distance tool (remove button disabled) or
     * reuses existing ones (remove button enabled, chooser shown). It then marks the shared
     * toolbar as distance, clears the other five flags and calls notifyMeasureToolsListeners.
     */
    private class MyDistanceStateListener implements DistanceStateListener {

        public void setDistanceState(boolean s) {
            distanceState = s;
            if (!distanceState) {
                if (!textHeightState
                        && !viewAngleState
                        && !angleMeasurementState
                        && !rightAngleDistanceState
                        && !volumeState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                // With no handlers yet, a new tool is added and the remove button stays disabled.
                // Otherwise the existing tools are offered through the chooser and can be removed.
                if (!distanceToolsManager.containsHandlers()) {
                    distanceToolsManager.addNewDistanceTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    distanceToolsManager.setChooserVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                // Tells the shared toolbar which kind is active.
                measureToolsToolbar.setState(MeasureToolsToolbar.DISTANCE_STATE);
                // The other flags are cleared before notifyMeasureToolsListeners runs. Its checks
                // read these flags through the getters, so only the distance branch runs there.
                textHeightState = false;
                viewAngleState = false;
                rightAngleDistanceState = false;
                angleMeasurementState = false;
                volumeState = false;

                notifyMeasureToolsListeners();
            }
        }

        /**
         * Read by notifyMeasureToolsListeners to pick its branch.
         */
        public boolean getDistanceState() {
            return distanceState;
        }
    }

    public DistanceToolsManager distanceToolsManager;
    private DistanceToolbar distanceToolbar;
    private MyDistanceStateListener distanceStateListener;

    /**
     * Set by each anonymous toggle listener when its kind turns on. It keeps its last value when
     * that kind is turned off.
     */
    public JToggleButton lastActiveTool = null;

    /**
     * The manager may only have tools removed by hand, and keeps them visible. The toggle then
     * gets the private listener, the manager and an anonymous listener, in that order.
     */
    private void addDistanceTool(Canvas3D canvas, Locale locale, BranchGroup contentBG, TransformGroup contentTG) {
        distanceToolsManager = new DistanceToolsManager(canvas, locale, contentBG, contentTG);
        distanceToolsManager.setOnlyManualRemovalOfTools(true);
        distanceToolsManager.setToolsAlwaysVisible(true);
        distanceToolbar = new DistanceToolbar();
        distanceStateListener = new MyDistanceStateListener();
        distanceToolbar.addDistanceStateListener(distanceStateListener);
        distanceToolbar.addDistanceStateListener(distanceToolsManager);
        // Updates the cursor, tells the external listeners and records this toggle as
        // lastActiveTool. This one passes the state argument to notifyListeners, while the other
        // five kinds pass their toggle's isSelected().
        distanceToolbar.addDistanceStateListener(new DistanceStateListener() {
            public void setDistanceState(boolean distanceState) {
                setCursor(distanceState);
                notifyListeners(distanceState);
                if (distanceState)
                    lastActiveTool = distanceToolbar;
            }

            // Holds no state of its own, so it always answers false.
            public boolean getDistanceState() {
                return false;
            }
        });
        // Kept disabled until setEnabled(true) runs after a model is loaded.
        distanceToolbar.setEnabled(false);
        jToolBar.add(distanceToolbar);

        // Hidden until the state listener shows it because the manager already has tools.
        distanceToolsManager.getChooser().setVisible(false);
    }

    /**
     * Same pattern as the distance listener, for right-angle distance. Turning on marks the shared
     * toolbar RIGHT_ANGLE_DISTANCE_STATE and clears the other five flags before
     * notifyMeasureToolsListeners.
     */
    private class MyRightAngleDistanceStateListener implements RightAngleDistanceStateListener {

        public void setRightAngleDistanceState(boolean s) {
            rightAngleDistanceState = s;
            if (!rightAngleDistanceState) {
                if (!textHeightState
                        && !viewAngleState
                        && !angleMeasurementState
                        && !distanceState
                        && !volumeState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                if (!rightAngleDistanceToolsManager.containsHandlers()) {
                    rightAngleDistanceToolsManager.addNewRightAngleDistanceTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    rightAngleDistanceToolsManager.setChooserVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                measureToolsToolbar.setState(MeasureToolsToolbar.RIGHT_ANGLE_DISTANCE_STATE);
                textHeightState = false;
                viewAngleState = false;
                distanceState = false;
                angleMeasurementState = false;
                volumeState = false;

                notifyMeasureToolsListeners();
            }
        }

        public boolean getRightAngleDistanceState() {
            return rightAngleDistanceState;
        }
    }

    public RightAngleDistanceToolsManager rightAngleDistanceToolsManager;
    private RightAngleDistanceToolbar rightAngleDistanceToolbar;
    private MyRightAngleDistanceStateListener rightAngleDistanceStateListener;

    /**
     * This manager is given only the canvas and the content root, with no locale or transform
     * group.
     */
    private void addRightAngleDistanceTool(Canvas3D canvas, BranchGroup content) {
        rightAngleDistanceToolsManager = new RightAngleDistanceToolsManager(canvas, content);
        rightAngleDistanceToolsManager.setOnlyManualRemovalOfTools(true);
        rightAngleDistanceToolsManager.setToolsAlwaysVisible(true);
        rightAngleDistanceToolbar = new RightAngleDistanceToolbar();
        rightAngleDistanceStateListener = new MyRightAngleDistanceStateListener();
        rightAngleDistanceToolbar.addStateListener(rightAngleDistanceStateListener);
        rightAngleDistanceToolbar.addStateListener(rightAngleDistanceToolsManager);
        rightAngleDistanceToolbar.addStateListener(new RightAngleDistanceStateListener() {
            public void setRightAngleDistanceState(boolean rightAngleDistanceState) {
                setCursor(rightAngleDistanceState);
                // Reports the toggle's current selection to the external listeners rather than the
                // state argument.
                notifyListeners(rightAngleDistanceToolbar.isSelected());
                if (rightAngleDistanceState)
                    lastActiveTool = rightAngleDistanceToolbar;
            }

            public boolean getRightAngleDistanceState() {
                return false;
            }
        });
        rightAngleDistanceToolbar.setEnabled(false);
        jToolBar.add(rightAngleDistanceToolbar);

        rightAngleDistanceToolsManager.getChooser().setVisible(false);
    }

    /**
     * Same pattern for angle measurement: with no handlers a first angle tool is created,
     * otherwise the chooser is shown. The other flags are cleared before
     * notifyMeasureToolsListeners.
     */
    private class MyAngleMeasurementStateListener implements AngleMeasurementStateListener {

        public void setAngleMeasurementState(boolean s) {
            angleMeasurementState = s;
            if (!angleMeasurementState) {
                if (!textHeightState
                        && !viewAngleState
                        && !distanceState
                        && !rightAngleDistanceState
                        && !volumeState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                if (!angleToolsManager.containsHandlers()) {
                    angleToolsManager.addNewAngleTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    angleToolsManager.setChooserVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                measureToolsToolbar.setState(MeasureToolsToolbar.ANGLE_STATE);
                distanceState = false;
                rightAngleDistanceState = false;
                textHeightState = false;
                viewAngleState = false;
                volumeState = false;

                notifyMeasureToolsListeners();
            }
        }

        public boolean getAngleMeasurementState() {
            return angleMeasurementState;
        }
    }

    public AngleToolsManager angleToolsManager;
    private AngleMeasurementToolbar angleMeasurementToolbar;
    private MyAngleMeasurementStateListener angleMeasurementStateListener;

    /**
     * Wired like the distance tool: manual removal only, tools kept visible, and three listeners
     * on the toggle.
     */
    private void addAngleMeasurementTool(Canvas3D canvas, Locale locale, BranchGroup contentBG, TransformGroup contentTG) {
        angleToolsManager = new AngleToolsManager(canvas, locale, contentBG, contentTG);
        angleToolsManager.setOnlyManualRemovalOfTools(true);
        angleToolsManager.setToolsAlwaysVisible(true);
        angleMeasurementToolbar = new AngleMeasurementToolbar();
        angleMeasurementStateListener = new MyAngleMeasurementStateListener();
        angleMeasurementToolbar.addAngleMeasurementStateListener(angleMeasurementStateListener);
        angleMeasurementToolbar.addAngleMeasurementStateListener(angleToolsManager);
        angleMeasurementToolbar.addAngleMeasurementStateListener(new AngleMeasurementStateListener() {
            public void setAngleMeasurementState(boolean angleMeasurementState) {
                setCursor(angleMeasurementState);
                notifyListeners(angleMeasurementToolbar.isSelected());
                if (angleMeasurementState)
                    lastActiveTool = angleMeasurementToolbar;
            }

            public boolean getAngleMeasurementState() {
                return false;
            }
        });
        angleMeasurementToolbar.setEnabled(false);
        jToolBar.add(angleMeasurementToolbar);

        angleToolsManager.getChooser().setVisible(false);
    }

    /**
     * Same pattern for text height, except that reusing existing tools also reveals the text
     * height properties button next to the chooser.
     */
    private class MyTextHeightStateListener implements TextHeightStateListener {

        public void setTextHeightState(boolean s) {
            textHeightState = s;
            if (!textHeightState) {
                if (!angleMeasurementState
                        && !viewAngleState
                        && !distanceState
                        && !rightAngleDistanceState
                        && !volumeState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                if (!textHeightToolsManager.containsHandlers()) {
                    textHeightToolsManager.addNewTextHeightTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    textHeightToolsManager.setChooserVisible(true);
                    // The properties button is only revealed here, when tools already exist.
                    textHeightToolsManager.getTextHeightPropertiesButton().setVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                measureToolsToolbar.setState(MeasureToolsToolbar.TEXTHEIGHT_STATE);
                distanceState = false;
                rightAngleDistanceState = false;
                viewAngleState = false;
                angleMeasurementState = false;
                volumeState = false;

                notifyMeasureToolsListeners();
            }
        }

        public boolean getTextHeightState() {
            return textHeightState;
        }
    }

    public TextHeightToolsManager textHeightToolsManager;
    private TextHeightToolbar textHeightToolbar;
    private MyTextHeightStateListener textHeightStateListener;

    /**
     * The window argument is the new JFrame passed in by the constructor.
     */
    private void addTextHeightTool(Canvas3D canvas, Locale locale, BranchGroup contentBG, TransformGroup contentTG, JFrame mainWindow) {
        textHeightToolsManager = new TextHeightToolsManager(canvas, locale, contentBG, contentTG, mainWindow);
        textHeightToolsManager.setOnlyManualRemovalOfTools(true);
        textHeightToolsManager.setToolsAlwaysVisible(true);
        textHeightToolbar = new TextHeightToolbar();
        textHeightStateListener = new MyTextHeightStateListener();
        textHeightToolbar.addTextHeightStateListener(textHeightStateListener);
        textHeightToolbar.addTextHeightStateListener(textHeightToolsManager);
        textHeightToolbar.addTextHeightStateListener(new TextHeightStateListener() {
            public void setTextHeightState(boolean textHeightState) {
                setCursor(textHeightState);
                notifyListeners(textHeightToolbar.isSelected());
                if (textHeightState)
                    lastActiveTool = textHeightToolbar;
            }

            public boolean getTextHeightState() {
                return false;
            }
        });
        textHeightToolbar.setEnabled(false);
        jToolBar.add(textHeightToolbar);

        textHeightToolsManager.getChooser().setVisible(false);
    }

    /**
     * Same pattern for view angle. Turning on marks the shared toolbar VIEWANGLE_STATE and clears
     * the other five flags.
     */
    private class MyViewAngleStateListener implements ViewAngleStateListener {

        public void setViewAngleState(boolean s) {
            viewAngleState = s;
            if (!viewAngleState) {
                if (!angleMeasurementState
                        && !textHeightState
                        && !distanceState
                        && !rightAngleDistanceState
                        && !volumeState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                if (!viewAngleToolsManager.containsHandlers()) {
                    viewAngleToolsManager.addNewViewAngleTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    viewAngleToolsManager.setChooserVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                measureToolsToolbar.setState(MeasureToolsToolbar.VIEWANGLE_STATE);
                textHeightState = false;
                distanceState = false;
                rightAngleDistanceState = false;
                angleMeasurementState = false;
                volumeState = false;

                notifyMeasureToolsListeners();
            }
        }

        public boolean getViewAngleState() {
            return viewAngleState;
        }
    }

    public ViewAngleToolsManager viewAngleToolsManager;
    private ViewAngleToolbar viewAngleToolbar;
    private MyViewAngleStateListener viewAngleStateListener;

    /**
     * This manager takes the window as its first argument, before the canvas.
     */
    private void addViewAngleTool(Canvas3D canvas, Locale locale, BranchGroup contentBG, JFrame mainWindow) {
        viewAngleToolsManager = new ViewAngleToolsManager(mainWindow, canvas, locale, contentBG);
        viewAngleToolsManager.setOnlyManualRemovalOfTools(true);
        viewAngleToolsManager.setToolsAlwaysVisible(true);
        viewAngleToolbar = new ViewAngleToolbar();
        viewAngleStateListener = new MyViewAngleStateListener();
        viewAngleToolbar.addViewAngleStateListener(viewAngleStateListener);
        viewAngleToolbar.addViewAngleStateListener(viewAngleToolsManager);
        viewAngleToolbar.addViewAngleStateListener(new ViewAngleStateListener() {
            public void setViewAngleState(boolean viewAngleState) {
                setCursor(viewAngleState);
                notifyListeners(viewAngleToolbar.isSelected());
                if (viewAngleState)
                    lastActiveTool = viewAngleToolbar;
            }

            public boolean getViewAngleState() {
                return false;
            }
        });
        viewAngleToolbar.setEnabled(false);
        jToolBar.add(viewAngleToolbar);

        // View angle has two choosers, and both start hidden.
        viewAngleToolsManager.getChooser().setVisible(false);
        viewAngleToolsManager.getAngleChooser().setVisible(false);
    }

    /**
     * Same pattern for volume, but it asks containsTools instead of containsHandlers before
     * creating the first volume tool.
     */
    private class MyVolumeStateListener implements VolumeStateListener {

        public void setVolumeState(boolean s) {
            volumeState = s;
            if (!volumeState) {
                if (!distanceState
                        && !textHeightState
                        && !viewAngleState
                        && !angleMeasurementState
                        && !rightAngleDistanceState) {
                    measureToolsToolbar.setVisible(false);
                }
            } else {
                if (!volumeToolsManager.containsTools()) {
                    volumeToolsManager.addNewVolumeTool();
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                } else {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                    volumeToolsManager.setChooserVisible(true);
                }
                measureToolsToolbar.setVisible(true);
                measureToolsToolbar.setState(MeasureToolsToolbar.VOLUME_STATE);
                distanceState = false;
                textHeightState = false;
                viewAngleState = false;
                rightAngleDistanceState = false;
                angleMeasurementState = false;
                notifyMeasureToolsListeners();
            }
        }

        public boolean getVolumeState() {
            return volumeState;
        }
    }

    public VolumeToolsManager volumeToolsManager;
    private VolumeToolbar volumeToolbar;
    private MyVolumeStateListener volumeStateListener;

    /**
     * Volume tools get their own BranchGroup attached straight to the locale, not under
     * contentRoot. The manager is given the View and the PickUser.
     */
    private void addVolumeTool(View view, Canvas3D canvas3D, Locale locale, PickUser pickUser) {
        BranchGroup volumeToolsContentBG = SGUtils.createBranchGroup();
        locale.addBranchGraph(volumeToolsContentBG);
        volumeToolsManager = new VolumeToolsManager(view, canvas3D, volumeToolsContentBG, pickUser);
        volumeToolsManager.setToolsAlwaysVisible(true);
        volumeToolsManager.setOnlyManualRemovalOfTools(true);
        volumeToolbar = new VolumeToolbar();
        volumeStateListener = new MyVolumeStateListener();
        volumeToolbar.addVolumeStateListener(volumeStateListener);
        volumeToolbar.addVolumeStateListener(volumeToolsManager);
        volumeToolbar.addVolumeStateListener(new VolumeStateListener() {

            public void setVolumeState(boolean volumeState) {
                setCursor(volumeState);
                notifyListeners(volumeToolbar.isSelected());
                if (volumeState)
                    lastActiveTool = volumeToolbar;
            }

            public boolean getVolumeState() {
                return false;
            }
        });
        volumeToolbar.setEnabled(false);
        jToolBar.add(volumeToolbar);

        volumeToolsManager.getChooser().setVisible(false);
    }

    /**
     * Each block tests one private listener's flag. Since the state listener that called this has
     * cleared the other flags, normally exactly one block runs. That block activates the selected
     * tool of its manager, sets the other toggles off and fires their notify methods, so their
     * managers and anonymous listeners see the change. If those notifications reach the private
     * listeners with false, the shared toolbar stays visible, because the active flag is already
     * true.
     */
    private void notifyMeasureToolsListeners() {
        if (distanceStateListener.getDistanceState()) {
            distanceToolsManager.setSelectedDistanceToolActive(true);
            viewAngleToolbar.setViewAngleState(false);
            textHeightToolbar.setTextHeightState(false);
            angleMeasurementToolbar.setAngleMeasurementState(false);
            rightAngleDistanceToolbar.setRightAngleDistanceState(false);
            volumeToolbar.setVolumeState(false);

            angleMeasurementToolbar.notifyAngleMeasurementStateListeners();
            viewAngleToolbar.notifyViewAngleStateListeners();
            textHeightToolbar.notifyTextHeightStateListeners();
            rightAngleDistanceToolbar.notifyStateListeners();
            volumeToolbar.notifyVolumeStateListeners();
        }
        if (rightAngleDistanceStateListener.getRightAngleDistanceState()) {
            rightAngleDistanceToolsManager.setSelectedRightAngleDistanceToolActive(true);
            viewAngleToolbar.setViewAngleState(false);
            textHeightToolbar.setTextHeightState(false);
            angleMeasurementToolbar.setAngleMeasurementState(false);
            distanceToolbar.setDistanceState(false);
            volumeToolbar.setVolumeState(false);

            angleMeasurementToolbar.notifyAngleMeasurementStateListeners();
            viewAngleToolbar.notifyViewAngleStateListeners();
            textHeightToolbar.notifyTextHeightStateListeners();
            distanceToolbar.notifyDistanceStateListeners();
            volumeToolbar.notifyVolumeStateListeners();
        }
        if (angleMeasurementStateListener.getAngleMeasurementState()) {
            angleToolsManager.setSelectedAngleToolActive(true);
            textHeightToolbar.setTextHeightState(false);
            distanceToolbar.setDistanceState(false);
            viewAngleToolbar.setViewAngleState(false);
            rightAngleDistanceToolbar.setRightAngleDistanceState(false);
            volumeToolbar.setVolumeState(false);

            viewAngleToolbar.notifyViewAngleStateListeners();
            textHeightToolbar.notifyTextHeightStateListeners();
            distanceToolbar.notifyDistanceStateListeners();
            rightAngleDistanceToolbar.notifyStateListeners();
            volumeToolbar.notifyVolumeStateListeners();
        }
        if (textHeightStateListener.getTextHeightState()) {
            textHeightToolsManager.setSelectedTextHeightToolActive(true);
            viewAngleToolbar.setViewAngleState(false);
            distanceToolbar.setDistanceState(false);
            rightAngleDistanceToolbar.setRightAngleDistanceState(false);
            angleMeasurementToolbar.setAngleMeasurementState(false);
            volumeToolbar.setVolumeState(false);

            angleMeasurementToolbar.notifyAngleMeasurementStateListeners();
            viewAngleToolbar.notifyViewAngleStateListeners();
            distanceToolbar.notifyDistanceStateListeners();
            rightAngleDistanceToolbar.notifyStateListeners();
            volumeToolbar.notifyVolumeStateListeners();
        }
        if (viewAngleStateListener.getViewAngleState()) {
            viewAngleToolsManager.setSelectedViewAngleToolActive(true);
            textHeightToolbar.setTextHeightState(false);
            distanceToolbar.setDistanceState(false);
            rightAngleDistanceToolbar.setRightAngleDistanceState(false);
            angleMeasurementToolbar.setAngleMeasurementState(false);
            volumeToolbar.setVolumeState(false);

            angleMeasurementToolbar.notifyAngleMeasurementStateListeners();
            textHeightToolbar.notifyTextHeightStateListeners();
            distanceToolbar.notifyDistanceStateListeners();
            rightAngleDistanceToolbar.notifyStateListeners();
            volumeToolbar.notifyVolumeStateListeners();
        }
        // Unlike the other blocks, this one also switches the text height manager's state off
        // directly, sets its own toggle's state true, and does not fire the volume toggle's
        // notification.
        if (volumeStateListener.getVolumeState()) {
            volumeToolsManager.setSelectedVolumeToolActive(true);
            textHeightToolbar.setTextHeightState(false);
            distanceToolbar.setDistanceState(false);
            textHeightToolsManager.setTextHeightState(false);
            viewAngleToolbar.setViewAngleState(false);
            rightAngleDistanceToolbar.setRightAngleDistanceState(false);
            angleMeasurementToolbar.setAngleMeasurementState(false);
            volumeToolbar.setVolumeState(true);

            distanceToolbar.notifyDistanceStateListeners();
            textHeightToolbar.notifyTextHeightStateListeners();
            viewAngleToolbar.notifyViewAngleStateListeners();
            rightAngleDistanceToolbar.notifyStateListeners();
            angleMeasurementToolbar.notifyAngleMeasurementStateListeners();
        }
        // Sends true while any flag remains set, otherwise false.
        setCursor(isAnyToolActive());
    }

    /**
     * Listens to left clicks on the canvas and to item changes in the six chooser combo boxes. It
     * keeps the shared remove button and the reset button in step with what exists.
     */
    private class MeasurementToolsController extends MouseAdapter implements ItemListener {
        public MeasurementToolsController(Canvas3D c) {
            angleToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            distanceToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            rightAngleDistanceToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            textHeightToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            viewAngleToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            volumeToolsManager.getChooser().getObjectsComboBox().addItemListener(this);
            c.addMouseListener(this);
        }

        /**
         * A left press while any kind is on enables the remove button. Other buttons, or a press
         * with no kind on, change nothing.
         */
        public void mousePressed(MouseEvent e) {
            if (((angleMeasurementState
                    || textHeightState
                    || viewAngleState
                    || distanceState
                    || rightAngleDistanceState
                    || volumeState)
                    && e.getButton() == MouseEvent.BUTTON1)) {
                measureToolsToolbar.getRemoveToolButton().setEnabled(true);
            }
        }

        /**
         * For a combo box holding one item, a DESELECTED event disables the remove button. For
         * more than one item, a SELECTED event enables it. For example, picking the second of
         * three tools enables removal. The reset button is recomputed on every item event.
         */
        public void itemStateChanged(ItemEvent ie) {
            Object source = ie.getSource();
            if (source instanceof JComboBox) {
                if (((JComboBox) source).getItemCount() == 1 && ie.getStateChange() == ie.DESELECTED) {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(false);
                }
                if (((JComboBox) source).getItemCount() > 1 && ie.getStateChange() == ie.SELECTED) {
                    measureToolsToolbar.getRemoveToolButton().setEnabled(true);
                }
            }
            resetButton.setEnabled(hasMeasurements());
        }
    }

    /**
     * Receives the selection state passed by notifyListeners each time a measurement toggle's
     * anonymous listener fires.
     */
    public interface NeoMeasurementToolListener {
        public void measurementToolSelected(boolean state);
    }
}
