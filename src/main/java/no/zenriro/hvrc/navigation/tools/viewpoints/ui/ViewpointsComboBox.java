package no.zenriro.hvrc.navigation.tools.viewpoints.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComboBox;

import no.zenriro.hvrc.navigation.tools.viewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManager;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerEvent;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerListener;

/**
 * The ComboBox used to switch between different viewpoints.
 */
public class ViewpointsComboBox extends JComboBox implements ViewpointsManagerListener {

  // The viewpoints manager
  private ViewpointsManager viewpointsManager;

  // The SelectionHandler, stored so that it can be removed when items
  // are added/removed from this combo box.
  private SelectionHandler selectionHandler;

  /**
   * Create a new ViewpointsComboBox.
   *
   * @param viewpointsManager The viewpoints manager to monitor
   */
  public ViewpointsComboBox(ViewpointsManager viewpointsManager) {
    super();

    this.viewpointsManager = viewpointsManager;

    // Add viewpoints
    for (Iterator i = viewpointsManager.getViewpoints().iterator(); i.hasNext();) {
      // Items are added before the action listener is attached. Otherwise the first addItem, which
      // also selects that item, would already call selectViewpoint.
      Viewpoint viewpoint = (Viewpoint)i.next();
      addItem(viewpoint);
    }

    // Show the manager's current selection, if any
    if (viewpointsManager.getSelectedViewpoint() != null) {
      setSelectedItem(viewpointsManager.getSelectedViewpoint());
    }

    // Add an action listener
    selectionHandler = new SelectionHandler();
    addActionListener(selectionHandler);

    // We'll also be interested in changes to the viewpoints manager state
    viewpointsManager.addListener(this);

    // If we have any items, always select the first one (but only
    // if the viewpoints manager doesn't already have some other
    // viewpoint selected)
    if (getSelectedItem() != null &&
            viewpointsManager.getSelectedViewpoint() == null) {
      viewpointsManager.selectViewpoint((Viewpoint)getSelectedItem());
    }
  }

  /**
   * Implement the ViewpointsManagerListener interface. Called by
   * the viewpoints manager to notify us of chagnes to the viewpoints.
   * If the event is a set viewpoints command (100), we replace the contents
   * of the combo box with the new viewpoints. If the event is a
   * select viewpoint command (110) we ensure that the selected item in the
   * combo box is updated to reflect this change.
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
            // Remove the action listener, we don't want to get events from here.
            removeActionListener(selectionHandler);

            // The list is read from the event's source, which may be a different manager from the
            // one given to the constructor.
            ViewpointsManager viewpointsManager = (ViewpointsManager)event.getSource();

            // First, remove all existing viewpoints.
            removeAllItems();

            // Then add the viewpoints
            for (Iterator i = viewpointsManager.getViewpoints().iterator(); i.hasNext();) {
              Viewpoint viewpoint = (Viewpoint)i.next();
              // removeAllItems and addItem fire action events and change the selection. With the
              // handler detached, these never reach the manager. After the rebuild the box shows
              // the first item until a 110 event arrives.
              addItem(viewpoint);
            }

            // Add the action listener again
            addActionListener(selectionHandler);
          }
          break;

        case ViewpointsManagerEvent.VIEWPOINT_SELECTED:
          // A new viewpoint has been selected, update GUI
          {
            // Ensure that the selected object in the combo box is updated
            Viewpoint viewpoint = (Viewpoint)event.getUserData()[0];
            // Only the first user data element is read, and it is cast to Viewpoint. The guard
            // keeps the box from echoing a selection it already shows back to the manager through
            // SelectionHandler.
            if (getSelectedItem() != viewpoint) {
              setSelectedItem(viewpoint);
            }
          }
          break;

        default:
          // NOOP
      }
    }
  }

  /**
   * This relays user choices to the manager. It is detached while the item list is rebuilt.
   */
  private class SelectionHandler implements ActionListener {

    /**
     * Implements <code>ActionListener</code>. Called when the user
     * selects an item from the box. This is simply relayed to the viewpoints
     * manager.
     *
     * @param event Description of the user action
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      // A null selection, as after removeAllItems, is not forwarded.
      if (getSelectedItem() != null) {
        viewpointsManager.selectViewpoint((Viewpoint)getSelectedItem());
      }
    }
  }

}
