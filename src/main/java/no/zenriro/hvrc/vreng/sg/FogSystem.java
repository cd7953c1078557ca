/*
 * Renders a world-wide linear fog that covers every object except those whose FogHighlight is
 * enabled, so the highlighted objects stand out in front of it. Changes to the system's own
 * properties push colour and distances into the FogFocus node. Structure events (objects added or
 * removed, FogHighlight attached or detached) and FogHighlight property changes call updateFog,
 * which recomputes which objects are fogged. init needs a world with a SceneGraphSystem, because
 * it hangs the fog node under that system's root group.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;

import org.jogamp.vecmath.Color3f;

/** 
 * The FogSystem is used to render a fog in the world.
 * 
 * Objects with FogHighlight enabled are shown selectively with the fog in front of them.
 */
public class FogSystem extends SimulationSystem
{
	
	public final Property<Color> color;
	public final Property<Double> frontDistance;
	public final Property<Double> backDistance;
	
	private final FogFocus fogFocus;
	private final StructureListener fogStructureListener;
	
	public FogSystem()
	{
		this.color = addObjectProperty("Color", SceneGraphSystem.DEFAULT_BACKGROUND_COLOR);
		// The defaults -200 and 100 are the same distances FogFocus builds its fog with, so the
		// node and the properties agree before the first push.
		this.frontDistance = addObjectProperty("FrontDistance", Double.valueOf(-200.0));
		this.backDistance = addObjectProperty("BackDistance", Double.valueOf(100.0));

		this.fogFocus = new FogFocus();
		// Registered in init and removed in destroy; each structural event that can change the set
		// of highlighted objects triggers a full recomputation.
		this.fogStructureListener = new StructureAdapter() {
			
			@Override
			public void objectsAdded(SimulationObject... objects) {
				updateFog();
			}
			
			@Override
			public void objectsRemoved(SimulationObject... objects) {
				updateFog();
			}
			
			@Override
			public void componentAttached(SimulationObject object, SimulationComponent component) {
				if (component instanceof FogHighlight) {
					updateFog();
				}
			}

			@Override
			public void componentDetached(SimulationObject object, SimulationComponent component) {
				if (component instanceof FogHighlight) {
					updateFog();
				}
			}

		};	
	}
	
	@Override
	protected void ownerPropertyChange(PropertyChangeEvent pce) 
	{
		super.ownerPropertyChange(pce);
		// Every owner property change re-sends all three values, not only the one that changed.
		updateFogFocus();
	}

	private void updateFogFocus()
	{
		// getColorComponents(null) yields RGB floats in 0..1, e.g. Color(255,128,0) gives (1.0,
		// about 0.502, 0.0), the range Color3f expects.
		fogFocus.setColor(new Color3f(color.get().getColorComponents(null)));
		fogFocus.setFrontDistance(frontDistance.get());
		fogFocus.setBackDistance(backDistance.get());
	}

	protected void init()
	{
		getWorld().addStructureListener(fogStructureListener);
		getWorld().getSystem(SceneGraphSystem.class).getRootBG().addChild(fogFocus);
		updateFogFocus();
	}
	
	public void destroy()
	{
		getWorld().removeStructureListener(fogStructureListener);
	}
	
	/**
	 * Package-private so FogHighlight can call it; the HashSet drops an object that owns more than
	 * one enabled highlight. With no enabled highlight the set is empty and FogFocus scopes the
	 * fog only to its empty group, so nothing is fogged.
	 */
	void updateFog()
	{
		Set<SimulationObject> objectsToVisualise = new HashSet<SimulationObject>();
		for (FogHighlight comp : getWorld().getComponents(FogHighlight.class)) {
			if (comp.enabled.get().booleanValue()) {
				objectsToVisualise.add(comp.getSimulationObject());
			}
		}
		fogFocus.update(objectsToVisualise, getWorld());
	}	
}
