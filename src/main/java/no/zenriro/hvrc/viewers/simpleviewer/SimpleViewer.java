package no.zenriro.hvrc.viewers.simpleviewer;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.navigation.NavigationStateManager;
import no.zenriro.hvrc.navigation.navigation.MouseViewHandler;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Mouse navigation of a view TransformGroup through a canvas. The first mouse button flies, the
 * second tilts and the third pans; a navigation toolbar set on the state manager chooses the
 * mode of the first button.
 */
public class SimpleViewer {

    /** NavigationHandler modes: frustum (fly), tilt and pan */
    private static final int FLY = 4, TILT = 2, PAN = 3;

    private final MouseViewHandler mouseViewHandler;

    private final NavigationStateManager navigationStateManager;

    /**
     * @param viewTG the view TransformGroup; if it is live it must allow reading and writing its
     *        transform and extending its children
     * @param canvas a canvas attached to the view of viewTG
     */
    public SimpleViewer(TransformGroup viewTG, Canvas3D canvas) {
        mouseViewHandler = new MouseViewHandler();
        mouseViewHandler.setCanvas(canvas);
        mouseViewHandler.setViewInfo(canvas.getView(), viewTG);
        mouseViewHandler.setNavigationSpeed(7.0f);
        mouseViewHandler.setButtonNavigation(MouseEvent.BUTTON2_MASK, TILT);
        mouseViewHandler.setButtonNavigation(MouseEvent.BUTTON3_MASK, PAN);
        navigationStateManager = new NavigationStateManager(mouseViewHandler, FLY);
    }

    public void enableNavigation() {
        mouseViewHandler.enableNavigation();
    }

    public void disableNavigation() {
        mouseViewHandler.disableNavigation();
    }

    public NavigationStateManager getNavigationStateManager() {
        return navigationStateManager;
    }

    public MouseViewHandler getMouseViewHandler() {
        return mouseViewHandler;
    }
}
