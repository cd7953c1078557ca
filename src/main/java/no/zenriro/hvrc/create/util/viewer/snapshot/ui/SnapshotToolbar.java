package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Toolbar button that triggers a snapshot through a SnapshotAction.
 */

public class SnapshotToolbar extends JButton {

	SnapshotAction snapshotAction;


	/** Constructor for the SnapshotToolbar object */
	public SnapshotToolbar() {
		snapshotAction = new SnapshotAction();
		initButton();
	}


	/**
	 *  Constructor for the SnapshotToolbar object, based on existed SnapshotAction,
	 *
	 * @param  sa  The action to use
	 */
	public SnapshotToolbar(SnapshotAction sa) {
		snapshotAction = sa;
		// With a null action the button stays unconfigured, and the listener methods must not be
		// called until an action exists.
		if (sa != null) {
			initButton();
		}

	}


	private void initButton() {
		this.setAction(snapshotAction);
		// Must follow setAction, which copies the action's name into the button text. Clearing it
		// leaves only the icon.
		this.setText("");
		this.setMargin(new Insets(0, 0, 0, 0));
	}


	/**
	 * Adds a snapshot listener to the action.
	 *
	 * @param  sl  The listener to add
	 */
	public void addSnapshotListener(SnapshotListener sl) {
		snapshotAction.addSnapshotListener(sl);
	}


	/**
	 * Removes a snapshot listener from the action.
	 *
	 * @param  sl  The listener to remove
	 */
	public void removeSnapshotListener(SnapshotListener sl) {
		snapshotAction.removeSnapshotListener(sl);
	}


	/**
	 * Gets the snapshotAction attribute of the SnapshotToolbar object
	 *
	 * @return    The snapshotAction value
	 */
	public SnapshotAction getSnapshotAction() {
		return snapshotAction;
	}


}
