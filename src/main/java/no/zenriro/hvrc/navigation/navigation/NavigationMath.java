package no.zenriro.hvrc.navigation.navigation;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.CapabilityNotSetException;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PickRay;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Applies rotations and moves to the view TransformGroup, with optional collision checks
 * against the collidables and terrain following (with gravity) on the terrain. All values are
 * in world units; the view looks along its local -Z axis with +Y up.
 */
public class NavigationMath
{
   /** Falling speed gained per second while above the terrain */
   private static final double GRAVITY = 9.81;

   /** The view TransformGroup that is moved */
   TransformGroup viewTG;
   /** Geometry that blocks movement, or null for no collision check */
   BranchGroup collidables;
   /** Geometry the avatar walks on, or null for no terrain following */
   BranchGroup terrain;
   /** Eye height above the terrain */
   double avatarHeight = 1.8;
   /** Radius of the avatar: the distance kept to collidables */
   double avatarSize = 0.25;
   /** Highest step the avatar climbs; lower collidables are stepped over */
   double avatarStep = 0.3;
   /** Told when a move is stopped by a collision */
   CollisionListener collisionListener;
   /** False while the avatar falls towards the terrain */
   boolean atTerrainHeight = true;

   private double fallSpeed = 0.0;

   /**
    * Turns the view: heading around the world up axis, pitch around the view's own x axis.
    * @param yRot heading change in radians, positive turns left
    * @param xRot pitch change in radians, positive looks up
    */
   public void rotate(double yRot, double xRot)
   {
      Transform3D t3d = new Transform3D();
      viewTG.getTransform(t3d);
      Matrix3d rot = new Matrix3d();
      Vector3d pos = new Vector3d();
      t3d.get(rot, pos);

      Matrix3d heading = new Matrix3d();
      heading.rotY(yRot);
      Matrix3d pitch = new Matrix3d();
      pitch.rotX(xRot);
      rot.mul(heading, rot);
      rot.mul(pitch);
      rot.normalize();

      t3d.set(rot, pos, 1.0);
      viewTG.setTransform(t3d);
   }

   /**
    * Moves the view by a vector given in view coordinates.
    * @param x sideways move (positive right)
    * @param y up move
    * @param z move along the view axis (negative forward)
    * @param checkCollision stop the move before collidables, if any are set
    * @param followTerrain keep the move horizontal and hold the eye at avatar height above the
    *        terrain, if one is set; falling is applied here
    * @param drt seconds since the last frame, used for the falling speed
    */
   public void move(double x, double y, double z, boolean checkCollision, boolean followTerrain, double drt)
   {
      Transform3D t3d = new Transform3D();
      viewTG.getTransform(t3d);
      Vector3d pos = new Vector3d();
      t3d.get(pos);

      Vector3d delta = new Vector3d(x, y, z);
      t3d.transform(delta);
      if (followTerrain && terrain != null)
      {
         // Walk horizontally at the speed asked for, whatever the pitch of the view.
         double length = delta.length();
         delta.y = 0.0;
         if (delta.length() > 0.0)
            delta.scale(length / delta.length());
      }

      if (checkCollision && collidables != null && delta.length() > 0.0 && collides(pos, delta, followTerrain))
      {
         if (collisionListener != null)
            collisionListener.avatarCollision();
      }
      else
      {
         pos.add(delta);
      }

      if (followTerrain && terrain != null)
         followTerrain(pos, drt);
      else
         atTerrainHeight = true;

      t3d.setTranslation(pos);
      viewTG.setTransform(t3d);
   }

   /**
    * Tells whether moving from pos by delta comes closer than avatarSize to a collidable, seen
    * from eye height and, when walking, from just above the step height.
    */
   private boolean collides(Vector3d pos, Vector3d delta, boolean walking)
   {
      Vector3d dir = new Vector3d(delta);
      dir.normalize();
      double reach = delta.length() + avatarSize;
      Point3d eye = new Point3d(pos);
      if (distanceTo(collidables, eye, dir) < reach)
         return true;
      if (walking)
      {
         Point3d knee = new Point3d(pos.x, pos.y - avatarHeight + avatarStep, pos.z);
         return distanceTo(collidables, knee, dir) < reach;
      }
      return false;
   }

   /**
    * Holds the eye avatarHeight above the terrain below it: steps up at once, falls with
    * growing speed. Without terrain below the height is kept.
    */
   private void followTerrain(Vector3d pos, double drt)
   {
      // Look down from above the step height, so a step in front is found.
      Point3d from = new Point3d(pos.x, pos.y + avatarStep, pos.z);
      double dist = distanceTo(terrain, from, new Vector3d(0.0, -1.0, 0.0));
      if (Double.isInfinite(dist))
      {
         atTerrainHeight = true;
         fallSpeed = 0.0;
         return;
      }
      double targetY = from.y - dist + avatarHeight;
      if (pos.y <= targetY)
      {
         pos.y = targetY;
         atTerrainHeight = true;
         fallSpeed = 0.0;
      }
      else
      {
         fallSpeed += GRAVITY * drt;
         pos.y = Math.max(targetY, pos.y - fallSpeed * drt);
         atTerrainHeight = pos.y == targetY;
         if (atTerrainHeight)
            fallSpeed = 0.0;
      }
   }

   /**
    * Distance along the ray to the closest geometry of the group, or positive infinity. Picks
    * geometry where its capabilities allow, else the bounds of the shapes.
    */
   static double distanceTo(BranchGroup group, Point3d origin, Vector3d direction)
   {
      if (group == null || !group.isLive())
         return Double.POSITIVE_INFINITY;
      PickRay ray = new PickRay(origin, direction);
      PickInfo info;
      try
      {
         info = group.pickClosest(PickInfo.PICK_GEOMETRY, PickInfo.CLOSEST_DISTANCE, ray);
      }
      catch (CapabilityNotSetException e)
      {
         info = group.pickClosest(PickInfo.PICK_BOUNDS, PickInfo.CLOSEST_DISTANCE, ray);
      }
      return info == null ? Double.POSITIVE_INFINITY : info.getClosestDistance();
   }
}
