/*
 * Shows one editor row per property of a single wall, stacked in one column that stretches with
 * the panel width. Committed edits go through configureHole before the value is set, while adjust
 * requests are ignored.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;

class WallPropertyPanel extends JPanel {
	
	public WallPropertyPanel(final WallGroup.Wall wall) {
		
		PropertyEditorListener listener = new PropertyEditorListener() {
			@Override
			public void requestPropertyAdjust(Property property, Object oldValue, Object proposedValue) {
			}
			@Override
			public void requestPropertyChange(Property property, Object oldValue, Object newValue) {
				// Applies the default hole size for the chosen hole type before setting the value
				wall.configureHole(newValue);
				property.set(newValue);
				
			}
		};
		
		setLayout(new MigLayout("", "[grow]", ""));
		// Iterating the wall gives its registered properties, and each editor takes its own row.
		for (Property<?> p : wall) {
			add(p.createEditor(listener).getEditorUI(), "growx, wrap");
		}
		
	}
	
	
}
