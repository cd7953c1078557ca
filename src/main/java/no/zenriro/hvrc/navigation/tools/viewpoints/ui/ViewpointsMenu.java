package no.zenriro.hvrc.navigation.tools.viewpoints.ui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.tools.viewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManager;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerEvent;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerListener;

/**
 * The Menu used to switch between different viewpoints.
 */
public class ViewpointsMenu extends JMenu implements ViewpointsManagerListener {

  // The resource bundle
  private ResourceBundle bundle =
          ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");

  // The viewpoints manager
  private ViewpointsManager viewpointsManager;

  // The button group used to manage the state of the items in this menu.
  private ButtonGroup buttonGroup;

  /**
   * Constructs a new viewpoints menu.
   *
   * @param viewpointsManager The viewpoints manager used to manage viewpoints
   */
  public ViewpointsMenu(ViewpointsManager viewpointsManager) {
    super();

    this.viewpointsManager = viewpointsManager;
    viewpointsManager.addListener(this);

    setText(bundle.getString("Viewpoints"));

    // Create the ButtonGroup used to manage this menu.
    buttonGroup = new ButtonGroup();

    // Iterate through all the viewpoints and add an item for each viewpoint
    int myShortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // Accelerators are set only here, for type 1 viewpoints. Case 100 keeps those items, so the
    // shortcuts survive later rebuilds.
    for (Iterator i = viewpointsManager.getViewpoints().iterator(); i.hasNext();) {
      Viewpoint viewpoint = (Viewpoint)i.next();
      Action action = new ViewpointAction(viewpoint);

      // Setup an accelerator for the default viewpoints
      if (viewpoint.type == Viewpoint.PREDEFINED) {
        if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.TOP) {
          // The platform menu modifier plus 1 to 6 maps to TOP, BOTTOM, FRONT, BACK, LEFT and
          // RIGHT. Any other type 1 id gets no shortcut.
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1, myShortcut));
        } else if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.BOTTOM) {
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_2, myShortcut));
        } else if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.FRONT) {
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_3, myShortcut));
        } else if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.BACK) {
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_4, myShortcut));
        } else if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.LEFT) {
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_5, myShortcut));
        } else if (viewpoint.id == no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint.RIGHT) {
          action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_6, myShortcut));
        }
      }

      JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
      // The button group keeps at most one item selected, so selectViewpoint only has to select
      // the new one.
      buttonGroup.add(item);
      add(item);
    }
  }

  /**
   * Implement the ViewpointsManagerListener interface. Called by
   * the viewpoints manager to notify us of chagnes to the viewpoints.
   * If the event is a set viewpoints command (100), we replace the contents
   * of the menu with the new viewpoints. If the event is a
   * select viewpoint command (110) we ensure that the selected item in the
   * menu is updated to reflect this change.
   *
   * @param event Description of the change to the viewpoints manager
   */
  @Override
  public void setViewpointsManagerEvent(ViewpointsManagerEvent event) {
    // This case can occur both as a result of changes originated here and
    // from external changes.

    if(event != null) {
      switch (event.getCommand()) {
        case ViewpointsManagerEvent.VIEWPOINTS_CHANGED:
          // The viewpoints have been changed, rebuild the GUI.
          if(event.getSource() != null && event.getSource() instanceof ViewpointsManager) {
            // First, remove existing viewpoints. We only remove the user and
            // model viewpoints since the default viewpoints shouldn't change.

            for (Component comp : getMenuComponents()) {

              // getMenuComponents returns an array, so removing items here does not disturb the
              // loop. Each item leaves both the menu and the button group, so a removed item
              // cannot hold the group's selection.
              if (comp instanceof JRadioButtonMenuItem &&
                      ((JRadioButtonMenuItem)comp).getAction() instanceof ViewpointAction &&
                      ((ViewpointAction)((JRadioButtonMenuItem)comp).getAction()).viewpoint.type != Viewpoint.PREDEFINED) {
                remove(comp);
                buttonGroup.remove((JRadioButtonMenuItem)comp);
              }
            }

            // Iterate through all the viewpoints and add an item for each viewpoint
            for (Iterator i = viewpointsManager.getViewpoints().iterator(); i.hasNext();) {
              // New items are appended after the kept type 1 items, so the defaults stay first.
              // Type 1 items come only from the constructor.
              Viewpoint viewpoint = (Viewpoint)i.next();

              // Only add user defined viewpoints or viewpoints found in 3D models.
              // The default viewpoints are already added to the menu.
              if (viewpoint.type != Viewpoint.PREDEFINED) {
                Action action = new ViewpointAction(viewpoint);
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
                buttonGroup.add(item);
                add(item);
              }
            }
          }
          break;

        // Only the first user data element is read, and it is cast to Viewpoint.
        case ViewpointsManagerEvent.VIEWPOINT_SELECTED:
          // A new viewpoint has been selected, update GUI
          selectViewpoint((Viewpoint)event.getUserData()[0]);
          break;

        default:
          // NOOP
      }
    }
  }

  /**
   * Select the specified viewpoint in the GUI.
   *
   * @param viewpoint The viewpoint to select
   */
  private void selectViewpoint(Viewpoint viewpoint) {

    // A null viewpoint, or one without a menu item, leaves the current selection unchanged.
    if (viewpoint == null) {
      return;
    }

    // Iterate through the menu items and try to find the viewpoint.
    for (Component comp : getMenuComponents()) {

      // Found the viewpoint, select it.
      if (comp instanceof JRadioButtonMenuItem &&
              ((JRadioButtonMenuItem)comp).getAction() instanceof ViewpointAction &&
              ((ViewpointAction)((JRadioButtonMenuItem)comp).getAction()).viewpoint == viewpoint) {
        ((JRadioButtonMenuItem)comp).setSelected(true);
      }
    }
  }


  /**
   * The action used by the menu items
   */
  private class ViewpointAction extends AbstractAction {

    /**
     * This is compared by identity in selectViewpoint and read for its type during a rebuild.
     */
    Viewpoint viewpoint;

    public ViewpointAction(Viewpoint viewpoint) {
      this.viewpoint = viewpoint;
      // The label is copied from viewpoint.name when the item is created.
      putValue(Action.NAME, viewpoint.name);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      // Select this viewpoint
      viewpointsManager.selectViewpoint(viewpoint);
    }
  }

}
