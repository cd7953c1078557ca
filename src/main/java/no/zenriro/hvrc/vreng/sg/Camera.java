/*
 * Links an object's transform with the viewer every frame, in one of two directions.
 * VIEW_TO_OBJECT copies the viewing platform's world transform onto the object, OBJECT_TO_VIEW
 * moves the viewer's navigation transform group to the object, and NONE does nothing.
 * applyFromView and applyToView make a one-off copy and both use the navigation transform group.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.utils.universe.ViewingPlatform;

@I18N
public class Camera extends SimulationComponent {
	public final Property<AttachMode> target = addObjectProperty("AttachMode", AttachMode.NONE);
	
	public enum AttachMode {
		VIEW_TO_OBJECT, OBJECT_TO_VIEW, NONE;
		@Override
		public String toString() {
			return SGI18N.get(name());
		}
	}
	
	@EventMethod(runInEditor = true, priority = 1000)
	public void update(float dt) {
		SceneGraphSystem sceneGraphSystem = getWorld().getSystem(SceneGraphSystem.class);
		Transform transform = getTransform();
		ViewingPlatform vp = sceneGraphSystem.getViewer().getViewingPlatform();

		switch (target.get()) {
		case VIEW_TO_OBJECT:
			transform.setWorldTransform(SGUtils.getWorldTransform(vp));
			break;
		case OBJECT_TO_VIEW:
			// Runs each frame, so in this mode the object's transform overrides any navigation
			// input to the viewer.
			SGUtils.setWorldTransform(sceneGraphSystem.getViewer().getNavigationTG(), transform.getWorldTransform());
			break;
		case NONE: 
		default:
		}
	}
	
	@EventMethod
	public void applyFromView() {
		TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
		Mat4 m = SGUtils.getWorldTransform(viewer.getNavigationTG());
		getTransform().setWorldTransform(m);
	}
	
	@EventMethod
	public void applyToView() {
		TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
		Mat4 m = getTransform().getWorldTransform(); 
		SGUtils.setWorldTransform(viewer.getNavigationTG(), m);
	}
}
