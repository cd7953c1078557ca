/*
 * Drives tool input once per rendered frame. A Java 3D behavior added to the viewer's scene in the
 * constructor wakes on every frame and drains events queued from the canvas. Each event goes to
 * the input state and, unless a world is loading, to the tool. The behavior then reports view
 * movement to the tool, and the frame duration to the tool and an optional frame consumer. A
 * selection listener records the world's change counter at each selection switch, so the per-frame
 * check can tell when the content of the selected objects changed afterwards.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.FrameMeasureClock;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.selection.SelectionListener;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

public class InputManager {

	private final Editor editor;
	private final InputState inputState;
	private final Tool tool;
	private final BooleanSupplier loadingWorldSupplier;
	private final TrainingViewer viewer;
	private Consumer<Float> frameConsumer;
	private final InputQueue inputQueue;
	private final Transform3D prevViewT3D = new Transform3D();
	/**
	 * World change-counter value at the last selection event or content check; -1 before either
	 * has happened.
	 */
	private long lastSelectionChange = -1;

	private final FrameMeasureClock worldClock = new FrameMeasureClock();

	private final FrameBehavior frameBehavior = new FrameBehavior();

	/**
	 * Registered through addWeakListener; holding it in this field keeps it reachable for as long
	 * as this manager is.
	 */
	private final SelectionListener selectionListener = new SelectionListener() {
		@Override
		public void selectionChanged(Selection selection) {
			lastSelectionChange = editor.getWorld().getChangeCounter().get();
			tool.selectionChanged(selection);
		}
	};

	public InputManager(Editor editor, InputState domain, Tool vrTool, BooleanSupplier loadingWorldSupplier) {
		this(editor, domain, vrTool, loadingWorldSupplier, null);
	}

	public InputManager(Editor editor, InputState domain, Tool vrTool, BooleanSupplier loadingWorldSupplier, Consumer<Float> frameConsumer) {
		this.editor = editor;
		this.inputState = domain;
		this.tool = vrTool;
		this.loadingWorldSupplier = loadingWorldSupplier;
		viewer = editor.getTrainingViewer();
		this.frameConsumer = frameConsumer;
		inputQueue = new InputQueue(viewer.getCanvas3D());

		viewer.addGeometry(SGUtils.wrapInBrancGroup(new Node[]{frameBehavior}));

		editor.getSelection().addWeakListener(selectionListener);
	}

	/**
	 * Compares the view's world transform with the copy saved on the previous call and then stores
	 * it, so each movement is reported once. The saved copy starts as identity, so the first call
	 * is true unless the view sits at the origin unrotated.
	 */
	private boolean viewMovedSinceLastFrame() {
		Mat4 v = SGUtils.getWorldTransform(viewer.getLegacyViewTG());
		if (!prevViewT3D.equals(v)) {
			prevViewT3D.set(v);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Re-reads the counter after a detected change so the same change does not fire
	 * selectionContentChanged again next frame.
	 */
	private void updateToolsIfSelectedObjectsHasChanged() {
		if (SelectionUtils.hasChangedSince(editor.getSelection(), lastSelectionChange)) {
			lastSelectionChange = editor.getWorld().getChangeCounter().get();
			tool.selectionContentChanged();
		}
	}

	class FrameBehavior extends Behavior {
		/**
		 * Zero elapsed frames wakes the behavior on every frame.
		 */
		WakeupOnElapsedFrames elapsedFrames = new WakeupOnElapsedFrames(0);

		public void initialize() {
			// Infinite bounds keep the behavior scheduled wherever the view is.
			setSchedulingBounds(SGUtils.infiniteSphere);
			wakeupOn(elapsedFrames);
		}

		public void processStimulus(Iterator<WakeupCriterion> criteria) {
			try {
				updateToolsIfSelectedObjectsHasChanged();
				// The queue is drained fully each frame, and the input state sees every event even
				// while loading; only the tool is skipped.
				while (!inputQueue.queue.isEmpty()) {
					EventObject event = inputQueue.queue.poll();
					inputState.processEvent(event);
					// A null supplier means the world is never treated as loading.
					if (loadingWorldSupplier == null || !loadingWorldSupplier.getAsBoolean()) {
						tool.handleEvent(event);
					}
				}
				if (viewMovedSinceLastFrame()) {
					tool.viewChanged();
				}
				worldClock.nextFrame();
				if (loadingWorldSupplier == null || !loadingWorldSupplier.getAsBoolean()) {
					tool.update(worldClock.getFrameDurationSec(), inputState);
					if (frameConsumer != null) {
						frameConsumer.accept(worldClock.getFrameDurationSec());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A wakeup fires only once, so it must be re-armed here; catching exceptions above
			// guarantees this line runs even after a failure.
			wakeupOn(elapsedFrames);
		}
	}
}
