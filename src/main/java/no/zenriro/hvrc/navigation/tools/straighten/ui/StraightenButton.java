/*
 * Toolbar button driven by a StraightenAction that shows only the action's icon, with no margins;
 * given a null action it stays an unconfigured plain button.
 */
package no.zenriro.hvrc.navigation.tools.straighten.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class StraightenButton extends JButton {

  private StraightenAction straightenAction;

  public StraightenButton(StraightenAction straightenAction) {
    this.straightenAction = straightenAction;
    if (straightenAction != null) {
      initButton();
    }
  }

  public StraightenAction getStraightenAction() {
    return straightenAction;
  }

  private void initButton() {
    setAction(straightenAction);
    // setAction copies the action's name into the button text, so the text is cleared afterwards
    // to leave only the icon.
    setText("");
    setMargin(new Insets(0,0,0,0));
  }
}
