/*
 * Adapter that passes each navigation mode change on to the viewer's setNavigationMode. When
 * constructed with a null viewer, changes are silently ignored.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class NavigationModeListenerViewerCoupling implements NavigationModeListener {

  private GenericViewerInterface viewer;

  public NavigationModeListenerViewerCoupling(final GenericViewerInterface viewer) {
    this.viewer = viewer;
  }

	@Override
	public void setNavigationMode(NavigationMode navigationMode) {
		if (viewer != null) {
			viewer.setNavigationMode(navigationMode);
		}
	}
}
