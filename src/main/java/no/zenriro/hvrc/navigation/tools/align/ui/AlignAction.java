/*
 * Builds a Swing action for one of two align modes, loading its icon through the context class
 * loader and its label from a resource bundle. Each activation calls every registered
 * AlignListener with the method matching that mode. The mode is fixed at construction, and
 * listeners are kept in a Vector in the order they were added.
 */
package no.zenriro.hvrc.navigation.tools.align.ui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.tools.align.AlignListener;

/**
 * AlignAction class - encapsulates the icons and actions for align
 * with camera and align with avatar.
 */
public class AlignAction extends AbstractAction {

	public enum AlignMode {
		CAMERA,
		AVATAR;
	}

	private static final String CAMERA_BUTTON = "no/zenriro/hvrc/navigation/tools/align/ui/images/ButtonAlignWithCamera24.gif";

	private static final String AVATAR_BUTTON = "no/zenriro/hvrc/navigation/tools/align/ui/images/ButtonAlignWithAvatar24.gif";

	/**
	 * list of all align-listeners
	 */
	private Vector alignListeners;

	private AlignMode alignMode;

	public AlignAction(AlignMode alignMode) {
		super();

		this.alignMode = alignMode;

		ImageIcon icon = null;
		String label = null;

		// A missing image makes getResource return null, so ImageIcon throws NullPointerException
		// before the label is read and both stay null below.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {

			// Any mode other than AVATAR, including null, gets the camera icon and label.
			if (alignMode == AlignMode.AVATAR) {
				icon = new ImageIcon(cl.getResource(AVATAR_BUTTON));
				
				label = java.util.ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools").getString("Align_With_Avatar");
			} else {
				icon = new ImageIcon(cl.getResource(CAMERA_BUTTON));
				label = java.util.ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools").getString("Align_With_Camera");
			}
			
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		// The same label serves as the display name and the tooltip.
		this.putValue(Action.NAME, label);
		this.putValue(Action.SMALL_ICON, icon);
		this.putValue(Action.SHORT_DESCRIPTION, label);

		alignListeners = new Vector();
	}

	public AlignMode getAlignMode() {
		return alignMode;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ev) {
		notifyAlignListeners();

	}

	public void addAlignListener(AlignListener listener) {
		alignListeners.add(listener);
	}

	public void removeAlignListener(AlignListener listener) {
		// Removes every entry identical to the listener; i is stepped back so the element shifted
		// into slot i is checked too.
		for (int i = 0; i < alignListeners.size(); i++) {
			if ((AlignListener) alignListeners.elementAt(i) == listener) {
				alignListeners.removeElementAt(i);
				i--;
			}
		}
	}

	private void notifyAlignListeners() {
		for (int i = 0; i < alignListeners.size(); i++) {
			// Listeners are called in the order they were added, all with the same mode-specific
			// method.
			if ( alignMode == AlignMode.AVATAR) {
				((AlignListener) alignListeners.elementAt(i)).alignWithAvatar();
			} else {
				((AlignListener) alignListeners.elementAt(i)).alignWithCamera();
			}
		}
	}

}
