/*
 * A toggle button that, on each click, sends its selected state to every registered rotate
 * listener. It starts disabled, so other code must enable it before it can be clicked. Listeners
 * can be added but not removed.
 */
package no.zenriro.hvrc.create.util.viewer.picking;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Rotate Button allows the user to select whether the in-world objects should follow mouse movements or not
 **/
public class RotateButton extends JToggleButton
{
	public RotateButton()
	{
		addActionListener(new RotateActivationListener());
    	Icon rotateIcon = new ImageIcon(ClassLoader.getSystemResource(RotateButton.imageLocation));
	    setIcon(rotateIcon);
		setMargin(new Insets(0,0,0,0));
    	setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Rotate"));
	    setFocusable(false);
	    // Starts disabled, so clicks do nothing until setEnabled(true) is called.
	    setEnabled(false);
	}

	/**
	 * Null is ignored. A listener added twice is notified twice.
	 */
	public void addRotateListener(RotateListener rl){
		if (rl != null) {
			listeners.add(rl);
		}
	}
	
	private void notifyRotateListener(boolean mode){
		for (Iterator<RotateListener> i=listeners.iterator(); i.hasNext();) {
			RotateListener rl = i.next();
			rl.setRotateMode(mode);
		}
	}
	private Collection<RotateListener> listeners = new ArrayList<RotateListener>();
	
	private class RotateActivationListener implements ActionListener {
		public void actionPerformed(ActionEvent e)
		{
			// JToggleButton flips its selection before firing action listeners, so this passes the
			// state after the click.
			notifyRotateListener(button.isSelected());
		}
			
	}
	
	private JToggleButton button = this;
	private static final String imageLocation = "no/zenriro/hvrc/create/util/viewer/images/buttonrotate.gif";

	}
