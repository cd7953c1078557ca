/*
 * A Swing action that asks for the view to be straightened. It fires from an attached button or
 * menu item, or from the Alt+Home accelerator. The constructor loads the icon through the context
 * class loader and the label from the tools resource bundle; that label is used for both the name
 * and the tooltip. Each firing calls straighten() on the registered listeners in the order they
 * were added.
 */
package no.zenriro.hvrc.navigation.tools.straighten.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.tools.straighten.StraightenListener;

public class StraightenAction extends AbstractAction {

  private static final String STRAIGHTEN_BUTTON =
    "no/zenriro/hvrc/navigation/tools/straighten/ui/images/ButtonStraighten.gif";
  
  /**
   * Raw Vector of StraightenListener; nothing stops a listener being added twice, and a listener
   * added twice is then called twice per firing.
   */
  private Vector straightenListeners;

  public StraightenAction() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    ImageIcon icon = new ImageIcon(classLoader.getResource(STRAIGHTEN_BUTTON));
    String buttonName =
      ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools").getString("Straighten");
    // Alt+Home triggers the action from any component that installs it with its accelerator.
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_MASK);
    
    putValue(Action.NAME, buttonName);
    putValue(Action.SMALL_ICON, icon);
    putValue(Action.SHORT_DESCRIPTION, buttonName);
    putValue(Action.ACCELERATOR_KEY, accelerator);
    
    straightenListeners = new Vector();
  }

  public void actionPerformed(ActionEvent e) {
    notifyStraightenListeners();
  }

  public void addStraightenListener(StraightenListener straightenListener) {
    straightenListeners.add(straightenListener);
  }

  public void removeStraightenListener(StraightenListener straightenListener) {
    straightenListeners.remove(straightenListener);
  }
  
  /**
   * Iterates by index over the size at each step, calling listeners synchronously on the firing
   * thread.
   */
  private void notifyStraightenListeners() {
    for (int i = 0; i < straightenListeners.size(); i++) {
      StraightenListener straightenListener =
	(StraightenListener)straightenListeners.elementAt(i);
      straightenListener.straighten();
    }
  }
}
