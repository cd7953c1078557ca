package no.zenriro.hvrc.create.util.viewer.snapshot.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 *  The SnapshotAction class forwards snapshot requests from user interface components (such as SnapshotToolbar) to the registered SnapshotListeners.
 */
public class SnapshotAction extends AbstractAction {
	private static final String SNAPSHOT_BUTTON = "no/zenriro/hvrc/create/util/viewer/snapshot/ui/images/ButtonSnapshot.gif";

	/**  SnapshotListeners Vector */
	Vector snapshotListeners;


	/**  Constructor for the SnapshotAction object. */
	public SnapshotAction() {
		// The icon is looked up through the system class loader, so the image must be on the
		// application class path.
		ImageIcon snapshotIcon = new ImageIcon(ClassLoader.getSystemResource(SNAPSHOT_BUTTON));

		String name = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Snapshot");
		// Ctrl+Alt+S on most platforms. The platform menu key replaces Ctrl where it differs.
		KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_MASK);

		this.putValue(Action.NAME, name);
		this.putValue(Action.SMALL_ICON, snapshotIcon);
		this.putValue(Action.SHORT_DESCRIPTION, name);
		this.putValue(Action.ACCELERATOR_KEY, accelerator);

		// Listeners are kept in registration order. A listener added twice is notified twice, and
		// remove takes out only its first occurrence.
		snapshotListeners = new Vector();
	}



	/**
	 *  Notifies all registered listeners to create a snapshot.
	 *
	 *@param  e  The action event
	 */
	public void actionPerformed(ActionEvent e) {
		notifySnapshotListeners();
	}


	/**
	 *  Adds a snapshot listener.
	 *
	 *@param  sl  The listener to add
	 */
	public void addSnapshotListener(SnapshotListener sl) {
		snapshotListeners.add(sl);
	}


	/**
	 *  Removes a snapshot listener.
	 *
	 *@param  sl  The listener to remove
	 */
	public void removeSnapshotListener(SnapshotListener sl) {
		snapshotListeners.remove(sl);
	}


	/**  Asks every registered listener to create a snapshot. */
	private void notifySnapshotListeners() {
		// Each listener runs in turn on the calling thread, normally the event thread.
		for (int i = 0; i < snapshotListeners.size(); i++) {
			((SnapshotListener) snapshotListeners.elementAt(i)).createSnapshot();
		}
	}

}
