/*
 * Common base for simulation objects and components. It gives each instance a unique id,
 * output-target and editor-visibility flags, and a data flavor for data transfer of its runtime
 * class. Lookups of project, progress and systems go up through getWorld and return null as soon
 * as a link is missing.
 */
package no.zenriro.hvrc.vreng.core;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.sg.Transform;

public abstract class SimulationBase {

	private static final AtomicLong NEXT_UNIQUE_ID = new AtomicLong(1);
	/**
	 * Ids start at 1 and come from an atomic counter, so instances created on different threads
	 * still get distinct values.
	 */
	public final long uniqueId = NEXT_UNIQUE_ID.getAndIncrement();

	public String netId = "";
	public EnumSet<OutTarget> outTargets = EnumSet.allOf(OutTarget.class);
	private boolean showInEditor = true;

	protected DataFlavor flavors[];

	public SimulationBase() {
		final DataFlavor jvmFlavor = new DataFlavor(getClass(), getClass().getSimpleName());				
		flavors = new DataFlavor[]{ jvmFlavor };
	}

	public abstract long getLastChange();

	public boolean isShared() { 
		// NET is among the targets by default, since outTargets starts with every target set, so
		// new instances count as shared.
		return outTargets.contains(OutTarget.NET); 
	}

	public void setShowInEditor(boolean showInEditor) { 
		this.showInEditor = showInEditor; 
	}

	public boolean showInEditor() { 
		return showInEditor; 
	}

	public abstract World getWorld();

	public Project getProject() {
		final World world = getWorld();
		return world != null ? world.getProject() : null;
	}

	public Progress getProgress() {
		final Project project = getProject();
		return project != null ? project.getProgress() : null;
	}

	public <T> T getSystem(Class<T> clazz) {
		final World world = getWorld();
		return world != null ? world.getSystem(clazz) : null;
	}

	public abstract SimulationObject getSimulationObject();

	public abstract Transform getTransform();

	public <T> List<T> getComponents(Class<T> type) {
		final ArrayList<T> result = new ArrayList<>();
		SimulationObject simob = getSimulationObject();
		// Each component is tested by its runtime class, in the owning object's component order.
		// With no owning object the list is empty.
		if (simob != null) for (SimulationComponent comp : simob) 
				if (type.isAssignableFrom(comp.getClass()))
					result.add((T)comp);
		return result;
	}

	public <T> T getComponent(Class<T> type) {
		SimulationObject simob = getSimulationObject();
		if (simob != null) for (SimulationComponent comp : simob) 
				if (type.isAssignableFrom(comp.getClass()))
					return (T)comp;
		return null;
	}


}
