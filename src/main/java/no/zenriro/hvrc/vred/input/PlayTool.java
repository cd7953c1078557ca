/*
 * Runs the world as a live simulation while enabled. Going from stopped to running snapshots the
 * world's objects and the value of every property that search(null, null) returns. Going from
 * running to stopped restores that snapshot. Key and mouse events are passed to the world's
 * EventSystem.
 */
package no.zenriro.hvrc.vred.input;

import com.google.common.collect.Sets;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenu;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventSystem;

public class PlayTool implements Tool {
	private Editor editor;
	private WorldState worldState;
	
	public PlayTool(Editor editor) {
		this.editor = editor;
	}

	@Override
	public void setEnabled(boolean newValue) {
		// Snapshot only on the stopped-to-running transition, so enabling again while running
		// keeps the first snapshot.
		boolean currentValue = editor.getWorld().running.get();
		if (newValue && !currentValue) {
			worldState = new WorldState(editor.getWorld());
		}
		editor.getWorld().running.set(newValue);

		// Restore runs after running is set false, and only when the world was running and a
		// snapshot exists.
		if (!newValue && currentValue && worldState != null) {
			worldState.restore();
			worldState = null;
		}
	}

	@Override
	public void viewChanged() {
	}

	@Override
	public boolean handleEvent(EventObject event) {
		if (event instanceof KeyEvent
				|| event instanceof MouseEvent) {
			editor.getWorld().getSystem(EventSystem.class).doEvent(event);
		}
		// Reports every event as handled, including ones that are neither key nor mouse events.
		return true;
	}

	@Override
	public void update(float deltaSec, InputState inputState) {
	}

	@Override
	public void selectionChanged(Selection sel) {
	}

	@Override
	public void selectionContentChanged() {
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}

	@Override
	public String toString() {
		return VREditorI18N.get("PLAY");
	}

	/**
	 * Snapshot of the world's object set and property values, used to undo everything done while
	 * playing.
	 */
	static class WorldState {
		World world;
		Set<SimulationObject> originalSimulationObjectSet;
		Map<Property, Object> propertyValues = new HashMap<>();

		@SuppressWarnings({"unchecked", "rawtypes"})
		WorldState(World world) {
			this.originalSimulationObjectSet = new HashSet<>(world.getAllSimulationObjects());
			this.world = world;
			for (Property property : world.search(null, null).properties()) {
				propertyValues.put(property, property.get());
			}
		}

		void restore() {
			Set<SimulationObject> newSet = new HashSet<>(world.getAllSimulationObjects());
			// Objects created during play are removed and objects deleted during play are
			// re-added. newSet is a copy, so the difference views do not change while the world is
			// modified.
			world.removeSimulationObjects(Sets.difference(newSet, originalSimulationObjectSet));
			world.addSimulationObjects(new ArrayList(Sets.difference(originalSimulationObjectSet, newSet)));

			// Every recorded property is set back to its value at snapshot time, whether or not it
			// changed.
			for (Map.Entry<Property, Object> entry : propertyValues.entrySet()) {
				@SuppressWarnings({"rawtypes", "unchecked"})
				Property p = entry.getKey();
				Object v = entry.getValue();
				p.set(v);
			}
		}
	}
}
