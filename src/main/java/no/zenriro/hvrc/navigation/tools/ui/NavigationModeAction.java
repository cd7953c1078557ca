/*
 * A Swing action for one fixed navigation mode. The constructor picks a localized label and an
 * icon for the pick, fly, walk or examine mode. Each firing passes that mode to setNavigationMode
 * on every registered listener, in the order they were added. NavigationModeActionFactory keeps
 * one such action per viewer and mode, so all widgets for a mode share its listeners.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.tools.NavigationMode;

public class NavigationModeAction extends AbstractAction {

  private static final String PICK_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonPick.gif";

  private static final String WALK_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonWalk.gif";

  private static final String FLY_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonFly.gif";
    
  private static final String EXAMINE_BUTTON =
    "no/zenriro/hvrc/navigation/tools/ui/images/ButtonExamine.gif";
    
  /**
   * Fixed at construction; getNavigationMode lets widgets compare reported modes against it.
   */
  private NavigationMode navigationMode;
  private ArrayList<NavigationModeListener> navigationModeListeners;

  public NavigationModeAction(NavigationMode navigationMode) {
    this.navigationMode = navigationMode;
    navigationModeListeners = new ArrayList<NavigationModeListener>();

    // Defaults are kept for modes outside the four cases: an empty name and no image key.
    String name = "";
    String buttonNameKey = null;

    // Each case looks the bundle up again and selects both the label key and the icon path for
    // that mode.
    switch (navigationMode) {
    case NO_NAVIGATION:
      name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools")
	.getString("Pick");
      buttonNameKey = PICK_BUTTON;
      break;
    case FLY_NAVIGATION:
      name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools")
	.getString("Fly");
      buttonNameKey = FLY_BUTTON;
      break;
    case WALK_NAVIGATION:
      name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools")
	.getString("Walk");
      buttonNameKey = WALK_BUTTON;
      break;
    case EXAMINE_NAVIGATION:
      name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools")
	.getString("Examine");
      buttonNameKey = EXAMINE_BUTTON;
      break;
    default:
      break;
    } // end switch
    
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // The icon path is resolved through the context class loader, like the other tool images.
    ImageIcon icon = new ImageIcon(classLoader.getResource(buttonNameKey));

    putValue(Action.NAME, name);
    putValue(Action.SMALL_ICON, icon);
    // The label doubles as the tooltip.
    putValue(Action.SHORT_DESCRIPTION, name);
  }

  /**
   * Listeners are called synchronously in the order they were added; with none registered, firing
   * does nothing.
   */
  public void actionPerformed(ActionEvent e) {
     for (NavigationModeListener navlistener : navigationModeListeners) {
	navlistener.setNavigationMode(navigationMode);
     }
  }

  /**
   * Duplicates are not filtered, so a listener added twice is notified twice.
   */
  public void addNavigationModeListener(NavigationModeListener navigationModeListener) {
    navigationModeListeners.add(navigationModeListener);
  }

  public void removeNavigationModeListener(NavigationModeListener navigationModeListener) {
    navigationModeListeners.remove(navigationModeListener);
  }

  public NavigationMode getNavigationMode() {
    return navigationMode;
  }
}
