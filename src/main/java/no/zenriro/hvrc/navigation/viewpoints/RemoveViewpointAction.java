/*
 * Deletes the viewpoint selected in the toolbar's combo box from the shared Viewpoint list after
 * the user confirms in a dialog. The combo box index picks the entry in Viewpoint.getViewpoints(),
 * which is cast to ViewpointData. On confirmation the toolbar's listener is cleared, the viewpoint
 * is deleted and the selection is set to none. The listener set through
 * setViewpointSelectionListener is then restored. Cancelling or closing the dialog changes
 * nothing.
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

public class RemoveViewpointAction extends AbstractAction
{
  ViewpointSelectionListener viewpointSelectionListener;
  ViewpointToolbar viewpointToolbar;
  JComboBox viewpointsComboBox;

  public RemoveViewpointAction(ViewpointToolbar viewpointToolbar)
  {
    this.viewpointToolbar = viewpointToolbar;
    if (viewpointToolbar != null)
    {
      viewpointsComboBox = viewpointToolbar.getJComboBox();
    }
    ImageIcon icon = new ImageIcon(ClassLoader
      .getSystemResource("no/zenriro/hvrc/navigation/images/ButtonMinus12.gif"));
    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
      .getString("Remove_Viewpoint");
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_R,
        ActionEvent.ALT_MASK);
    putValue(SMALL_ICON, icon);
    putValue(SHORT_DESCRIPTION, name);
    putValue(ACCELERATOR_KEY, accelerator);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Without a toolbar the combo box stays null, so the action does nothing.
    if ((viewpointToolbar == null) || (viewpointsComboBox == null))
    {
      return;
    }
    // An index of -1 means nothing is selected, and then no dialog is shown.
    int currentViewpoint = viewpointsComboBox.getSelectedIndex();
    ViewpointData vpData = null;
    if (currentViewpoint != -1)
    {
      // Read before the dialog, so the entry deleted is the one that was selected when the action
      // fired.
      vpData = (ViewpointData)Viewpoint.getViewpoints().get(currentViewpoint);
    }
    if (currentViewpoint != -1)
    {
      int val = JOptionPane.showConfirmDialog(null,
        ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Are_you_sure_you_want_to_delete_this_viewpoint?"),
        ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Comfirm_Delete_Viewpoint"), JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.INFORMATION_MESSAGE);
      if (val == JOptionPane.OK_OPTION)
      {
        ViewpointSelectionListener vpl = viewpointSelectionListener;
        viewpointToolbar.setViewpointSelectionListener(null);
        Viewpoint.delete(vpData);
        // Index -1 leaves the combo box with no selection after the delete.
        viewpointsComboBox.setSelectedIndex(-1);
        viewpointToolbar.setViewpointSelectionListener(vpl);
      }
    }
  }

  public void setViewpointSelectionListener(
    ViewpointSelectionListener l)
  {
    this.viewpointSelectionListener = l;
  }
}
