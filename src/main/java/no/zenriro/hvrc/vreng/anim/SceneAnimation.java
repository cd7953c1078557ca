/*
 * Poses a model from one chosen animation at a time set through a property, rather than from a
 * running clock. Changing the file reloads it through SceneAnimationLoader, fills the
 * animationName choices, and applies the pose at once. Changing the name or the time reapplies the
 * pose. CycleTime reports the selected animation's cycle length.
 */
package no.zenriro.hvrc.vreng.anim;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.Model;

@I18N
public class SceneAnimation extends SimulationComponent {

	public Property<RelativePath> file = addObjectProperty("File", new RelativePath("", FileType.ANIMATION));
	public Property<String> animationName = addObjectProperty("AnimationName", "");
	public Property<Float> time = addObjectProperty("Time", 0f);
	public Property<Float> cycleTime = addMethod("CycleTime");

	private Animations animations;

	public SceneAnimation() {
		animationName.setChoices(new PropertyChoices());
	}

	@SuppressWarnings("unused")
	protected float getCycleTime() {
		// Returns 0 when nothing is loaded or the selected name matches no animation; otherwise it
		// returns the sensor's cycleInterval.
		if (animations == null)
			return 0;
		JointAnimation a = animations.namedAnimations.get(animationName.get());
		if (a == null)
			return 0;
		return a.timeSensor.cycleInterval;
	}

	@Override
	protected void attachedToWorld() {
		reload();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == file)
			reload();
		else if (evt.getSource() == animationName) {
			// CycleTime depends on the selected name, so its old value is taken before the change
			// and listeners are then told it changed.
			Float oldCycleTime = cycleTime.get();
			update();
			cycleTime.propertyChanged(oldCycleTime);
		} else if (evt.getSource() == time)
			update();
	}

	private void reload() {
		try {
			animations = null;
			animationName.setChoices(PropertyChoices.fromObjects(new ArrayList<String>(), true, true));
			World world = getWorld();
			if (world != null) {
				RelativePath file = this.file.get();
				URL url = world.getProject().toURL(file);
				// The loader returns null for a non-VRML scene or a parse failure; null leaves
				// animations unset and the choices empty.
				List<JointInterpolator> interpolators = new SceneAnimationLoader().load(url);
				if (interpolators != null) {
					animations = new Animations(interpolators);
					animationName.setChoices(PropertyChoices.fromObjects(animations.getAnimationNames(), true, true));
					update();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void update() {
		Model model = getComponent(Model.class);
		// Nothing is posed until both the animations and a Model component exist.
		if (animations == null || model == null)
			return;
		String animationName = this.animationName.get();
		float time = this.time.get();
		animations.update(animationName, model.namedObjects, time);
	}
}
