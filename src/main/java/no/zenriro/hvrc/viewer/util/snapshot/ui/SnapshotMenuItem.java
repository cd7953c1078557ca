/*
 * Menu item bound to a SnapshotAction, created here or passed in, showing the action's text
 * without its icon. Listener add and remove calls are forwarded to that action.
 */
package no.zenriro.hvrc.viewer.util.snapshot.ui;

import javax.swing.JMenuItem;

import no.zenriro.hvrc.viewer.util.snapshot.SnapshotListener;

public class SnapshotMenuItem extends JMenuItem {

	SnapshotAction snapshotAction;

	 public SnapshotMenuItem()  {
		snapshotAction = new SnapshotAction();
		this.setAction(snapshotAction);
		// Removes the icon copied from the action so the menu shows text only.
		this.setIcon(null);
	 }


	 public SnapshotMenuItem(SnapshotAction snapshotAction) {
		this.snapshotAction = snapshotAction;
		if (snapshotAction != null) {
			this.setAction(snapshotAction);
			this.setIcon(null);
		}
	 }


	  public void addSnapshotListener(SnapshotListener snapshotListener) {
		snapshotAction.addSnapshotListener(snapshotListener);
	  }


	  public void removeSnapshotListener(SnapshotListener snapshotListener) {
		snapshotAction.removeSnapshotListener(snapshotListener);
	  }


	  public SnapshotAction getSnapshotAction() {
		return snapshotAction;
	  }

}
