package no.zenriro.hvrc.navigation.tools.viewpoints.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManager;

/**
 * Presents a dialog asking the user for a name
 * and adds a new viewpoint with that name.
 */
public class AddViewpointAction extends AbstractAction {
  /**
   * getString throws MissingResourceException if a key is absent. Because the bundle is static, a
   * missing bundle fails when the class is first loaded.
   */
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
  public AddViewpointAction(ViewpointsManager viewpointsManager, Frame frame) {
    super(BUNDLE.getString("ADD VIEWPOINT..."));

    this.viewpointsManager = viewpointsManager;
    this.frame = frame;
  }

  /**
   * Implements <code>ActionListener.actionPerformed</code>.
   *
   * @param e The activating event
   */
  @Override
  public void actionPerformed(ActionEvent e) {

    // Only do something if the viewpoints manager has been set
    if (viewpointsManager != null) {

      // Prompt user for name until a non-empty one is given
      String name = null;
      // Only the exact empty string repeats the prompt, so a name made of spaces is accepted.
      // Cancel returns null and ends without creating anything.
      do {
        name = JOptionPane.showInputDialog(frame,
                BUNDLE.getString("PLEASE ENTER A NAME FOR THE VIEWPOINT."));

        // If the dialog was cancelled, do nothing
        if (name == null) {
          return;
        }
      } while (name.equals(""));

      // Create the viewpoint
      viewpointsManager.createViewpoint(name);
    }
  }
}
