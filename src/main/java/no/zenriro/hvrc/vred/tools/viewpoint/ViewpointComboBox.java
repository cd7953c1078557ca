/*
 * Drop-down that lists named viewpoint components from the scene behind a fixed Goto prompt entry.
 * Picking an entry starts a transition to that component's viewpoint, and the box then snaps back
 * to the prompt so the same entry can be picked again.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.navigation.ViewpointComponent;

public class ViewpointComboBox {
	private static final Item SELECT_ITEM = new Item(VREditorI18N.get("Goto"), null);
	public final JComboBox<Item> cmb = new JComboBox<>();

	public ViewpointComboBox(ViewpointTool tool) {
		cmb.setMinimumSize(new Dimension(100, 1));
		cmb.setPreferredSize(new Dimension(100, cmb.getPreferredSize().height));
		cmb.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
		cmb.addActionListener(e -> {
			Item selected = (Item) cmb.getSelectedItem();
			// Compared by identity: the prompt has no viewpoint and must never be acted on, and
			// resetting the selection below fires this listener again, which this check stops.
			if (selected != SELECT_ITEM) {
				tool.transitionToViewpoint(selected.viewpoint.createViewpoint());
				cmb.setSelectedItem(SELECT_ITEM);
			}
		});
		set(new ArrayList<>());
	}

	public void set(List<ViewpointComponent> viewpoints) {
		Vector<Item> items = new Vector<>();
		items.add(SELECT_ITEM);
		for (ViewpointComponent viewpoint : viewpoints) {
			items.add(new Item(viewpoint.name.get(), viewpoint));
		}
		// A fresh model replaces the whole list, with the prompt always first.
		cmb.setModel(new DefaultComboBoxModel<>(items));
	}

	static class Item {
		private final String displayName;
		private final ViewpointComponent viewpoint;
		Item(String displayName, ViewpointComponent viewpoint) {
			this.displayName = displayName;
			this.viewpoint = viewpoint;
		}
		@Override
		public String toString() {
			return displayName;
		}
	}
}
