/*
 * Simulation component that moves its object from where it was when activate ran to a stored
 * target over duration seconds. activate captures the start and sets progress t to 0, and each
 * update advances t and interpolates between world matrices rebuilt from the parents' current
 * placement. On the last step the object takes the target's parent and the finish event fires. It
 * is also offered as a Swing action labelled with caption.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.event.EventOut;
import no.zenriro.hvrc.vreng.event.HasSwingAction;

@I18N
public class Transition extends SimulationComponent implements HasSwingAction {

	public final Property<String> caption = addObjectProperty("Caption", SGI18N.get("Caption"));
	public final Property<Boolean> visible = addObjectProperty("Visible", true);
	public final Property<Float> duration = addObjectProperty("Duration", 1f);
	public final Property<TransformData> target = addObjectProperty("Target", new TransformData());
	public final Property<EventOut> startAction = addObjectProperty("StartAction", new EventOut());
	public final Property<EventOut> finishedAction = addObjectProperty("FinishAction", new EventOut());
	/**
	 * t of 1 or more means idle; below 1 a transition is running.
	 */
	private float t = 1f;
	private TransformData start;

	@Override
	public Action getSwingAction() {
		return new AbstractAction(caption.get()) {

			@Override
			public void actionPerformed(ActionEvent e) {
				activate();
			}
		};
	}

	@Override
	public boolean isActionVisible() {
		return visible.get();
	}

	@EventMethod(runInEditor = true)
	public void update(float dt) {
		if (t < 1f) {
			// With duration 2 and dt 0.5, t grows by 0.25 per call, so the run ends on the fourth
			// update. A duration of 0 gives an infinite step for positive dt and ends on the first
			// update.
			t += dt / duration.get();
			// Start and goal are recomputed on every call from the parents' world transforms, so
			// moving parents are followed.
			Mat4 start_ = start.parent == null ? new Mat4() : start.parent.getWorldTransform();
			Mat4 goal = target.get().parent == null ? new Mat4() : target.get().parent.getWorldTransform();

			start_.mul(start.getLocalTransform());
			goal.mul(target.get().getLocalTransform());

			// Tested before the clamp, so an overshoot such as 1.1 still counts as finished and
			// lands exactly on the goal.
			boolean finished = t >= 1f;
			t = Math.min(1, t);
			Mat4 mat4 = MathUtils.interpolateTransform(start_, goal, t);
			if (finished) {
				// The target's parent is set before setWorldTransform, so the final world matrix
				// is applied under that parent.
				getTransform().parentLocal.set((Transform) target.get().parent);
			}

			getTransform().setWorldTransform(mat4);
			if (finished && finishedAction.get() != null) {
				finishedAction.get().invoke();
			}
		}
	}

	@EventMethod(runInEditor = true)
	public void activate() {
		start = new TransformData();
		start.parent = getTransform().parent.get();
		start.setLocalTransform(getTransform().localTransform.get());
		t = 0f;

		if (startAction.get() != null) {
			startAction.get().invoke();
		}
	}

	@EventMethod(runInEditor = true)
	public void applyCurrentTransformAsTarget() {
		TransformData td = new TransformData();
		td.parent = getTransform().parent.get();
		td.setLocalTransform(getTransform().localTransform.get());
		this.target.set(td);
	}

	@Override
	public String toString() {
		return name.get() + "(" + caption + ")";
	}
}
