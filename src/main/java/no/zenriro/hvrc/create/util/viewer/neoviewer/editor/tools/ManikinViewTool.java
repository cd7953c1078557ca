/*
 * When enabled, turns the selected manikin about its vertical axis while the mouse is dragged. A
 * press records the anchor point and time, a drag stores the scaled offset from the anchor, and a
 * release resets everything. rotate runs after every mouse event and on every frame through
 * update. This means the manikin keeps turning at a rate set by the drag offset even while the
 * mouse is held still.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.create.util.viewer.input.FrameUpdateTool;
import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinHandler;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.tools.drag.DragToolUser;

public class ManikinViewTool extends DefaultPropertyOwner implements MouseEventTool, FrameUpdateTool {
    /**
     * While false, incoming mouse events do not change the drag state.
     */
    public final Property<Boolean> enabled = addObjectProperty("Enabled", false);

    private final CreateManikinManager manikinManager;

    /**
     * A value of -1 means no press or drag is in progress. rotate() acts only while dragging is true.
     */
    float centerX = -1.0f;
    float centerY = -1.0f;
    float dx = -1.0f;
    float dy = -1.0f;
    private boolean dragging = false;
    /**
     * Reset on each press, so the first rotation measures time from the press.
     */
    private long prevTime = System.currentTimeMillis();

    public ManikinViewTool(DragToolUser dragToolUser, CreateManikinManager manikinManager) {
        this.manikinManager = manikinManager;
    }

    @Override
    public boolean handleMouseEvent(MouseEvent event) {
        boolean updated = false;
        if (event != null && enabled.get()) {
            switch (event.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // Restarting the clock here keeps time spent before the press from becoming
                    // rotation.
                    prevTime = System.currentTimeMillis();
                    centerX = event.getX();
                    centerY = event.getY();
                    updated = true;
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    centerX = -1.0f;
                    centerY = -1.0f;
                    dx = -1.0f;
                    dy = -1.0f;
                    dragging = false;
                    updated = true;
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    // The offset from the anchor is divided by 200. For example, an anchor at x =
                    // 300 with the mouse at 100 gives dx = 1.0, and 0.5 s later rotate turns the
                    // manikin by 0.5.
                    dx = (centerX - event.getX()) / 200.0f;
                    dy = (centerY - event.getY()) / 200.0f;
                    dragging = true;
                    updated = true;
                    break;
            }
        }
        // Runs even for the null event passed by update, so rotation continues between mouse
        // events.
        updated |= rotate();
        return updated;
    }

    @Override
    public boolean isEventCriteriaSupported(MouseEvent event) {
        // Accepts any event with the left button held, and any press, drag or release whatever the
        // button.
        return (event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK
                || event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_DRAGGED
                || event.getID() == MouseEvent.MOUSE_RELEASED;
    }

    private boolean rotate() {
        boolean updated = false;

        if (dragging) {
            ManikinHandler.ManikinSelection selection = manikinManager.getManikinSelection();
            if (selection != null) {
                long currentTime = System.currentTimeMillis();
                // Seconds since the previous rotation or press. Updating prevTime makes each call
                // cover only its own interval.
                float dTime = (currentTime - prevTime) / 1000.0f;
                prevTime = currentTime;
                float speed = dx * dTime;
                // Copies the world transform, applies the yaw through rotateEuler(0, speed, 0) and
                // writes it back. It then puts the manikin into its view state.
                Mat4 rotEuler = new Mat4(selection.getWorldTransform());
                rotEuler.rotateEuler(0, speed, 0);
                selection.setWorldTransform(rotEuler);
                selection.getManikin().setManikinViewState(true);
                updated = true;
            }
        }

        return updated;
    }

    @Override
    public boolean update(float frameDuration, InputState inputState) {
        // Called once per frame with no event, so only rotate does any work.
        return handleMouseEvent(null);
    }

}
