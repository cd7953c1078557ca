/*
 * World-level system that owns properties and methods. It learns its world through setWorld and
 * provides init, destroy, per-step update and start/stop hooks. It stamps each of its property
 * changes and forwards them to the world. While no world is set, its change counter falls back to
 * ChangeCounter.broken.
 */
package no.zenriro.hvrc.vreng.core;

import java.beans.PropertyChangeEvent;
import java.util.EnumSet;

import no.zenriro.hvrc.property.ChangeCounter;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.vreng.event.HasMethods;
import no.zenriro.hvrc.vreng.event.HasMethodsHelper;
import no.zenriro.hvrc.vreng.event.SortedMethods;
import no.zenriro.hvrc.vreng.io.OutTarget;

public class SimulationSystem extends DefaultPropertyOwner implements HasMethods {

	private World world;

	public EnumSet<OutTarget> outTargets = EnumSet.allOf(OutTarget.class);

	private final SortedMethods methods = HasMethodsHelper.createMethods(this);

	protected void setWorld(World world) {
		this.world = world;
	}

	protected void init() { }

	protected void destroy() { }

	public World getWorld() {
		return world;
	}

	// -- Update -------------------------------------------------------------

	public void update(float dt) { }

	// -- Simulation start/stop ----------------------------------------------

	protected void simulationStarted() { }
	protected void simulationStopped() { }

	
	// -- Clock --------------------------------------------------------------

    public ChangeCounter getChangeCounter() {
        final World world = getWorld(); 
        return world != null ? world.getChangeCounter() : ChangeCounter.broken;
    }

	// ------------------------------------------------------------------------

	@Override
	protected void ownerPropertyChange(PropertyChangeEvent event) {
		// Stamps the change through markAsChanged first, then forwards the event to the world if
		// one is set; without a world the event goes nowhere else.
		markAsChanged();
		if (world != null) world.propertyChange(event);
	}

	// -- HasMethod ----------------------------------------------------------

	@Override
	public SortedMethods getMethods() {
		return methods;
	}
	
}
