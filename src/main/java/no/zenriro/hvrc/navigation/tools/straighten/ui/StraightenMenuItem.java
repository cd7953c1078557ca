/*
 * Menu item driven by a StraightenAction that shows the label without an icon.
 */
package no.zenriro.hvrc.navigation.tools.straighten.ui;

import javax.swing.JMenuItem;

public class StraightenMenuItem extends JMenuItem {

  private StraightenAction straightenAction;
 
  public StraightenMenuItem(StraightenAction straightenAction) {
    this.straightenAction = straightenAction;
    if (straightenAction != null) {
      setAction(straightenAction);
      // setAction installs the action's icon, so it is cleared afterwards to leave a text-only
      // item.
      setIcon(null);
    }
  }
  
  public StraightenAction getStraightenAction() {
    return straightenAction;
  }
}
