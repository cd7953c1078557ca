package no.zenriro.hvrc.create.util.viewer.viewmanagement;

import no.zenriro.hvrc.create.util.viewer.viewmanagement.aligntoselection.AlignToSelection;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

/**
 * ViewUtil adds functionality like "fit" and "align" to an existing view.
 */
public class ViewUtil {

    /**
     * View type codes run from 100 to 106; LAST_USED_VIEW_TYPE (-1) lies outside that range.
     */
    public static final int VIEW_TYPE_TOP = 100,
            VIEW_TYPE_BOTTOM = 101,
            VIEW_TYPE_LEFT = 102,
            VIEW_TYPE_RIGHT = 103,
            VIEW_TYPE_FRONT = 104,
            VIEW_TYPE_BACK = 105,
            VIEW_TYPE_PERSPECTIVE = 106,
            LAST_USED_VIEW_TYPE = -1;

    private final View view;
    private final TransformGroup viewTG;
    private J3DFitToView fitToView;
    private AlignToSelection alignToSelection;

    public ViewUtil(View view, TransformGroup viewTG) {
        this.view = view;
        this.viewTG = viewTG;
    }

    /**
     * @return instance of {@link J3DFitToView} adding view fitting functionality to an existing view
     */
    public J3DFitToView getFitToView() {
        // Created on the first call; later calls return the same instance.
        if (this.fitToView == null)
            this.fitToView = new J3DFitToView(view, viewTG);
        return this.fitToView;
    }

    /**
     * @return instance of {@link AlignToSelection} adding view alignment functionality
     * to an existing view
     */
    public AlignToSelection getAlignToSelection() {
        // Created on the first call; later calls return the same instance.
        if (this.alignToSelection == null)
            this.alignToSelection = new AlignToSelection(view, viewTG);
        return this.alignToSelection;
    }

    /**
     * Helper method for creating a frame update listener.
     *
     * @param onStart runnable to be run when viewpoint transition starts
     * @param onEnd   runnable to be run when viewpoint transition ends
     * @return a configured FrameUpdateListener
     */
    public static FrameUpdateListener createFrameUpdateListener(final Runnable onStart, final Runnable onEnd) {
        // onStart runs once, on the first position update of each transition. onEnd runs when the
        // transition ends and re-arms onStart for the next one. Either may be null.
        return new FrameUpdateListener() {
            // Starts true so the first update of the first transition triggers onStart.
            private boolean disableNavigationNextFrame = true;

            @Override
            public void viewerPositionUpdated(Mat4 transform) {
                if (disableNavigationNextFrame) {
                    if (onStart != null) onStart.run();
                    disableNavigationNextFrame = false;
                }
            }

            @Override
            public void transitionEnded(Mat4 transform, double duration) {
                if (onEnd != null) onEnd.run();
                disableNavigationNextFrame = true;
            }
        };
    }
}
