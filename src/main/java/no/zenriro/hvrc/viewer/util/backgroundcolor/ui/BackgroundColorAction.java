package no.zenriro.hvrc.viewer.util.backgroundcolor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.viewer.util.UtilI18N;
import no.zenriro.hvrc.viewer.util.backgroundcolor.BackgroundColorListener;

/**
 * Holds the background color and passes it on to every registered listener, in the order they
 * were added. The action lets the user pick a new color.
 */
public class BackgroundColorAction extends AbstractAction implements BackgroundColorListener {
	private final static String BACKGROUND_COLOR_BUTTON = "no/zenriro/hvrc/viewer/util/backgroundcolor/ui/images/ButtonBackgroundColor.png";
	private Color backgroundColor;
	private ArrayList<BackgroundColorListener> backgroundColorListeners;

	/**
	 * @param backgroundColor the color offered first; listeners are not told of it
	 */
	public BackgroundColorAction(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		ImageIcon imageIcon = new ImageIcon(classLoader.getResource(BACKGROUND_COLOR_BUTTON));

		// The trailing "..." marks that the action opens a dialog first.
		String name = UtilI18N.get("Set_Background_Color") + "...";
		putValue(Action.NAME, name);
		putValue(Action.SMALL_ICON, imageIcon);
		putValue(Action.SHORT_DESCRIPTION, name);
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK));

		backgroundColorListeners = new ArrayList<BackgroundColorListener>();
	}

	/**
	 * The event source must be a Component; it is the parent of the color dialog. If the dialog
	 * is cancelled, nothing changes.
	 */
	public void actionPerformed(ActionEvent e) {
		Color color = JColorChooser.showDialog((Component) e.getSource(),
				UtilI18N.get("Select_Background_Color"), backgroundColor);
		if (color != null)
			setBackgroundColor(color);
	}

	/**
	 * Stores the color and passes it on at once, even when it is unchanged.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		for (BackgroundColorListener backgroundColorListener : backgroundColorListeners) {
			backgroundColorListener.setBackgroundColor(backgroundColor);
		}
	}

	public void addBackgroundColorListener(BackgroundColorListener backgroundColorListener) {
		backgroundColorListeners.add(backgroundColorListener);
	}
}
