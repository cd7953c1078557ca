package no.zenriro.hvrc.vreng.application;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.FrameMeasureClock;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventSystem;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

/**
 * Behavior that dispatches the canvas input events and updates the world every frame.
 */
public class DefaultInputBehavior extends Behavior {
	private final Application application;

	/**
     * Queue of input events collected from the canvas.
     */
    private InputQueue	inputQueue;

    /**
     * The inputState variable is the repository of the processed input events.
     */
    public final InputState inputState = new InputState();

    /**
     * Holds this behavior so that destroy() can detach it from the viewer's scene graph again.
     */
    private BranchGroup	detachBG = SGUtils.createBranchGroup();

    private final FrameMeasureClock worldClock = new FrameMeasureClock();

    /**
     * Constructor of the class:
     * - sets the behavior scheduling region.
     * - creates the input queue.
     * - attaches the behavior to the viewer's scene graph.
     */
    public DefaultInputBehavior(Application application) {
    	this.application = application;
        setSchedulingBounds(SGUtils.infiniteSphere);
        // Starts disabled and processes no frames until something enables it.
        setEnable(false);
        TrainingViewer trainingViewer = application.getTrainingViewer();
        Canvas3D canvas3D = trainingViewer.getCanvas3D();
        inputQueue = new InputQueue(canvas3D);
        detachBG.addChild(this);
        trainingViewer.addGeometry(detachBG);
    }
    
    public void destroy() {
    	detachBG.detach();
    }

    /**
     * Setup the first frame activation of the behavior
     */
    public void initialize() {
        // Start the behavior
        wakeupOn(new WakeupOnElapsedFrames(0));
    }

    /**
     * processStimulus method, the standard method name when extending the structure <code>Behavior</code>
     * JAVA3D class. It drains the input queue and updates the world.
     */
    public void processStimulus(Iterator<WakeupCriterion> criteria) {
        try {
        	World world = application.getWorld();
            // Drains every queued event before the world update, so the update sees all input
            // gathered since the last frame.
            while (!inputQueue.queue.isEmpty()) {
                EventObject event = inputQueue.queue.poll();
                // Key and mouse events are dispatched to the event system.
                if (event instanceof KeyEvent || event instanceof MouseEvent) {
                	world.getSystem(EventSystem.class).doEvent(event);
                }

                // Sets the corresponding field in inputState
                inputState.processEvent(event);
            }

            // Updates the engine;
            worldClock.nextFrame();
            // The world advances by the frame duration that worldClock measured.
            world.update(worldClock.getFrameDurationSec());
        } catch (Exception e) {
            // Exceptions are printed and swallowed so the wakeup below is still scheduled. Without
            // this, one failing frame would stop the behavior for good.
            e.printStackTrace();
        }
        // Schedule the next activation
        wakeupOn(new WakeupOnElapsedFrames(0));
    }
}
