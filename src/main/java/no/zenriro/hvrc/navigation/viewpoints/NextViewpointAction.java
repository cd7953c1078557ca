/*
 * Moves the toolbar's combo box selection one entry forward and wraps from the last entry back to
 * the first. It is bound to Alt+Page Up.
 */
package no.zenriro.hvrc.navigation.viewpoints;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.navigation.ViewpointToolbar;

public class NextViewpointAction extends AbstractAction
{
  private static final String NEXT_ICON =
    "no/zenriro/hvrc/navigation/images/ButtonForward.gif";

  ViewpointToolbar viewpointToolbar;
  JComboBox viewpoints;

  public NextViewpointAction(ViewpointToolbar viewpointToolbar)
  {
    this.viewpointToolbar = viewpointToolbar;
    if (viewpointToolbar != null)
    {
      // Without a toolbar this stays null, and actionPerformed then does nothing.
      viewpoints = viewpointToolbar.getJComboBox();
    }
    ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource(NEXT_ICON));
    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Next_Viewpoint");
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
        ActionEvent.ALT_MASK);
    putValue(NAME, name);
    putValue(SMALL_ICON, icon);
    putValue(SHORT_DESCRIPTION, name);
    putValue(ACCELERATOR_KEY, accelerator);
  }

  public void actionPerformed(ActionEvent e)
  {
    // A missing or empty combo box leaves nothing to select.
    if (viewpoints != null && viewpoints.getItemCount() > 0)
    {
      int index = viewpoints.getSelectedIndex();
      index++;
      // With three entries, index 2 becomes 3 and wraps to 0, and no selection (-1) becomes 0.
      if (index >= viewpoints.getItemCount())
      {
        index = 0;
      }
      viewpoints.setSelectedIndex(index);
    }
  }
}
