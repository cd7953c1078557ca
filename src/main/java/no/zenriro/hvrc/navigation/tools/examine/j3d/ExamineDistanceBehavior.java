/*
 * Turns mouse input on a canvas into orbit, pan and zoom moves of a view TransformGroup around a
 * center point that lies distance units ahead of the view along its local negative z axis. Java 3D
 * wakes the behavior for press, drag, release and wheel events, and processStimulus hands each
 * mouse event to processMouseEvent, which picks zoom, rotateZoom or pan from the buttons held.
 * Those methods read the current transform, change it, write it back to the view group and report
 * it to the frame update listener. The distance field is the shared state: lookAt and setDistance
 * set it, zoom scales it, and getCenterPoint and pan read it.
 */
package no.zenriro.hvrc.navigation.tools.examine.j3d;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.WakeupOr;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * 通过鼠标操作对三维场景进行观察（缩放，平移，旋转）
 */
public class ExamineDistanceBehavior extends Behavior {
    /**
     * Floor for distance, so repeated zooming in cannot shrink it to zero, where multiplying by a
     * scale factor would no longer move it.
     */
    float epsilon = (float) 0.00001; //used to keep from sliding to 0
    private static final String EXAMINE_CURSOR_ICON =
            "no/zenriro/hvrc/navigation/tools/examine/ui/images/CursorExamine.gif";
    /**
     * Null when the cursor image resource is missing, and setCursor(null) then lets the canvas
     * inherit its parent's cursor.
     */
    private Cursor examineCursor;
    private Canvas canvas;
    private TransformGroup viewTG;
    private WakeupCondition wakeupCondition;
    // 速度因子
    private double examineSpeedFactor = 0.001;
    /**
     * Event time of the last disable; processMouseEvent drops mouse events stamped earlier.
     * Starting at 0 means nothing is dropped before the first disable.
     */
    private long disableTimestamp = 0;
    /**
     * Position of the last press or drag, used to turn each drag into a pixel delta.
     */
    private Point lastMousePos;
    protected FrameUpdateListener updateListener;
    //交互的时候是否忽略左键，用作选择
    public boolean ignoreLeftMouseButton = false;
    /**
     * Distance from the view to the orbit center; rotation pivots around that point and zoom
     * multiplies this value.
     */
    private double distance = 1;

    public ExamineDistanceBehavior(Canvas canvas,
                                   TransformGroup viewTG) {
        this.canvas = canvas;
        this.viewTG = viewTG;
        setSchedulingBounds(SGUtils.infiniteSphere);
        examineCursor = makeCursor(EXAMINE_CURSOR_ICON);
    }

    /**
     * 观察中心点
     */
    public void lookAt(Vec3 target) {
        // Points the view at target from its current world position, with df running from the view
        // origin to target. The view is left unchanged when the part of df without y is under
        // 0.0001 of its full length, because a look direction almost along the vertical axis gives
        // no usable orientation.
        Mat4 trans = SGUtils.getWorldTransform(viewTG);
        //原点
        Vec3 octr = trans.getTranslation();
        //方向向量
        Vec3 df = new Vec3(target).sub_(octr);
        //去掉y分量后的方向向量
        Vec3 dfP = new Vec3(df).set(1, 0.0f);
        if (dfP.length() > df.length() * 0.0001) { // avoid creating degenerate transform
            // Mat4.lookAtDir orients trans along df and the result is inverted before it is
            // stored. Distance becomes the origin-to-target length, so later orbits and zooms
            // pivot around target.
            trans.lookAtDir(df);
            trans.invert();
            //更新distance
            distance = octr.distance(target);
            viewTG.setTransform(trans);
        }
    }

    /**
     * NaN is ignored and values below epsilon are raised to it, so setDistance(0) stores 0.00001.
     */
    public void setDistance(double distance) {
        if (!Double.isNaN(distance)) {
            distance = distance < epsilon ? epsilon : distance;
            this.distance = distance;
        }
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Takes the local view transform, steps distance units along its negative z and returns the
     * resulting translation, which is the point rotations orbit around.
     */
    public Vec3 getCenterPoint() {
        Mat4 trans = SGUtils.getTransform(viewTG);
        trans.translate(0.0, 0.0, -distance);
        return trans.getTranslation();
    }

    /**
     * When the mrj.version system property exists, the disable time comes from the ActionEvent
     * that a throwaway JButton fires synchronously on doClick. This gives it the same kind of
     * stamp as the AWT event times it is compared with. Otherwise System.currentTimeMillis is
     * used.
     */
    @Override
    public void setEnable(boolean state) {
        super.setEnable(state);
        if (!state) {
            // remember when the behavior was disabled so that older mouse events are ignored
            if (System.getProperty("mrj.version") != null) {
                JButton dummy = new JButton();
                dummy.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        disableTimestamp = e.getWhen();
                    }
                });
                dummy.doClick();
            } else
                disableTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Arms a single WakeupOr over the four mouse event types. A Java 3D wakeup fires once, so
     * processStimulus must arm it again after each stimulus.
     */
    public void initialize() {
        WakeupCriterion[] conditions = new WakeupCriterion[4];
        (conditions)[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        (conditions)[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        conditions[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
        conditions[3] = new WakeupOnAWTEvent(MouseEvent.MOUSE_WHEEL);
        wakeupCondition = new WakeupOr(conditions);
        wakeupOn(wakeupCondition);
    }

    public void processStimulus(Iterator<WakeupCriterion> criteria) {
        Thread.yield();
        Object criterion = null;

        // Events are handled only while viewTG exists and allows both reading and writing its
        // transform, since every move reads and rewrites it. The wakeup is armed again only inside
        // this check. One wakeup may carry several AWT events, and each is handled in order.
        if (viewTG != null && viewTG.getCapability(TransformGroup.ALLOW_TRANSFORM_READ)
                && viewTG.getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE)) {
            while (criteria.hasNext()) {
                criterion = criteria.next();
                if (criterion instanceof WakeupOnAWTEvent) {
                    WakeupOnAWTEvent event = (WakeupOnAWTEvent) criterion;
                    AWTEvent[] awtEvents = event.getAWTEvent();
                    if (awtEvents != null && awtEvents.length > 0) {
                        for (int i = 0; i < awtEvents.length; i++) {
                            if (awtEvents[i] instanceof MouseEvent) {
                                processMouseEvent((MouseEvent) awtEvents[i]);
                            }
                        }
                    }
                }
            }
            wakeupOn(wakeupCondition);
        }
    }

    public void setFrameUpdateListener(FrameUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Listener exceptions are printed and swallowed, so a failing listener cannot break the
     * transform update that has already been applied.
     */
    private void notifyUpdateListener(Mat4 trans) {
        if (updateListener != null) {
            try {
                updateListener.viewerPositionUpdated(trans);
            } catch (Exception e) {
                // Catch errors from listener
                System.out.println("Error sending frame update message");
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a cursor image through the context class loader with its hotspot at (15, 15),
     * returning null when the resource is not found. The Label only supplies a Toolkit.
     */
    private Cursor makeCursor(String path) {
        URL url;
        Cursor cursor = null;
        if ((url = Thread.currentThread().getContextClassLoader().getResource(path)) != null) {
            Label dummy = new Label();
            cursor = dummy.getToolkit().createCustomCursor(new ImageIcon(url).getImage(),
                    new Point(15, 15), null);
        }
        return cursor;
    }

    /**
     * 监听鼠标事件，进行相应类型判断
     *
     * @param evt 鼠标事件
     */
    public void processMouseEvent(MouseEvent evt) {
        if (evt == null)
            return;
        //忽略禁用之前产生的事件
        if (evt.getWhen() < disableTimestamp)
            return;
        // A wheel notch is worth 20 zoom steps, so one notch scales distance by 1.005^20, about
        // 1.105, and the opposite notch divides by the same amount.
        if (evt instanceof MouseWheelEvent) {
            MouseWheelEvent wheelEvent = (MouseWheelEvent) evt;
            zoom(wheelEvent.getWheelRotation() * 20);
        } else {
            int modifiers = evt.getModifiersEx();
            switch (evt.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // The press position is always stored. The examine cursor is shown only when
                    // the behavior is enabled and the press is not a left click reserved for
                    // selection.
                    lastMousePos = evt.getPoint();
                    if (getEnable() &&
                            !(ignoreLeftMouseButton
                                    && evt.getButton() == MouseEvent.BUTTON1)) {
                        canvas.setCursor(examineCursor);
                    }
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    canvas.setCursor(Cursor.getDefaultCursor());
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    // A drag with no earlier press starts from its own point, which gives a zero
                    // delta for this event.
                    if (lastMousePos == null) {
                        System.out.println(this.getClass() + " lastMousePos is null");
                        lastMousePos = evt.getPoint();
                    }
                    //鼠标x,y位移
                    int deltaX = evt.getX() - lastMousePos.x;
                    int deltaY = evt.getY() - lastMousePos.y;
                    lastMousePos = evt.getPoint();
                    boolean right, middle, left;
                    // When ignoreLeftMouseButton is set, left is forced false, so a left-only drag
                    // does nothing and a left plus right drag pans instead of zooming.
                    left = !ignoreLeftMouseButton
                            && (modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0;

                    middle = (modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0;
                    right = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;

                    //中键或左右键同时：缩放 右键：平移 左键：旋转
                    if (middle || (left && right)) {
                        // Dragging down makes deltaY positive and moves the view away: 10 pixels
                        // down scales distance by 1.005^10, about 1.051.
                        zoom(deltaY);
                    } else {
                        if (left) {
                            // Vertical motion becomes pitch and horizontal motion becomes yaw. At
                            // the default factor of 0.001, each pixel is 0.001 of a full turn, so
                            // a 100 pixel drag rotates by 0.2π, about 0.63 radians.
                            double rotDeltaX = deltaY * examineSpeedFactor * 2 * Math.PI;
                            double rotDeltaY = deltaX * examineSpeedFactor * 2 * Math.PI;
                            rotateZoom(rotDeltaY, rotDeltaX, 1);
                        }
                        if (right) {
                            // Deltas are fractions of the canvas size. x is negated while y is not
                            // because AWT y grows downward, so a drag in either direction moves
                            // the view opposite to the pointer along its own axes.
                            pan(-deltaX / (double) canvas.getWidth(),
                                    deltaY / (double) canvas.getHeight());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shifts the view within its own x-y plane. The local axes are found by transforming unit
     * points and subtracting the transformed origin, then scaled by the deltas. Above distance 0.1
     * the deltas are multiplied by distance, so a 100 pixel drag right on an 800 pixel canvas at
     * distance 10 gives deltaX -0.125 × 10 = -1.25 units along local x. Only the translation is
     * replaced; rotation is kept.
     */
    private void pan(double deltaX, double deltaY) {
        Mat4 trans = new Mat4();
        viewTG.getTransform(trans);
        Point3d ctr = new Point3d(0, 0, 0);
        trans.transform(ctr);
        Point3d xTrans = new Point3d(1, 0, 0);
        trans.transform(xTrans);
        Point3d yTrans = new Point3d(0, 1, 0);
        trans.transform(yTrans);
        deltaX = (distance > 0.1) ? deltaX * distance : deltaX;
        deltaY = (distance > 0.1) ? deltaY * distance : deltaY;
        xTrans.sub(ctr);
        yTrans.sub(ctr);
        xTrans.scale(deltaX);
        yTrans.scale(deltaY);
        ctr.add(xTrans);
        ctr.add(yTrans);
        trans.setTranslation(new Vector3d(ctr));
        viewTG.setTransform(trans);
        notifyUpdateListener(trans);
    }

    //每一步按1.005倍缩放距离
    private void zoom(int delta) {
        double factor = 1.005;
        double realDistance = 1.0;
        for (int i = 0; i < Math.abs(delta); i++) {
            if (delta > 0) {
                realDistance *= factor;
            } else {
                realDistance /= factor;
            }
        }
        rotateZoom(0, 0, realDistance);
    }

    /**
     * 对视角进行旋转或者缩放
     *
     * @param rotD  左右旋转角度
     * @param rotE  上下旋转角度
     * @param scale 距离缩放因子
     */
    private void rotateZoom(double rotD, double rotE, double scale) {
        // The transform is first moved distance units forward to the center, so the Euler change
        // turns the view around that point. It is then moved back by the new distance, which also
        // applies the zoom. Doing the rotation without these surrounding moves would turn the view
        // in place instead of orbiting.
        Mat4 newTransform = SGUtils.getTransform(viewTG);
        newTransform.translate(0, 0, -distance);

        //对距离进行更新
        distance = (float) (Math.max(epsilon, distance) * scale);

        if (rotD != 0.0 || rotE != 0.0) {
            Vec3 euler = Mat4.getEuler(newTransform);
            euler.y -= rotD;
            // Yaw subtracts rotD without limit, while pitch is clamped to ±1.4959965017094252
            // radians, just short of π/2, so the view cannot pass over the top or bottom of the
            // center.
            euler.x = (float) Math.max(-1.4959965017094252, Math.min(1.4959965017094252, euler.x - rotE));
            newTransform.setEuler(euler);
        }
        newTransform.translate(0, 0, distance);
        // Only a transform whose type includes the AFFINE bit is written and reported; otherwise
        // the view stays where it was and a message is printed.
        if ((newTransform.getType() & Transform3D.AFFINE) != 0) {
            viewTG.setTransform(newTransform);
            notifyUpdateListener(newTransform);
        } else {
            System.err.println("ExamineBehavior created non affine transform");
        }
    }
}
