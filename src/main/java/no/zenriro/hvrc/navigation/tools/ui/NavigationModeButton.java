/*
 * Toggle button that fires its NavigationModeAction and, as a mode listener, shows itself selected
 * only when the reported mode equals its action's mode. Given a null action, the constructor
 * configures nothing.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

import no.zenriro.hvrc.navigation.tools.NavigationMode;

public class NavigationModeButton extends JToggleButton implements NavigationModeListener {

  private NavigationModeAction navigationModeAction;

  public NavigationModeButton(NavigationModeAction navigationModeAction) {
    if (navigationModeAction != null) {
      this.navigationModeAction = navigationModeAction;
      setAction(navigationModeAction);
      // The action's name would otherwise appear next to the icon.
      setText("");
      setSelected(false);
      setMargin(new Insets(0,0,0,0));
    }

  }

  public void setNavigationMode(NavigationMode navigationMode) {
      boolean selected = navigationMode == navigationModeAction.getNavigationMode();
      
      setSelected(selected);
      // The model is also marked pressed so the button looks held down while its mode is active,
      // and released otherwise.
      this.getModel().setPressed(selected);
  }
  
}
