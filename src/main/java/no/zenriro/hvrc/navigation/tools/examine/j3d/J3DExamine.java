/*
 * Creates an examine behavior on a given TransformGroup and forwards examine commands to it:
 * listener registration, enable state, center point and alignment of transforms. When the group is
 * null no behavior exists, and the setters do nothing.
 */
package no.zenriro.hvrc.navigation.tools.examine.j3d;

import java.awt.Canvas;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.tools.examine.Examine;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;

public class J3DExamine extends Examine {
    /**
     * Null when the constructor received a null group.
     */
    public final ExamineBehavior examineBehavior;

    /**
     * Just delegates all messages to <code>ExamineBehavior</code>
     *
     * @param canvas - where the behavior is registered
     * @param tg     - where the <code>ExamineBehavior</code> is created
     */
    public J3DExamine(Canvas canvas, TransformGroup tg) {
        if (tg != null) {
            examineBehavior = new ExamineBehavior(canvas, tg);

            // Java 3D only lets BranchGroup nodes be added beneath a live scene graph group, so
            // the behavior is wrapped in its own BranchGroup before it is attached to tg.
            BranchGroup bg = new BranchGroup();
            bg.addChild(examineBehavior);
            tg.addChild(bg);
        } else examineBehavior = null;
    }

    /**
     * The listener is also stored in the superclass, so it is kept even when no behavior exists.
     */
    public void setFrameUpdateListener(FrameUpdateListener listener) {
        super.setFrameUpdateListener(listener);
        if (examineBehavior != null) {
            examineBehavior.setFrameUpdateListener(listener);
        }
    }

    public void setExamineState(boolean examineState) {
        if (examineBehavior != null) {
            examineBehavior.setEnable(examineState);
        }
    }

    public void setExamineCenterPoint(double[] position) {
        if (examineBehavior != null)
            examineBehavior.setCenterPoint(new Point3d(position));
    }

    public void setExamineCenterPoint(double[] position, boolean doAnimation) {
        if (examineBehavior != null)
            examineBehavior.setCenterPoint(new Point3d(position), doAnimation);
    }

    public Point3d getExamineCenterPoint() {
        return examineBehavior.getCenterPoint();
    }

    public Transform3D getAlignedTransform(Transform3D trans) {
        return examineBehavior.getAlignedTransform(trans);
    }

}
