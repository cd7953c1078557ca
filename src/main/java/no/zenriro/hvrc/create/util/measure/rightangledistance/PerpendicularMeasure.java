package no.zenriro.hvrc.create.util.measure.rightangledistance;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;
import no.zenriro.hvrc.utils.j3d.geometry.TwoHeadedArrow3D;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.textlabel.TextLabelRaster;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PickRay;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**Responsible for drawing a distance measurement touple in the scene graph*/
public class PerpendicularMeasure extends MeasurementTool{
    //transform for the label
    private TextLabelRaster textLabelRaster;
    private TransformGroup textTG;
    private Transform3D textT3D;
    private Vector3d v3d = new Vector3d();

    private TwoHeadedArrow3D arrow;

    private TransformGroup tg = new TransformGroup();
    private TransformGroup prePosArrowTG = new TransformGroup();
    private BranchGroup bg = new BranchGroup();
    private boolean state, active;

    private BranchGroup pickingSphereBG = new BranchGroup();

    //start and end point of the measurement
    private Point3d point1P3d = new Point3d(), point2P3d = new Point3d();

    private Transform3D t3D = new Transform3D();

    private boolean visible = true;
    private Vector3d upVector = new Vector3d(0,1,0);

    private double distance = 1.0;
    /**
     * Field initializers run in order, so this uses distance = 1.0 and gives an initial radius of
     * 1/120.
     */
    private float arrowRadius = (float)distance / 120.0f;

    private boolean initialize = true;

    private OrderedGroup og = new OrderedGroup();
    private TransformGroup pickingSphereTG = new TransformGroup();

    private BranchGroup sceneBG;
    private PickInfo pickInfo;
    private Locale locale;


    /**Constructor*/
    public PerpendicularMeasure(){
        initialise();
    }

    /**Initalises program and creates the arrow.*/
    private void initialise(){
        toolAppearance = getToolAppearance();
        toolSelectedAppearance = getToolSelectedAppearance();

        arrow = new TwoHeadedArrow3D(arrowRadius, (float)distance, 2, 3);
        prePosArrowTG.addChild(arrow);

        textLabelRaster = new TextLabelRaster("",  80);
        textT3D = new Transform3D();
        textTG = new TransformGroup(textT3D);
        // Transform write is required because measure changes textTG, tg and prePosArrowTG after
        // they are live.
        textTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        textTG.addChild(textLabelRaster);

        // Detach is needed for setState(false), setVisible(false) and removeFromSceneGraph.
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        prePosArrowTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        prePosArrowTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        //makes the picking sphere will work and be removable
        pickingSphereTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        pickingSphereBG.setCapability(BranchGroup.ALLOW_DETACH);

        // The OrderedGroup renders the arrow first and the label after it.
        og.addChild(prePosArrowTG);
        og.addChild(textTG);
        tg.addChild(og);

        //the branchgruop will only be in the scene graph when a measurment exists
        tg.setPickable(false);
        bg.addChild(tg);

        //by default the tool is active, and enabled
        setActive(true);
        // bg is not live yet at this point, so disabling here would detach nothing.
        setState(true);
    }

    /**Determines whether the tool is listening for mouse clicks and so forth*/
    public void setState(boolean _state){
        state = _state;
        //remove the actual arrow if the tool is disabled
        if( (!state) && (bg != null) && (bg.isLive()) ){
            // Only a live bg is detached. It is re-added by the next measure or by
            // setVisible(true).
            bg.detach();
            clear();
        }
    }

    /**Getter method for state*/
    boolean getState(){
        return state;
    }

    /**Determines whether the tool is active and highlights the arrow accordingly*/
    public void setActive(boolean isActive){
        active = isActive;
        //set the appearance of the arrow to show activity
        if(active)
            setHighlighted(true);
        else
            setHighlighted(false);
    }

    /**Getter method for isActive*/
    boolean isActive(){
        return active;
    }

    /**Cleand up the scene graph against memory leaks*/
    public void removeFromSceneGraph(){
        //clear all references from components and from the canvas and patch up
        //against memory leaks
        if( (bg != null) && (bg.isLive()) ){
            bg.detach();
            // After this, bg is null, so measure and setVisible can no longer re-add it. The
            // object is not reusable.
            bg = null;
        }

        if( (pickingSphereBG != null) && (pickingSphereBG.isLive()) ){
            pickingSphereBG.detach();
            pickingSphereBG = null;
        }
    }

    /**Shows or hides the tool*/
    public void setVisible(boolean _visible){
        visible = _visible;
        if(visible == true){
            if(locale != null){
                // Re-adding needs a locale. Without one, showing does nothing, while hiding still
                // detaches bg.
                if( (pickingSphereBG != null) && (!pickingSphereBG.isLive()) ){
                    locale.addBranchGraph(pickingSphereBG);
                }
                if( (bg != null) && (!bg.isLive()) ){
                    locale.addBranchGraph(bg);
                }
            }
        }
        else{
            //remove spheres from the locale if they are already in the scene graph
            if( (locale != null) && (pickingSphereBG != null) && (pickingSphereBG.isLive()) )
                pickingSphereBG.detach();
            if( (bg != null) && (bg.isLive()) )
                bg.detach();
        }
    }

    /**Changes the appearance of the arrow
     *@param _isHighlighted Determines whether to use the active / selected
     *appearance*/
    void setHighlighted(boolean _isHighlighted){
        if(_isHighlighted)
            arrow.setAppearance(toolSelectedAppearance);
        else
            arrow.setAppearance(toolAppearance);
    }

    /**Returns the appearance of the arrow*/
    public Appearance getAppearance(){
        return arrow.getAppearance();
    }

    /**Getter method for bg*/
    public BranchGroup getRootBG(){
        return bg;
    }


    //**************methods for measuring distance**********************

    /**Calculates the distance. If no more than 3 metres then we can draw the arrow
     *corroectly. Otherwise we can not create an arrow with a radius of 0 in Java3D
     *so we keep a constant radius for the arrow*/
    public boolean measureVW(Point3d _point1P3d, Vector3f _normalVecVW){
        // Only updates the distance, the arrow size and the label text. Unlike measure, it never
        // places tg or attaches bg. The passed normal is normalized in place, so the caller's
        // vector ends up unit length.
        if( (_point1P3d == null) || (_normalVecVW == null) || (getSceneBG() == null) )
            return false;

        point1P3d.set(_point1P3d);

        _normalVecVW.normalize();
        // The start is pushed 0.001 along the normal so the ray does not hit the surface it starts
        // on and return a zero distance.
        _normalVecVW.scale(0.001f);
        Point3d temp = new Point3d ( _point1P3d );
        //add to get rid of negative z values
        temp.add( new Vector3d(_normalVecVW) );

        // Restores unit length after the 0.001 scaling so the ray direction is a plain unit
        // normal.
        _normalVecVW.normalize(); //have to normalise again
        //place a ray nearly at the point to avoid depth collisions
        PickRay pickingRay = new PickRay(temp, new Vector3d(_normalVecVW));
        pickInfo = getSceneBG().pickClosest( PickInfo.PICK_GEOMETRY,
                                                                        PickInfo.NODE |
                                                                        PickInfo.LOCAL_TO_VWORLD |
                                                                        PickInfo.CLOSEST_INTERSECTION_POINT |
                                                                        PickInfo.CLOSEST_GEOM_INFO,
                                                                        pickingRay);



        if(pickInfo == null)
            return false;

        // The hit point is in the picked node's local coordinates. It is moved into world space
        // below before the distance is taken.
        point2P3d = pickInfo.getClosestIntersectionPoint();

        if(point2P3d == null){
            return false;
        }

        Vector3d normalVecVW = new Vector3d(point2P3d);

        Transform3D objectT3D = pickInfo.getLocalToVWorld();
        //transforms it to virtual world
        if (objectT3D != null){
            objectT3D.transform(point2P3d);
        }

        distance = point1P3d.distance(point2P3d);

        // Up to 3 the radius is distance/120, so 2.4 gives 0.02. Above 3 it stays at 0.025, which
        // equals 3/120, so the radius has no jump at the boundary.
        if(distance <= 3)
            arrowRadius = (float)distance / 120.0f;
        else
            arrowRadius = 0.025f;
        arrow.update(arrowRadius, (float)distance);
        //places the label
        if(UnitConverter.getUnit() == UnitConverter.METRIC){
            if(distance > 0.5)
                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            else
                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance) + UnitConverter.getSmallDistanceUnitLabel());
        }
        else if(UnitConverter.getUnit() == UnitConverter.IMPERIAL){
            if(distance > 3)
                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            else
                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance) + UnitConverter.getSmallDistanceUnitLabel());
        }
        return true;
    }








    //**************methods for measuring distance**********************

    /**Calculates the distance. If no more than 3 metres then we can draw the arrow
     *corroectly. Otherwise we can not create an arrow with a radius of 0 in Java3D
     *so we keep a constant radius for the arrow*/
    public boolean measure(Point3d _point1P3d, Vector3f _normalVecVW){
        // Same pick as measureVW, but it also places the arrow between the two points and makes
        // the tool live. The passed normal is normalized in place.
        if( (_point1P3d == null) || (_normalVecVW == null) || (getSceneBG() == null) )
            return false;

        point1P3d.set(_point1P3d);

        _normalVecVW.normalize();
        _normalVecVW.scale(0.001f);
        Point3d temp = new Point3d ( _point1P3d );
        //add to get rid of negative z values
        temp.add( new Vector3d(_normalVecVW) );



        _normalVecVW.normalize(); //have to normalise again
        //place a ray nearly at the point to avoid depth collisions
        PickRay pickingRay = new PickRay(temp, new Vector3d(_normalVecVW));

        pickInfo = getSceneBG().pickClosest( PickInfo.PICK_GEOMETRY,
                                                                      PickInfo.NODE |
                                                                      PickInfo.LOCAL_TO_VWORLD |
                                                                      PickInfo.CLOSEST_INTERSECTION_POINT |
                                                                      PickInfo.CLOSEST_GEOM_INFO,
                                                                      pickingRay);
        if(pickInfo == null)
            return false;

        point2P3d = pickInfo.getClosestIntersectionPoint();
        if(point2P3d == null){
            return false;
        }

        Transform3D objectT3D = pickInfo.getLocalToVWorld();
        //transforms it to virtual world
        if (objectT3D != null){
            objectT3D.transform(point2P3d);
        }

        distance = point1P3d.distance(point2P3d);

        if(distance <= 3)
            arrowRadius = (float)distance / 120.0f;
        else
            arrowRadius = 0.025f;
        arrow.update(arrowRadius, (float)distance);

        //avoid a degenerate lookAt when the direction is parallel to the up vector
        v3d.sub(point2P3d, point1P3d);
        if( (v3d.angle(upVector)%3.141592653589793) < 0.0001){
            point2P3d.x += 0.0001;
        }
        //changes the transform to b fit 2 points
        t3D.lookAt(point1P3d, point2P3d, upVector);
        try{
            t3D.invert();
        }
        catch(SingularMatrixException e){
            //this shows that the measurment tool cannot be drawn in this situation
            System.out.println(this.getClass() + " - uninvertable matrix");
            // The distance, arrow size and label text already reflect the new pick, while tg keeps
            // its previous placement.
            return false;
        }
        tg.setTransform(t3D);

        //translates the arrow to the origo
        t3D.setIdentity();
        //pre-translate
        t3D.rotX(-Math.PI / 2.0);
        v3d.set(0.0, 0.0, -(distance/2.0f) );
        t3D.setTranslation(v3d);
        prePosArrowTG.setTransform(t3D);


        //places the label
        if(UnitConverter.getUnit() == UnitConverter.METRIC){
            if(distance > 0.5)
                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            else
                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance) + UnitConverter.getSmallDistanceUnitLabel());
        }
        else if(UnitConverter.getUnit() == UnitConverter.IMPERIAL){
            if(distance > 3)
                textLabelRaster.setText(UnitConverter.convertDistance(distance) + UnitConverter.getDistanceUnitLabel());
            else
                textLabelRaster.setText(UnitConverter.convertSmallDistance(distance) + UnitConverter.getSmallDistanceUnitLabel());
        }

        //translates the text
        if(distance <= 3)
            v3d.set(0.0, distance/120.0, -(distance/2.0f) );
        else
            v3d.set(0.0, 0.025, -(distance/2.0f) );
        textT3D.setTranslation(v3d);
        textTG.setTransform(textT3D);

        //makes the tool live
        if( visible && (bg != null) && (!bg.isLive()) ){
            if(locale != null){
                locale.addBranchGraph(bg);
            }
            else{
                // Set before adding, while bg is not yet live, so later picks on sceneBG do not
                // hit the arrow. Adding to a live sceneBG needs it to allow child extension.
                bg.setPickable(false); //we do not want the obj3d to interfere
                getSceneBG().addChild(bg);
            }
        }

        return true;
    }


    /**Getter method for pickinfo*/
    public PickInfo getPickInfo(){
        return pickInfo;
    }

    /**Resets the initialize flag*/
    private void clear(){
        initialize = true;
    }

    /**Getter method for distance*/
    public double getDistance(){
        return distance;
    }

    /**Returns the scenegraph this measurment tool is added to.*/
    public BranchGroup getSceneBG(){
        return sceneBG;
    }

    /**Sets the scenegraph to add this measurment tool to.*/
    public void setSceneBG(BranchGroup bg){
        sceneBG = bg;
    }

    /**Sets the locale that this measurment tool is located in*/
    public void setLocale(Locale _locale){
        locale = _locale;
    }


    /**Returm ethe tg for the object, a arrow and so on*/
    public TransformGroup getObjectTG(){
        return tg;
    }
}
