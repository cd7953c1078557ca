/*
 * Keeps the object pinned to the local viewer's viewing platform or the local manikin while its
 * clientId matches this client, and releases it on detach. attachToViewOrManikin saves the current
 * local transform and stamps the local client id. Each update then rebuilds the world transform
 * from the target's world transform plus the position and rotation offsets, but only on the
 * matching client. detachFromViewOrManikin resets clientId to its default -2 and then restores,
 * keeps or drops the object.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.net.NetworkSystem;

/**
 * Component for helping with GUI and general scene set up. The component, when
 * triggered will attach the simulation object to a specified attach target
 * (e.g. viewing platform/view or manikin). Similarily, the detach method will
 * detach the sim object from the target, and perform some action, such as
 * dropping to the floor, restoring the original transform or leaving it where
 * it is.
 * 
 *
 */

@I18N
public class AttachToViewOrManikin extends SimulationComponent {
	
	/**
	 * -2 means unattached; without a world or network getLocalClientId yields -1, so the default
	 * never matches in that case.
	 */
	@I18N(ignore = true)
	public final Property<Integer> clientId = addObjectProperty("ClientId", -2);
	
	public final Property<AttachTarget> target = addObjectProperty("Target", AttachTarget.VIEW);
	/**
	 * Local transform captured at attach time and read back only by the RESTORE detach action.
	 */
	@I18N(ignore = true)
	public final Property<Mat4> attachTransform = addObjectProperty("AttachTransform", new Mat4());
	
	public final Property<DetachAction> detachAction = addObjectProperty("DetachAction", DetachAction.LEAVE);
	/**
	 * Offset applied to the target's world transform each frame; the default puts the object one
	 * unit along the target's negative Z axis.
	 */
	public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, -1));
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));
	
	public static enum AttachTarget {
		VIEW, MANIKIN;
		
		@Override
		public String toString() {
			return SGI18N.get(name());
		}
	}
	
	public static enum DetachAction {
		RESTORE, LEAVE, DROP;
		@Override
		public String toString() {
			return SGI18N.get(name());
		}
	}
	
	/**
	 * Uses the network client id when a world and a network connection exist, otherwise -1.
	 */
	private int getLocalClientId() {
		
		World world = getWorld();
		if (world != null && world.getSystem(NetworkSystem.class).getNet() != null) {			
			return world.getSystem(NetworkSystem.class).getNet().getClientId();
		}
		
		return -1;
	}
	
	public AttachToViewOrManikin() {
		this.clientId.showInEditor = false;
		this.attachTransform.showInEditor = false;
	}
	
	@EventMethod(runInEditor = true, priority = 1000)
	public void update(float dt) {
		// Only the client that attached the object moves it, so other clients leave it alone.
		if (clientId.get() == getLocalClientId()) {

			SceneGraphSystem sceneGraphSystem = getWorld().getSystem(SceneGraphSystem.class);

			Mat4 targetTransform = null;
			
			switch (target.get()) {
			case VIEW: 		
				targetTransform = SGUtils.getWorldTransform(sceneGraphSystem.getViewer().getViewingPlatform());
				break;
			case MANIKIN: 	
				targetTransform = sceneGraphSystem.localManikin.getTransform().getWorldTransform();
				break;
			default: break;
			}
			
			if (targetTransform != null) {
				targetTransform.translate(position.get());
				targetTransform.rotateEulerDeg(rotation.get());
				
				// The whole world transform is overwritten every frame, so edits to this object's
				// transform do not last while it is attached.
				getTransform().setWorldTransform(targetTransform);
			}
		}
	}

	@EventMethod(runInEditor = true)
	public void attachToViewOrManikin() {

		// Saved before clientId changes so RESTORE can return the object to its pre-attach local
		// transform.
		this.attachTransform.set(getTransform().getLocalTransform());
		this.clientId.set(getLocalClientId());
	}

	@EventMethod(runInEditor = true)
	public void detachFromViewOrManikin() {
		// Clearing the id first stops update from repositioning the object in later frames.
		this.clientId.set(-2);

		switch (detachAction.get()) {
			case RESTORE:
				getTransform().localTransform.set(this.attachTransform.get());
				break;
			case LEAVE:
				// keep the current transform
				break;
			case DROP:
				drop();
				break;
		}
	}

	/**
	 * Asks the viewer where the object lands and replaces only the translation of its world
	 * transform. calculateLocal then relates the matrix to the parent's world transform before it
	 * becomes the local transform, so this works under any parent.
	 */
	private void drop() {
		SceneGraphSystem sceneGraphSystem = getWorld().getSystem(SceneGraphSystem.class);
		
		Vec3 translation = sceneGraphSystem.getViewer().drop(getSimulationObject());
		
		Transform transform = getTransform();
		
		Mat4 m = transform.getWorldTransform();
		Mat4.setTranslation(m, translation);
		
		Mat4.calculateLocal(m, transform.getParentWorldTransform());
		getTransform().localTransform.set(m);
	}

}
