package no.zenriro.hvrc.vreng.manikin;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * Wire -- a 3D line. 
 *
 */
public class Wire extends BranchGroup {
        
    /**
     * Kept so setTransparent can change the mode later, which needs ALLOW_MODE_WRITE.
     */
    protected TransparencyAttributes ta;    
    protected TransformGroup rootTG;
    protected Switch visibleSwitch=new Switch();
    protected float radius;
    
    /**
     * Creates a wire with default colors and specified radius.
     * 
     * @param radius
     */
    public Wire(float radius) {
        this(radius
                ,new Color3f(0.90f, 0.82f, 0.63f)
                ,new Color3f(0.30f, 0.30f, 0.30f));
    }
    /**
     * Create a 3D line.
     * 
     * @param radius of cylinder
     * @param diffuseColor
     * @param specularColor
     */
    public Wire(float radius,Color3f diffuseColor, Color3f specularColor) {
        super();
        
        this.radius=radius;

        // material for lines
        Material material=new Material();
        material.setAmbientColor(new Color3f(1.0F, 1.0F, 1.0F));
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);
        // Starts opaque. The 0.75 transparency only shows once setTransparent(true) switches the
        // mode to BLENDED.
        ta = new TransparencyAttributes(TransparencyAttributes.NONE, 0.75f);
        ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
     
        
        // cylinder
        Appearance app=new Appearance();
        app.setMaterial(material);    
        app.setTransparencyAttributes(ta);
        // Radius 1 and height 1, so calculateTransform can scale directly by radius and distance.
        Cylinder geometry= new Cylinder(1, 1, 
                Cylinder.GENERATE_NORMALS,app);
        rootTG=new TransformGroup();
        rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        rootTG.addChild(geometry);
        
        // Child 0 is the wire and child 1 an empty group. setVisible selects between the two.
        visibleSwitch.addChild(rootTG);
        visibleSwitch.addChild(new BranchGroup());        
        visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        setVisible(true);
        
        addChild(visibleSwitch);
        
        setPickable(false); 
       
    }

    
    public void setTransparent(boolean transparent) {
        ta.setTransparencyMode(transparent ? TransparencyAttributes.BLENDED : TransparencyAttributes.NONE);
    }
    
    /**
     * Moves the wire to a new sets of endpoints.
     * 
     * @param p0 start point wire
     * @param p1 end point wire
     */
    public void setEndpointsWorld(Tuple3f p0, Tuple3f p1) {
        Transform3D transform = calculateTransform(p0, p1);
        
        SGUtils.setWorldTransform(rootTG, transform);
    }

    /**
     * Moves the wire to a new sets of endpoints in local coordinates.
     * 
     * @param p0 start point wire
     * @param p1 end point wire
     */
    public void setEndpointsLocal(Tuple3f p0, Tuple3f p1) {
        Transform3D transform = calculateTransform(p0, p1);
        rootTG.setTransform(transform);
    }

    private Transform3D calculateTransform(Tuple3f p0, Tuple3f p1) {
        // direction
        Point3d tp0=new Point3d(p0);
        Point3d tp1=new Point3d(p1);
        
    
        double distance=tp0.distance(tp1);
        
        // Coincident points give a zero direction to normalize and a degenerate lookAt. The wire
        // is collapsed to zero scale instead.
        if (distance<0.0001) { 
                //hide wire if points are too close
                return new Mat4().scale(0.0);
        }
        
        // orientation: turn the cylinder axis
        Transform3D  lOrientationTrans = new Transform3D();
        lOrientationTrans.rotX(-Math.PI/2);       
        
        // scale: the cylinder is created with radius 1 and height 1
        Transform3D lTranslate2 = new Transform3D();
        lTranslate2.setScale(new Vector3d(radius, distance, radius));       
        
        // translation
        Transform3D lTranslation = new Transform3D();
        //move to new position
        lTranslation.set(new Vector3d(0, 0.5, 0));

        
        Vector3d yaxis = new Vector3d(0, 1, 0);
        Vector3d lup = new Vector3d(tp1);
        lup.sub(tp0);
        lup.normalize();
        
        Transform3D lDirection = new Transform3D();
        // The lookAt up vector must not be near the view direction. Beyond |cos| 0.9 (about 25
        // degrees), Z is used as up instead.
        if (Math.abs(lup.dot(yaxis))>0.9) {
            //use different up vector if cylinder is parallel to yaxis
            lDirection.lookAt(tp1, tp0 ,new Vector3d(0,0,1));                
        } else {
            lDirection.lookAt(tp1, tp0 , yaxis);
        }
        // lookAt gives a world-to-eye transform. Inverted, it places a frame at p1 whose -Z points
        // toward p0.
        lDirection.invert();
  
        //aggregate input xf in reverse order of geometric progression
        Transform3D transform = new Transform3D();
        // The factors are applied right to left: shift, scale to radius and length, rotate +Y onto
        // -Z, then place. The cylinder therefore spans from p1 to p0.
        transform.mul(lDirection);
        transform.mul(lOrientationTrans);
        transform.mul(lTranslate2);
        transform.mul(lTranslation);
        
        return transform;
    }
    
    
    public void setVisible(boolean visible) {
       visibleSwitch.setWhichChild(visible ? 0 : 1);
    }
 }
