package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

/**
 * A FogHighlight is a stub component to be attached to an object to indicate that this object should be selectively
 * shown in a foggy world.
 * 
 * Calling FogHighlight.visualise(world, objects) will visualise the provided objects by adding FogHighlight instances 
 * as needed (and disabling those FogHighlight instances that are not longer needed).
 * 
 */
@I18N
public class FogHighlight extends SimulationComponent 
{

	public final Property<Boolean> enabled;
	
	public FogHighlight()
	{
		enabled= addObjectProperty("Enabled", Boolean.FALSE);	
	}

	/**
	 * Any property change, in practice Enabled, triggers a full fog rebuild, but only once the
	 * component is in a world.
	 */
	@Override
	protected void propertyChange(PropertyChangeEvent pce)
	{
		World world = getWorld();
		if (world != null) {
			world.getSystem(FogSystem.class).updateFog();
		}
	}


	/** Will enable FogHighlight on those objects that are in objectsToVisualise, and disable on those that are not */
	public static void visualise(World world, Set<SimulationObject> objectsToVisualise)
	{
		Set<FogHighlight> enabledFogHighlights = new HashSet<FogHighlight>();
		objectsToVisualise.stream()
		.filter(o->o != null)
		.forEach(o->{
			enabledFogHighlights.add(enableFogHighlight(o));
			// Objects below the given one in the transform tree are highlighted too, so a focused
			// parent does not leave its children fogged.
			enabledFogHighlights.addAll(o.getTransform().getChildObjectsInTree().stream()
				.map(fog -> FogHighlight.enableFogHighlight(fog))
				.collect(Collectors.toList()));
		});
		
		// Iterates a copy because each set() below triggers updateFog, which reads the world's
		// components again.
		Set<FogHighlight> fogHighlightsWorldClone = new HashSet<FogHighlight>(world.getComponents(FogHighlight.class));
		for (FogHighlight fog : fogHighlightsWorldClone) {
			// Every FogHighlight not collected above is disabled, including ones attached earlier.
			// Each change runs a full fog update.
			fog.enabled.set(enabledFogHighlights.contains(fog));
		}
	}


	/**
	 * Reuses an existing component. A new one starts disabled and hidden from the editor, and
	 * visualise enables it afterwards.
	 */
	private static FogHighlight enableFogHighlight(SimulationObject obj)
	{
		FogHighlight fog = obj.getComponent(FogHighlight.class);
		if (fog == null) {
			fog = PropertyOwnerFactory.create(FogHighlight.class);
			fog.setShowInEditor(false);
			fog.outTargets.clear();
			obj.addComponent(fog);
		}
    	return fog;
	}
}
