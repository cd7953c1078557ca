/*
 * Adds a new viewpoint to the shared Viewpoint list, then makes it the selected combo box entry.
 * The current view is captured through the viewpoint selection listener, which must be set with
 * setViewpointSelectionListener before the action fires. In annotated mode the captured data is
 * stored as it is. Otherwise the user names the viewpoint first. While the list and selection
 * change, the toolbar's listener is cleared and afterwards restored.
 */
package no.zenriro.hvrc.navigation.viewpoints;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.Viewpoint;
import no.zenriro.hvrc.navigation.ViewpointData;
import no.zenriro.hvrc.navigation.ViewpointSelectionListener;
import no.zenriro.hvrc.navigation.ViewpointToolbar;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;

public class AddViewpointAction extends AbstractAction
{
  ViewpointSelectionListener viewpointSelectionListener;
  ViewpointToolbar viewpointToolbar;
  JComboBox viewpointsComboBox;
  boolean annotated;

  public AddViewpointAction(ViewpointToolbar viewpointToolbar,
    boolean annotated)
  {
    this.viewpointToolbar = viewpointToolbar;
    // Without a toolbar the combo box stays null, and actionPerformed then does nothing.
    if (viewpointToolbar != null)
    {
      viewpointsComboBox = viewpointToolbar.getJComboBox();
    }
    this.annotated = annotated;
    ImageIcon icon = new ImageIcon(ClassLoader
        .getSystemResource("no/zenriro/hvrc/navigation/images/ButtonPluss12.gif"));
    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Add_Viewpoint");
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_A,
        ActionEvent.ALT_MASK);
    putValue(SMALL_ICON, icon);
    putValue(SHORT_DESCRIPTION, name);
    putValue(ACCELERATOR_KEY, accelerator);
  }

  public void actionPerformed(ActionEvent e)
  {
    if ((viewpointToolbar == null) || (viewpointsComboBox == null))
    {
      return;
    }
    // The default name counts the existing viewpoints, so with three present it is "Viewpoint 3".
    ViewpointData data = viewpointSelectionListener
        .getViewpointData("Viewpoint " + Viewpoint.getViewpoints().size());

    // The listener given to this action is the one put back afterwards, not whatever the toolbar
    // held before.
    ViewpointSelectionListener vpl = viewpointSelectionListener;
    viewpointToolbar.setViewpointSelectionListener(null);
    if (annotated)
    {
      Viewpoint
          .addViewpoint(new AnnotatedViewpointData(data, null));
    }
    else
    {
      Object str = showInputDialog();
      // A null result means the dialog was cancelled, so nothing is added and the listener is
      // restored before returning.
      if (str == null)
      {
        viewpointToolbar.setViewpointSelectionListener(vpl);
        return;
      }
      else
      {
        String name = str.toString();
        ViewpointData viewpointData = null;
        viewpointData = (new ViewpointData(name, 1, data.viewTg));
        Viewpoint.addViewpoint(viewpointData);
      }
    }
    // Selects the last entry at index size minus one, e.g. index 3 once four viewpoints exist.
    viewpointsComboBox.setSelectedIndex(Viewpoint.getViewpoints().size() - 1);
    viewpointToolbar.setViewpointSelectionListener(vpl);
  }

  public void setViewpointSelectionListener(
    ViewpointSelectionListener l)
  {
    this.viewpointSelectionListener = l;
  }

  /**
   * Returns the entered text, or null on cancel; the text field starts with the bundle's
   * "viewpoint" string.
   */
  private Object showInputDialog()
  {
    Object obj = JOptionPane.showInputDialog(null,
        ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
            .getString("Please_enter_name_for_viewpoint"),
        ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
            .getString("Create_New_Viewpoint"), JOptionPane.QUESTION_MESSAGE,
        null, null, ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
            .getString("viewpoint"));
    return obj;
  }
}
