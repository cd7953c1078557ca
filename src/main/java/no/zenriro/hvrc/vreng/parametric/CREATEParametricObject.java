package no.zenriro.hvrc.vreng.parametric;

import java.util.MissingResourceException;

import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.create.util.parametric.util.VRMLtools;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/** 
 *  Parametric object superclass.
 */
public abstract class CREATEParametricObject extends BranchGroup {

  /** The properties of this parametric object */
  protected SafeBundle prop = null;

  private String name = "";

  /** A category can be: Body parts, Equipment, Furniture, ... */
  private String category = "";

  /** Whether the object is editable or not */
  private boolean editable = false;

  private static final String DEFAULTPROPERTYFILE = "no/zenriro/hvrc/vreng/parametric/ParametricObject";

  /** The root */
  private BranchGroup rootBG;

  private Switch rootSW;

  /** The movable transform (position and rotation) */
  protected TransformGroup moveTG;

  /** The object */
  private BranchGroup objectBG;

  /** The compensation transform group */
  private TransformGroup compAndBboxTG;

  private int updateMode;

  /** Width, Height, Depth (before compensation transform group)*/
  protected Vector3f dimensionsPO;

  private Transform3D transform3D;

  private Quat4f quat;

  private Point3d lower;

  private Point3d upper;

  /** A tool for converting the object to VRML */
  protected VRMLtools vrmlTool = new VRMLtools();

  /** Constants for setting how to update the model */
  public static final int UPDATE_AUTOMATIC = 10;

  public static final int UPDATE_MANUALLY = 11;

  /** Constants for placing the center of the object */
  public static final int ORIGO_CENTER = 20;

  public static final int ORIGO_LEFT = 21;

  public static final int ORIGO_RIGHT = 22;

  public static final int ORIGO_TOP = 23;

  public static final int ORIGO_BOTTOM = 24;

  public static final int ORIGO_CLOSE = 25;

  public static final int ORIGO_DISTANT = 26;

  private TransformGroup yRotationTG;

  /** Create a new parametric objet */
  public CREATEParametricObject() {

    // Each concrete subclass reads its own bundle, named after its class with dots turned into
    // slashes. For example, ImageSurface reads no/zenriro/hvrc/vreng/parametric/ImageSurface.
    String className = getClass().getName().replace('.', '/');
    prop = new SafeBundle( className);

    // Scratch objects shared by the getters, setters and bounding box helpers so they do not
    // allocate on each call. Two of these methods must therefore not run at the same time on one
    // object.
    transform3D = new Transform3D();
    quat = new Quat4f();
    lower = new Point3d();
    upper = new Point3d();

    updateMode = UPDATE_AUTOMATIC;

    // Must be set before getObject() is called below, since a subclass may build its geometry from
    // the dimensions.
    dimensionsPO = new Vector3f( 1, 1, 1);

    setCapability( BranchGroup.ALLOW_CHILDREN_READ);
    setCapability( BranchGroup.ALLOW_CHILDREN_WRITE);
    setCapability( BranchGroup.ALLOW_DETACH);

    rootBG = new BranchGroup();
    rootBG.setCapability( BranchGroup.ALLOW_DETACH);
    rootBG.setCapability( BranchGroup.ALLOW_CHILDREN_READ);
    rootBG.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE);
    rootBG.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND);

    // Only child 0, the moveTG branch added below, is shown. Switching it away hides the whole
    // object.
    rootSW = new Switch( 0);
    rootSW.setCapability( Switch.ALLOW_SWITCH_WRITE);

    moveTG = new TransformGroup();
    moveTG.setCapability( TransformGroup.ALLOW_TRANSFORM_READ);
    moveTG.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
    moveTG.setCapability( TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
    moveTG.setCapability( Node.ALLOW_PICKABLE_WRITE);
    moveTG.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND);
    moveTG.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE);

    // Separate transform group for rotation around the y axis
    yRotationTG = new TransformGroup();
    yRotationTG.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE);
    yRotationTG.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND);
    yRotationTG.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
    moveTG.addChild( yRotationTG);

    objectBG = new BranchGroup();
    objectBG.setCapability( BranchGroup.ALLOW_DETACH);
    objectBG.setCapability( Node.ALLOW_PICKABLE_WRITE);
    objectBG.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE);
    objectBG.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND);

    compAndBboxTG = new TransformGroup();
    compAndBboxTG.setCapability( TransformGroup.ALLOW_TRANSFORM_READ);
    compAndBboxTG.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
    compAndBboxTG.setCapability( TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
    compAndBboxTG.setCapability( Node.ALLOW_PICKABLE_WRITE);
    compAndBboxTG.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND);
    compAndBboxTG.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE);

    // Resulting graph: this, rootBG, rootSW, moveTG, yRotationTG, objectBG, compAndBboxTG, then
    // the subclass object.
    addChild( rootBG);
    rootBG.addChild( rootSW);

    rootSW.addChild( moveTG);
    yRotationTG.addChild( objectBG);

    objectBG.addChild( compAndBboxTG);

    // add the concrete object below the compensation transform group
    Node object = getObject();
    if (object != null) {
      compAndBboxTG.addChild( object);
    }
  }

  protected abstract Node getObject();

  /** 
   *  Get modelName.
   *  @return modelName
   */
  public String getModelName() {
    Object o = null;
    String s;
    try {
      // A "name" entry in the class's bundle takes precedence over setModelName(). The set name is
      // returned only when the lookup throws MissingResourceException.
      s = prop.get("name");
    } catch (MissingResourceException e) {
      s = name;
    }
    return s;
  }

  /** 
   * Set modelName
   * @param name modelName
   */
  public void setModelName( String name) {
    this.name = name;
  }

  /** 
   * Get category
   * @return category
   */
  public String getCategory() {
    return category;
  }

  /** 
   * Set category
   * @param category category
   */
  public void setCategory( String category) {
    this.category = category;
  }

  public String getVRML() {
    // Exports what getObject() returns, which the constructor placed under compAndBboxTG. The
    // move, rotation and compensation transforms above it are not included.
    return vrmlTool.toVRML97( getObject());
  }

  /** 
   *  Get editable.
   *  @return editable
   *  @see #setEditable
   */
  public boolean getEditable() {
    return editable;
  }

  /** 
   * Set editable.
   * @param editable editable
   *  @see #getEditable
   */
  public void setEditable( boolean editable) {
    this.editable = editable;
  }

  public String getIconPath() {
    return prop.get("icon");
  }

  public String getVersion() {
    return prop.get("version");
  }

  public String getAuthor() {
    return prop.get("author");
  }

  public String getDate() {
    return prop.get("date");
  }

  public String getDescription() {
    return prop.get("description");
  }

  /** Get the update mode (used internally)
   * @return the update mode
   */
  public int getUpdateMode() {
    return updateMode;
  }

  /** Set the update mode
   * @param updateMode the update mode
   * @see #UPDATE_AUTOMATIC
   * @see #UPDATE_MANUALLY
   */
  public void setUpdateMode( int updateMode) {
    this.updateMode = updateMode;
  }

  /** Get the root BranchGroup */
  public BranchGroup getRootBG() {
    return rootBG;
  }

  public Switch getRootSW() {
    return rootSW;
  }

  /** Get the controller TransformGroup ( not including YRotation ) */
  public TransformGroup getControllerTG() {
    return moveTG;
  }

  /** Get the BranchGroup that contains the object */
  public BranchGroup getObjectBG() {
    return objectBG;
  }

  /** Get the compensation TransformGroup */
  public TransformGroup getCompensationTG() {
    return compAndBboxTG;
  }

  /** Get the position
   * @param position The vector to store the position in
   */
  public void getPosition( Vector3f position) {
    // Reads the translation only. Once the graph is live this needs the ALLOW_TRANSFORM_READ
    // capability set in the constructor.
    moveTG.getTransform( transform3D);
    transform3D.get( position);
  }

  /** Set the position
   * @param position The new position
   */
  public void setPosition( Vector3f position) {
    // Read-modify-write, so the rotation already in moveTG is kept.
    moveTG.getTransform( transform3D);
    transform3D.setTranslation( position);
    moveTG.setTransform( transform3D);
  }

  /** Get the rotation
   * @param angle The angle to store the rotation in
   */
  public void getRotation( AxisAngle4f angle) {
    // The rotation goes through a quaternion, so the result is an equivalent axis and angle, not
    // necessarily the one passed to setRotation.
    moveTG.getTransform( transform3D);
    transform3D.get( quat);
    angle.set( quat);
  }

  /** Set the rotation
   * @param angle Angle with new rotation
   */
  public void setRotation( AxisAngle4f angle) {
    // Replaces only the rotation. The translation set by setPosition is kept.
    moveTG.getTransform( transform3D);
    transform3D.setRotation( angle);
    moveTG.setTransform( transform3D);
  }

  /** Get the compensation position
   * @param position The vector to store the compensation position in
   */
  public void getCompensationPosition( Vector3f position) {
    compAndBboxTG.getTransform( transform3D);
    transform3D.get( position);
  }

  /** Set the compensation position
   * @param position Vector with new compensation position
   */
  public void setCompensationPosition( Vector3f position) {
    compAndBboxTG.getTransform( transform3D);
    transform3D.setTranslation( position);
    compAndBboxTG.setTransform( transform3D);
  }

  /** Set the compensation position preset
   * @param origo Parameter that sets the preset
   */
  public void setCompensationOrigo( int origo) {
    // Shifts the object by half its size so that the named face sits on the origin. Example: width
    // 2 with ORIGO_LEFT gives x = 1, moving the box from -1..1 to 0..2. Unknown values fall
    // through to the zero vector, the same as ORIGO_CENTER.
    Vector3f position = new Vector3f();
    if (origo == ORIGO_CENTER) {
      position.scale( 0);
    } else if (origo == ORIGO_LEFT) {
      position.x = dimensionsPO.x * 0.5f;
    } else if (origo == ORIGO_RIGHT) {
      position.x = -dimensionsPO.x * 0.5f;
    } else if (origo == ORIGO_BOTTOM) {
      position.y = dimensionsPO.y * 0.5f;
    } else if (origo == ORIGO_TOP) {
      position.y = -dimensionsPO.y * 0.5f;
    } else if (origo == ORIGO_DISTANT) {
      position.z = dimensionsPO.z * 0.5f;
    } else if (origo == ORIGO_CLOSE) {
      position.z = -dimensionsPO.z * 0.5f;
    }
    // Replaces the compensation translation, including any placement a subclass set when building
    // its object.
    setCompensationPosition( position);
  }

  public Tuple3f getDimensions() {
    // Returns the live vector. Writing to it changes the dimensions without calling update().
    return dimensionsPO;
  }

  public void setDimensions( Tuple3f wanted) {
    // absolute() changes the caller's tuple. Negative sizes become positive, and zero components
    // are accepted, unlike in setWidth, setHeight and setDepth.
    wanted.absolute();
    dimensionsPO.set( wanted);
    // In UPDATE_MANUALLY mode the caller must call update() itself.
    if (updateMode == UPDATE_AUTOMATIC) {
      update();
    }
  }

  public float getWidth() {
    return dimensionsPO.x;
  }

  public void setWidth( float wanted) {
    // Zero and negative values are ignored without notice; setHeight and setDepth do the same.
    if (wanted > 0) {
      dimensionsPO.x = wanted;
      if (updateMode == UPDATE_AUTOMATIC) {
        update();
      }
    }
  }

  public float getHeight() {
    return dimensionsPO.y;
  }

  public void setHeight( float wanted) {
    if (wanted > 0) {
      dimensionsPO.y = wanted;
      if (updateMode == UPDATE_AUTOMATIC) {
        update();
      }
    }
  }

  public float getDepth() {
    return dimensionsPO.z;
  }

  public void setDepth( float wanted) {
    if (wanted > 0) {
      dimensionsPO.z = wanted;
      if (updateMode == UPDATE_AUTOMATIC) {
        update();
      }
    }
  }

  /** Almost the same as compAndBboxTG.getBounds() but this method is also 
   * provided when the AutoCompute Bounds is off
   * @return a bounding box
   */
  public BoundingBox getBoundingBox() {
    // The box is centred on the origin and built only from the dimensions, so no translation is
    // included. Example: dimensions (2, 1, 4) give lower (-1, -0.5, -2) and upper (1, 0.5, 2). A
    // new box is returned on each call.
    return getBoundingBoxFromDimensions( dimensionsPO);
  }

  /*
   * =====================================================================
   * Method: Create and translate a new boundingbox (without using sw)
   * =====================================================================
   */
  private void createBoundingBox( BoundingBox wantedBBox, Tuple3f wantedDim) {
    createBoundingBox( wantedBBox, wantedDim.x, wantedDim.y, wantedDim.z);
  }

  /*
   *=====================================================================
   * Method: Create and translate a new boundingbox (without using sw) 
   * - creates a symetrical bbox
   *=====================================================================
   */
  private void createBoundingBox( BoundingBox wantedBBox, float width, float height, float depth) {
    // The half-size corner is mirrored through the origin. This overwrites the shared lower and
    // upper scratch points.
    upper.set( width, height, depth);
    upper.scale( 0.5d);

    lower.negate( upper);
    wantedBBox.setLower( lower);
    wantedBBox.setUpper( upper);
  }

  /*
   *=====================================================================
   * Method: Convert a boundingbox (without using sw)
   *=====================================================================
   */
  private void convertBoundingBoxToDimensions( BoundingBox wantedBBox, Tuple3f wantedDim) {
    wantedBBox.getLower( lower);
    wantedBBox.getUpper( upper);

    // Size is |upper - lower| on each axis, so swapped corners still give positive dimensions.
    upper.sub( lower);
    upper.absolute();

    wantedDim.set( upper);
  }

  /*
   *=====================================================================
   * Method: Convert dimensions to boundingbox (without using sw)
   *=====================================================================
   */
  private void convertDimensionsToBoundingBox( BoundingBox wantedBBox, Tuple3f dimensions) {
    upper.set( dimensions);
    upper.scale( 0.5d);

    lower.negate( upper);
    wantedBBox.setLower( lower);
    wantedBBox.setUpper( upper);
  }

  /*
   *=====================================================================
   * Method: Get boundingbox - dimensions
   *=====================================================================
   */
  private BoundingBox getBoundingBoxFromDimensions( Tuple3f dimensions) {
    BoundingBox bbox = new BoundingBox();
    convertDimensionsToBoundingBox( bbox, dimensions);
    return bbox;
  }

  /**
   * Keeps the box's size but recentres it on the origin. Example: lower (1, 0, 0) and upper (3, 2,
   * 2) become (-1, -1, -1) and (1, 1, 1).
   */
  private void makeSymetricBoundingBox( BoundingBox box) {
    box.getLower( lower);
    box.getUpper( upper);
    upper.sub( lower);
    upper.absolute();
    upper.scale( 0.5d);
    lower.negate( upper);
    box.setLower( lower);
    box.setUpper( upper);
  }

  /** Destroy and create the model based on the parameters
   */
  public abstract void update();

  public abstract Color3f getColour();

  public abstract void setColour( Color3f colour);

  public TransformGroup getYRotationTG() {
    return yRotationTG;
  }

} // CREATEParametricObject
