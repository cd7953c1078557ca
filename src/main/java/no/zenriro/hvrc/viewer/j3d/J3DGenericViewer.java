package no.zenriro.hvrc.viewer.j3d;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import no.zenriro.hvrc.navigation.navigation.MouseViewHandler;
import no.zenriro.hvrc.navigation.navigation.NavigationHandler;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.examine.Examine;
import no.zenriro.hvrc.navigation.tools.examine.j3d.J3DExamine;
import no.zenriro.hvrc.navigation.tools.fittoview.FitToView;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.j3d.J3DPredefinedViewpoint;
import no.zenriro.hvrc.navigation.tools.seek.SeekListener;
import no.zenriro.hvrc.navigation.tools.seek.j3d.J3DSeek;
import no.zenriro.hvrc.navigation.tools.straighten.Straighten;
import no.zenriro.hvrc.navigation.tools.straighten.j3d.J3DStraighten;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.sort.TransparencyComparator;
import no.zenriro.hvrc.viewer.GenericViewer;
import no.zenriro.hvrc.viewer.util.ambientlight.AmbientLight;
import no.zenriro.hvrc.viewer.util.ambientlight.j3d.J3DAmbientLight;
import no.zenriro.hvrc.viewer.util.backgroundcolor.j3d.J3DBackgroundColor;
import no.zenriro.hvrc.viewer.util.backgroundgeometry.j3d.J3DBackgroundGeometry;
import no.zenriro.hvrc.viewer.util.backgroundimage.BackgroundImage;
import no.zenriro.hvrc.viewer.util.backgroundimage.j3d.J3DBackgroundImage;
import no.zenriro.hvrc.viewer.util.fieldofview.FieldOfView;
import no.zenriro.hvrc.viewer.util.fieldofview.j3d.J3DFieldOfView;
import no.zenriro.hvrc.create.util.viewer.fog.j3d.J3DFog;
import no.zenriro.hvrc.viewer.util.headlight.Headlight;
import no.zenriro.hvrc.viewer.util.headlight.j3d.J3DHeadlight;
import no.zenriro.hvrc.viewer.util.hudcompass.HUDCompass;
import no.zenriro.hvrc.viewer.util.hudcompass.j3d.J3DHUDCompass;
import no.zenriro.hvrc.viewer.util.offscreenimage.j3d.J3DOffScreenImageCapture;
import no.zenriro.hvrc.viewer.util.print.Print;
import no.zenriro.hvrc.viewer.util.print.j3d.J3DPrint;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencySortMap;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.universe.ConfigContainer;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class J3DGenericViewer extends GenericViewer implements J3DGenericViewerInterface{
  private SimpleUniverse universe;
  private BranchGroup root;
  private BranchGroup pickableGeometry;
  private TransformGroup pickableGeometryTG;
  private BranchGroup notPickableGeometry;
  private MouseViewHandler flyHandler, walkHandler;
  // matrices to save transform data while switching navigation mode
  private Transform3D avatarT3D = new Transform3D(),
          cameraT3D = new Transform3D(),
          examineT3D = new Transform3D();
  
  public final J3DSeek seek;
  private Straighten straighten;
  private J3DPredefinedViewpoint predefinedViewpoint;
  private FitToView fitToView;
  private J3DExamine examine;
  private Headlight headlight;
  private AmbientLight ambientLight;
  private HUDCompass hudCompass;
  private FieldOfView fieldOfView;
  private Print print;
  private J3DOffScreenImageCapture offScreenImage;
  private ViewpointTransition viewpointTransition;
  /**
   * This is the duration passed to transitionTo on mode changes. alignView uses 500 instead.
   */
  private int transitionTime = 600;
  private boolean vpTransitionRunning = false;
  private NavigationMode currentNavigationMode = null;
  /**
   * This is the target of alignWithCamera.
   */
  private NavigationMode lastUsedCameraMode = null;
  private boolean isTerrainFollowingEnabled = true;
  private boolean isFlyCollisionDetectionEnabled = false;
  private boolean isWalkCollisionDetectionEnabled = true;
  private Background background;
  private J3DBackgroundColor backgroundColor;
  private BackgroundImage backgroundImage;
  private J3DBackgroundGeometry backgroundGeometry;
  private J3DFog fog;
  private boolean animateView = true;
  private Vector<FrameUpdateListener> viewAnimationListeners = new Vector<FrameUpdateListener>();
  private boolean straightenOnSwitchToWalk = true;


  /**
   * super(canvas3D) must have called configureViewer, because universe, pickableGeometry,
   * background and fog are only assigned there and are used right below.
   */
  public J3DGenericViewer(Object canvas3D){
    super(canvas3D);
    TransformGroup tg = getViewTG();
    Canvas3D canvas = universe.getCanvas();

    getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
    TransparencySortMap.setComparator(getView(), new TransparencyComparator());

    flyHandler = new MouseViewHandler();
    flyHandler.setCanvas(canvas);
    flyHandler.setViewInfo(getView(), tg);
    flyHandler.setNavigationSpeed(7.0f);
    flyHandler.enableNavigation();
    // Fly and Walk use the same button 2 setting and differ only on buttons 1 and 3.
    flyHandler.setButtonNavigation(MouseEvent.BUTTON1_MASK, 4);
    flyHandler.setButtonNavigation(MouseEvent.BUTTON2_MASK, 2);
    flyHandler.setButtonNavigation(MouseEvent.BUTTON3_MASK, 3);

    walkHandler = new MouseViewHandler();
    walkHandler.setCanvas(canvas);
    walkHandler.setViewInfo(getView(), tg);
    walkHandler.setNavigationSpeed(7.0f);
    walkHandler.enableNavigation();
    walkHandler.setButtonNavigation(MouseEvent.BUTTON1_MASK, 1);
    walkHandler.setButtonNavigation(MouseEvent.BUTTON2_MASK, 2);
    walkHandler.setButtonNavigation(MouseEvent.BUTTON3_MASK, 5);

    examine = new J3DExamine(canvas, tg);

    // Seek picks only in the pickable branch. Geometry added with addNotPickableGeometry cannot be
    // seek targets.
    seek = new J3DSeek(canvas, tg, pickableGeometry, 1.0d);
    straighten = new J3DStraighten(getView(), tg);
    predefinedViewpoint = new J3DPredefinedViewpoint(getView(), tg);
    fitToView = new J3DFitToView(getView(), tg);

    viewpointTransition = new ViewpointTransition(tg);
    viewpointTransition.setFrameUpdateListener(new TransitionListener());
    // The per-frame speed behavior is turned off.
    viewpointTransition.getSpeedPerFrameBehavior().setEnable(false);

    // The first mode switch must not animate. currentNavigationMode is still null, so nothing is
    // saved, and the view jumps to avatarT3D, which is still a new identity Transform3D. Fly
    // navigation is then enabled at once.
    animateView = false;
    setNavigationMode(NavigationMode.FLY_NAVIGATION);
    animateView = true;

    headlight = new J3DHeadlight(tg);
    ambientLight = new J3DAmbientLight(tg);
    fieldOfView = new J3DFieldOfView(getView());
    backgroundColor = new J3DBackgroundColor(background);
    backgroundImage = new J3DBackgroundImage(background);
    backgroundGeometry = new J3DBackgroundGeometry(background);
    print = new J3DPrint(getView());

    // setNavigationMode only ever assigns EXAMINE_NAVIGATION here too, so this stays Examine for
    // the viewer's lifetime.
    lastUsedCameraMode = NavigationMode.EXAMINE_NAVIGATION;
  }

  /**
   * Sets the navigation mode active. 
   * @param mode                The navigation mode to switch to.
   */
  public void setNavigationMode(NavigationMode mode){
    if(mode == null)
      return;

    // Passing the current mode again does nothing: no save, no transition and no listener
    // notification.
    if(currentNavigationMode == null || mode != currentNavigationMode){
      // The outgoing pose is saved before currentNavigationMode changes, because saveTransform
      // picks its slot from the mode it is given.
      if(currentNavigationMode != null && currentNavigationMode != NavigationMode.NO_NAVIGATION)
        saveTransform(currentNavigationMode);
      // NO_NAVIGATION leaves the view where it is and only disables the handlers.
      if(mode == NavigationMode.NO_NAVIGATION){
        currentNavigationMode = mode;
        enableCorrectNavigation();
      }
      else{
        currentNavigationMode = mode;
        // When animated, enableCorrectNavigation is deferred to transitionEnded. Listeners below
        // are therefore told about the new mode before the camera arrives.
        if(animateView)
          startTransition(getSavedTransform(currentNavigationMode));
        else{
          getViewTG().setTransform(getSavedTransform(currentNavigationMode));
          enableCorrectNavigation();
        }
      }
      if(mode == NavigationMode.EXAMINE_NAVIGATION)
        lastUsedCameraMode = mode;
      notifyNavigationModeListeners(currentNavigationMode);
    }
  }

  /**
   * Returns the navigation mode active.
   * @return                    The navigation mode active.
   */
  public NavigationMode getNavigationMode(){
    return currentNavigationMode;
  }

  /**
   * Sets the vertical field of view.
   * @param fov                 The vertical field of view in degrees.
   */
  public void setFieldOfView(double fov){
    if(fieldOfView != null)
      fieldOfView.setFieldOfView(fov);
  }

  /**
   * Sets the front plane clip distance.
   * @param distance            The view frustum's front clip plane distance from the
   *                            position of the <code>View</code>'s associated
   *                            <code>ViewPlatform</code>.
   */
  public void setFrontClipDistance(double distance){
    getView().setFrontClipDistance(distance);
    updateFog();
  }

  /**
   * Sets the back plane clip distance.
   * @param distance            The view frustum's back clip plane distance from the
   *                            position of the <code>View</code>'s associated
   *                            <code>ViewPlatform</code>.
   */
  public void setBackClipDistance(double distance){
    getView().setBackClipDistance(distance);
    updateFog();
  }

  /**
   * Turns the headlight on or off.
   * @param state               A value of true enables the headlight.
   *        	                A value of false disables the headlight.
   */
  public void setHeadlightState(boolean state){
    if(headlight != null)
      headlight.setHeadlightState(state);
  }

  /**
   * Turns the Compass on or off, creating it on first use.
   * @param state               A value of true turns on the Compass.
   *                            A value of false turns off the Compass.
   */
  public void setCompassState(boolean state){
    // The compass is created on the first call, even when that call turns it off.
    if(hudCompass == null)
      hudCompass = new J3DHUDCompass(getViewTG(), getView());
    hudCompass.setHUDCompassState(state);
  }

  /**
   * Turns the back plane fog on or off.
   * @param state               A value of true enables the back plane fog.
   *                            A value of false disables the back plane fog.
   */
  public void setBackClipPlaneFogState(boolean state){
    if(fog != null)
      fog.setFogState(state);
  }

  /**
   * Straightens the view.
   */
  public void straightenView(){
    if(straighten != null)
      straighten.straighten();
  }

  /**
   * Makes the viewer go to a predefined viewpoint.
   * @param viewPoint           The predefined viewpoint to go to.
   */
  public void goToPredefinedViewpoint(Viewpoint viewPoint){
    if(predefinedViewpoint != null){
      double[] lower = new double[3];
      double[] upper = new double[3];
      BoundingBox bb = BoundingBoxHelper.getBoundingBox(pickableGeometryTG);
      if(bb != null){
        Point3d lPoint = new Point3d();
        Point3d uPoint = new Point3d();
        bb.getLower(lPoint);
        bb.getUpper(uPoint);
        lPoint.get(lower);
        uPoint.get(upper);
      }
      // With an empty scene, bb is null and lower/upper stay zero-filled.
      predefinedViewpoint.goToPredefinedViewpoint(viewPoint, lower, upper);
    }
  }

  /**
   * Makes the viewer fit to the bounding box of the world geometry.
   */
  public void fitToView(){
    if(fitToView != null){
      BoundingBox bb = BoundingBoxHelper.getBoundingBox(pickableGeometryTG);
      if(bb != null){
        Point3d lPoint = new Point3d();
        Point3d uPoint = new Point3d();
        bb.getLower(lPoint);
        bb.getUpper(uPoint);
        double[] lower = new double[3];
        double[] upper = new double[3];
        lPoint.get(lower);
        uPoint.get(upper);
        // The center is the box midpoint. For example, lower (0,0,0) and upper (10,4,2) give
        // (5,2,1). It is set before fitting so Examine rotates about the fitted geometry. Nothing
        // happens when there is no bounding box.
        double[] center = {(lower[0]+upper[0])/2, (lower[1]+upper[1])/2, (lower[2]+upper[2])/2};
        examine.setExamineCenterPoint(center, false);
        fitToView.fitToView(lower, upper);
      }
    }
  }

  /**
   * Makes the viewer fit to the given bounding box coordinates.
   * @param lowerLeftCorner     The lower left corner of the bounding box 
   *                            formatted as {x,y,z}.
   * @param upperRightCorner    The upper right corner of the bounding box 
   *                            formatted as {x,y,z}.
   */
  public void fitObjectToView(double[] lowerLeftCorner, double[] upperRightCorner){
    if(fitToView != null){
      // Both arrays need at least three elements. Null or shorter arrays throw before anything
      // changes.
      double[] center = {(lowerLeftCorner[0]+upperRightCorner[0])/2,
        (lowerLeftCorner[1]+upperRightCorner[1])/2, (lowerLeftCorner[2]+upperRightCorner[2])/2};
      examine.setExamineCenterPoint(center, false);
      fitToView.fitToView(lowerLeftCorner, upperRightCorner);
    }
  }

  /**
   * Toggles on/off the terrain following behavior of Walk navigation. 
   * @param state                        Boolean value; true turns terrain following on, false turns it off.
   */
  public void setTerrainFollowingEnabled(boolean state){
    isTerrainFollowingEnabled = state;
    setNavigationCollisionFlags();
  }

  /**
   * Toggles on/off the collision detection behavior of Fly or Walk navigation. 
   * @param state                        Boolean value; true turns collisionDetection on, false turns it off.
   * @param flyORwalkMode                The navigation mode (Fly or Walk) to change.
   */
  public void setCollisionDetectionEnabled(boolean state, NavigationMode flyORwalkMode){
    // Modes other than Fly and Walk change no flag, but the current flags are still reapplied.
    if(flyORwalkMode != null){
      switch(flyORwalkMode){
        case FLY_NAVIGATION:
          isFlyCollisionDetectionEnabled = state;
          break;
        case WALK_NAVIGATION:
          isWalkCollisionDetectionEnabled = state;
          break;
        default: break;
      }
    }
    setNavigationCollisionFlags();
  }
    
  /**
   * Sets the step height of the Fly and Walk navigation. 
   * @param step                Value to define  the step height.
   */
  public void setAvatarStepHeight(double step){
    flyHandler.setAvatarStepHeight(step);
    walkHandler.setAvatarStepHeight(step);
  }

  /**
   * Sets the radius of the avatar's bounding cylinder.
   * @param radius      Value to define the radius of the collision cylinder.
   */
  public void setAvatarRadius(double radius){
    // set AvatarSize for both Fly and Walk
    flyHandler.setAvatarSize(radius);
    walkHandler.setAvatarSize(radius);
  }

  /**
   * Returns the radius of the avatar's bounding cylinder for Walk navigation mode.
   * @return    Value defining the radius of the collision cylinder.
   */
  public double getAvatarRadius(){
    // Only Walk's radius is returned. setAvatarRadius keeps Fly and Walk equal unless a handler is
    // changed directly.
    return walkHandler.getAvatarSize();
  }

  /**
   * Sets the height of the avatar's view for Fly and Walk navigation.
   * @param height   Value to define the height of the avatar.
   */
  public void setAvatarViewHeight(double height){
    flyHandler.setAvatarHeight(height);
    walkHandler.setAvatarHeight(height);
  }

  /**
   * Prints the 3D view graph contents.
   * @param state               Flag passed on to the print tool.
   */
  public void print3DView(boolean state){
    if(print != null)
      print.print(state);
  }

  /**
   * Grabs a rendered 3D view.
   * @param width               The width of the 3D view to be captured.
   * @param height              The height of the 3D view to be captured.
   * @return                    The rendered 3D view image.
   */
  public BufferedImage create3DViewSnapshot(int width, int height){
    // A shared capture instance is reconfigured with this view on every call.
    offScreenImage = J3DOffScreenImageCapture.getInstance();
    offScreenImage.configure(getView(), true);
    return offScreenImage.captureImage(width, height);
  }

  /**
   * Turns the internal Ambient Light source on or off.
   * @param state               A value of true enables the ambient light.
   *                            A value of false disables the ambient light.
   */
  public void setDefaultAmbientLightState(boolean state){
    if(ambientLight != null)
      ambientLight.setAmbientLightState(state);
  }

  /**
   * Returns all lights presents in the root BranchGroup of this Viewer.
   * @return                    An array containing the Light nodes.
   */
  public Object[] getLights(){
    ArrayList<Light> lights = new ArrayList<Light>();
    getLightsHelper(root, lights);
    Light[] allLightsArray = new Light[lights.size()];
    lights.toArray(allLightsArray);
    return allLightsArray;
  }
  /**
   * The search is depth-first from root. Groups are descended into but never added themselves.
   * Lights come back in child order.
   */
  private void getLightsHelper(Group group, ArrayList<Light> lights){
    Iterator<Node> geometry = group.getAllChildren();
    Node node;
    while(geometry.hasNext()){
      node = geometry.next();
      if(node instanceof Group)
        getLightsHelper((Group)node, lights);
      else if(node instanceof Light)
        lights.add((Light)node);
    }
  }

  /**
   * Adds geometry to this viewer.
   * @param object                Geometry to display in the 3D view tree. The 
   *                              geometry of a J3DGenericViewer is a Java3D BranchGroup.
   * @return                      True for success.
   */
  public boolean addGeometry(Object object){
    if(object instanceof BranchGroup){
      pickableGeometry.addChild((BranchGroup)object);
      return true;
    }
    return false;
  }

  /**
   * Adds not pickable geometry to this viewer.
   * @param object                Geometry to display in the 3D view tree.
   *                              The geometry of a J3DGenericViewer is a Java3D
   *                              BranchGroup.
   * @return                      True for success.
   */
  public boolean addNotPickableGeometry(Object object){
    if(object instanceof BranchGroup){
      notPickableGeometry.addChild((BranchGroup)object);
      return true;
    }
    return false;
  }

  /**
   * Invokes the Seek mode.
   * @param state                   Boolean to set the seek mode on or off.
   * @param resetAfterSeek          Boolean to reset the viewer to previous navigation
   *                                mode after using seek tool once.
   * @param seekListener            The SeekListener controlling seek mode.
   */
  public void setSeekToolEnabled(boolean state, boolean resetAfterSeek, SeekListener seekListener){
    if(seek != null){
      if(state){

        // Navigation is disabled first so that mouse input drives only the seek tool.
        disableAllNavigation();
        seek.resetAfterUse(resetAfterSeek);
        if(resetAfterSeek){
          // This is a one-shot listener. The first time seek turns off, it removes itself,
          // restores the current mode's navigation and forwards false to seekListener. Without
          // resetAfterSeek, seekListener is never called.
          seek.addSeekListener(new SeekListener(){
            @Override
            public void setSeekState(boolean state){
              if(!state){
                seek.removeSeekListener(this);
                enableCorrectNavigation();
                if(seekListener != null)
                  seekListener.setSeekState(false);
              }
            }
          });
        }
        seek.setSeekState(state);
      }
      else{
        // Seek is turned off before navigation is restored, so the two are never active together.
        seek.setSeekState(state);
        enableCorrectNavigation();
      }
    }
  }

  /**
   * Sets the 3D view background color.
   * @param color                   Color of the background.
   */
  public void setBackgroundColor(Color color){
    if(backgroundColor != null){
      backgroundColor.setBackgroundColor(color);
      updateFog();
    }
  }

  /**
   * Sets the 3D view background image.
   * @param image                   Image for the background.
   */
  public void setBackgroundImage(BufferedImage image){
    if(backgroundImage != null)
      backgroundImage.setBackgroundImage(image);
  }

  /**
   * Sets the 3D view background geometry.
   * @param geometry                A Java3D Node geometry, or null.
   */
  public void setBackgroundGeometry(Object geometry){
    // Only null, which clears the geometry, or a Node is passed on. Any other object is silently
    // ignored.
    if(backgroundGeometry != null && (geometry == null || geometry instanceof Node ))
      backgroundGeometry.setBackgroundGeometry(geometry);
  }

  /**
   * Returns the vertical field of view. 
   * @return     The vertical field of view in degrees.
   */
  public double getFieldOfView(){
    // View stores the angle in radians, and this converts it. For example, 0.7854 gives about 45.
    return Math.toDegrees(getView().getFieldOfView());
  }

  /**
   * Returns the front plane clip distance. 
   * @return     The view frustum's front clip plane distance from the
   *             position of the <code>View</code>'s associated
   *             <code>ViewPlatform</code>.
   */
  public double getFrontClipDistance(){
    return getView().getFrontClipDistance();
  }

  /**
   * Returns the back plane clip distance.
   * @return     The view frustum's back clip plane distance from the
   *             position of the <code>View</code>'s associated
   *             <code>ViewPlatform</code>.
   */
  public double getBackClipDistance(){
    return getView().getBackClipDistance();
  }

  /**
   * Animates the view to the last used camera (Examine) position.
   */
  @Override
  public void alignWithCamera(){
    alignView(lastUsedCameraMode);
  }

  /**
   * Animates the view to the saved avatar (Fly/Walk) position.
   */
  @Override
  public void alignWithAvatar(){
    alignView(NavigationMode.FLY_NAVIGATION);
  }

  /**
   * Returns a default Canvas for this Viewer.
   * @return     A Canvas.
   */
  @Override
  public Canvas getCanvas(){
      return universe.getCanvas();
  }

  /**
   * Returns a Java3D canvas that can be directly manipulated.
   * @return     A Canvas.
   */
  public Canvas3D getCanvas3D(){
    return universe.getCanvas();
  }

  /**
   * Returns the View associated with this Viewer.
   * @return     A View.
   */
  public View getView(){
    return universe.getViewer().getView();
  }

  /**
   * Returns the Locale used by this Viewer.
   * @return     A Locale.
   */
  public Locale getLocale(){
    return universe.getLocale();
  }

  /**
   * Returns the viewer TransformGroup of this Viewer, located into the MultiTransformGroup
   * of ViewingPlatform.
   * @return     A TransformGroup.
   */
  public TransformGroup getViewTG(){
    // Index 0 is the same TransformGroup that every navigation tool and transition in this class
    // moves.
    return getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
  }

  /**
   * Returns the ViewingPlatform of this Viewer.
   * @return     A ViewingPlatform.
   */
  public ViewingPlatform getViewingPlatform(){
    return universe.getViewingPlatform();
  }

  /**
   * Returns the VirtualUniverse used in this Viewer.
   * @return     A VirtualUniverse.
   */
  public VirtualUniverse getUniverse(){
    return universe;
  }

  /**
   * Returns the pickable BranchGroup of the universe.
   * @return     The root of the pickable BranchGroup where geometry is added.
   */
  public BranchGroup getPickableBranch(){
    return pickableGeometry;
  }

  /**
   * Returns the not pickable BranchGroup of the universe.
   * @return     The root of the not pickable BranchGroup where geometry is added.
   */
  public BranchGroup getNotPickableAndCollidableBranch(){
    return notPickableGeometry;
  }

  /**
   * Returns the object handling the Fly navigation.
   * @return     An object handling the Fly navigation behaviors.
   */
  public MouseViewHandler getFlyNavigationHandler(){
    return flyHandler;
  }

  /**
   * Returns the object handling the Walk navigation.
   * @return     An object handling the Walk navigation behaviors.
   */
  public MouseViewHandler getWalkNavigationHandler(){
    return walkHandler;
  }

  /**
   * Returns the object handling the Examination navigation.
   * @return     An object handling the Examination navigation behaviors.
   */
  public Examine getExamineNavigationHandler(){
    return examine;
  }

  /**
   * Returns the Fly or Walk navigation handler, depending on
   * the current active navigation mode.
   * @return      The Fly or Walk navigation handler, depending on
   *              the current active navigation mode, otherwise null.
   */
  public NavigationHandler getActiveAvatarNavigationHandler(){
    MouseViewHandler nav = null;
    switch(this.currentNavigationMode){
      case FLY_NAVIGATION:
        nav = flyHandler;
        break;
      case WALK_NAVIGATION:
        nav = walkHandler;
        break;
      default: break;
    }
    // The result is null for Examine and NO_NAVIGATION.
    return (NavigationHandler)(Object)nav;
  }

  /**
   * Determines if the camera is animated when the navigation mode is changed.
   * @param value       If true, the camera is animated.
   */
  public void animateViewWhenNavigationModeIsChanged(boolean value){
    animateView = value;
  }

  /**
   * Returns true if camera animation, when changing navigation
   * mode, is enabled.
   * @return            True if camera animation is enabled.
   */
  public boolean viewAnimationEnabled(){
    return animateView;
  }

  /**
   * Adds a listener to the animation of the view.
   * @param l         The listener to be added.
   */
  public void addViewAnimationListener(FrameUpdateListener l){
    // Null is ignored, but duplicates are kept, and each copy is notified. remove drops one
    // occurrence per call.
    if(l != null)
      viewAnimationListeners.add(l);
  }

  /**
   * Removes a listener to the animation of the view.
   * @param l         The listener to be removed.
   */
  public void removeViewAnimationListener(FrameUpdateListener l){
    viewAnimationListeners.remove(l);
  }

  /**
   * Returns the TransformGroup holding the geometry of Java3D
   * as child.
   * @return      The pickable geometry TransformGroup.
   */
  public TransformGroup getPickableGeometryTG(){
    return pickableGeometryTG;
  }

  /**
   * Sets if the viewer should straighten when switching
   * to walk mode. By default, viewer straightens.
   * @param enabled     True if straightening when switching to walk.
   */
  public void straightenViewOnSwitchToWalk(boolean enabled){
    straightenOnSwitchToWalk = enabled;
  }

  /**
   * Returns the FitToView object.
   * @return           The FitToView instance of the viewer. 
   */
  public FitToView getFitToView(){
    return fitToView;
  }


  @Override
  protected boolean configureViewer(Object settings){
    universe = SGUtils.createUniverse((ConfigContainer)settings);
    pickableGeometry = new BranchGroup();
    // All capabilities here and on background must be set before addBranchGraph below. Java3D
    // rejects setCapability on live nodes, and addGeometry, addNotPickableGeometry and the
    // background setters change these nodes after they are live.
    pickableGeometry.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    pickableGeometry.setCapability(Group.ALLOW_CHILDREN_WRITE);
    pickableGeometry.setCapability(BranchGroup.ALLOW_DETACH);
    pickableGeometryTG = new TransformGroup();
    pickableGeometryTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    pickableGeometryTG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    pickableGeometryTG.setCapability(Group.ALLOW_CHILDREN_WRITE);
    pickableGeometryTG.addChild(pickableGeometry);
    notPickableGeometry = new BranchGroup();
    notPickableGeometry.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    notPickableGeometry.setCapability(Group.ALLOW_CHILDREN_WRITE);    
    notPickableGeometry.setCapability(BranchGroup.ALLOW_DETACH);
    root = new BranchGroup();
    root.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    root.setCapability(Group.ALLOW_CHILDREN_WRITE);
    root.addChild(pickableGeometryTG);
    root.addChild(notPickableGeometry);
    //Allow clip planes:
    getView().setFrontClipPolicy(View.VIRTUAL_EYE);
    // With VIRTUAL_EYE, both clip distances are measured from the eye in virtual-world units, the
    // same numbers updateFog uses for the fog range.
    getView().setBackClipPolicy(View.VIRTUAL_EYE);
    background = new Background(new Color3f(0.0f, 0.0f, 0.0f));
    // An infinite-radius sphere keeps the background active wherever the view moves.
    background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
    background.setCapability(Background.ALLOW_COLOR_READ);
    background.setCapability(Background.ALLOW_COLOR_WRITE);
    background.setCapability(Background.ALLOW_IMAGE_WRITE);
    background.setCapability(Background.ALLOW_GEOMETRY_WRITE);
    background.setImageScaleMode(Background.SCALE_FIT_ALL);
    // The background gets an empty geometry group while the graph goes live. It is cleared after
    // addBranchGraph, so the background starts with no geometry, and that later change relies on
    // the capabilities granted above.
    background.setGeometry(new BranchGroup());
    BranchGroup backgroundRoot = new BranchGroup();
    backgroundRoot.addChild(background);
    root.addChild(backgroundRoot);
    fog = new J3DFog(notPickableGeometry);
    universe.addBranchGraph(root);
    background.setGeometry(null);
    return true;
  }

  /**
   * A fresh ViewpointTransition with a fixed 500 duration is used instead of the shared one. The
   * mode does not change, navigation is not disabled, vpTransitionRunning is not set, and view
   * animation listeners are not notified. Asking for the current mode does nothing.
   */
  private void alignView(NavigationMode mode){
    if(mode == currentNavigationMode)
      return;
    // The saved transform is copied so that the Examine adjustment below cannot alter the stored
    // pose.
    Transform3D t3d = new Transform3D(getSavedTransform(mode));
    TransformGroup tg = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
    boolean aligning = currentNavigationMode == NavigationMode.EXAMINE_NAVIGATION;
    if(aligning)
      t3d = examine.getAlignedTransform(t3d);
    ViewpointTransition vpt = new ViewpointTransition(tg);
    vpt.transitionTo(tg, t3d, 500);
  }

  private void updateFog(){
    if(backgroundColor != null){
      // Example: front 1 and back 101 give fog from 101 - 100*20/100 = 81 to 101. fog is set in
      // configureViewer. This is skipped until backgroundColor exists, that is during
      // construction.
      double frontClipDistance = getView().getFrontClipDistance();
      double backClipDistance = getView().getBackClipDistance();
      // fog over the last 20% of the clip range, with the color of the background
      fog.setFog(backgroundColor.getBackgroundColor(), backClipDistance-(backClipDistance-frontClipDistance)
              *20/100, backClipDistance);
    }
  }

  /**
   * Makes the current navigation mode enabled.
   * This method is managed automatically.
   */
  public void enableCorrectNavigation(){
    // Everything is disabled first, so at most one of Examine, Fly and Walk is active afterwards.
    // A null currentNavigationMode would throw in the switch, but it is non-null once the
    // constructor has run.
    disableAllNavigation();
    switch(currentNavigationMode){
      case FLY_NAVIGATION:
        flyHandler.enableNavigation();
        setNavigationCollisionFlags();
        break;
      case WALK_NAVIGATION:
        // straighten the camera immediately before
        // starting walk navigation
        if(straightenOnSwitchToWalk){
          if(straighten != null && straighten instanceof J3DStraighten){
            // The straighten transition time is set to 0 so the view is level before Walk starts.
            // The previous time is restored afterwards. This local shadows the field
            // transitionTime.
            int transitionTime = ((J3DStraighten)straighten).getTransitionTime();
            ((J3DStraighten)straighten).setTransitionTime(0);
            straightenView();
            ((J3DStraighten)straighten).setTransitionTime(transitionTime);
          }
        }
        walkHandler.enableNavigation();
        setNavigationCollisionFlags();
        break;
      case NO_NAVIGATION:
        break;
      case EXAMINE_NAVIGATION:
        examine.setExamineState(true);
        break;
      default: System.out.println("Navigation mode " + currentNavigationMode.name() + " not implemented yet.");
    }    
  }

   /**
   * Sets if the navigation handler should check collision and/or follow Terrain
   * depending on the current navigation mode (Fly, Walk).
   * Terrain following is only applied to walk.
   */
  private void setNavigationCollisionFlags(){
    // Passing null to setWorldInfo turns the check off. Fly never gets terrain following. Only the
    // pickable branch is used for collision and terrain following.
    BranchGroup terrainFollowingTG = isTerrainFollowingEnabled ? pickableGeometry:null;
    BranchGroup walkCollisionTG = isWalkCollisionDetectionEnabled ? pickableGeometry:null;
    BranchGroup flyCollisionTG = isFlyCollisionDetectionEnabled ? pickableGeometry:null;
    flyHandler.setWorldInfo(null, flyCollisionTG);
    walkHandler.setWorldInfo(terrainFollowingTG, walkCollisionTG);
  }

  /**
   * Makes all the navigation disabled.
   * This method is managed automatically.
   */
  public void disableAllNavigation(){
    examine.setExamineState(false);
    flyHandler.disableNavigation();
    walkHandler.disableNavigation();
  }

   /**
   * Sets a new transformation of the camera for Examine mode.
   * It is applied directly when the current navigation mode is Examine,
   * otherwise it is saved.
   * @param t3d       A transform altering the point of view of the
   *                  user.
   */
  public void setExamineTransform(Transform3D t3d){
    // In Examine the view moves at once, and examineT3D is refreshed only when Examine is left.
    // Otherwise only the stored copy changes. Either way the values are copied.
    if(currentNavigationMode == NavigationMode.EXAMINE_NAVIGATION)
      getViewTG().setTransform(t3d);
    else
      examineT3D.set(t3d);
  }

  /**
   * Returns the transformation of the camera for Examine mode.
   * @return          A transformation of the current point of view in
   *                  examine mode.
   */
  public Transform3D getExamineTransform(){
    Transform3D t3d = new Transform3D();
    if(currentNavigationMode == NavigationMode.EXAMINE_NAVIGATION)
      getViewTG().getTransform(t3d);
    else
      t3d.set(examineT3D);
    return t3d;
  }

  /**
   * Sets a new transformation of the viewing platform for Fly or Walk.
   * It is applied directly when the current navigation mode is Fly or Walk,
   * otherwise it is saved.
   * @param t3d       A transform altering the position of the
   *                  avatar.
   */
  public void setFlyTransform(Transform3D t3d){
    if(currentNavigationMode == NavigationMode.FLY_NAVIGATION
            || currentNavigationMode == NavigationMode.WALK_NAVIGATION)
      getViewTG().setTransform(t3d);
    else
      avatarT3D.set(t3d);
  }

  /**
   * Returns the transformation of the viewing platform for Fly or Walk.
   * @return          A transformation of the position of the avatar.
   */
  public Transform3D getFlyTransform(){
    Transform3D t3d = new Transform3D();
    if(currentNavigationMode == NavigationMode.FLY_NAVIGATION
            || currentNavigationMode == NavigationMode.WALK_NAVIGATION)
      getViewTG().getTransform(t3d);
    else
      t3d.set(avatarT3D);
    return t3d;
  }

  /**
   * Fly and Walk share avatarT3D, so switching between them keeps the avatar pose. Examine keeps
   * its own pose in examineT3D. NO_NAVIGATION saves nothing. While a transition is running nothing
   * is saved, so in-between poses never overwrite a saved pose.
   */
  private void saveTransform(NavigationMode navMode){
    if(vpTransitionRunning || navMode == null)
      return;
    Transform3D matrix = new Transform3D();
    getViewTG().getTransform(matrix);
    switch(navMode){
      case FLY_NAVIGATION:
      case WALK_NAVIGATION:
        avatarT3D.set(matrix);
        break;
      case EXAMINE_NAVIGATION:
        examineT3D.set(matrix);
        break;
      default: break;
    }
  }

  /**
   * For Fly, Walk and Examine this returns the stored field itself, not a copy, so a caller that
   * changes the result changes the saved pose. alignView copies it first for that reason. A null
   * mode throws from the switch, so callers must filter null.
   */
  private Transform3D getSavedTransform(NavigationMode navMode){
    switch(navMode){
      case FLY_NAVIGATION:
      case WALK_NAVIGATION:
        return avatarT3D;
      case NO_NAVIGATION:
        // nothing is saved for this mode,
        // requesting from the current TransformGroup.
        Transform3D t3d = new Transform3D();
        getViewTG().getTransform(t3d);
        return t3d;
      case EXAMINE_NAVIGATION:
        return examineT3D;
      default: return null;
    }
  }

  /**
   * vpTransitionRunning stays true until TransitionListener.transitionEnded. Until then
   * saveTransform is a no-op and all navigation stays disabled.
   */
  private void startTransition(Transform3D t3d){
    // to avoid that navigation overlaps
    // the transition, they are disabled.
    // They will be enabled in transitionEnded callback.
    disableAllNavigation();
    viewpointTransition.transitionTo(getViewTG(), t3d, transitionTime);
    vpTransitionRunning = true;
  }



  private class TransitionListener implements FrameUpdateListener{
    private Transform3D transform3d = null;
    public void viewerPositionUpdated(Mat4 m4){
      this.transform3d = m4;
    }
    /**
     * Navigation is re-enabled for whatever mode is current when the transition ends, which may
     * differ from the mode that started it. Listeners are copied to an array first, so one that
     * adds or removes listeners during the callback cannot disturb the loop.
     */
    public void transitionEnded(Mat4 m4, double totalTimetook){
      this.transform3d = m4;
      enableCorrectNavigation();
      // notifying listeners:
      FrameUpdateListener[] ls = new FrameUpdateListener[viewAnimationListeners.size()];
      ls = viewAnimationListeners.toArray(ls);
      for(FrameUpdateListener l : ls)
        l.transitionEnded(m4, totalTimetook);
     // This is cleared only after listeners run, so saveTransform calls made from a listener are
     // still skipped.
     vpTransitionRunning = false;
    }
    public Transform3D getTransform3D(){
      return transform3d;
    }
  }
}
