/*
 * Base panel holding a field template of id and label arrays plus a type code. Subclasses supply
 * building, clearing and type switching.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.util.Vector;

import javax.swing.JPanel;

import no.zenriro.hvrc.utils.text.UnitConverter;

public abstract class DescriptionPanel extends JPanel {
	protected int type = 1;
	protected boolean templateOK = false;
	protected String[]   idFields;
	protected String[] labelFields;

	public void setTemplate(Vector template) {
		if( template != null && !template.isEmpty() ) {
			// Set template:
			idFields    = (String[])template.elementAt(0);
			labelFields = (String[])template.elementAt(1);
			templateOK = true;
		}
		else {
			// The flag is cleared but the previous arrays are kept.
			System.err.println("CommentsPanel: readTemplate(): Received null template.");
			templateOK = false;
		}
	}
	
	public static String formatDimensionString(String dimensionString) {
		return UnitConverter.formatDimensionString(dimensionString);
	}
	
	protected abstract void initComponents();
	public abstract void clear();
	public abstract void setType(int type);
	
	/**
	 * @return Returns the templateOK.
	 */
	public boolean isOK() {
		return templateOK;
	}
}
