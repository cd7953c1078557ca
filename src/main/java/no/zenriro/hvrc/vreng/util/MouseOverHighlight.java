/*
 * Each frame while the world runs, highlights the object under the mouse if it has a
 * HasSwingAction component. Highlights are created lazily, one per object, added to that object as
 * components hidden from the editor, and kept in a map. Only the most recently picked one stays
 * enabled; it is switched off when the pick changes, the mouse leaves or the system is disabled.
 */
package no.zenriro.hvrc.vreng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.event.HasSwingAction;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Highlight;

public class MouseOverHighlight extends SimulationSystem {

	public final Property<Boolean> enabled        = addObjectProperty("Enabled", true);
	/**
	 * Read only when a highlight is first created, so changing it later does not recolour
	 * highlights that already exist.
	 */
	public final Property<Color>   highlightColor = addObjectProperty("HeighlightColor", Color.DARK_GRAY);
	
	/**
	 * Entries are never removed, so each object keeps its highlight component after it has been
	 * hovered once.
	 */
	private Map<SimulationObject, Highlight> objToHighlight = new HashMap<>();  // cache, make sure highlight item exist for each object
	private Highlight activeHightlight = null;                                  // current active highlight
	
	
	@Override
	public void update(float tpf) {
		if (!getWorld().running.get())
			return;
		
		InputState input = getWorld().getApplication().get(InputState.class);
		if (input == null)
			return;
		
		Highlight newHighlight = enabled.get() ? getHighlightAt(input) : null;
		
		// disable old (unless it is also the new one), enable new
		if (activeHightlight != null && activeHightlight != newHighlight)
			activeHightlight.enabled.set(false);
		activeHightlight = newHighlight;
		if (activeHightlight != null)
			activeHightlight.enabled.set(true);
	}
	
	
	private Highlight getHighlightAt(InputState input) {
		if (!input.isMouseInside)
			return null;
		
		Pick pick = getWorld().getApplication().getTrainingViewer().pick(input.mouseX, input.mouseY);
		SimulationObject simObj = pick.getSimulationObject();
		
		// Objects without a HasSwingAction component never get a highlight.
		if (!pick.foundIntersection() || simObj == null || simObj.getComponent(HasSwingAction.class) == null)
			return null;
		
		Highlight highlight = objToHighlight.get(simObj);
		if (highlight == null) {
			highlight = PropertyOwnerFactory.create(Highlight.class);
			highlight.outTargets.clear();
			highlight.setShowInEditor(false);
			// Created disabled; update enables it in the same frame once it becomes the active
			// highlight.
			highlight.enabled.set(false);
			highlight.color.set(highlightColor.get());
			
			objToHighlight.put(simObj, highlight);
			simObj.addComponent(highlight);
		}
		return highlight;
	}
}
