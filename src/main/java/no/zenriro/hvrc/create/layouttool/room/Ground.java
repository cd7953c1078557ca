package no.zenriro.hvrc.create.layouttool.room;

import java.util.ResourceBundle;

import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.layouttool.ui.LayoutLoader;
import no.zenriro.hvrc.create.util.parametric.primitive.Box;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * A Box.
 * 
 */
@Deprecated
public class Ground extends Box
{
  private LayoutLoader uiStateListener;
  private Color3f defaultColor = new Color3f(.2f, .25f, .2f);
  
  public Ground()
  {
    super();
    setContinousMode( 2 );
    this.setColour(this.defaultColor);
  }

 
  
  /**
   * Sets all three dimensions directly and rebuilds once at the end. Both getUserData() and the
   * object TG's user data must be UserData, or the casts throw. The outer data is saveable; the
   * object TG's data is not.
   */
  public void setXYZ( float x, float y, float z)
  {
    this.xDim = x;
    this.yDim = y;
    this.zDim = z;
    UserData tmpUserData = (UserData) getUserData();

    tmpUserData.setType(UserData.ROOM_TYPE);
    tmpUserData.setLocation("parametric");
    tmpUserData.setSaveable(true);

    setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    getObjectBG().setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    getObjectBG().setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
    getObjectBG().setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    
    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool");
    String name = bundle.getString("Ground");
    setObjectName(name);

    UserData objectUserData = (UserData) getObjectTG().getUserData();
    objectUserData.setSaveable(false);
    objectUserData.setType(UserData.ROOM_TYPE);
    objectUserData.setLocation("parametric");
    objectUserData.setBG(this);
    objectUserData.setObjectBG(getObjectBG());
    objectUserData.setTG(getObjectTG());
    
    objectUserData.set3DObjectName(name);
    
    // Zeroes the compensation before the first rebuild, so a fresh ground starts with no offset.
    adjustHeight(0); //setting compensation values to zero. 

    update();
    
  }

  public void setUIStateListener(LayoutLoader listener)
  {
    this.uiStateListener = listener;
  }
  
  /**
   * Updates this Box
   */
  @Override
  public void update()
  {
    // The previous box branch must come off before a new one takes its place. Otherwise every
    // rebuild would leave an old shape in the scene.
    boxBG.detach();

    
    // With origo TOP the box hangs below the origin, which is why the bounds below run from -yDim
    // up to 0.
    Shape3D shape = createBoxShape(xDim, yDim, zDim, Box.Origo.TOP);
    
    shape.setAppearance(app);
    mat.setDiffuseColor(getColour());
    mat.setSpecularColor(getColour());
    app.setMaterial(mat);
    
    boxBG = new BranchGroup();
    // Set some necessary capabilities
    boxBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    boxBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    boxBG.setCapability(BranchGroup.ALLOW_DETACH);
    boxBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
    
    boxBG.addChild(shape);
    
    UserData tmpUserData = (UserData) getUserData();
    tmpUserData.setObjectBG(boxBG);

    Object userDataObject = getUserData();
    if (userDataObject instanceof UserData) 
    {
    	// Example: xDim 10, yDim 0.2, zDim 8 gives lower (-5, -0.2, -4) and upper (5, 0, 4).
    	Point3d lower = new Point3d(-xDim / 2, -yDim, -zDim / 2);
    	Point3d upper = new Point3d(xDim / 2, 0, zDim / 2);
    	BoundingBox bb = new BoundingBox(lower, upper);
      ((UserData) userDataObject).setBoundingBoxValue(bb);
      tmpUserData.setBoundingBoxValue(bb);
    }

    getObjectTG().setUserData(tmpUserData);
  }

    /**
     * Sets The X Scale Dimensions
     */
    @Override
    public void setXDim( float xDim )
    {
        // An exactly equal value returns early, so repeating a value causes no rebuild.
        if( xDim == this.xDim )
            return;

    this.xScaleDim = xDim;
    this.xDim = xDim;
    update();
  }
  
  /**
   * The alpha is ignored, and getTransparency always reports 0.
   */
  @Override
  public void setTransparency( float alpha )
  {
    // Ground won't allow transparency
  }

  @Override
  public float getTransparency()
  {
    return (float)0;
  }

  
  
  /**
   * Gets The X Scale Dimensions
   */
  @Override
  public float getXDim()
  {
    return xDim;
  }
  
  /**
   * Sets The Y Scale Dimensions
   */
  @Override
  public void setYDim( float yDim )
  {
    if( yDim == this.yDim )
      return;

    this.yScaleDim = yDim;
    this.yDim = yDim;
    update();
    // Should reset scene (compensation) if ground height has changed
    this.adjustHeight(0);
  }
  
  /**
   * Adjust the height of the object.
   * 
   * Compensation tg will adjust down - scale to the top. We don't want to sink the parent TG, so we setup a compensation for that up. 
   * 
   * @param height
   *          The compensation level for the new height
   */
  @Override
  public void adjustHeight(float height)
  {
    // Set the compensation
    Transform3D t3d = new Transform3D();
    Vector3d v3d = new Vector3d();
    getCompensationTG().getTransform(t3d);
    t3d.get(v3d);
    // Example: a height of 0.4 gives a compensation of 0.2 and a compensation translation of y =
    // -0.2. Only y is changed; x and z keep their values.
    compensation = (height / 2); // Box will scale "to the top" and thereby sink
                                 // (in CWG space) some, compensate by moving
                                 // objects up.
    v3d.y = -compensation;
    t3d.setTranslation(v3d);
    getCompensationTG().setTransform(t3d);
    /*
     * Regardless of what the box will scale - we must ensure that the underlying moving points are at 0
     */
    Vector3d scalePoint = new Vector3d();
    Transform3D scaleT3D = new Transform3D();
    getScaleTG().getTransform(scaleT3D);
    scaleT3D.get(scalePoint);
    // Only the scale TG's y translation is forced to 0; its x and z are kept.
    scalePoint.y = 0;
    scaleT3D.setTranslation(scalePoint);
    getScaleTG().setTransform(scaleT3D);

  }
  
  @Override
  public float getYDim()
  {
    return this.yDim;
  }
  
  @Override
  public float getZDim()
  {
    return zDim;
  }
  /**
   * Sets The Z Scale Dimensions
   */
  @Override
  public void setZDim( float zDim )
  {
    if( zDim == this.zDim )
        return;
    
    this.zScaleDim = zDim;
    this.zDim = zDim;
    update();
  }
}
