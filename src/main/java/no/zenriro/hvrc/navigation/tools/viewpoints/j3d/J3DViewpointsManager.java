package no.zenriro.hvrc.navigation.tools.viewpoints.j3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.predefinedviewpoints.j3d.J3DPredefinedViewpoint;
import no.zenriro.hvrc.navigation.tools.viewpoints.Viewpoint;
import no.zenriro.hvrc.navigation.tools.viewpoints.ViewpointsManager;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.vecmath.Point3d;

/**
 * Java3D specific viewpoints manager.
 */
public class J3DViewpointsManager extends ViewpointsManager implements FrameUpdateListener {
  // The Java3D view TransformGroup
  private TransformGroup viewTG;
  // The Java3D view, used to get FOV etc.
  private View view;
  // The scene graph
  private BranchGroup sceneBG;
  // Supplier to retrieve the viewing distance needed when creating a new viewpoint
  private final Supplier<Float> examineDistanceSupplier;
  // Time (in ms) used to transition from one viewpoint to another.
  private int transitionTime = 1000;
  // Transitions viewpoints
  private ViewpointTransition viewpointTransition;
  // Predefined viewpoints
  private J3DPredefinedViewpoint predefinedViewpoint;
  // List of FrameUpdateListeners
  private List<FrameUpdateListener> frameUpdateListeners;

  /**
   * Create a new viewpoints manager.
   * @param withDefaults Set to true to use default predefined viewpoints
   * @param viewTG The Java3D view TransformGroup, the containing ViewGroup
   * normally used to navigate the scene. Viewpoints are based on the
   * transform in this TransformGroup
   * @param view The Java3D view, used to get the FOV etc.
   */
  public J3DViewpointsManager(boolean withDefaults, TransformGroup viewTG, View view,
      BranchGroup sceneBG, Supplier<Float> examineDistanceSupplier) {
    super(withDefaults);
    this.viewTG = viewTG;
    this.view = view;
    this.sceneBG = sceneBG;
    this.examineDistanceSupplier = examineDistanceSupplier;
    // init() runs only after the fields are set, because the transition and predefined-viewpoint
    // helpers are built from viewTG and view.
    init();
  }

  /**
   * Add viewpoints defined within a loaded 3D model.
   * @param scene The scene
   * @return The created viewpoints
   */
  public Viewpoint[] addModelViewpoints(Scene scene) {
    // A null scene returns null. A scene without view groups also returns null, since viewpoints
    // is never assigned then.
    if (scene == null) {
      return null;
    }
    TransformGroup[] viewGroups = scene.getViewGroups();
    Viewpoint[] viewpoints = null;
    // Only do something if viewGroups is specified
    if (viewGroups != null && viewGroups.length>=1) {
      // Find names
      Hashtable tmpNamedObjects = scene.getNamedObjects();
      Vector namedObjectsNames = new Vector(tmpNamedObjects.keySet());
      Vector namedObjectsValues = new Vector(tmpNamedObjects.values());
      String[] names = new String[viewGroups.length];
      for (int i = 0; i < viewGroups.length; i++) {
        for (int j = 0; j<namedObjectsValues.size(); j++) {
          // This needs an exact class match, so subclasses of TransformGroup never supply a name.
          // The next test compares by identity, and the first matching name wins.
          if(namedObjectsValues.elementAt(j).getClass() == TransformGroup.class) {
            if(namedObjectsValues.elementAt(j) == viewGroups[i]) {
              names[i] = (String)namedObjectsNames.elementAt(j);
              break;
            }
          }
        }
      }

      // Now add a Viewpoint for each view group
      viewpoints = new Viewpoint[viewGroups.length];
      for (int i = 0; i < viewGroups.length; i++) {
        if (names[i] == null || names[i].equals("")) {
          // Unnamed or empty-named groups get their zero-based index, e.g. an unnamed third group
          // becomes "Model Viewpoint 2".
          names[i] = "Model Viewpoint " + i;
        }
        // Model viewpoints are stored with type 2 and a NaN distance.
        viewpoints[i] = new Viewpoint(viewpoints[i], Viewpoint.MODEL, names[i], SGUtils.getTransform(viewGroups[i]), Float.NaN);
        addViewpoint(viewpoints[i]);
      }
    }
    return viewpoints;
  }

  /**
   * Create a new Viewpoint based on the current view's transform.
   * @param name User-defined name for the new viewpoint
   * @return The created Viewpoint
   */
  @Override
  public Viewpoint createViewpoint(String name) {
    // Without a view transform nothing is added and null is returned.
    Viewpoint projected = null;
    if (viewTG != null) {
      if (name == null) {
        // The number is the current count plus one, e.g. with 3 viewpoints the default name is
        // "Viewpoint 4".
        name = "Viewpoint " + (getViewpoints().size() + 1);
      }
      // User viewpoints are type 4. The examine distance is read once, at creation, and kept with
      // the viewpoint.
      projected = new Viewpoint(projected, Viewpoint.CUSTOM, name,
              SGUtils.getTransform(viewTG), examineDistanceSupplier.get());

      // Add and select the new viewpoint
      addViewpoint(projected);
      selectViewpoint(projected);
    }
    return projected;
  }

  /**
   * Add a FrameUpdateListener.
   * @param listener The listener to add
   */
  public void addFrameUpdateListener(FrameUpdateListener listener) {
    // Null and duplicate listeners are ignored, so each listener gets each event at most once.
    if (listener != null && !frameUpdateListeners.contains(listener)) {
      frameUpdateListeners.add(listener);
    }
  }

  /**
   * Remove a FrameUpdateListener.
   * @param listener The listener to remove
   */
  public void removeFrameUpdateListener(FrameUpdateListener listener) {
    // Removing a listener that was never added has no effect.
    frameUpdateListeners.remove(listener);
  }

  /**
   * Implementation of the FrameUpdateListener interface.
   * @param mat4 Model view matrix
   */
  @Override
  public void viewerPositionUpdated(Mat4 mat4) {
    // Relay event to all our FrameUpdateListeners
    Iterator<FrameUpdateListener> i = new ArrayList<FrameUpdateListener>(frameUpdateListeners).iterator();
    // Listeners are notified in the order they were added.
    while (i.hasNext()) {
      FrameUpdateListener listener = i.next();
      listener.viewerPositionUpdated(mat4);
    }
  }

  /**
   * Implementation of the FrameUpdateListener interface.
   * @param mat4 Transformation matrix
   * @param distanceToTarget distance from the viewpoint to its target
   */
  @Override
  public void transitionEnded(Mat4 mat4, double distanceToTarget) {
    // Relay event to all our FrameUpdateListeners
    Iterator<FrameUpdateListener> i = new ArrayList<FrameUpdateListener>(frameUpdateListeners).iterator();
    while (i.hasNext()) {
      FrameUpdateListener listener = i.next();
      listener.transitionEnded(mat4, distanceToTarget);
    }
  }

  /**
   * Override of the doSelectViewpoint method in ViewpointsManager.
   * Selects the specified Viewpoint by smoothly transitioning from
   * the current position to that of the new Viewpoint.
   *
   * @param viewpoint The Viewpoint to select
   */
  @Override
  protected void doSelectViewpoint(Viewpoint viewpoint) {
    if (viewpoint == null) {
      return;
    }

    // Type 1 viewpoints are not moved to via their stored transform. They are recomputed from the
    // current scene bounds each time they are selected.
    if(viewpoint.type == Viewpoint.PREDEFINED) {
      //find boundingbox and go to the predefined viewpoint
      BranchGroup sceneGroup = sceneBG;
      BBox box = BoundingBoxHelper.getBoundingBox(sceneGroup);
      // A scene without bounds falls back to a zero-size box at the origin, so the predefined view
      // can still be computed.
      if(box == null){
        box = new BBox(new Point3d(), new Point3d());
      }
      predefinedViewpoint.goToPredefinedViewpoint((no.zenriro.hvrc.navigation.tools.predefinedviewpoints.Viewpoint)viewpoint.id, box.getLower().toDoubles(), box.getUpper().toDoubles());
    } else {
      // Start transition to new view if the viewpoint has a transform
      if (viewpoint.getTransform() != null) {
        // Viewpoints without a transform are ignored. The move takes transitionTime ms, 1000 by
        // default.
        viewpointTransition.transitionTo(viewTG, viewpoint.getTransform(),
                viewpoint.distanceToTarget, transitionTime);
      }
    }
  }

  /**
   * Initializes the J3D specific manager.
   */
  private void init() {
    // Create the viewpoints transitioner
    viewpointTransition = new ViewpointTransition(viewTG);
    // This manager registers with both helpers, so their frame events are relayed through
    // viewerPositionUpdated and transitionEnded.
    viewpointTransition.setFrameUpdateListener(this);

    // Create the predefined viewpoints handler
    predefinedViewpoint = new J3DPredefinedViewpoint(view, viewTG);
    predefinedViewpoint.addFrameUpdateListener(this);

    // Create the frameUpdateListeners list
    frameUpdateListeners = Collections.synchronizedList(new ArrayList<FrameUpdateListener>());
  }

}
