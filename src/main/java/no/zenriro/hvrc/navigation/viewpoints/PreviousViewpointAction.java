/*
 * Moves the toolbar's combo box selection one entry back and wraps from the first entry to the
 * last. It is bound to Alt+Page Down.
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

public class PreviousViewpointAction extends AbstractAction
{
  private static final String PREV_ICON =
    "no/zenriro/hvrc/navigation/images/ButtonBack.gif";

  ViewpointToolbar viewpointToolbar;
  JComboBox viewpoints;

  public PreviousViewpointAction(ViewpointToolbar viewpointToolbar)
  {
    this.viewpointToolbar = viewpointToolbar;
    if (viewpointToolbar != null)
    {
      // Without a toolbar this stays null, and actionPerformed then does nothing.
      viewpoints = viewpointToolbar.getJComboBox();
    }
    ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource(PREV_ICON));
    String name = ResourceBundle.getBundle("no/zenriro/hvrc/navigation/navigation")
        .getString("Previous_Viewpoint");
    KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
        ActionEvent.ALT_MASK);
    putValue(NAME, name);
    putValue(SMALL_ICON, icon);
    putValue(SHORT_DESCRIPTION, name);
    putValue(ACCELERATOR_KEY, accelerator);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (viewpoints != null)
    {
      int index = viewpoints.getSelectedIndex();
      index--;
      // With three entries, index 0 or no selection (-1) lands on 2. With an empty combo box the
      // result is -1, which leaves nothing selected.
      if (index < 0) {
        index = viewpoints.getItemCount() - 1;
      }
      viewpoints.setSelectedIndex(index);
    }
  }
}
