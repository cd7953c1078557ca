/*
 * Opens the annotation editor for the viewpoint chosen in the toolbar's combo box, read-only when
 * the action was built with that flag. The combo box index is used directly as an index into the
 * shared Viewpoint list. Only entries of type AnnotatedViewpointData get a dialog, and other
 * entries are left alone. The toolbar's listener is cleared around the dialog, then restored, and
 * the toolbar's UI is updated.
 */
package no.zenriro.hvrc.navigation.viewpoints;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.Viewpoint;
import no.zenriro.hvrc.navigation.ViewpointSelectionListener;
import no.zenriro.hvrc.navigation.ViewpointToolbar;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;
import no.zenriro.hvrc.utils.viewpoints.AnnotationDialog;

public class EditViewpointAction extends AbstractAction
{
  ViewpointSelectionListener viewpointSelectionListener;
  ViewpointToolbar viewpointToolbar;
  JComboBox viewpointsComboBox;
  /**
   * Passed on to each AnnotationDialog this action opens.
   */
  private boolean readOnly = false;

  public EditViewpointAction(ViewpointToolbar viewpointToolbar,
    boolean readonly)
  {
    readOnly = readonly;
    this.viewpointToolbar = viewpointToolbar;
    if (viewpointToolbar != null)
    {
      viewpointsComboBox = viewpointToolbar.getJComboBox();
    }
    ImageIcon icon = new ImageIcon(ClassLoader
        .getSystemResource("no/zenriro/hvrc/navigation/images/ButtonAnnotation.gif"));
    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Viewpoint_Editor");
    String tooltip = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Open_the_viewpoint_editor");
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_E,
        ActionEvent.ALT_MASK);
    putValue(NAME, name);
    putValue(SMALL_ICON, icon);
    putValue(SHORT_DESCRIPTION, tooltip);
    putValue(ACCELERATOR_KEY, accelerator);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Without a toolbar the combo box stays null, so the action does nothing.
    if ((viewpointToolbar == null) || (viewpointsComboBox == null))
    {
      return;
    }
    int currentViewpoint = viewpointsComboBox.getSelectedIndex();
    // Index -1 means no entry is selected, so nothing happens.
    if (currentViewpoint != -1)
    {
      // The listener set through setViewpointSelectionListener is the one restored, not whatever
      // the toolbar held before.
      ViewpointSelectionListener vpl = viewpointSelectionListener;

      viewpointToolbar.setViewpointSelectionListener(null);
      Object data = Viewpoint.getViewpoints().get(currentViewpoint);
      if (data instanceof AnnotatedViewpointData)
      {
        AnnotationDialog dialog = new AnnotationDialog(viewpointToolbar.getOwner(),
            true, (AnnotatedViewpointData) data, readOnly);
        dialog.show();
      }
      viewpointToolbar.setViewpointSelectionListener(vpl);
      // Runs for any selected entry, whether or not a dialog was shown.
      viewpointToolbar.updateUI();
    }
  }

  public void setViewpointSelectionListener(
    ViewpointSelectionListener l)
  {
    this.viewpointSelectionListener = l;
  }
}
