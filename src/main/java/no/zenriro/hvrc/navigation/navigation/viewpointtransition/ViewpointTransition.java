package no.zenriro.hvrc.navigation.navigation.viewpointtransition;

import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;

/**
 * Moves a view TransformGroup smoothly from its current transform to a target transform in a
 * given time. Position and scale are interpolated linearly and the rotation spherically, both
 * eased in and out. The per-frame behavior is attached below the TransformGroup given to the
 * constructor and is enabled only while a transition runs.
 */
public class ViewpointTransition
{
   /** Behavior updating the transform every frame */
   protected SpeedPerFrame speedPerFrame;

   private FrameUpdateListener updateListener;

   private TransformGroup viewTG;

   private final Quat4d startRotation = new Quat4d();
   private final Quat4d endRotation = new Quat4d();
   private final Vector3d startPosition = new Vector3d();
   private final Vector3d endPosition = new Vector3d();
   private double startScale;
   private double endScale;
   private final Transform3D endTransform = new Transform3D();

   private long startTime;
   private int durationMillis;
   /** Value passed to transitionEnded; NaN makes it the time the transition took */
   private double distance;

   /**
    * @param tg the TransformGroup the behavior is attached to; if it is live it must allow its
    *        children to be extended
    */
   public ViewpointTransition(TransformGroup tg)
   {
      speedPerFrame = new SpeedPerFrame();
      speedPerFrame.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
      speedPerFrame.setEnable(false);
      BranchGroup behaviorBG = new BranchGroup();
      behaviorBG.addChild(speedPerFrame);
      tg.addChild(behaviorBG);
   }

   public void setFrameUpdateListener(FrameUpdateListener listener)
   {
      updateListener = listener;
   }

   /**
    * Returns the behavior that moves the view while a transition runs.
    */
   public Behavior getSpeedPerFrameBehavior()
   {
      return speedPerFrame;
   }

   /**
    * Starts a transition of tg to the target transform. The listener's transitionEnded receives
    * the time the transition took in milliseconds.
    * @param millis duration; zero or less sets the target at once
    */
   public void transitionTo(TransformGroup tg, Transform3D target, int millis)
   {
      transitionTo(tg, target, Double.NaN, millis);
   }

   /**
    * Starts a transition of tg to the target transform. The listener's transitionEnded receives
    * the given distance.
    * @param dist distance from the target viewpoint to what it looks at
    * @param millis duration; zero or less sets the target at once
    */
   public synchronized void transitionTo(TransformGroup tg, Transform3D target, double dist, int millis)
   {
      viewTG = tg;
      distance = dist;
      durationMillis = millis;
      endTransform.set(target);
      Transform3D start = new Transform3D();
      tg.getTransform(start);
      startScale = start.get(startRotation, startPosition);
      endScale = endTransform.get(endRotation, endPosition);
      startTime = System.nanoTime();
      if (millis <= 0)
      {
         finish();
      }
      else
      {
         speedPerFrame.setEnable(true);
      }
   }

   /**
    * Sets the transform reached after the given part (0 to 1) of the transition time.
    */
   protected synchronized void update(double part)
   {
      // Smoothstep easing: slow start and stop, 0.5 at half time.
      double s = part * part * (3.0 - 2.0 * part);
      Quat4d rotation = new Quat4d();
      rotation.interpolate(startRotation, endRotation, s);
      Vector3d position = new Vector3d();
      position.interpolate(startPosition, endPosition, s);
      Mat4 matrix = new Mat4();
      matrix.set(rotation, position, startScale + (endScale - startScale) * s);
      viewTG.setTransform(matrix);
      if (updateListener != null)
         updateListener.viewerPositionUpdated(matrix);
   }

   /**
    * Sets the target transform, stops the behavior and tells the listener.
    */
   protected synchronized void finish()
   {
      speedPerFrame.setEnable(false);
      Mat4 matrix = new Mat4();
      matrix.set(endTransform);
      viewTG.setTransform(matrix);
      double took = (System.nanoTime() - startTime) / 1000000.0;
      if (updateListener != null)
      {
         updateListener.viewerPositionUpdated(matrix);
         updateListener.transitionEnded(matrix, Double.isNaN(distance) ? took : distance);
      }
   }

   /**
    * Wakes every frame while enabled and moves the view by the time elapsed.
    */
   protected class SpeedPerFrame extends Behavior
   {
      protected WakeupCondition frameCriterion = new WakeupOnElapsedFrames(0, false);

      public void initialize()
      {
         wakeupOn(frameCriterion);
      }

      public void processStimulus(Iterator<WakeupCriterion> criteria)
      {
         synchronized (ViewpointTransition.this)
         {
            // A wakeup may still arrive after the transition has finished.
            if (getEnable())
            {
               double part = (System.nanoTime() - startTime) / (durationMillis * 1000000.0);
               if (part >= 1.0)
                  finish();
               else
                  update(part);
            }
         }
         // A wakeup condition fires once, so it is set again every frame.
         wakeupOn(frameCriterion);
      }
   }
}
