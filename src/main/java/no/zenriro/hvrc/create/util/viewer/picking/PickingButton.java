/*
 * A toggle button whose action flips a private flag on each click and passes the new value to
 * every registered picking listener. The flag starts false and is kept apart from the button's own
 * selected state.
 */
package no.zenriro.hvrc.create.util.viewer.picking;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Picking Button allows the user to toggle whether picking is enabled.
 **/
public class PickingButton extends JToggleButton
{
	public PickingButton()
	{
		setMargin(new Insets(0,0,0,0));
		pickingButtonAction = new PickingButtonAction();
		
		setAction(pickingButtonAction);
		
		// Text for the tooltip is read from the resource bundle under the key "Pick".
		setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Pick"));
		setFocusable(false);
	}

	public AbstractAction getPickingButtonAction()
	{
		return pickingButtonAction;
	}

	/**
	 * Null is ignored. Duplicates are kept, so a listener added twice is told twice.
	 */
	public void addPickingListener(PickingListener pl){
		if(pl != null) {
			listeners.add(pl);
		}
	}
	
	/**
	 * Removes only one occurrence of a listener that was added more than once.
	 */
	public void removePickingListener(PickingListener pl){
		if(pl != null) {
			listeners.remove(pl);
		}
	}
	
	/**
	 * Listeners are called in the order they were added. The method is public, so other code can
	 * broadcast a state without a click.
	 */
	public void notifyPickingListeners(boolean selected){
		for (Iterator<PickingListener> i=listeners.iterator(); i.hasNext();) {
			PickingListener pl =  i.next();
			pl.pickingEnabled(selected);
		}
	}
	
	
	private Collection<PickingListener> listeners = new ArrayList<PickingListener>();
	
	private class PickingButtonAction extends AbstractAction
	{
		/**
		 * Hides AbstractAction's protected enabled field, so flipping it never disables the action
		 * itself.
		 */
		private boolean enabled = false;
		PickingButtonAction()
		{
			super();
			ImageIcon image = new ImageIcon(ClassLoader.getSystemResource(PickingButton.imageLocation));
			putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Pick"));
			putValue(SMALL_ICON, image);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Each click flips the flag: false becomes true, true becomes false.
			enabled = (enabled == true) ? false : true;
			
			notifyPickingListeners(enabled);
		}
	}
	
	private PickingButtonAction pickingButtonAction;
	private static final String imageLocation = "no/zenriro/hvrc/create/util/viewer/images/ButtonPick.gif";

}
