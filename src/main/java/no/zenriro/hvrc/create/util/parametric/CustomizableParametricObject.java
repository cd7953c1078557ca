/*
 * Builds a Java 3D subtree around a shape supplied by a subclass and exposes transforms to place,
 * rotate, scale and offset it. The constructor nests, from the outside in: this group, a position
 * group, a y-rotation group, a switch showing all children, a compensation group raised by the
 * given amount, a scale group, and a branch group holding the node from initScene. Two UserData
 * records describe the result, one on this group and one on the position group. setObjectName and
 * setBoundingBox update both records. Subclasses supply the geometry, dimensions and colour
 * through the abstract methods.
 */
package no.zenriro.hvrc.create.util.parametric;

import java.io.Serializable;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

@Deprecated
public abstract class CustomizableParametricObject 
	extends AbstractSceneNode
	implements Serializable {

	protected BranchGroup primitiveBG;
	protected String parametricXML = "";
	protected String parametricValues = "";
	/**Name of the class. Used for storing the class name in a string*/
	protected String className = "";
	private Material mat;
	protected TransparencyAttributes ta;
	private TransformGroup compensationTG;
	private TransformGroup compTG, scaleTG; 
	private TransformGroup objectTG;
	protected float transparency = 0.0f;
	private Transform3D posT3d = new Transform3D();

	/**Size calculation mode*/
	public final static int RADIUS_USED = 100;
   /**Size calculation mode*/
	public final static int DIMENSIONS_USED = 101;
  /**Size calculation mode*/
	public final static int RADIUS_WITH_HEIGHT = 102;
	
	public final static int UPDATE_CONTINOUSLY = 1;
	public final static int UPDATE_WHEN_FINISHED = 2;

	/**
	 * Only stored and returned here; nothing in this class changes its behaviour by this value.
	 */
	private int continousMode = UPDATE_CONTINOUSLY;
	/**
	 * Defaults to DIMENSIONS_USED and, like continousMode, is only stored and returned here.
	 */
	private int modeUsed = DIMENSIONS_USED;
	protected Color3f colour3f = new Color3f(0.6f, 0.6f, 0.6f);
	
	private Node parametricNode;
	
	protected float compensation = 0.5f;


	private TransformGroup yRotationTG = null;
	
	protected float margin = 1.0f;
	
	 public abstract Node initScene();
	 public abstract void parametricObjectUpdated(Point3d p1,Point3d p2);
	 public void parametricObjectUpdated() {
		 // Overridden by subclasses that need a parameterless update
	 }
	 public abstract void setXDim(float xDim);
	 public abstract void setYDim(float yDim);
	 public abstract void setZDim(float zDim);
	 public abstract float getXDim();
	 public abstract float getYDim();
	 public abstract float getZDim();
	 /**
	  * Does nothing unless the position group carries a UserData record. In that case it stores
	  * the box in both records and asks an attached parametric box, if any, to resize itself; the
	  * geometry itself is not changed.
	  */
	 public void setBoundingBox(BoundingBox bb) {
			UserData ud = (UserData) objectTG.getUserData();
			if(ud!=null) {
				ud.setBoundingBoxValue(bb);
				UserData ud2 = (UserData) this.getUserData();
				ud2.setBoundingBoxValue(bb);
				Point3d lower = new Point3d();
				Point3d upper = new Point3d();
				bb.getUpper(upper);
				bb.getLower(lower);
				if(ud2.getParametricBox()!=null) {
					ud2.getParametricBox().resizeBox();
				}
			}
	 }
	 /**
	  * Measures the current geometry of the initScene node, independently of the box stored by
	  * setBoundingBox.
	  */
	 public BoundingBox getBoundingBox() {
		return BoundingBoxHelper.getBoundingBox(parametricNode);
	 }

	 public void setContinousMode(int continousMode) {
		this.continousMode = continousMode;
	 }

	 public int getContinousMode() {
		return continousMode;
	 }

    public CustomizableParametricObject(String name, float comp, Vector3d translation) {

		this.name = name;
		this.compensation = comp;

		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setCapability(Group.ALLOW_CHILDREN_WRITE);
		this.setCapability(Node.ALLOW_PICKABLE_WRITE);
		this.setCapability(Group.ALLOW_CHILDREN_EXTEND);

		// createObjectTG also creates yRotationTG, so it must run before yRotationTG receives its
		// child further down.
		objectTG = createObjectTG(translation);
		compensationTG = createCompensateTG(comp);

		primitiveBG = new BranchGroup();
		primitiveBG.setCapability(BranchGroup.ALLOW_DETACH);
		primitiveBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		primitiveBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		primitiveBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);

		scaleTG = new TransformGroup();		
		scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		scaleTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		
		// initScene is called while this constructor runs, before any subclass field initializer
		// or constructor body, so subclass fields still hold their default values inside it.
		parametricNode = initScene();

		primitiveBG.addChild(parametricNode);

		scaleTG.addChild(primitiveBG);

		compensationTG.addChild(scaleTG);

		// CHILD_ALL keeps the object visible; the switch is stored in both UserData records below.
		Switch sw = new Switch(Switch.CHILD_ALL);
		sw.setCapability(Switch.ALLOW_SWITCH_WRITE);

		sw.addChild(compensationTG);

		yRotationTG.addChild(sw);

		addChild(objectTG);


		setCapabilities(objectTG);

		parametricNode.setCapability(Group.ALLOW_CHILDREN_READ);
		
		// The box is taken from the bare node, before any scale or compensation offset applies.
		BBox bbox = BoundingBoxHelper.getBoundingBox(this.parametricNode); 
		// Reuses the saveable record made by the parent constructor, while the record built next
		// for the position group is marked not saveable.
		UserData tmpUD = createUserData(bbox, primitiveBG, this.name);
		tmpUD.setSwitch(sw);

		UserData n = new UserData();
		n.setBG(this);
		n.setObjectBG(primitiveBG);
		n.setTG(objectTG);
		n.set3DObjectName(this.name);
		n.setSaveable(false);
		n.setGrouped(false);
		n.setParent(false);
		n.setStrongLink(false);
		n.setBoundingBoxValue(bbox);

		n.setLocation("parametric");
		n.setSwitch(sw);
		n.setYRotTG(yRotationTG);

		n.setType(UserData.PARAMETRIC_TYPE); 

		objectTG.setUserData(n);

	}
	
	/**
	 * Empty hook called with the position group once the tree is built, so subclasses can add
	 * capabilities there.
	 */
	public void setCapabilities(Group g) {
	}
	 
	
	/**
	 * Sets the name of the 3D object.
	 */
	public void setObjectName(String objectname) {
	     super.setObjectName(objectname);
	     ((UserData) this.objectTG.getUserData()).set3DObjectName(objectname);
   }
	
    public boolean getEditable() {
		 return this.isEditable();
	 }
	
    
   /** @return The node created by the 'initScene()' method
    * @see initScene() */
	public Node getParametricNode() {
	   return parametricNode;
	}

	private UserData createUserData(BoundingBox bb, BranchGroup bg, String name) {
		UserData n = (UserData) this.getUserData();
		n.setBG(this);
		n.setObjectBG(bg);
		n.setTG(objectTG);
		n.set3DObjectName(name);

		n.setGrouped(false);
		n.setParent(false);
		n.setStrongLink(false);
		n.setBoundingBoxValue(bb);

		n.setType(UserData.PARAMETRIC_TYPE); 
		n.setYRotTG(yRotationTG);
		return n;
	}


	public void setSizeCalculationMode(int switchUsed) {
		modeUsed = switchUsed;
	}

	public int getSizeCalculationMode() {
		return modeUsed;
	}
	
	public BranchGroup getObjectBG() {
	  return primitiveBG;
    }
	

	/**
	 * For colour (0.6, 0.6, 0.6) this yields a VRML fragment ending in "diffuseColor 0.6 0.6 0.6
	 * }", followed by a newline and a closing brace.
	 */
	protected String getAppearanceVRML() {
		Color3f colour = getColour();
		StringBuffer b = new StringBuffer();
		b.append("\n ");
		b.append(" appearance Appearance { ");
		b.append("material Material { ");
		b.append("diffuseColor ");
		b.append(colour.x);
		b.append(" ");
        b.append(colour.y);
        b.append(" ");
        b.append(colour.z);
        b.append(" }");
		b.append("\n}");
        return b.toString();
	}
	
	public TransformGroup getObjectTG() {
		return objectTG;
	}

	/**
	 * Changes only the translation part of posT3d and writes it back. The rotation is kept only
	 * while posT3d still mirrors the position group's transform, which holds when just this method
	 * and setRotation change that transform.
	 */
	public void setTranslation(Vector3d tran3d) {
		posT3d.setTranslation(tran3d);
		objectTG.setTransform(posT3d);
	}
	
	/**
	 * Set the size of the Primitive
	 */
	public void setScale(Vector3d size) {
		// Replaces the whole transform of the scale group, so an earlier scale is dropped rather
		// than combined.
		Transform3D T3d = new Transform3D();
		T3d.setScale(size);
		scaleTG.setTransform(T3d);
	}
	
	/**
	 * Replaces the compensation transform, including the initial upward offset set by the
	 * constructor.
	 */
	public void setCompensation(Vector3d loc) {
		Transform3D T3d = new Transform3D();
		T3d.setTranslation(loc);
		compensationTG.setTransform(T3d);
	}
	
	public void getCompensationPosition(Vector3f vec) {
		Transform3D T3d = new Transform3D();
		compensationTG.getTransform(T3d);
		T3d.get(vec);
	}
	
	/**
	 * Reads the current transform first, so the translation is kept while the rotation is
	 * replaced.
	 */
	public void setRotation(AxisAngle4d rot) {
		objectTG.getTransform(posT3d);
        posT3d.setRotation(rot);
		objectTG.setTransform(posT3d);
	}
	

	
	
	private TransformGroup createObjectTG(Vector3d loc) {
		// Create TG object for position
		
		posT3d.setTranslation(loc);

		TransformGroup objectTG	= new TransformGroup(posT3d);

		objectTG.setCapability(TransformGroup.ALLOW_PICKABLE_READ);
		objectTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
		objectTG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		objectTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		objectTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		objectTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		objectTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		yRotationTG = new TransformGroup();
		yRotationTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		yRotationTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		yRotationTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectTG.addChild(yRotationTG);

		return objectTG;
	}

	private TransformGroup createCompensateTG(float screenSize) {
		// With comp 0.5 the group starts translated by (0, 0.5, 0).
		Vector3f T3d = new Vector3f(0.f, screenSize, 0.0f);
		
		Transform3D vec = new Transform3D();
		
		vec.setTranslation(T3d);
		
		TransformGroup TG	= new TransformGroup(vec);

		TG.setCapability(TransformGroup.ALLOW_PICKABLE_READ);
		TG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
		TG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		TG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		TG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		TG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		TG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		return TG;
	}
	
	public TransformGroup getCompensationTG() {
		return compensationTG;
	}

	public TransformGroup getScaleTG() {
		return scaleTG;
	}

	/**
	 * Reads the scale back from the scale group, giving (1, 1, 1) until setScale has been called.
	 */
	protected Vector3d getScale() {
		Transform3D tr = new Transform3D();
		Vector3d scale = new Vector3d();
		getScaleTG().getTransform(tr);
		tr.getScale(scale);
		return scale;
	}



	public abstract Color3f getColour();
	public abstract void setColour(Color3f color3f);
	
	/**
	 * ta is never assigned in this class, so a subclass must set it before this is called. The
	 * attributes are updated before the cached value.
	 */
	public void setTransparency(float value) {
		 ta.setTransparency(value);
		 transparency = value;	
	 }
	  
	 public float getTransparency() {
		 return transparency;
	 }
   
   public Class getEditor() {
		return Object.class;
	} 
   
   public TransformGroup getYRotationTG() {
	   return yRotationTG;
   }
   

}
