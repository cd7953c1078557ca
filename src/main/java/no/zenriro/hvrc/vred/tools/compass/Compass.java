/*
 * Draws an axis compass in a corner of a Java 3D view and uses it to steer the camera. Clicking an
 * arrow starts an animated turn so the camera looks along that axis. Clicking the centre box
 * switches between perspective and parallel projection. update(dt) has to run every frame: it
 * advances the turn, places the widgets next to the camera and keeps the parallel-projection
 * screen scale in step with the orbit distance. Mouse events go through CompassWidgets picking,
 * and a popup trigger opens CompassPopup. The turn's progress and the perspective settings saved
 * before switching to parallel projection are kept as state across calls.
 */
package no.zenriro.hvrc.vred.tools.compass;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;

import org.jogamp.java3d.View;
import org.jogamp.vecmath.AxisAngle4f;

public class Compass {
    /**
     * Target on-screen size in pixels, turned into world units by multiplying with the world size
     * of one pixel at the orbit distance.
     */
    private static final int WIDGET_PIXEL_SIZE = 55;
    CompassWidgets widgets;
    CompassUser user;
    /**
     * pickedPart is set on a button-1 press and cleared on release; overPart is the part under the
     * cursor. While either is non-null, handleMouseEvent reports the event as handled.
     */
    CompassPart pickedPart = null;
    CompassPart overPart = null;
    /**
     * Euler angles at the start and end of the current camera turn.
     */
    private Vec3 from = new Vec3(), to = new Vec3();
    /**
     * 1 means idle; moveToSide resets it to 0 and animateViewPosition raises it by dt / 0.5 per
     * frame, e.g. dt 0.1 finishes in five frames.
     */
    private float interpolator = 1;
    private static final float INTERPOLATE_TIME = 0.5f;
    /**
     * Perspective settings saved by setOrthographic and put back by setPerspective.
     */
    private double fieldOfView, frontClip, backClip;
    private int frontClipPolicy, backClipPolicy;
    /**
     * Screen scale computed in one update and applied in the next, and only while the projection
     * is parallel.
     */
    double nextScreenScale = 1;
    private boolean allowPerspectiveChange = true;
    /**
     * setVisible keeps SELECTED_KEY matched to the real visibility, so a check box bound to this
     * action shows the current state.
     */
    private Action viewCompassAction = new AbstractAction(VREditorI18N.get("View_Compass")) {
        public void actionPerformed(ActionEvent e) {
            setVisible(!isVisible());
        }
    };

    public Compass(CompassUser compassUser) {
        user = compassUser;
        widgets = new CompassWidgets(user.getView().getCanvas3D(0));

        user.getWidgetParent().addChild(widgets);
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        widgets.setVisible(visible);
        viewCompassAction.putValue(Action.SELECTED_KEY, isVisible());
    }

    public boolean isVisible() {
        return widgets.isVisible();
    }

    /**
     * Returns false at once when the compass is hidden. Otherwise it returns true when a popup was
     * shown, a part is held down, or the cursor is over a part.
     */
    public synchronized boolean handleMouseEvent(MouseEvent e) {
        boolean ret = false;
        if (!widgets.isVisible())
            return false;
        int x = e.getX(), y = e.getY();
        // The popup check comes before the switch because isPopupTrigger can be true on a press or
        // on a release, depending on the platform.
        if (e.isPopupTrigger()) {
            if (widgets.pickPart(x, y) != null) {
                new CompassPopup(this).show(e);
                ret = true;
            }
        } else {
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // The part is picked only on press. The centre box switches projection,
                        // and any arrow starts a turn.
                        pickedPart = widgets.pickPart(x, y);
                        if (pickedPart != null) {
                            if (pickedPart.type == CompassPart.Type.PERSPECTIVE) {
                                toggleOrtho();
                            } else {
                                moveToSide(pickedPart.type);
                            }
                        }
                    }
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    if (e.getButton() == MouseEvent.BUTTON1)
                        pickedPart = null;
                    break;

                case MouseEvent.MOUSE_MOVED:
                    // Only MOUSE_MOVED updates the highlight, so a drag keeps whatever part was
                    // highlighted before.
                    updateMouseOverColor(widgets.pickPart(x, y));
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    break;
                default:
                    break;
            }
        }
        return ret || pickedPart != null || overPart != null;
    }

    /**
     * Unhighlights the old part before highlighting the new one; a null part simply clears the
     * highlight.
     */
    private void updateMouseOverColor(final CompassPart part) {
        if (part != overPart) {
            if (overPart != null) overPart.setHighlighted(false);
            overPart = part;
            if (overPart != null) overPart.setHighlighted(true);
        }
    }

    public void moveToSide(CompassPart.Type dir) {
        // A click during a running turn is ignored instead of restarting it.
        if (interpolator < 1) return;
        interpolator = 0;
        from = SGUtils.getTransform(user.getViewNode()).getEuler();
        Mat4 dirT = dir.getRotation();
        dirT.setTranslation(user.getTarget());
        dirT.translate(0, 0, (float) user.getDistance());
        // Builds the target pose at the orbit target, pushed back by the distance along its own z,
        // and keeps only its Euler angles. Example for the wrap below: from.y 3.0, to.y -3.0 is
        // below 3.0 - π ≈ -0.14, so to.y becomes ≈ 3.28 and the turn covers 0.28 rad instead of 6.
        to = dirT.getEuler();
        // take the short way around the vertical axis
        if (to.y < from.y - Math.PI)
            to.y += 2 * Math.PI;
        else if (to.y > from.y + Math.PI)
            to.y -= 2 * Math.PI;
    }

    /**
     * While false, setPerspective and setOrthographic do nothing.
     */
    public void setAllowPerspectiveChange(boolean enable) {
        allowPerspectiveChange = enable;
    }

    public void toggleOrtho() {
        if (isInPerspective())
            setOrthographic();
        else
            setPerspective();
    }

    /**
     * Puts back the saved clip and field-of-view settings and shows every arrow again, since
     * update may have hidden some while the projection was parallel.
     */
    public void setPerspective() {
        if (isInPerspective() || !allowPerspectiveChange) return;
        View v = user.getView();
        v.setBackClipPolicy(backClipPolicy);
        v.setFrontClipPolicy(frontClipPolicy);
        v.setFrontClipDistance(frontClip);
        v.setBackClipDistance(backClip);
        v.setFieldOfView(fieldOfView);
        v.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
        v.setScreenScalePolicy(View.SCALE_SCREEN_SIZE);
        for (CompassPart.Type t : CompassPart.Type.values()) {
            widgets.get(t).setVisible(true);
        }
        widgets.orthoPerspSwitch.setWhichChild(isInPerspective() ? 0 : 1);
    }

    public void setOrthographic() {
        if (!isInPerspective() || !allowPerspectiveChange) return;

        // The current perspective settings are saved before anything is overwritten.
        View v = user.getView();
        fieldOfView = v.getFieldOfView();
        frontClip = v.getFrontClipDistance();
        backClip = v.getBackClipDistance();
        frontClipPolicy = v.getFrontClipPolicy();
        backClipPolicy = v.getBackClipPolicy();
        v.setBackClipPolicy(View.VIRTUAL_EYE);
        v.setFrontClipPolicy(View.VIRTUAL_EYE);
        v.setScreenScalePolicy(View.SCALE_EXPLICIT);

        v.setProjectionPolicy(View.PARALLEL_PROJECTION);
        v.setFrontClipDistance(0);
        v.setBackClipDistance(10000);
        // Width of the world visible at the orbit distance; e.g. distance 10 and a field of view
        // of π/2 give 2·10·tan(π/4) = 20 units, so that span fills the physical screen width.
        double width = 2 * user.getDistance() * Math.tan(v.getFieldOfView() / 2);

        v.setScreenScale(v.getCanvas3D(0).getScreen3D().getPhysicalScreenWidth() / width);
        widgets.orthoPerspSwitch.setWhichChild(isInPerspective() ? 0 : 1);
    }

    /**
     * Any projection policy other than parallel counts as perspective.
     */
    boolean isInPerspective() {
        return user.getView().getProjectionPolicy() != View.PARALLEL_PROJECTION;
    }

    public void update(float dt) {
        animateViewPosition(dt);
        View view = user.getView();
        // Clamped to at least 1 in case the canvas has no size yet.
        int w = Math.max(1, view.getCanvas3D(0).getWidth());
        Mat4 viewT = SGUtils.getTransform(user.getViewNode());
        // The light follows the camera, so the compass shading does not change as the view turns.
        widgets.light.setTransform(viewT);

        double scale = getNewScreenScale();
        if (view.getProjectionPolicy() == View.PARALLEL_PROJECTION) {
            view.setScreenScale(nextScreenScale);
        }
        nextScreenScale = scale;

        // The screen-scale step above still runs when the compass is hidden; only the widget
        // layout below is skipped.
        if (!widgets.isVisible())
            return;

        // View-platform point for the pixel 50 from the right edge and 55 from the top. In
        // perspective it is scaled along its ray to the orbit depth, e.g. z -2 and distance 10
        // give a factor of 5. The z != 0 test avoids dividing by zero.
        Vec3 topRight = user.getViewTracker().getViewPlatformPos(w - 50, 55);
        if (view.getProjectionPolicy() != View.PARALLEL_PROJECTION && topRight.z != 0) {
            topRight.scale(user.getDistance() / -topRight.z);
        }
        Mat4 t = SGUtils.getTransform(user.getViewNode()).translate(topRight);
        // The rotation is reset so the arrows do not take on the camera's rotation.
        t.setRotation(new AxisAngle4f());
        t.setScale(WIDGET_PIXEL_SIZE * SGUtils.getPixelWorldSize(view, (float) user.getDistance()));
        widgets.main.setTransform(t);

        // The Persp/Iso label sits 40 pixels lower and gets neither the depth scaling nor the
        // rotation reset.
        topRight = user.getViewTracker().getViewPlatformPos(w - 50, 95);
        Mat4 t2 = SGUtils.getTransform(user.getViewNode()).translate(topRight);
        widgets.isoPersp.setTransform(t2);

        if (!isInPerspective()) {
            // hide the arrows that point almost straight along the viewing direction
            Vec3 back = viewT.getForward();
            // An arrow is hidden once |dot| reaches 0.98, which is about 11.5° from the view
            // direction. Both arrows on an axis share the same test.
            float amt = Math.abs(back.dot(new Vec3(0, 0, 1)));
            widgets.get(CompassPart.Type.FRONT).setVisible(amt < .98);
            widgets.get(CompassPart.Type.BACK).setVisible(amt < .98);
            amt = Math.abs(back.dot(new Vec3(1, 0, 0)));
            widgets.get(CompassPart.Type.RIGHT).setVisible(amt < .98);
            widgets.get(CompassPart.Type.LEFT).setVisible(amt < .98);
            amt = Math.abs(back.dot(new Vec3(0, 1, 0)));
            widgets.get(CompassPart.Type.BOTTOM).setVisible(amt < .98);
            widgets.get(CompassPart.Type.TOP).setVisible(amt < .98);
        }
    }

    /**
     * Same width formula as setOrthographic, but it takes the screen from the ViewTracker canvas.
     */
    private double getNewScreenScale() {
        return user.getViewTracker().getCanvas().getScreen3D().getPhysicalScreenWidth() / getWorldWidth();
    }

    private double getWorldWidth() {
        View view = user.getView();
        return 2 * user.getDistance() * Math.tan(view.getFieldOfView() / 2);
    }

    /**
     * Rebuilds the transform from the current target and distance on every frame, so changes to
     * either during a turn are followed.
     */
    private void animateViewPosition(float dt) {
        if (interpolator < 1) {
            interpolator = Math.min(1, interpolator + dt / INTERPOLATE_TIME);
            Vec3 newPos = new Vec3().interpolate_(from, to, interpolator);
            Mat4 newT = new Mat4();
            newT.setEuler(newPos);
            newT.setTranslation(user.getTarget());
            newT.translate(0, 0, (float) user.getDistance());
            user.getViewNode().setTransform(newT);
        }
    }

    public Action getViewCompassAction() {
        return viewCompassAction;
    }
}
