/*
 * Receives navigation mode changes, whether they come from actions or from the viewer.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import no.zenriro.hvrc.navigation.tools.NavigationMode;

public interface NavigationModeListener {
  public void setNavigationMode(NavigationMode navigationMode);
}
