package no.zenriro.hvrc.viewer.util.snapshot.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.snapshot.SnapshotListener;

/**
  * SnapshotAction is an action that represents the take snapshot function.  The SnapshotAction may be used as a menu item or button.
 */

public class SnapshotAction extends AbstractAction {

  private static final String SNAPSHOT_BUTTON  = "no/zenriro/hvrc/viewer/util/snapshot/ui/images/ButtonSnapshot.gif";
  private Vector snapshotListeners;


  public SnapshotAction() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    ImageIcon buttonImage = new ImageIcon(cl.getResource(SNAPSHOT_BUTTON));
    String text = ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Snapshot");
    // The accelerator is S with the platform menu shortcut modifier plus Alt.
    KeyStroke key =   KeyStroke.getKeyStroke(KeyEvent.VK_S,
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                               java.awt.Event.ALT_MASK);

    putValue(Action.NAME, text);
    putValue(Action.SMALL_ICON, buttonImage);
    // The tooltip reuses the menu text.
    putValue(Action.SHORT_DESCRIPTION, text);
    putValue(Action.ACCELERATOR_KEY, key);
	snapshotListeners = new Vector();
  }


  public void actionPerformed(ActionEvent event) {
    notifySnapshotListeners();
  }

  /**
   * Adds a snapshot listener.
   * @param snapshotListener  The snapshot listener to be added
   */
  public void addSnapshotListener(SnapshotListener snapshotListener) {
	    // Duplicates are kept, and each copy is called.
	    snapshotListeners.add(snapshotListener);
  }


  /**
   * Removes a snapshot listener.
   * @param snapshotListener  The snapshot listener to be removed
   */
  public void removeSnapshotListener(SnapshotListener snapshotListener) {
	    snapshotListeners.remove(snapshotListener);
  }


  /**
   * Tells the listeners that this action has been performed.
   */
  private void notifySnapshotListeners() {
    // Size is re-read on each pass, so a listener added during notification is called in the same
    // round. Removing one during notification can skip the next.
    for (int i = 0; i < snapshotListeners.size(); i++) {
      ((SnapshotListener)snapshotListeners.elementAt(i)).createSnapshot();
    }
  }


}
