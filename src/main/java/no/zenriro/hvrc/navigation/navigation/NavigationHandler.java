package no.zenriro.hvrc.navigation.navigation;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector4d;

/** 
 * Provides logic between user input mouse and navigation commands
 * to be applied on view information. All navigation is based on changing the transform
 * of the view TransformGroup and does not affect the View in any way.
 *
 */
public class NavigationHandler
{
   // File names refers to normal navigation spec names, i.e. pan, tilt-roll, walk
   private static final String PAN_CURSOR = "no/zenriro/hvrc/navigation/navigation/images/CursorPan.gif";
   private static final String TILT_CURSOR = "no/zenriro/hvrc/navigation/navigation/images/CursorTilt.gif";
   private static final String WALK_CURSOR = "no/zenriro/hvrc/navigation/navigation/images/CursorWalk.gif";
   private static final String FLY_CURSOR = "no/zenriro/hvrc/navigation/navigation/images/CursorFly.gif";
   private Cursor panCursor = null;
   private Cursor tiltCursor = null;
   private Cursor walkCursor = null;
   private Cursor flyCursor = null;
   private Cursor defaultCursor = null;
   
   /** The 3D view information */
   protected View view;
   protected Canvas3D canvas;
   /** List of toolbars object to notify of state changes */
   protected Vector navigationListeners = new Vector();
   /** Current navigation state */
   protected int navigationState;
   /** Look-up table for navigation modes bound to different buttons */
   protected int buttonOneState;
   protected int buttonTwoState;
   protected int buttonThreeState;
   /** Currently active mouse button */
   protected int activeButton;
   
   protected float speed;
   protected float maxWalkSpeed;

   protected Vector3d wheelTranslation;
   protected boolean isWheelActive = false;
   /** Behavior applying the current velocities every frame */
   protected SpeedPerFrame speedPerFrame;
   
   /** Available navigation modes */
   protected final static int AVATAR_MODE = 0;
   protected final static int ROTATE_MODE = 1;
   protected final static int TILT_MODE = 2;
   protected final static int PAN_MODE = 3;
   protected final static int FRUSTUM_MODE = 4;
   protected final static int WALK_MODE = 5;
   protected final static int FLY_MODE = 6;
   protected final static int MOTIONLESS_MODE = 7;
   
   /** Behavior branch group */
   protected BranchGroup behaviorBG;
   
   /** Class holding current navigation state info */
   protected ArrayList<StateData> stateData = new ArrayList<StateData>();
   
   protected NavigationMath navigationMath = new NavigationMath();
   
   /** Stack used to determine correct navigation state at mousePressed */
   protected Stack<IntWrapper> mousePressOrder = new Stack<IntWrapper>();
   
   /**
    * no args constructor
    */
   public NavigationHandler()
   {
      super();      
      
      // Initialize system settings:
      navigationState = AVATAR_MODE;
      // Default look-up table navigationState <-- button
      buttonOneState = AVATAR_MODE;
      buttonTwoState = AVATAR_MODE;
      buttonThreeState = AVATAR_MODE;
      // Populate navigation state data structure - Vector3d for movement, mouse
      // position at mouse down event for Point2d values.
      stateData.add(new StateData(FRUSTUM_MODE));
      stateData.add(new StateData(TILT_MODE));
      stateData.add(new StateData(PAN_MODE));
      stateData.add(new StateData(ROTATE_MODE));
      stateData.add(new StateData(WALK_MODE));
      stateData.add(new StateData(FLY_MODE));
      stateData.add(new StateData(MOTIONLESS_MODE));
      stateData.add(new StateData(AVATAR_MODE));
      
      speed = 0;
      // Float.MAX_VALUE means walk speed is not clamped until setMaxWalkSpeed is called.
      maxWalkSpeed = Float.MAX_VALUE;

      // Load mouse cursor images
      loadCursors();            
   }
   
   /**
    * Reads cursor images from the class path and sets local cursor variables.
    * If there are problems reading an image, the corresponding cursor is left null.
    */
   private void loadCursors()
   {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Image img;
      Point hotSpot = new Point();
      ImageIcon icon;
      
	  defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		  
	  ClassLoader loader = Thread.currentThread().getContextClassLoader();
		  
      try
      {
         icon = new ImageIcon(loader.getResource(PAN_CURSOR));
         img = icon.getImage();
         if (img != null)
         {
            // The hot spot is the image centre, e.g. (16,16) for a 32x32 image. Any failure leaves
            // that cursor null and the others unaffected.
            hotSpot.x = img.getWidth(null) / 2;
            hotSpot.y = img.getHeight(null) / 2;
            panCursor = toolkit.createCustomCursor(img, hotSpot, null);
         }
      }
      catch (Exception er)
      {
         System.out.println("Unable to load pan cursor image");
      }
      
      try
      {
         icon = new ImageIcon(loader.getResource(WALK_CURSOR));
          img = icon.getImage();
         if (img != null)
         {
            hotSpot.x = img.getWidth(null) / 2;
            hotSpot.y = img.getHeight(null) / 2;
            walkCursor = toolkit.createCustomCursor(img, hotSpot, null);
         }
      }
      catch (Exception er)
      {
         System.out.println("Unable to load walk cursor image");
      }
      
      try
      {
         icon = new ImageIcon(loader.getResource(TILT_CURSOR));
         img = icon.getImage();
         if (img != null)
         {
            hotSpot.x = img.getWidth(null) / 2;
            hotSpot.y = img.getHeight(null) / 2;
            tiltCursor = toolkit.createCustomCursor(img, hotSpot, null);
         }
      }
      catch (Exception er)
      {
         System.out.println("Unable to load tilt cursor image");
      }

      try
      {
         icon = new ImageIcon(loader.getResource(FLY_CURSOR));
         img = icon.getImage();
         if (img != null)
         {
            hotSpot.x = img.getWidth(null) / 2;
            hotSpot.y = img.getHeight(null) / 2;
            flyCursor = toolkit.createCustomCursor(img, hotSpot, null);
         }
      }
      catch (Exception er)
      {
         System.out.println("Unable to load fly cursor image");
      }
   }
   
   /**
    * Sets a new view instance to be navigable.
    * NO longer THREAD SAFE!
    * @param view reference to the new view instance or null to detach behavior
    * @param tg The ViewPlatform TransformGroup to be used
    */
   public void setViewInfo(View view, TransformGroup tg)
   {
      // View and TG must both be set or both be null. Passing both null clears the view and leaves
      // the behavior on its previous TG.
      if ((view != null && tg == null) || (view == null && tg != null))
         throw new IllegalArgumentException("View or TG is null when the other isn't");
      
      this.view = view;
      if (tg == null)
         return;

      setTransformGroup(tg);
   }
   
   /**
    * Sets the current canvas to allow manipulation of cursor
    * @param canvas The canvas instance
    */
   public void setCanvas(Canvas3D canvas)
   {
      this.canvas = canvas;
   }
      
   /**
    * Sub class may choose to override this method to use an extended behavior.
    */
   protected void createSpeedPerFrameBehavior()
   {
      speedPerFrame = new SpeedPerFrame();
   }
   
   /**
    * Sets a new TG to be used by the behavior. The behavior branch group is
    * attached to the new TG.
    * @param tg
    */
   public void setTransformGroup(TransformGroup tg)
   {
      navigationMath.viewTG = tg;
      
      // If not already created, do so once; it is moved to later TGs.
      if (behaviorBG == null)
      {
         behaviorBG = new BranchGroup();
         behaviorBG.setCapability(BranchGroup.ALLOW_DETACH);
      }
      
      // The first attach creates the behavior with infinite bounds so it is scheduled wherever the
      // view goes, and disabled until motion starts. Once live, the group is just reparented.
      if (!behaviorBG.isLive())
      {
         createSpeedPerFrameBehavior();
         speedPerFrame.setSchedulingBounds(new BoundingSphere(
         new Point3d(0.0,0.0,0.0), Double.POSITIVE_INFINITY));
         behaviorBG.addChild(speedPerFrame);
         speedPerFrame.setEnable(false);
         tg.addChild(behaviorBG);
      }
      else
         tg.moveTo(behaviorBG);
   }
   
   /**
    * Sets the collidables and terrain data to be used.
    * @param terrain The terrain for terrain following, i.e. 'floor'
    * @param collidable The collidables for collision check, i.e. 'objects and walls'.
    *        Can usually only include BoundingVolumes as objects w/geo are processed
    *        to nearest bounding volume and falls off if not present.
    */
   public void setWorldInfo(BranchGroup terrain, BranchGroup collidable)
   {
      navigationMath.collidables = collidable;
      navigationMath.terrain = terrain;
   }
   
   /**
    * Sets a new avatar bounds used in eye to centre distances
    */
   public void setAvatarInfo(float avatarHeight, float avatarSize, float avatarStep)
   {
      navigationMath.avatarHeight = avatarHeight;
      navigationMath.avatarSize = avatarSize;
      navigationMath.avatarStep = avatarStep;
   }

   public void setAvatarHeight(double height)
   {
      navigationMath.avatarHeight = height;
   }
   
   public double getAvatarHeight()
   {
      return navigationMath.avatarHeight;
   }
   
   public void setAvatarStepHeight(double stepHeight)
   {
      navigationMath.avatarStep = stepHeight;
   }
   
   public void setAvatarSize(double size)
   {
      navigationMath.avatarSize = size;
   }

   public double getAvatarSize()
   {
      return navigationMath.avatarSize;
   }
   
   /**
    * Sets movement speed used in keyboard/buttons movements. Sets the movement
    * variable applied in translation change along forward direction.
    * @param speed
    */
   public void setNavigationSpeed(float speed)
   {
      // Zero is allowed; speed-scaled modes then translate nothing but still rotate.
      if (speed < 0)
         throw new IllegalArgumentException("Negative speed value");
      
      this.speed = speed;
   }

   /**
    * Sets the maximum allowed walk speed.
    * @param maxSpeed maximum velocity
    */
   public void setMaxWalkSpeed(float maxSpeed)
   {
      if (maxSpeed < 0)
         throw new IllegalArgumentException("Negative speed value");
      this.maxWalkSpeed = maxSpeed;
   }

   /**
    * Sets button(s) to be bound to a navigation mode.
    * It is possible to bind a navigation mode to more than one mouse button
    * Navigation modes: AVATAR_MODE, PAN_MODE, TILT_MODE - the rest are internal modes
    * java.awt.event.MouseEvent button masks are:
    * java.awt.event.MouseEvent.BUTTON1_MASK = LEFT_BUTTON
    * java.awt.event.MouseEvent.BUTTON2_MASK = CENTER_BUTTON
    * java.awt.event.MouseEvent.BUTTON3_MASK = RIGHT_BUTTON
    * @param button one of BUTTON1_MASK, BUTTON2_MASK, BUTTON3_MASK
    * @param buttonState one of the above mentioned modes declared in this class
    */
   public void setButtonNavigation(int button, int buttonState)
   {
      // Uses the legacy BUTTON*_MASK values; any other value is silently ignored. mouseDragged
      // reads these same three bindings through the *_DOWN_MASK flags.
      switch (button)
      {
         case MouseEvent.BUTTON1_MASK:  
            buttonOneState = buttonState;
            break;
         case MouseEvent.BUTTON2_MASK: 
            buttonTwoState = buttonState;
            break;
         case MouseEvent.BUTTON3_MASK:
            buttonThreeState = buttonState;
            break;
      }
   }
   
   /**
    * Adds a navigation state listener to be notified when navigation state changes.
    */
   public void addNavigationStateListener(NavigationStateListener listener)
   {
      navigationListeners.add(listener);
   }

   /**
    * Removes all navigation state listeners.
    */
   public void removeAllNavigationStateListeners()
   {
      navigationListeners.clear();
   }
   
   public void setCollisionListener(CollisionListener listener)
   {
      navigationMath.collisionListener = listener;
   }
   
   /**
    * Returns the current navigation mode
    */
   public int getNavigationState()
   {
      return navigationState;
   }

   /**
    * Returns the current translation vector in 3D world as Vector4d
    */
   public Vector4d getCurrentTranslationVector()
   {
      // With w = 0 only the rotation part of the transform applies, giving the view's local +Z
      // axis in world coordinates. Without a TG it returns (0,0,1,0).
      Vector4d trans = new Vector4d(0,0,1,0);
      // Get current transform
      if (navigationMath.viewTG != null)
      {
         Transform3D currTrans = new Transform3D();
         navigationMath.viewTG.getTransform(currTrans);
         
         currTrans.transform(trans);
      }      
      return trans;
   }
   
   // Implementation of MouseMotionListener interface
   // Update current navigation state velocity if a navigation button is
   // currently pressed. We know if another button is pressed if any of
   // the selected navigation states are present. The reason we must test
   // for all states present in the mouse event modifiers is that mouse
   // move ev. are not correctly associated with press events w/button id.
   public void mouseDragged(MouseEvent evt)
   {
      if ((evt.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
      {
         updateStateVel(buttonOneState, evt);
      }
      if ((evt.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0)
      {
         updateStateVel(buttonTwoState, evt);
      }
      if ((evt.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0)
      {
         updateStateVel(buttonThreeState, evt);
      }
   }

   protected void updateStateVel(int state, MouseEvent evt)
   {
      // Check if we have a button state
      Point2d startPos = getStateData(state).startMousePos; 
      // The first drag with no recorded start only stores the position and yields no velocity for
      // that event.
      if ( startPos == null)
         getStateData(state).startMousePos = new Point2d(evt.getX(), evt.getY());
      else
      {
         // The offset is start minus current, so dragging right or down gives negative components.
         // For example, start (200,150) and current (260,100) give (-60,50), which becomes a
         // velocity of (-0.3,0.25,0).
         Point2d newPos = new Point2d(startPos);
         Point2d currPos = new Point2d(evt.getX(), evt.getY());
         newPos.sub(currPos);
         updateStateVel(state, newPos, true);
      }
   }
   
   protected void updateStateVel(int state, Point2d newPos, boolean checkState)
   {
      // Converts a pixel offset to a velocity and scales the passed point in place. A 100 pixel
      // drag gives 0.5.
      newPos.scale(0.005);
      // Do we have a button state triggering this navigation mode?
      if (!checkState || (checkState && state == navigationState))
      {
         getStateData(state).vel.set(newPos.x, newPos.y, 0.0);
         
         // AVATAR_MODE never starts the per-frame behavior. Every other mode enables it once and
         // leaves it running until it disables itself.
         if (!speedPerFrame.getEnable() && state != AVATAR_MODE)
            speedPerFrame.setEnable(true);
      }
   }
   
   protected void resetState()
   {
      Iterator<StateData> iter = stateData.iterator();
      while (iter.hasNext())
      {
         iter.next().startMousePos = null;
      }
   }
   
   // Implementation of MouseListener interface. 
   
   public void mousePressed(MouseEvent evt)
   {
      int button = evt.getModifiers();
      activeButton = button & MouseEvent.BUTTON1_MASK;

      // Get navigation mode from correct button map
      if ( (button & MouseEvent.BUTTON1_MASK) != 0 )        
         navigationState = buttonOneState;
      else if ( (button & MouseEvent.BUTTON2_MASK) != 0  )        
         navigationState = buttonTwoState;
      else if ( (button & MouseEvent.BUTTON3_MASK) != 0 )        
         navigationState = buttonThreeState;
      
      notifyNavigationListeners();
      // Store start mouse pos to enable mouse drag updates
      getStateData(navigationState).startMousePos =
            new Point2d(evt.getX(), evt.getY());
      // Add to pressed stack if any state is pressed.
      IntWrapper key = new IntWrapper(getNavigationState(evt));
      // AVATAR_MODE is never pushed, so the stack only holds active navigation modes and its top
      // drives the cursor.
      if (key.value != AVATAR_MODE)
         mousePressOrder.push(key);
      setCursor();
   }

   public void mouseReleased(MouseEvent evt)
   {
      // Check if avatar navigation is appropriate
      int state = getNavigationState(evt);
      // Clear any previous mouse dragged mode velocity
      getStateData(state).vel.set(0.0,0.0,0.0);
      // Remove mode from pressed queue
      IntWrapper key = new IntWrapper(state);
      // IntWrapper equality by value lets a fresh wrapper match a pushed one. Vector.remove
      // removes the first, i.e. oldest, matching entry.
      mousePressOrder.remove(key);
      // Update cursor icon and navigation state
      setCursor();
      
      // Falls back to the most recently pressed mode still held, otherwise to button one's mode.
      if (mousePressOrder.size() > 0)
         navigationState = mousePressOrder.peek().value;
      else
         navigationState = buttonOneState;
      notifyNavigationListeners();

      // Clear start mouse pos
      resetState();
   }
   
   /** Sets cursor icon to indicate current navigation mode */
   protected void setCursor()
   {
      int cursorState = AVATAR_MODE;
      // The cursor follows the top of the press stack, not navigationState. canvas must be set
      // through setCanvas before any press or release reaches here.
      if (mousePressOrder.size() > 0)
         cursorState = mousePressOrder.peek().value;
      switch (cursorState)
      {
         case PAN_MODE:
            // A cursor that failed to load is null; Component.setCursor(null) makes the canvas
            // show its parent's cursor.
            canvas.setCursor(panCursor);
            break;
         case TILT_MODE:
            canvas.setCursor(tiltCursor);
            break;
         case WALK_MODE:
         case ROTATE_MODE:
            canvas.setCursor(walkCursor);
            break;
         case FRUSTUM_MODE:
         case FLY_MODE:
         case MOTIONLESS_MODE:
            canvas.setCursor(flyCursor);
            break;
         case AVATAR_MODE:
            canvas.setCursor(defaultCursor);
            break;
      }
   }
   
   /** Returns the correct navigation mode based on current button map */
   protected int getNavigationState(MouseEvent evt)
   {
      int state = AVATAR_MODE;
      int button = evt.getModifiers();
      // Get navigation mode from correct button map
      if ( (button & MouseEvent.BUTTON1_MASK) != 0 )        
         state = buttonOneState;
      else if ( (button & MouseEvent.BUTTON2_MASK) != 0  )        
         state = buttonTwoState;
      else if ( (button & MouseEvent.BUTTON3_MASK) != 0 )        
         state = buttonThreeState;
      return state;
   }

   public void mouseWheelMoved(MouseWheelEvent evt)
   {
      // Wheel steps are applied only while no per-frame motion is running.
      if (!speedPerFrame.getEnable())
      {
         // Only the sign of the rotation is used, so each event moves a fixed 0.95 avatar sizes.
         // For example, avatarSize 0.5 gives ±0.475 whatever the notch count.
         double finalDist = (evt.getWheelRotation()==0 ? 0 : 
            (evt.getWheelRotation()/Math.abs(evt.getWheelRotation()))) * navigationMath.avatarSize * 0.95;
         
         // Translation in world coordinates, chosen from the button one mode.
         int navMode = AVATAR_MODE;
         // Only FLY_MODE, WALK_MODE or AVATAR_MODE can result. In AVATAR_MODE no case matches and
         // nothing moves, yet the listener is still sent the transform.
         if (buttonOneState == FRUSTUM_MODE || buttonOneState == MOTIONLESS_MODE || buttonOneState == FLY_MODE)
            navMode = FLY_MODE;
         else if (buttonOneState == ROTATE_MODE || buttonOneState == WALK_MODE)
            navMode = WALK_MODE;

         switch(navMode)
         {
            // Walk always with terrain following along z.
            case ROTATE_MODE:
            case WALK_MODE:
               navigationMath.move(0.0, 0.0, finalDist, true, true, 0.1);
               break;
            case TILT_MODE:
            case PAN_MODE:
            case FRUSTUM_MODE:
            case FLY_MODE:
            case MOTIONLESS_MODE:
            // Does not really matter which option - tick time is irrelevant
               navigationMath.move(0.0, 0.0, finalDist, true, false, 0.1);
               break;
         }
         // Notify listeners - only update, state has not changed
         notifyUpdateListener(SGUtils.getTransform(navigationMath.viewTG));
      }
   }
   
   /**
    * Notifies listeners on state change
    */
   protected void notifyNavigationListeners()
   {
      NavigationStateListener stateListener;
      // Update the recipients...
      for (int i = 0; i < navigationListeners.size(); i++)
      {
         stateListener = (NavigationStateListener)navigationListeners.get(i);
         stateListener.setNavigationState(navigationState);
      }  
   }
   
   // Frame update listener framework
   private FrameUpdateListener updateListener;
   
   public void setFrameUpdateListener(FrameUpdateListener listener)
   {
      updateListener = listener;
   }
   
   /**
    * Sends the current view transform to the registered frame update listener.
    */
   protected void notifyUpdateListener(Mat4 matrix)
   {
      if (updateListener != null)
      {
         // Exceptions are caught so a failing listener cannot abort the per-frame behavior or a
         // wheel step.
         try
         {
           
               updateListener.viewerPositionUpdated(matrix);
         }
         catch (Exception ex)
         {
            System.out.println("Error sending frame update message");
            ex.printStackTrace();
         }
      }
   }
   
   /**
    * Returns the correct state data from stateData array list
    * @param state
    * @return the state data for the given state, or null if none exists
    */
   protected StateData getStateData(int state)
   {
      StateData stateData = null;
      Iterator<StateData> iter = this.stateData.iterator();
      while (iter.hasNext())
      {
         stateData = iter.next();
         if (stateData.state == state)
            return stateData;
      }
      return null;
   }
   
   /**
    * Updates navigation position every frame, scaled by the time elapsed
    * since the previous frame.
    */
   protected class SpeedPerFrame extends Behavior
   {
      protected WakeupCondition fpsCriterion;
      
      private long lastFrameTime = 0;
      
      public SpeedPerFrame()
      {
         super();
         lastFrameTime = 0;
      }
      
      public void initialize()
      {
         // No minimum frames between wake-ups because in our case more frames
         // always result in a more fluent navigation experience.
         fpsCriterion = new WakeupOnElapsedFrames(0, false);
         wakeupOn(fpsCriterion);
      }

      public void setEnable(boolean enabled)
      {
         super.setEnable(enabled);
         // Restarting the clock on enable keeps the first frame after an idle period from getting
         // one huge elapsed time.
         if (enabled)
            lastFrameTime = System.nanoTime();
      }
      
      // All frame updates are synced to system refresh rate, i.e. screen hz.
      // Angled navigation movement must be supported
      public void processStimulus(Iterator<WakeupCriterion> framesCriteria)
      {
         Thread.yield();

         boolean movementOccured = false;
         
         // A zero start time makes the first frame's elapsed time zero instead of the time since
         // the epoch of nanoTime.
         if (lastFrameTime == 0)
            lastFrameTime = System.nanoTime();
         
         long newFrameTime = System.nanoTime();
         // Seconds since the previous frame, e.g. 16,666,667 ns gives about 0.0167 s. Every rate
         // below is multiplied by it, so motion is frame-rate independent.
         double drt = (double)(newFrameTime - lastFrameTime) / 1000000000.0;
         lastFrameTime = newFrameTime;

         // Test for motion from mouse states
         
         // Rotate only and move in local coord axis determined by view params
         Vector3d vel = getStateData(TILT_MODE).vel;
         if (vel.length() != 0)
         {
            movementOccured = true;
            double xrot = vel.y * drt;
            double yrot = vel.x * drt;
            // Horizontal mouse velocity goes in as the first rotation argument and vertical as the
            // second, both scaled by frame time.
            navigationMath.rotate(yrot, xrot);
         }
         // Rotate and frustum mode are equal except for rotation direction
         vel = getStateData(FRUSTUM_MODE).vel;
         if (vel.length() != 0)
         {
            movementOccured = true;
            double xrot = vel.x * drt;
            navigationMath.rotate(xrot, 0.0);
            // Forward motion here is scaled by speed, so with speed 0 this mode only rotates.
            double translation = -vel.y * speed * drt;
            navigationMath.move(0.0, 0.0, translation, true, false, drt);
         }
         // Pan mode only accounts for frustum translation, eye position is static
         vel = getStateData(PAN_MODE).vel;
         if (vel.length() != 0)
         {
            movementOccured = true;
            // Pan speed ignores the speed setting; the factor 2 alone sets its rate.
            double x = -vel.x * 2.0 * drt;
            double y = vel.y * 2.0 * drt;
            navigationMath.move(x, y, 0.0, true, false, drt);
         }
         // Rotate and move forward
         vel = getStateData(ROTATE_MODE).vel;
         // Move always true in walk mode to preserve gravity effect
         if (vel.length() != 0 || !navigationMath.atTerrainHeight)
         {
            movementOccured = true;
            double yrot = vel.x * drt;
            navigationMath.rotate(yrot, 0.0);
            double translation = -vel.y * speed;
            // Clamps the magnitude to maxWalkSpeed while keeping the sign.
            if (Math.abs(translation) > maxWalkSpeed)
               translation = translation * (maxWalkSpeed / Math.abs(translation));
            navigationMath.move(0.0, 0.0, translation * drt, true, true, drt);
         }
         // Forward and sideways
         vel = getStateData(WALK_MODE).vel;
         // Move always true in walk mode to preserve gravity effect
         if (vel.length() != 0 || !navigationMath.atTerrainHeight)
         {
            movementOccured = true;
            Vector3d trans = new Vector3d(-vel.x*speed, 0.0, -vel.y*speed);
            // Caps the horizontal speed before multiplying by frame time. For example, vel
            // (0.3,0.4) with speed 10 gives (-3,0,-4), length 5; with maxWalkSpeed 2 it is scaled
            // to (-1.2,0,-1.6).
            if (trans.length() > maxWalkSpeed)
               trans.scale(maxWalkSpeed / trans.length());
            trans.scale(drt);
            navigationMath.move(trans.x, 0.0, trans.z, true, true, drt);
         }
         // Accelerated frustum mode
         vel = getStateData(FLY_MODE).vel;
         if (vel.length() != 0)
         {
            movementOccured = true;
            double x = vel.x * speed * drt;
            double y = vel.y * speed * drt;
            navigationMath.move(x, 0.0, y, true, false, drt);
         }
         // Uniform velocity in motionless mode
         vel = getStateData(MOTIONLESS_MODE).vel;
         if (vel.length() != 0)
         {
            movementOccured = true;
            double y = -vel.y * speed * drt;
            navigationMath.move(0.0, 0.0, y, true, false, drt);
         }
         
         // Sum up - avoid notifying unless we actually have a change
         if (movementOccured)
            notifyUpdateListener(SGUtils.getTransform(navigationMath.viewTG));
         
         // Update eye pos at terrain, if ground following - behaviour is finished
         if (!movementOccured && navigationMath.atTerrainHeight)
         {
            speedPerFrame.setEnable(false);
            notifyNavigationListeners();
         }
         
         // Java 3D wakeup conditions fire once, so the behavior must re-arm every frame or it
         // stops being called.
         wakeupOn(fpsCriterion);         
      }
   };

   class StateData
   {
      int state;
      
      /** Current navigation velocity */
      Vector3d vel = new Vector3d();
      
      /** Start mouse position for calculation of offset */
      Point2d startMousePos;
      
      StateData(int state)
      {
         this.state = state;
      }
   }
   
   /** Wrap an int in an object used for Stack bookkeeping of button presses */
   static class IntWrapper
   {
      int value = 0;
      
      IntWrapper(int val)
      {
         value = val;
      }
      
      /**
       * Equality and hash use only the value, which is what Stack.remove relies on to find the
       * pressed mode.
       */
      public boolean equals(Object obj)
      {
         return (obj instanceof IntWrapper) &&
                obj != null &&
                (((IntWrapper)obj).value == value);
      }
      
      public int hashCode()
      {
         return value;
      }
   }
}
