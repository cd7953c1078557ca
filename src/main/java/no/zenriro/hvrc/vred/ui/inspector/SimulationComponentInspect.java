/*
 * Shows an editor for each showInEditor property of one component in a vertical list. When the
 * component belongs to a world, a structure listener rebuilds the list on any propertyListChanged
 * event from that world, whichever component sc names. destroy unregisters that listener. A
 * component without a world gets a list built once that is never refreshed.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.core.World;

public class SimulationComponentInspect implements Inspectable {
	private World world;
	private VerticalListPanel verticalList = new VerticalListPanel();
	private Header header;
	/**
	 * Kept in a field so the listener stays reachable for the weak registration and can be removed
	 * in destroy.
	 */
	private StructureListener listener;
	
	public SimulationComponentInspect(final PropertyEditorListener editor,
			final SimulationComponent component) {
		String name = component.getClass().getSimpleName();
		this.header = new Header(name, component.getClass());
		// Built before the world is read, so the list is filled even when there is no world.
		popuplateVerticalList(editor, component);
		
		world = component.getWorld();
		if (world != null) {
			listener = new StructureAdapter() {
				@Override
				public void propertyListChanged(SimulationComponent sc) {
					popuplateVerticalList(editor, component);
				}			
			};
			world.addWeakStructureListener(listener);
		}
	}
	
	private void popuplateVerticalList(PropertyEditorListener editor,
			SimulationComponent component) {
		// Cleared first, so each rebuild replaces the editors instead of appending to them.
		verticalList.removeAll();
		for (Property<?> property : component) {
			if (property.showInEditor) {
				PropertyEditor pe = property.createEditor(editor);
				if (pe != null) {
					verticalList.add(pe.getEditorUI());
				}
			}
		}
		// Force a new layout so that the added editors are painted
		verticalList.validate();
		verticalList.invalidate();
		verticalList.revalidate();
	}

	@Override
	public JComponent getContent() {
		return verticalList;
	}

	@Override
	public JComponent getHeader() {
		return header;
	}

	@Override
	public void destroy() {
		// Nothing was registered when the world was null, so nothing needs removing then.
		if (world != null) {
			world.removeStructureListener(listener);
		}
	}
}
