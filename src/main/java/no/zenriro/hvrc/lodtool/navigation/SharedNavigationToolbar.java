package no.zenriro.hvrc.lodtool.navigation;

import java.awt.event.ActionEvent;
import java.util.Vector;

import no.zenriro.hvrc.navigation.NavigationStateListener;
import no.zenriro.hvrc.navigation.NavigationToolbar;

/**
 *
 * This toolbar is a slightly changed NavigationToolbar. Every NavigationStateListener
 * given to setNavigationStateListener(...) is remembered, and actionPerformed
 * sets each of them active in turn before handling the action.
 */
public class SharedNavigationToolbar extends NavigationToolbar {

	/**
	 * Every listener ever passed to setNavigationStateListener, in the order added; a listener
	 * added twice appears twice and gets each action twice.
	 */
	protected Vector navStateListeners;

	public SharedNavigationToolbar() {
		this(true);
	}

	public SharedNavigationToolbar(boolean viewNavToolbar) {
		super(viewNavToolbar);
		navStateListeners = new Vector();
	}

	/**
	* Adds a listener to the state of the navigation. Used for updating GUI etc.
	* when the navigation state is changed.
	* @param nsl Navigation state listener
	*/
	public void setNavigationStateListener( NavigationStateListener nsl ){
		// Makes the newest listener the active one right away, as in the superclass.
		super.setNavigationStateListener( nsl );
		navStateListeners.add( nsl );
	}

	/**
	 * Sets each added NavigationStateListener active in turn
	 * and performs the superclass actionPerformed for it
	 * @param ae the ActionEvent triggering the action
	 */
	public void actionPerformed( ActionEvent ae ) {
	      // With no listeners added, the superclass never sees the action. After the loop the last
	      // listener added stays active.
	      for (int i = 0; i < navStateListeners.size(); i++) {
			super.setNavigationStateListener( (NavigationStateListener) navStateListeners.elementAt(i) );
			super.actionPerformed( ae );
	      }
     }
}
