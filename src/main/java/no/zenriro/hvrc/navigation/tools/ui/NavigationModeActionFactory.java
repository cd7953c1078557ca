package no.zenriro.hvrc.navigation.tools.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.viewer.GenericViewer;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class NavigationModeActionFactory {
    /**
     * Actions created so far, per viewer. The map is static, so entries and their viewers stay
     * reachable for the life of the class.
     */
    private static Hashtable<GenericViewerInterface, List> viewerActionsHash = new Hashtable<GenericViewerInterface, List>();

    /**
     * Returns an instance of NavigationModeAction. There is one action per
     * viewer and navigation mode, so that the action knows all its listeners.
     */
    public static NavigationModeAction getNavigationModeAction(GenericViewer viewer,
            NavigationMode navigationMode) {
        // Do not create the instance if this is null.
        if (viewer == null) {
            return null;
        }

        // Look up a navigation action with the selected
        // navigation mode.
        List l = viewerActionsHash.get(viewer);
        if (l != null) {
            for (int i = 0; i < l.size(); i++) {
                // Only one action per mode is ever stored, so the first match is the only one.
                if (l.get(i) instanceof NavigationModeAction) {
                    NavigationModeAction nma = (NavigationModeAction) l.get(i);
                    if (nma.getNavigationMode() == navigationMode) {
                        return nma;
                    }
                }
            }
        } else {
            l = new ArrayList();
            viewerActionsHash.put(viewer, l);
        }
        // The action was not found, create it.
        NavigationModeAction newNavigationModeAction = new NavigationModeAction(navigationMode);
        // The viewer must implement NavigationModeListener, or this cast throws
        // ClassCastException.
        newNavigationModeAction.addNavigationModeListener((NavigationModeListener) viewer);
        l.add(newNavigationModeAction);
        return newNavigationModeAction;
    }
}
