package no.zenriro.hvrc.vreng.sg;

import java.util.Set;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

/**
 * FogFocus allows to define a foggy world except for one object that is placed
 * in front of the fog.
 * 
 * To create a foggy world, set a foggy background.
 * To focus on an object, call update(selectedobject, world)
 */
public class FogFocus extends BranchGroup
{
	private BranchGroup emptyScope = new BranchGroup();
	private org.jogamp.java3d.LinearFog fog = new org.jogamp.java3d.LinearFog(new Color3f(),-200,100);
	
	public FogFocus()
	{
		fog.setInfluencingBounds(SGUtils.infiniteSphere);
		// A fog whose only scope is an empty group affects no node, while a fog with no scopes at
		// all would fog the whole scene. So fog stays off until update() sets real scopes.
		fog.addScope(emptyScope);
		fog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_DISTANCE_WRITE);
		fog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_COLOR_WRITE);
		// Distances, color and scopes are changed after the fog is live, so the matching write
		// capabilities must be set before addChild.
		fog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_SCOPE_WRITE);
		addChild(fog);
	}
	
	public void setColor(Color3f color)
	{
		fog.setColor(color);
	}
	
	public void setFrontDistance(double d)
	{
		fog.setFrontDistance(d);
	}
	
	public void setBackDistance(double d)
	{
		fog.setBackDistance(d);
	}
	
	/** Make the fog in front of the given object */
	public void update(SimulationObject focus, World world)
	{
		// After removeAllScopes the fog would apply everywhere, so every branch must add at least
		// one scope back.
		fog.removeAllScopes();
		if (focus == null) {
			fog.addScope(emptyScope);
		}
		else {
			// The fog is scoped to every object except the focus, so only the focus is drawn
			// clear.
			fog.addScope(emptyScope);
			for (SimulationObject obj : world) {
				if (obj != focus) {
					fog.addScope(obj.getTransform().getContentParent());
				}
			}
		}
	}
	
	/** Make the fog in front of any object that is in the given set */
	public void update(Set<SimulationObject> focusSet, World world)
	{
		fog.removeAllScopes();
		// An empty set turns the fog off rather than fogging every object.
		if (focusSet.size() == 0) {
			fog.addScope(emptyScope);
		}
		else {
			fog.addScope(emptyScope);
			for (SimulationObject obj : world) {
				if (!focusSet.contains(obj))
					fog.addScope(obj.getTransform().getContentParent());
			}
		}
	}
}
