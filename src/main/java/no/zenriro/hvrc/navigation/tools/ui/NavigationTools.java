/*
 * Builds Swing buttons or menu items for a viewer's navigation tools, picking the tools from a bit
 * mask made of the constants below. Each chosen tool gets its action from
 * NavigationToolsActionFactory. That factory reuses one action per viewer and tool, so a button
 * and a menu item made for the same viewer share one action. Both methods add tools in the same
 * fixed order: avatar align, camera align, fit to view, straighten, seek.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import javax.swing.JComponent;
import javax.swing.JMenu;

import no.zenriro.hvrc.navigation.tools.align.ui.AlignAction;
import no.zenriro.hvrc.navigation.tools.align.ui.AlignButton;
import no.zenriro.hvrc.navigation.tools.align.ui.AlignMenuItem;
import no.zenriro.hvrc.navigation.tools.fittoview.ui.FitToViewAction;
import no.zenriro.hvrc.navigation.tools.fittoview.ui.FitToViewButton;
import no.zenriro.hvrc.navigation.tools.fittoview.ui.FitToViewMenuItem;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekAction;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekButton;
import no.zenriro.hvrc.navigation.tools.seek.ui.SeekMenuItem;
import no.zenriro.hvrc.navigation.tools.straighten.ui.StraightenAction;
import no.zenriro.hvrc.navigation.tools.straighten.ui.StraightenButton;
import no.zenriro.hvrc.navigation.tools.straighten.ui.StraightenMenuItem;
import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class NavigationTools {

    /**
     * Each constant is a distinct power of two, so callers combine them with |. For example,
     * ALIGN_WITH_CAMERA | SEEK = 10 selects just those two tools. Set bits other than these five
     * are ignored.
     */
    public static final int ALIGN_WITH_AVATAR   = 1;
    public static final int ALIGN_WITH_CAMERA   = 2;
    public static final int FIT_TO_VIEW         = 4;
    public static final int SEEK                = 8;
    public static final int STRAIGHTEN          = 16;

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private NavigationTools() {}

    /**
     * Adds one button per selected tool, in the order of the checks below rather than the order of
     * the constant values; SEEK (8) comes after STRAIGHTEN (16).
     */
    public static void addButtons(JComponent components, GenericViewerInterface viewer, int buttons) {
        // Mask test: with buttons = 5, 5 & 1 = 1 adds the avatar align button, while 5 & 2 = 0
        // skips the camera one.
        if ((buttons & ALIGN_WITH_AVATAR) == ALIGN_WITH_AVATAR) {
            // The two align modes get separate cached actions, because the factory matches
            // AlignAction by mode.
            AlignAction action = NavigationToolsActionFactory.getAlignAction(viewer, AlignAction.AlignMode.AVATAR);
            components.add(new AlignButton(action));
        }

        if ((buttons & ALIGN_WITH_CAMERA) == ALIGN_WITH_CAMERA) {
            AlignAction action = NavigationToolsActionFactory.getAlignAction(viewer, AlignAction.AlignMode.CAMERA);
            components.add(new AlignButton(action));
        }

        if ((buttons & FIT_TO_VIEW) == FIT_TO_VIEW) {
            FitToViewAction action = NavigationToolsActionFactory.getFitToViewAction(viewer);
            components.add(new FitToViewButton(action));
        }

        if ((buttons & STRAIGHTEN) == STRAIGHTEN) {
            StraightenAction action = NavigationToolsActionFactory.getStraightenAction(viewer);
            components.add(new StraightenButton(action));
        }

        if ((buttons & SEEK) == SEEK) {
            SeekAction action = NavigationToolsActionFactory.getSeekAction(viewer);
            components.add(new SeekButton(action));
        }
    }

    /**
     * Uses the same selection and order as addButtons, but adds menu items and separators to the
     * given menu.
     */
    public static void addMenuItems(JMenu menu, GenericViewerInterface viewer, int items) {
        if ((items & ALIGN_WITH_AVATAR) == ALIGN_WITH_AVATAR) {
            AlignAction action = NavigationToolsActionFactory.getAlignAction(viewer, AlignAction.AlignMode.AVATAR);
            menu.add(new AlignMenuItem(action));
        }

        if ((items & ALIGN_WITH_CAMERA) == ALIGN_WITH_CAMERA) {
            AlignAction action = NavigationToolsActionFactory.getAlignAction(viewer, AlignAction.AlignMode.CAMERA);
            menu.add(new AlignMenuItem(action));
        }

        if ((items & FIT_TO_VIEW) == FIT_TO_VIEW) {
            FitToViewAction action = NavigationToolsActionFactory.getFitToViewAction(viewer);
            menu.add(new FitToViewMenuItem(action));
        }

        if ((items & STRAIGHTEN) == STRAIGHTEN) {
            // A separator goes before straighten, and another before seek, each only when that
            // item is selected. So items = 24 gives separator, straighten, separator, seek, even
            // when nothing comes before them.
            menu.addSeparator();
            StraightenAction action = NavigationToolsActionFactory.getStraightenAction(viewer);
            menu.add(new StraightenMenuItem(action));
        }

        if ((items & SEEK) == SEEK) {
            menu.addSeparator();
            SeekAction action = NavigationToolsActionFactory.getSeekAction(viewer);
            menu.add(new SeekMenuItem(action));
        }
    }
}
