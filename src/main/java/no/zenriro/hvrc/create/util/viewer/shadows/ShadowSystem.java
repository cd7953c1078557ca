/*
 * Keeps model shadows in step with the world at the chosen complexity. Setting a new complexity
 * removes the current shadows and gives every object fresh ones from a ComplexShadow or
 * SimpleShadow; NONE leaves no shadows. Objects added to the world later get shadows only while
 * the system is active.
 */
package no.zenriro.hvrc.create.util.viewer.shadows;

import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.sg.Model;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;

public class ShadowSystem extends SimulationSystem
{
	public enum ShadowComplexity {
		NONE, SIMPLE, COMPLEX
	}
	/**
	 * Gates only the listener; rebuildShadows ignores it.
	 */
	private boolean active = false;
	private ShadowComplexity complexity = ShadowComplexity.NONE;
	private Shadow shadow = null;
	private BranchGroup shadows = null;
	
	/**
	 * Only additions are handled; removed objects keep their shadows until the next rebuild.
	 */
	private final StructureListener fogStructureListener = new StructureAdapter() {
		@Override
		public void objectsAdded(SimulationObject... objects)
		{
			if (active) {
				update(objects);
			}
		}

		@Override
		public void objectsRemoved(SimulationObject... objects)
		{
		}

		@Override
		public void componentAttached(SimulationObject object,
				SimulationComponent component)
		{
		}

		@Override
		public void componentDetached(SimulationObject object,
				SimulationComponent component)
		{
		}

	};
	
	@Override
	protected void init()
	{
		shadows = SGUtils.createBranchGroup();
		shadows.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		shadows.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		// The field holds this listener, so it stays reachable for as long as the system does.
		getWorld().addWeakStructureListener(fogStructureListener);
		SceneGraphSystem sgSys = getWorld().getSystem(SceneGraphSystem.class);
		sgSys.getRootBG().addChild(shadows);
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * Removes the current shadows, makes a new builder for the current complexity, and shadows
	 * every world object.
	 */
	public void rebuildShadows()
	{
		if (shadow != null) {
			shadow.removeShadows();
		}
		// NONE gives null, so only the removal above takes effect.
		shadow = createShadow();
		if (shadow == null) {
			return; // NONE
		}
		// calc shadows for all objects in the world
		List<SimulationObject> allObjects = getWorld().getAllSimulationObjects();
		SimulationObject[] roots = new SimulationObject[allObjects.size()];
		allObjects.toArray(roots);
		update(roots);
	}
	
	private Shadow createShadow()
	{
		if (complexity == ShadowComplexity.COMPLEX)
			return new ComplexShadow(getWorld().getSystem(SceneGraphSystem.class).getRootBG());
		else if (complexity == ShadowComplexity.SIMPLE)
			return new SimpleShadow(getWorld().getSystem(SceneGraphSystem.class).getRootBG());
		else
			return null;
	}
	
	/**
	 * For each object that has a parent, adds shadows for each Model component, picking against
	 * the scene graph root; objects without a parent are skipped.
	 */
	private void update(SimulationObject[] objects)
	{
		if (shadow == null)
			return; // NONE
		for (SimulationObject object : objects) {
			if (object.getParent() == null)
				continue; // add only objects with parent != null
			List<Model> models = object.getComponents(Model.class);
			for (Model model : models)
			{
				// The cast requires every model object to be a BranchGroup.
				BranchGroup modelObj = (BranchGroup)model.getModelObject();
				shadow.addShadowTo(modelObj, getWorld().getSystem(SceneGraphSystem.class).getRootBG());
			}
		}
	}
	
	public void setShadowComplexity(ShadowComplexity complexity)
	{
		// Setting the same value returns without rebuilding; call rebuildShadows to refresh.
		if (this.complexity == complexity)
			return; // no change
		
		this.complexity = complexity;
		rebuildShadows();
	}
	
	@Override
	public void destroy()
	{
		if (getWorld() != null) {
			getWorld().removeStructureListener(fogStructureListener);
		}
	}
}
