/*
 * Keeps one static, process-wide list of viewpoints, mirrored into a Swing combo box and reported
 * to registered listeners. Adding, deleting or clearing changes the list first; update then
 * refills the combo and sends viewpointsChanged, and add and delete follow that with a per-item
 * event. The combo must be set through the constructor before any change, since update
 * dereferences it directly. printVRML and printXML copy the list under its lock and render each
 * entry's transform as a position and an axis-angle orientation.
 */
package no.zenriro.hvrc.navigation;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import javax.swing.JComboBox;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;

import no.zenriro.hvrc.utils.util.TextUtils;
import no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData;

public class Viewpoint {
	
  /**
   *  List of viewpoints
   */
  private static Vector viewPoints = new Vector();

  
  /**
   *  The combo with viewpointnames
   */
  private static JComboBox viewpointCombo;

 
  /**
   *  Format Decimal
   */
  private static DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
  static {
     // With grouping off, 1234.5 prints as 1234.50 rather than 1,234.50; the later replace of ','
     // by '.' then also covers locales whose decimal separator is a comma.
     decimalFormat.setGroupingUsed(false);
  }



  /**
   *  List of viewpoint listeners
   */
  private static Vector viewpointListeners = new Vector();
  
  
  
  /**
   *  Constructor for the Viewpoint object
   *
   * @param viewpoints  The combo
   */
  public Viewpoint (JComboBox viewpoints) {
    // This assigns the static field, so the combo from the most recently built instance is the one
    // every static method uses.
    this.viewpointCombo = viewpoints;
  }

  
  /**
   *  Add a viewpoint to the combo
   *
   * @param vp The viewpoint to add
   */
  public static void addViewpoint (ViewpointData vp) {
    // The order is list, then combo and viewpointsChanged, then viewpointAdded, so listeners see
    // the new entry already in the list.
    viewPoints.add(vp);
    update(viewPoints);
    notifyViewpointListenersViewpointAdded(vp);
    
  }




  /**
   * Only update runs here, so listeners receive viewpointsChanged but no viewpointAdded.
   */
  public static void addHVRCViewpoint (HVRCViewpointData vp) {
    viewPoints.add(vp);
    update(viewPoints);
  }



  /**
   * This returns the shared live Vector, not a copy; callers that iterate it should lock on it as
   * the methods here do.
   */
  public static Vector getViewpoints () {
    return viewPoints;
  }



  public static void addViewpointListener (ViewpointListener l) {
    // Null is ignored, but duplicates are not checked, so a listener added twice is notified
    // twice.
    if (l!=null) viewpointListeners.add(l); 
  }

  
  private static void notifyViewpointListener (Vector viewpoints) {
    for (Enumeration enu = viewpointListeners.elements(); enu.hasMoreElements();) {
      ViewpointListener vl = (ViewpointListener)enu.nextElement();
      vl.viewpointsChanged(viewpoints);
    }
  }

  private static void notifyViewpointListenersViewpointAdded (ViewpointData vp) {
    for (Enumeration enu = viewpointListeners.elements(); enu.hasMoreElements();) {
      ViewpointListener vl = (ViewpointListener)enu.nextElement();
      vl.viewpointAdded(vp);
    }
  }


  private static void notifyViewpointListenersViewpointRemoved (ViewpointData vp) {
    for (Enumeration enu = viewpointListeners.elements(); enu.hasMoreElements();) {
      ViewpointListener vl = (ViewpointListener)enu.nextElement();
      vl.viewpointRemoved(vp);
    }
  }

  
  
  /**
   * The list is copied under its lock so that rendering works on a stable array while other
   * threads change the list.
   */
  public static StringBuffer printVRML () {
    ViewpointData[] data = null;
    synchronized (viewPoints) {
        data = new ViewpointData[viewPoints.size()]; 
        viewPoints.toArray(data);
    }
    return  printVRML(data);
  }

  
  /**
   * A null array returns null and an empty array returns an empty buffer; every element needs a
   * non-null viewTg and name.
   */
  public static StringBuffer printVRML (ViewpointData[] viewpoints) {
    if (viewpoints==null)
       return null;
    int i;
    StringBuffer buffer;
    Transform3D t3d;
    Vector3d posV3d;
    AxisAngle4d a4d;

    t3d = new Transform3D();
    posV3d = new Vector3d();
    a4d = new AxisAngle4d();
    buffer = new StringBuffer();
    for(i=0; i<viewpoints.length; i++) {
      Quat4d quat; 
      TransformGroup tg;
      String viewpointName;
      tg = viewpoints[i].viewTg;

      tg.getTransform(t3d);
      quat = new Quat4d();
      // This splits the transform into a rotation quaternion and a translation; the next line
      // converts the rotation to axis and angle.
      t3d.get(quat, posV3d);
      a4d.set(quat);

      // Spaces become underscores for the DEF identifier, so "Main Hall" gives DEF Main_Hall,
      // while description keeps the original name.
      viewpointName = viewpoints[i].name.replace(' ','_');
      buffer.append("DEF " + viewpointName + " Viewpoint { ");
      buffer.append(" position "+ decimalFormat.format(posV3d.x).replace(',','.')
                    + " "+ decimalFormat.format(posV3d.y).replace(',','.')
                    + " "+ decimalFormat.format(posV3d.z).replace(',','.')+"\n");
      // Orientation uses Java's default double text rather than decimalFormat, so it is not
      // rounded to two places.
      buffer.append(" orientation " + a4d.x + " " + a4d.y + " " + a4d.z + " " + a4d.angle + "\n");
      buffer.append(" description \"" + viewpoints[i].name + "\""+"\n");
      buffer.append("}\n");
    }

    return buffer;
  }
  
  
  
  public static StringBuffer printXML () {
    ViewpointData[] data = null;
    synchronized (viewPoints) {

              data = new ViewpointData[viewPoints.size()];
              viewPoints.toArray(data);

    }
    return  printXML(data);
  }
  
  
  
  /**
   *  Cached class objects used for exact-type checks
   */
  static Class navigationViewpointDataClass;
  /**
   * These are filled lazily by printXML on first use and stay null until then.
   */
  static Class annotatedViewpointDataClass;

  
  public static StringBuffer printXML (ViewpointData[] viewpoints) {
    if (viewpoints==null)
       return null;
    int i;
    StringBuffer buffer;
    Transform3D t3d;
    Vector3d posV3d;
    AxisAngle4d a4d;

    Matrix3d rot = new Matrix3d();

    t3d = new Transform3D();
    posV3d = new Vector3d();
    a4d = new AxisAngle4d();
    buffer = new StringBuffer();

    for(i=0; i<viewpoints.length; i++) {
      boolean newNode = false;
      Quat4d quat;
      TransformGroup tg;
      tg = viewpoints[i].viewTg;

      tg.getTransform(t3d);
      quat = new Quat4d();
      t3d.get(quat, posV3d);
      a4d.set(quat);
    

      // The exact getClass test, unlike instanceof, opens a VIEWPOINT element only for
      // ViewpointData itself or AnnotatedViewpointData; entries of any other class add nothing to
      // the buffer.
      if (viewpoints[i].getClass()== (navigationViewpointDataClass!=null ? navigationViewpointDataClass : (navigationViewpointDataClass = loadClass("no.zenriro.hvrc.navigation.ViewpointData")))
          ||viewpoints[i].getClass()== (annotatedViewpointDataClass!=null ? annotatedViewpointDataClass :(annotatedViewpointDataClass = loadClass("no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData")))) {
          newNode = true;

        buffer.append("<VIEWPOINT orientation=\""+a4d.x+" "+a4d.y+" "+a4d.z +" "+a4d.angle+"\"" + "\n");
        buffer.append(" position=\""+ decimalFormat.format(posV3d.x).replace(',','.')
                      + " "+ decimalFormat.format(posV3d.y).replace(',','.')
                      + " "+ decimalFormat.format(posV3d.z).replace(',','.')+"\"" + "\n");
        buffer.append(" id=\""+viewpoints[i].id+"\"" + "\n");
        buffer.append(" description =\"" + TextUtils.htmlEncode(viewpoints[i].name) + "\"" + "\n");

      }
      // The annotation attribute is appended before "/>" is written, so it stays inside the
      // element opened above.
      if (viewpoints[i].getClass() == (annotatedViewpointDataClass!=null ? annotatedViewpointDataClass : (annotatedViewpointDataClass = loadClass("no.zenriro.hvrc.utils.viewpoints.AnnotatedViewpointData")))) {
          buffer.append(" annotation =\"" + TextUtils.htmlEncode(((AnnotatedViewpointData)viewpoints[i]).getText()) + "\"" + "\n");
      }
      
      // The element is closed only when the check above opened it.
      if(newNode) {
        buffer.append("/>\n");	
      }
    }
    return buffer;
  }



  /**
   *  Place the viewpoints in the combo. Should be called everytime the contents
   *  have changed
   */
  public static void update (Vector viewpoints) {
    // The combo is refilled from the shared list; the parameter is used only for what listeners
    // receive.
    viewpointCombo.removeAllItems();
    synchronized (viewPoints) {
      for (Enumeration enu = viewPoints.elements(); enu.hasMoreElements();) {
        Object o = enu.nextElement();
        viewpointCombo.addItem(o);
  
      }
    }
    viewpointCombo.invalidate();
    // When the list is empty, listeners get null rather than an empty Vector.
    if (numViewpoints()==0)
        notifyViewpointListener(null);
    else
        notifyViewpointListener(viewpoints);
    
  }

  public static int numViewpoints() {
      return viewPoints.size();
  }

  public static void deleteAllViewpoints() {
      // Clearing sends only viewpointsChanged(null), with no viewpointRemoved event for each
      // entry.
      viewPoints.clear();
      update(viewPoints);
      
  }
  
  
  public static void delete (ViewpointData vp) {
    // ViewpointData does not override equals, so this removes the first entry identical to vp; if
    // none matches, update and viewpointRemoved still fire.
    viewPoints.remove(vp);
    update(viewPoints);
    notifyViewpointListenersViewpointRemoved(vp);
  }
   
  
  public static void gotoViewpoint (ViewpointData vd) {
    // This only sets the combo's selected item.
    viewpointCombo.setSelectedItem(vd);
  }


  public boolean exists(ViewpointData vd) {
    return exists(vd.name);
  }


  
  
  /**
   * The match is a case-sensitive equals on every stored name, and the scan continues after a
   * match; each stored name must be non-null.
   */
  public boolean exists(String name) {
      boolean exists=false;
      synchronized (viewPoints) {
          Iterator iter = viewPoints.iterator();
          while (iter.hasNext()) {
              ViewpointData viewpointData = (ViewpointData) iter.next();
              if (viewpointData.name.equals(name))
                  exists= true;
              
          }
      }
      
      return exists;
  }



  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException becomes an unchecked error while keeping it as the
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }



}
