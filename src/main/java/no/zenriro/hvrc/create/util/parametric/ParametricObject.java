/*
 * Base for parametric objects built as a fixed Java 3D subtree whose shape is driven by a width,
 * height and depth vector. The constructor chains, from the outside in: this group, a root branch
 * group, a switch showing its first child, a move group for position and rotation, a y-rotation
 * group, an object branch group, and a compensation group that receives the node from getObject,
 * if any. Dimension setters store the new size and call update only in automatic mode, which is
 * off by default. The bounding box is always derived from the dimensions and centred on the
 * origin.
 */
package no.zenriro.hvrc.create.util.parametric;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.util.VRMLtools;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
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

@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="UPM_UNCALLED_PRIVATE_METHOD", justification="Legacy class, do not care")
public abstract class ParametricObject extends AbstractSceneNode implements ParametricObjectResizable, Serializable {
	
	private String category = "";
	private boolean editable = false;

	protected VRMLtools vrmlTool = new VRMLtools();
	private static final String DEFAULTPROPERTYFILE = "no/zenriro/hvrc/create/layouttool/parametric/ParametricObject";

	private BranchGroup rootBG;
	private Switch rootSW;
	protected TransformGroup moveTG;
	private BranchGroup objectBG;
	private TransformGroup compAndBboxTG;
	
	private int updateMode;
	
	protected Vector3f dimensionsPO;
	/**
	 * Scratch objects shared by the transform and box helpers; each call overwrites them, and
	 * results are copied into caller-supplied targets.
	 */
	private Transform3D transform3D;
	private Quat4f quat;
	private Point3d lower;
	private Point3d upper;
	
	
	public static final int UPDATE_AUTOMATIC = 10;
    public static final int UPDATE_MANUALLY = 11;
    
    public static final int ORIGO_CENTER = 20;
    public static final int ORIGO_LEFT = 21;
    public static final int ORIGO_RIGHT = 22;
    public static final int ORIGO_TOP = 23;
    public static final int ORIGO_BOTTOM = 24;
    public static final int ORIGO_CLOSE = 25;
    public static final int ORIGO_DISTANT = 26;
    
    
    private TransformGroup yRotationTG;
    
    
    /**
     * Same lookup as getName: the bundle's name key, or the name field when that key is missing.
     */
    public String getModelName() {
		String value = null;
		try {
			value = prop.getString("name");
		} catch (MissingResourceException e) {
			value = name;
		}
		return value;
	}

	/**
	 * Renames through the parent's setObjectName, so the UserData record gets the new name too.
	 */
	public void setModelName(String modelName) {
		super.setObjectName(modelName);
		name = modelName;	
	}
	
	public String getCategory() {
		return category;
	}

	/**
	 * Keeps the parent's category field in step with this class's own field.
	 */
	public void setCategory(String category) {
		super.setCategory(category);
		this.category = category;
	}
	
	/**
	 * Serialises the node returned by getObject with VRMLtools rather than returning a stored VRML
	 * string.
	 */
	public String getVRML() {
		return vrmlTool.toVRML97((Node) getObject());
	}

	public boolean getEditable() {
		return editable;
	}

	public void setEditable(boolean setValue) {
		editable = setValue;
	}

	public String getIconPath() {
		return prop.getString("icon");
	}

	public String getVersion() {
		return prop.getString("version");
	}

	public String getAuthor() {
		return prop.getString("author");
	}

	public String getDate() {
		return prop.getString("date");
	}

	public String getDescription() {
		return prop.getString("description");
	}
	
    public ParametricObject() {
    	String className = this.getClass().getName().replace('.', '/');
		try {
			prop = ResourceBundle.getBundle(className);
		} catch (MissingResourceException e) {
			prop = ResourceBundle.getBundle(DEFAULTPROPERTYFILE);
		}
    	transform3D = new Transform3D();
    	quat = new Quat4f();
    	lower = new Point3d();
    	upper = new Point3d();
    	updateMode = UPDATE_MANUALLY;
    	dimensionsPO = new Vector3f(1, 1, 1); 
		setCapability(Group.ALLOW_CHILDREN_READ);
		setCapability(Group.ALLOW_CHILDREN_WRITE);
		setCapability(BranchGroup.ALLOW_DETACH);
    	
    	rootBG = new BranchGroup();
    	rootBG.setCapability(BranchGroup.ALLOW_DETACH);
    	rootBG.setCapability(Group.ALLOW_CHILDREN_READ);
    	rootBG.setCapability(Group.ALLOW_CHILDREN_WRITE);
    	rootBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    	
    	// Switch(0) shows only child 0, which is moveTG added below; any other index would hide
    	// the object.
    	rootSW = new Switch(0);
    	rootSW.setCapability(Switch.ALLOW_SWITCH_WRITE);

    	moveTG = new TransformGroup();
    	moveTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    	moveTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    	moveTG.setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
    	moveTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
    	moveTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    	moveTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

    	yRotationTG = new TransformGroup();
		yRotationTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		yRotationTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		yRotationTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// The y-rotation group sits between the move group and the object branch, so a transform
		// set on it acts inside the move transform.
		moveTG.addChild(yRotationTG);
    	
    	objectBG = new BranchGroup();
    	objectBG.setCapability(BranchGroup.ALLOW_DETACH);
    	objectBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
    	objectBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    	objectBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    	

    	compAndBboxTG = new TransformGroup();
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    	compAndBboxTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    	
    	addChild(rootBG);
    	rootBG.addChild(rootSW);
    	rootSW.addChild(moveTG);
    	yRotationTG.addChild(objectBG);
    	objectBG.addChild(compAndBboxTG);
    	// getObject runs during construction, before subclass fields are initialised. If it
    	// returns null, the compensation group stays empty.
    	Node object = (Node) getObject();
    	if(object != null)
    		compAndBboxTG.addChild(object);
   
    }

    public int getUpdateMode() {
    	return updateMode;
    }

    public void setUpdateMode(int updateMode) {
    	this.updateMode = updateMode;
    }
    
    public BranchGroup getRootBG() {
    	return rootBG;
    }
    
    public Switch getRootSW() {
    	return rootSW;
    }
    
   
    /** A TransformGroup to move the object relative to the parent node */
    public TransformGroup getControllerTG() {
    	return moveTG;
    }
    
 
    public BranchGroup getObjectBG() {
    	return objectBG;
    }
    
    /** A TransformGroup to move the object relative to the size of the object*/
    public TransformGroup getCompensationTG() {
    	return compAndBboxTG;
    }
    
    /**
     * Copies the translation part of the move transform into target.
     */
    public void getPosition(Vector3f target) {
    	moveTG.getTransform(transform3D);
    	transform3D.get(target);
    }
    
    public void setPosition(Vector3f translation) {
    	moveTG.getTransform(transform3D);
    	transform3D.setTranslation(translation);
    	moveTG.setTransform(transform3D);
    }
    
    /**
     * Reads the rotation of the move transform as a quaternion and converts it into axis-angle
     * form in target.
     */
    public void getRotation(AxisAngle4f target) {
    	moveTG.getTransform(transform3D);
    	transform3D.get(quat);
    	target.set(quat);
    }
    
    public void setRotation(AxisAngle4f rotation) {
    	moveTG.getTransform(transform3D);
    	transform3D.setRotation(rotation);
    	moveTG.setTransform(transform3D);
    }
    
    public void getCompensationPosition(Vector3f target) {
    	compAndBboxTG.getTransform(transform3D);
    	transform3D.get(target);
    }
    
    /**
     * Only the translation part is replaced, so any rotation already on the compensation group is
     * kept.
     */
    public void setCompensationPosition(Vector3f translation) {
    	compAndBboxTG.getTransform(transform3D);
    	transform3D.setTranslation(translation);
    	compAndBboxTG.setTransform(transform3D);
    }
    
    /**
     * Offsets the object by half its size so the chosen side lands on the origin. With dimensions
     * (2, 1, 4), ORIGO_LEFT gives (1, 0, 0) and ORIGO_CLOSE gives (0, 0, -2). Values other than
     * the listed sides give a zero offset, like ORIGO_CENTER.
     */
    public void setCompensationOrigo(int origoPosition) {
    	Vector3f translation = new Vector3f();
    	if (origoPosition == ORIGO_CENTER) {
    		translation.scale(0);
    	} else if (origoPosition == ORIGO_LEFT) {
    		translation.x = dimensionsPO.x * 0.5f;
		} else if (origoPosition == ORIGO_RIGHT) {
    		translation.x = -(dimensionsPO.x * 0.5f);
    	} else if (origoPosition == ORIGO_BOTTOM) {
    		translation.y = dimensionsPO.y * 0.5f;
		} else if (origoPosition == ORIGO_TOP) {
    		translation.y = -(dimensionsPO.y * 0.5f);
    	} else if (origoPosition == ORIGO_DISTANT) {
    		translation.z = dimensionsPO.z * 0.5f;
    	} else if (origoPosition == ORIGO_CLOSE) {
    		translation.z = -(dimensionsPO.z * 0.5f);
    	}
    	setCompensationPosition(translation);
    }


    /**
     * Returns the live internal vector, so changing it alters the dimensions without any check or
     * update call.
     */
    public Tuple3f getDimensions() {
    	return dimensionsPO;
    }
    
    /**
     * absolute() changes the caller's own tuple, so (-2, 3, 1) becomes (2, 3, 1) both in the
     * argument and here.
     */
    public void setDimensions(Tuple3f source) {
    	source.absolute();
    	dimensionsPO.set(source);
    	if(updateMode == UPDATE_AUTOMATIC) {
    		update();
    	}
    }

	public float getWidth() {
		return dimensionsPO.x;
	}

	/**
	 * Zero or negative widths are ignored without notice; the height and depth setters follow the
	 * same rule.
	 */
	public void setWidth(float width) {
		if(width > 0) {
			dimensionsPO.x = width;
			if(updateMode == UPDATE_AUTOMATIC) {
				update();
			}
		}
	}

	public float getHeight() {
		return dimensionsPO.y;
	}

	public void setHeight(float height) {
		if(height > 0) {
			dimensionsPO.y = height;
			if(updateMode == UPDATE_AUTOMATIC) {
				update();
			}
		}
	}

	public float getDepth() {
		return dimensionsPO.z;
	}

	public void setDepth(float depth) {
		if(depth > 0) {
			dimensionsPO.z = depth;
			if(updateMode == UPDATE_AUTOMATIC) {
				update();
			}
		}
	}

    /**
     * Builds a new box on each call; dimensions (2, 4, 6) give lower (-1, -2, -3) and upper (1, 2,
     * 3).
     */
    public BoundingBox getBoundingBox() {
    	return getBoundingBoxFromDimensions(dimensionsPO);
    }

    private void createBoundingBox(BoundingBox bounds, Tuple3f source) {
    	createBoundingBox(bounds, source.x, source.y, source.z);
    }

    /**
     * Builds the same centred box as convertDimensionsToBoundingBox, but from three separate
     * values.
     */
    private void createBoundingBox(BoundingBox bounds, float width, float height, float depth) {
    	upper.set(width, height, depth);
    	upper.scale(0.5);
    	lower.negate(upper);
    	bounds.setLower(lower);
    	bounds.setUpper(upper);
    }

    /**
     * Turns corners back into sizes: lower (-1, 0, 2) and upper (1, 3, 5) give (2, 3, 3).
     * absolute() keeps the sizes positive even if the corners are swapped.
     */
    private void convertBoundingBoxToDimensions(BoundingBox bounds, Tuple3f target) {
    	bounds.getLower(lower);
        bounds.getUpper(upper);
        upper.sub(lower);
        upper.absolute();
        target.set(upper);
    }

    private void convertDimensionsToBoundingBox(BoundingBox bounds, Tuple3f dimensions) {
        upper.set(dimensions);
        upper.scale(0.5);
        lower.negate(upper);
    	bounds.setLower(lower);
        bounds.setUpper(upper);
    }

    private BoundingBox getBoundingBoxFromDimensions(Tuple3f dimensions) {
    	BoundingBox bounds = new BoundingBox();
    	convertDimensionsToBoundingBox(bounds, dimensions);
    	return bounds;
    }

    /**
     * Keeps the box size but recentres it on the origin, so corners (0, 0, 0) and (4, 2, 2) become
     * (-2, -1, -1) and (2, 1, 1).
     */
    private void makeSymetricBoundingBox(BoundingBox bounds) {
    	bounds.getLower(lower);
    	bounds.getUpper(upper);
    	upper.sub(lower);
    	upper.absolute();
    	upper.scale(0.5);
    	lower.negate(upper);
    	bounds.setLower(lower);
		bounds.setUpper(upper);
    }

	/**
	 * Called by the dimension setters in automatic mode to rebuild the object for the new size.
	 */
	public abstract void update();
   
	/**
     * Get the colour of the object
     * @return The colour of the object
     */
    public abstract Color3f getColour();

    /** Set the colour of the object
    * @param colour The colour to be set for the object
    */
    public abstract void setColour(Color3f colour);
    
    public TransformGroup getYRotationTG() {
    	return yRotationTG;
    }
    
}
