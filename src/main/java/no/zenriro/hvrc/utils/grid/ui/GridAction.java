/*
 * Exposes grid visibility as a toggle action whose selected state is the only source of truth. A
 * property listener copies each change of that state to the attached grid. Bound toggle components
 * flip the state themselves, so actionPerformed does nothing. setGrid lets the grid be attached
 * later and syncs it at once.
 */
package no.zenriro.hvrc.utils.grid.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.utils.grid.Grid;

public class GridAction extends AbstractAction {

	private static final String GRID_ICON = "no/zenriro/hvrc/utils/grid/ui/images/ButtonGrid.gif";
	private static final String GRID_SMALL_ICON = "no/zenriro/hvrc/utils/grid/ui/images/grid16x16.gif";

	/**
	 * May be null; the listener and setGrid then leave visibility alone.
	 */
	private Grid grid;
	
	public GridAction() {
	    
		this(null);
	}
	
	public GridAction(Grid grid) {
		
		this.grid = grid;
		
	    // Get text from the resource file
	    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/utils/utils");
	    String label = bundle.getString("Show_Grid");
	    
	    ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(GRID_ICON));
	    ImageIcon smallIcon = new ImageIcon(getClass().getClassLoader().getResource(GRID_SMALL_ICON));
	    
	    putValue(Action.NAME, label);
	    putValue(Action.LARGE_ICON_KEY, icon);
	    putValue(Action.SMALL_ICON, smallIcon);
	    putValue(Action.SHORT_DESCRIPTION, label);
	    // Set before the listener is registered, so this initial value triggers no grid update.
	    putValue(Action.SELECTED_KEY, Boolean.FALSE);   
	    
	    addPropertyChangeListener(new PropertyChangeListener() {

	    	public void propertyChange(PropertyChangeEvent e) {
	    		
	    		if (GridAction.this.grid != null) {
		    		if (Action.SELECTED_KEY.equals(e.getPropertyName())) {
			    		
			    		Boolean selected = (Boolean) getValue(Action.SELECTED_KEY);
			    		GridAction.this.grid.setVisible(selected.booleanValue());
		    		}
	    		}
	    	}
	    	
	    });
	}
	
	/**
	 * Bound toggle components update SELECTED_KEY before calling this, and the listener reacts to
	 * that change.
	 */
	public void  actionPerformed(ActionEvent e) {
		
	    // Visibility is handled by the selected-state property listener
	}

	/**
	 * Brings a newly attached grid in line with the current selected state straight away.
	 */
	public void setGrid(Grid grid) {
		
		this.grid = grid;
		
		if (this.grid != null) {
    		Boolean selected = (Boolean) getValue(Action.SELECTED_KEY);
    		grid.setVisible(selected.booleanValue());
		}
	}

}
