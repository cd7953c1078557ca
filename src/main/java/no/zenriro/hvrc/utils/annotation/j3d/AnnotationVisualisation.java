/*
 * Keeps one 3D marker for each annotation in an AnnotationList and shows the markers through a
 * MarkerVisualisation attached under the user's attach group. It listens to the list so that
 * markers are created, destroyed or cleared as annotations come and go. It also listens to
 * annotation property changes, so the affected marker's model is rebuilt through the user's
 * createModel. Existing annotations get markers before the listeners are registered. The toggle
 * buttons and menu items it hands out all switch the same visibility flag and are kept in step
 * with it.
 */
package no.zenriro.hvrc.utils.annotation.j3d;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.AnnotationListListener;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.markervis.Marker;
import no.zenriro.hvrc.utils.markervis.MarkerVisualisation;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

public class AnnotationVisualisation
    implements PropertyChangeListener, AnnotationListListener {

  private AnnotationVisualisationUser user;
  private AnnotationList annotationList;
  /**
   * Used as a weak set of every created toggle, with null values, so a toggle that nothing else
   * references can be collected. Access is synchronized on the map itself.
   */
  private final WeakHashMap<AbstractButton, Object> buttons = new WeakHashMap<AbstractButton, Object>();
  private MarkerVisualisation warningVis;
  /**
   * Maps each annotation to its marker. listCleared and getAnnotationMarker(Node) both read this
   * map to find markers.
   */
  private Map<Annotation, AnnotationMarker> annotation3DMap =
      Collections.synchronizedMap(new HashMap<Annotation, AnnotationMarker>());

  public AnnotationVisualisation(AnnotationVisualisationUser user,
      AnnotationList annotationList) {
    this.user = user;
    this.annotationList = annotationList;

    // create warnings
    warningVis = new MarkerVisualisation(user.getCanvas(), user.getViewTG(),
        user.getViewTracker());
    warningVis.setVisible(true);
    user.getAttachBG().addChild(warningVis.getBranchGraph());

    annotationList.getAnnotations().forEach(this::annotationAdded);
    annotationList.addAnnotationListListener(this);
    annotationList.addPropertyChangeListener(this);
  }

  /**
   * Stops listening to the old list first so it no longer drives this instance. It then destroys
   * all current markers before building new ones for the new list.
   */
  public void setAnnotationList(AnnotationList annotationList) {
    if (this.annotationList != null) {
      this.annotationList.removeAnnotationListListener(this);
      this.annotationList.removePropertyChangeListener(this);
    }

    this.annotationList = annotationList;
    listCleared();

    annotationList.getAnnotations().forEach(this::annotationAdded);
    annotationList.addAnnotationListListener(this);
    annotationList.addPropertyChangeListener(this);
  }

  /**
   * Stops listening and detaches the whole marker branch graph from the scene; the marker map is
   * left as it is.
   */
  public void destroy() {
    annotationList.removeAnnotationListListener(this);
    annotationList.removePropertyChangeListener(this);
    warningVis.getBranchGraph().detach();
  }

  /**
   * Acts only on a real change, then sets every created toggle's selection to match. A click on
   * one button therefore also updates the menu items and the other buttons.
   */
  public void setAnnotationsVisible(boolean visible) {
    if (warningVis.isVisible() != visible) {
      warningVis.setVisible(visible);
      synchronized (buttons) {
        for (AbstractButton b : buttons.keySet()) {
          b.setSelected(visible);
        }
      }
    }
  }

  public boolean isAnnotationsVisible() {
    return warningVis.isVisible();
  }

  public AnnotationMarker getAnnotationMarker(Annotation a) {
    return annotation3DMap.get(a);
  }

  /**
   * Scans all markers for the one whose root group is exactly n, by identity. Returns null if none
   * matches.
   */
  public AnnotationMarker getAnnotationMarker(Node n) {
    for (AnnotationMarker wm : annotation3DMap.values()) {
      if (wm.rootBG == n) {
        return wm;
      }
    }
    return null;
  }

  @Override
  public void annotationAdded(Annotation a) {
    annotation3DMap.put(a, new AnnotationMarker(a));
  }

  @Override
  public void annotationRemoved(Annotation a) {
    // The annotation must already have a marker, since the removed value is used directly.
    // Destroying the marker takes it out of the visualisation.
    annotation3DMap.remove(a).destroy();
  }

  /**
   * Iterates over a copy of the keys because annotationRemoved removes entries from the map during
   * the loop.
   */
  @Override
  public void listCleared() {
    (new HashSet<Annotation>(annotation3DMap.keySet()))
        .forEach(this::annotationRemoved);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Expects events whose source is an Annotation that has a marker. Any property change rebuilds
    // that marker's model.
    Annotation a = (Annotation) evt.getSource();
    AnnotationMarker wb = annotation3DMap.get(a);
    if (wb != null) {
      wb.updateModel();
    } else {
      // Should not happen...
      Thread.dumpStack();
    }
  }

  public JToggleButton createButton() {
    ToggleButton result = new ToggleButton();
    synchronized (buttons) {
      buttons.put(result, null);
    }
    return result;
  }

  public JCheckBoxMenuItem createMenuItem() {
    ToggleMenuItem result = new ToggleMenuItem();
    synchronized (buttons) {
      buttons.put(result, null);
    }
    return result;
  }

  /**
   * Menu form of the visibility toggle. Its check state starts from the current visibility, and a
   * click flips the shared flag.
   */
  class ToggleMenuItem extends JCheckBoxMenuItem implements ActionListener {

    ToggleMenuItem() {
      setText(AnnotationI18N.getString("Show_Annotations")); //$NON-NLS-1$
      setSelected(isAnnotationsVisible());
      addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      setAnnotationsVisible(!isAnnotationsVisible());
    }
  }

  /**
   * Toolbar form of the same toggle, with an icon and a tooltip instead of text, and no margin.
   */
  class ToggleButton extends JToggleButton implements ActionListener {

    ToggleButton() {
      setToolTipText(AnnotationI18N.getString("Show_Annotations")); //$NON-NLS-1$
      setIcon(new ImageIcon(getClass().getResource(
          "/no/zenriro/hvrc/utils/annotation/ui/images/ButtonAnnotation.gif"))); //$NON-NLS-1$
      setMargin(new Insets(0, 0, 0, 0));
      setSelected(isAnnotationsVisible());
      addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      setAnnotationsVisible(!isAnnotationsVisible());
    }
  }

  /**
   * Marker for one annotation. Its model lives under rootBG, and its anchor is a local point
   * turned into world coordinates through the user's transform each time it is queried.
   */
  public class AnnotationMarker extends Marker {

    public final Annotation annotation;
    public final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final Point3f localTargetPos = new Point3f();

    public AnnotationMarker(Annotation annotation) {
      this.annotation = annotation;

      {
        // CUSTOM OVERRIDE
        String positionOverride =
            this.annotation.getUserData().get("position");
        // A userData entry "position" holds three space-separated floats; for example, "1 2.5 -3"
        // gives (1, 2.5, -3). If parsing fails partway, as with "1 x", x is kept as 1 and the
        // other coordinates stay 0.
        if (positionOverride != null) {
          try {
            String[] split = positionOverride.split(" ");
            localTargetPos.x = Float.parseFloat(split[0]);
            localTargetPos.y = Float.parseFloat(split[1]);
            localTargetPos.z = Float.parseFloat(split[2]);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // DEFAULT
          Tuple3f defaultTargetPosition =
              user.getDefaultTargetPosition(annotation);
          // A null default leaves the point at the origin.
          if (defaultTargetPosition != null) {
            localTargetPos.set(defaultTargetPosition);
          }
        }
      }

      // rootBG is handed to the marker and filled before the marker is added to the visualisation.
      init(rootBG);
      updateModel();

      warningVis.addMarker(this);
    }

    void destroy() {
      warningVis.removeMarker(this);
    }

    /**
     * Replaces the model with a fresh one from the user. The marker line shows only when the model
     * exists and has children. Any exception is reduced to a one-line message naming its class,
     * which can leave rootBG empty.
     */
    void updateModel() {
      try {
        // Update model
        rootBG.removeAllChildren();

        BranchGroup model = user.createModel(annotation);
        boolean b = (model != null) && (model.numChildren() > 0);
        if (b) {
          model.setCapability(BranchGroup.ALLOW_DETACH);
          rootBG.addChild(model);
        }

        setLineVisible(b);
      } catch (Exception e) {
        System.err.println("AnnotationMarker: updateModel() failed (ignored): " //$NON-NLS-1$
            + e.getClass().getSimpleName());
      }
    }

    /**
     * Recomputed on every call, so the marker follows the user's transform as it changes. A null
     * transform uses the local point as is. A non-finite result, such as NaN from a degenerate
     * transform, falls back to the origin.
     */
    @Override
    public Vec3 getTargetPosition() {
      Point3f markerPoint = new Point3f(localTargetPos);
      Transform3D trans = user.getTransform(annotation);
      if (trans != null) {
        trans.transform(markerPoint);
      }

      if (Float.isFinite(markerPoint.x) && Float.isFinite(markerPoint.y)
          && Float.isFinite(markerPoint.z)) {
        return new Vec3(markerPoint);
      } else {
        return new Vec3(0f, 0f, 0f);
      }
    }
  }
}
