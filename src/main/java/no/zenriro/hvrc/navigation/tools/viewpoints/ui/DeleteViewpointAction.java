package no.zenriro.hvrc.navigation.tools.viewpoints.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.navigation.tools.viewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManager;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerEvent;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManagerListener;

/**
 * Deletes the current viewpoint from the application.
 */
public class DeleteViewpointAction extends AbstractAction {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/tools/tools");

  /**
   * The viewpoints manager.
   */
  private ViewpointsManager viewpointsManager;

  /**
   * The parent frame.
   */
  private Frame frame;

  /**
   * Constructs a new action.
   *
   * @param viewpointsManager The viewpoints manager
   * @param frame The parent frame
   */
  public DeleteViewpointAction(ViewpointsManager viewpointsManager, Frame frame) {
    super(BUNDLE.getString("DELETE VIEWPOINT"));

    // The constructor calls addListener and getSelectedViewpoint on this manager, so it must not
    // be null here.
    this.viewpointsManager = viewpointsManager;
    this.frame = frame;

    // Add a listener to the viewpoints manager. Enabled/disable the action
    // based on whether the current viewpoint can be removed.
    viewpointsManager.addListener(new ViewpointsManagerListener() {
      @Override
      public void setViewpointsManagerEvent(ViewpointsManagerEvent viewpointsEvent) {
        updateEnabled();
      }
    });

    // This sets the initial enabled state, since no manager event has reached the new listener
    // yet.
    updateEnabled();
  }

  /**
   * Updates the enabled state of the action. A default viewpoint
   * cannot be deleted.
   */
  private void updateEnabled() {
    // This is re-evaluated on every manager event, so the action follows selection changes made
    // anywhere.
    Viewpoint currentViewpoint = viewpointsManager.getSelectedViewpoint();
    setEnabled(currentViewpoint != null && currentViewpoint.type != Viewpoint.PREDEFINED);
  }

  /**
   * Implements <code>ActionListener.actionPerformed</code>.
   *
   * @param e The activating event
   */
  @Override
  public void actionPerformed(ActionEvent e) {

    // Only do something if the viewpoints manager has been set
    // and a viewpoint is selected
    if (viewpointsManager != null &&
            viewpointsManager.getSelectedViewpoint() != null) {

      // Display an warning if the current viewpoint is a default viewpoint.
      if (viewpointsManager.getSelectedViewpoint().type == Viewpoint.PREDEFINED) {
        // The type is checked again here because actionPerformed can be invoked directly, even
        // while the action is disabled.
        JOptionPane.showMessageDialog(frame,
                BUNDLE.getString("THIS VIEWPOINT CANNOT BE REMOVED."),
                null, JOptionPane.WARNING_MESSAGE);
      } else {

        // Confirm deletion
        if (JOptionPane.showConfirmDialog(frame,
                BUNDLE.getString("ARE YOU SURE YOU WANT TO DELETE THE SELECTED VIEWPOINT?"),
                null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          // The selection is read again after the modal dialog closes, so the viewpoint removed is
          // the one selected at that moment.
          viewpointsManager.removeViewpoint(viewpointsManager.getSelectedViewpoint());
        }
      }
    }
  }
}
