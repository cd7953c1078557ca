/*
 * Shows one editor per property of a PropertyOwner, each stacked in a single column that stretches
 * to fill the panel's width. The static factory returns an action that builds a dialog holding
 * such a panel on first use and reopens that same dialog afterwards.
 */
package no.zenriro.hvrc.vred.tools.grid;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vred.editor.Editor;

public class GridPanel extends JPanel {
	
	private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vred/tools/grid/grid");

	public static Action createShowGridPanelInDialogAction(final Editor editor, final GridConfig config) {
		return new AbstractAction(bundle.get("Grid...")) {
			// The dialog is created on the first action and reused, so later invocations show the
			// same panel.
			JDialog dialog;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dialog == null) {
					GridPanel panel = new GridPanel(editor, config);
					dialog = new JDialog(editor.getFrame(), bundle.get("Grid_Settings"));
					dialog.add(panel);
					dialog.pack();
					// Packing sets the height from the editors, then the width is fixed at 300
					// pixels.
					dialog.setSize(300, dialog.getHeight());
					dialog.setLocationRelativeTo(editor.getFrame());
				}
				
				dialog.setVisible(true);
			}
		};
	}
	
	
	public GridPanel(Editor editor, PropertyOwner owner) {
		setLayout(new MigLayout("", "[grow]", ""));
		
		for (Iterator i = owner.iterator(); i.hasNext();) {
			Property property = (Property)i.next();
			// growx lets each editor fill the column, and wrap puts the next one on a new row.
			add(property.createEditor(editor).getEditorUI(), "growx, wrap");
		}
	}
	
}
