/*
 * A Swing combo box that lists the six viewpoints under labels read from a resource bundle. Each
 * action event maps the selected label back to a Viewpoint and passes it to the registered
 * listeners. viewpointChanged maps the other way and updates the selection. Because
 * setSelectedItem fires the combo box's action event, a selection made in code also reaches the
 * listeners.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.PredefinedViewpointListener;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;

public class ViewpointComboBox extends JComboBox {
	
	private String topText;
	private String frontText;
	private String leftText;
	private String rightText;
	private String backText;
	private String bottomText;
	private ArrayList<PredefinedViewpointListener> viewpointListeners;
	
	public ViewpointComboBox() {
		// Each key must be present in the bundle, or getString throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");
		topText = bundle.getString("Top");
		frontText = bundle.getString("Front");
		leftText = bundle.getString("Left");
		rightText = bundle.getString("Right");
		backText = bundle.getString("Back");
		bottomText = bundle.getString("Bottom");
		addItem(topText);
		addItem(frontText);
		addItem(leftText);
		addItem(rightText);
		addItem(backText);
		addItem(bottomText);
		viewpointListeners = new ArrayList<PredefinedViewpointListener>();
		// The action listener is added after the items, so the automatic selection of the first
		// item does not notify anyone.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}
	
	/**
	 * Duplicates are kept, so a listener that is added twice is notified twice.
	 */
	public void addPredefinedViewpointListener(PredefinedViewpointListener l) {
		viewpointListeners.add(l);
	}
	
	public void removePredefinedViewpointListener(PredefinedViewpointListener l) {
		viewpointListeners.remove(l);
	}
	
	private void  notifyListeners() {
		Viewpoint viewpoint = null;
		// The checks use ==, which works because the items are these same String objects. If
		// nothing matches, the listeners receive null.
		if(getSelectedItem() == topText)
			viewpoint = Viewpoint.TOP;
		else if(getSelectedItem() == frontText)
			viewpoint = Viewpoint.FRONT;
		else if(getSelectedItem() == leftText)
			viewpoint = Viewpoint.LEFT;
		else if(getSelectedItem() == rightText)
			viewpoint = Viewpoint.RIGHT;
		else if(getSelectedItem() == backText)
			viewpoint = Viewpoint.BACK;
		else if(getSelectedItem() == bottomText)
			viewpoint = Viewpoint.BOTTOM;
		for(PredefinedViewpointListener l : viewpointListeners) {
			l.viewpointChanged(viewpoint);
		}
	}
	
	/**
	 * viewpoint must not be null, because a switch on null throws NullPointerException.
	 */
	public void viewpointChanged(Viewpoint viewpoint) {
		switch(viewpoint) {
		case TOP :
			this.setSelectedItem(topText);
			break;
		case FRONT :
			this.setSelectedItem(frontText);
			break;
		case LEFT :
			this.setSelectedItem(leftText);
			break;
		case RIGHT :
			this.setSelectedItem(rightText);
			break;
		case BACK :
			this.setSelectedItem(backText);
			break;
		case BOTTOM :
			this.setSelectedItem(bottomText);
			break;
		}
	}
}
