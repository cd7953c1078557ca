/*
 * A simulation component that, when the simulation starts, loads a character from a bundled world
 * resource and places it in the scene. It hides the character's models and camera, labels it with
 * the network user name, puts it at a random spawn point and makes its camera the viewer parent.
 * Spawn points are the objects found by searching for PropertyMap with "Spawn". Each update
 * respawns the character if it has fallen more than 2 units below the lower bound of the static
 * physics mesh; respawn does the same on demand.
 */
package no.zenriro.hvrc.vreng.manikin;

import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.anim.ManikinAnimation;
import no.zenriro.hvrc.vreng.bullet.CharacterController;
import no.zenriro.hvrc.vreng.bullet.PhysicsSystem;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.io.In;
import no.zenriro.hvrc.vreng.metadata.PropertyMap;
import no.zenriro.hvrc.vreng.net.NetworkSystem;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Text;

import org.jogamp.vecmath.Tuple3f;

public class ManikinCreator extends SimulationComponent
{
	public CharacterController controller;
	public SimulationObject cameraObj;
	public ManikinAnimation manikinAnimation;
	public Frustum frustum;

	@Override
	public void simulationStarted()
	{
		addManikinCollider();
	}

	@Override
	public void simulationStopped()
	{
	}

	private void addManikinCollider()
	{
		World world = getWorld();
		List<SimulationObject> spawnPoints = world.search(PropertyMap.class, "Spawn").objects();
		// With no spawn points, a dialog is shown and the view parent is cleared, and the method
		// returns before loading anything. controller stays null, so update does nothing.
		if (spawnPoints.size() <= 0) {
			JOptionPane.showMessageDialog(world.getFrame(), ManikinI18N.get("NoSpawnPointsFound"));
			world.getSystem(SceneGraphSystem.class).viewParent.set(null);
			return;
		}

		InputStream in = getClass().getResourceAsStream("/no/zenriro/hvrc/vreng/manikin/Character.world");
		if (in == null) {
			System.err.println("Failed to load Character.world");
			// Also leaves controller null, so update skips its fall check.
			return;
		}
		List<SimulationObject> objects = In.read(in).objects;
		hideSpawnPoints();
		controller = (CharacterController) Search.search(objects, CharacterController.class).component();
		cameraObj = Search.search(objects, PropertyMap.class, "IsCamera").object();
		manikinAnimation = (ManikinAnimation) Search.search(objects, ManikinAnimation.class).component();
		// All three are required; note that the spawn points have already been hidden by the time
		// this check can throw.
		if (controller == null || cameraObj == null || manikinAnimation == null)
			throw new RuntimeException("ManikinCreator failed to find CharacterController, Camera or ManikinAnimation in Charactor.world");

		// hide the manikin's models and camera
		for (Model model : Search.getComponents(objects, Model.class)){
			model.getTransform().visible.serialize = false;
			model.getTransform().visible.set(false);
		}
		frustum = cameraObj.getComponent(Frustum.class);
		cameraObj.getTransform().visible.serialize = false;
		cameraObj.getTransform().visible.set(false);
		// get(0) needs at least one Text component among the loaded objects; an empty list throws
		// IndexOutOfBoundsException.
		Text label = Search.getComponents(objects, Text.class).get(0);
		label.text.set(NetworkSystem.userName);

		// spawn runs before the loaded objects are added to the world. It searches the world's
		// spawn points, not the loaded objects.
		spawn(world, controller, cameraObj);
		world.addSimulationObjects(objects);
		// The view is then parented to the character's camera transform, and the character's
		// object is recorded as the local manikin.
		world.getSystem(SceneGraphSystem.class).viewParent.set(cameraObj.getTransform());
		world.getSystem(SceneGraphSystem.class).localManikin = manikinAnimation.getSimulationObject();
	}

	public void setManikinVisible(boolean visible)
	{
		// Only manikinAnimation is checked: it and cameraObj are assigned together, and both have
		// passed the null check in addManikinCollider.
		if (manikinAnimation != null) {
			manikinAnimation.getTransform().visible.set(visible);
			cameraObj.getTransform().visible.set(visible);
		}
	}

	private void hideSpawnPoints()
	{
		List<SimulationObject> spawnPoints = getWorld().search(PropertyMap.class, "Spawn").objects();
		for (SimulationObject spawnPoint : spawnPoints)
			spawnPoint.getTransform().visible.set(false);
	}

	public static void spawn(World world, CharacterController controller, SimulationObject cameraObj)
	{
		List<SimulationObject> spawnPoints = world.search(PropertyMap.class, "Spawn").objects();
		Mat4 transform = new Mat4();
		if (spawnPoints.size() > 0) {
			// The index is Math.random() times the count, truncated to the range [0, count). For
			// example, with 3 points and a random value of 0.7, 2.1 gives index 2.
			SimulationObject spawnPoint = spawnPoints.get((int)(Math.random() * spawnPoints.size()));
			transform.set(spawnPoint.getTransform().getWorldTransform());
		} else {
			// The transform keeps its newly constructed value and is still applied to the
			// controller below.
			System.out.println("ManikinCreator.spawn: No spawn point found");
		}
		if (controller != null) {
			controller.setTransform(transform);
			controller.save();
			if (cameraObj != null) {
				// Zeroes the camera's local Euler rotation about x and keeps the other two angles.
				Tuple3f r = cameraObj.getTransform().localEuler.get();
				r.x = 0;
				cameraObj.getTransform().localEuler.set(r);
			}
		}
	}

	@EventMethod
	public void update(float tslf) {
		if (controller == null)
			return;
		PhysicsSystem physicsSystem = getWorld().getSystem(PhysicsSystem.class);
		BBox staticMeshBounds = physicsSystem.getStaticMeshBounds();
		// Without static mesh bounds there is no floor to compare against, so the check is
		// skipped.
		if (staticMeshBounds == null)
			return;
		// Example: with a lower bound of y = -10, the character respawns once its world y drops
		// below -12.
		boolean tooLow = controller.getTransform().getWorldTranslation().y
				< staticMeshBounds.getLower().y - 2;
		if (tooLow)
			spawn(getWorld(), controller, cameraObj);
	}

	public CharacterController getController()
	{
		return controller;
	}

	public SimulationObject getCamera()
	{
		return cameraObj;
	}

	public void respawn()
	{
		ManikinCreator.spawn(getWorld(), controller, cameraObj);
	}
}
