package no.zenriro.hvrc.vreng.parametric;

import java.awt.Color;

import no.zenriro.hvrc.utils.util.SafeBundle;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A stair built as a chain of boxes. Each step's TransformGroup is nested in the previous one, so
 * every translation after the first is relative to the step below.
 */
public class StairStraight extends CREATEParametricObject {

    private BranchGroup	rootBG, detachBG;	// The root BranchGroup of the architectural
    private TransformGroup   [] stepTG;		// The automatic generation groups
    private Appearance		 	 appStep;		// Step appearance

    private Color3f	colourStep;

    private Transform3D		transform3D;	// Translations, rotations, scalings
    private	Vector3f		vector3f;

    private float		width, height, depth;
    private int			stairNumSteps;
    private float		stepHeight, stepDepth, stepDistance;

    private String path = "no/zenriro/hvrc/vreng/parametric/architectural";

    /**
     * Creates the architectural that lets the user specify the generation
     * of stair cases by using a few parameters. These parameters are:
     *  - Dimensions (width, height, depth) of the stair.
     *  - Number of steps and height of the same.
     *  - Colour of the steps.
     */
    public StairStraight() {
        SafeBundle bundle = new SafeBundle(path);
        setCategory(bundle.get("Architectural"));
        setModelName(bundle.get("Stair_straight"));
        setUpdateMode(UPDATE_AUTOMATIC);
    }

    /**
     * Builds lazily on first request. Later calls return the same rootBG.
     */
    protected Node getObject() {
        if (rootBG == null) {
            preBuild();
            build();
        }
        return rootBG;
    } // end of getObject()

    public int getNumSteps() {
        return stairNumSteps;
    } // end of getNumSteps()


    public void setNumSteps(int _steps) {
        // Only 1 to 199 steps are accepted. Other values are ignored without a rebuild, which
        // keeps the division by stairNumSteps in build() away from zero.
        if ((_steps > 0) && (_steps < 200)) {
            if (rootBG == null) preBuild();
            stairNumSteps = _steps;
            build();
        } // end of if (steps > 0)
    } // end of setNumSteps(int)


    public float getStepHeight() {
        return stepHeight;
    } // end of getStepHeight()


    public void setStepHeight(float _step) {
        // Non-positive heights are ignored. build() may still lower the stored value to
        // stepDistance.
        if (_step > 0.0f) {
            if (rootBG == null) preBuild();
            stepHeight = _step;
            build();
        } // end of if (step > 0.0f)
    } // end of setStepHeight(float)


    public Color3f getColour() {
        return colourStep;
    } // end of getColour()


    public void setColour(Color3f _c) {
        if (_c != null) {
            // Copies the components into the existing colour rather than keeping the caller's
            // object.
            if (rootBG == null) preBuild();
            colourStep.set(_c);
            build();
        } // end of if
    } // end of setColour(Color3f)

    @Override
    public void update() {
        build();
    } // end of update()


    /**
     * Creates the scene graph nodes and the appearance of the steps and
     * sets the default dimensions and step values.
     */
    private void preBuild(){
        // New objects
        transform3D	= new Transform3D();
        vector3f	= new Vector3f();

        // The appearances
        appStep		= new Appearance();
        Material		m = new Material();
        colourStep		= new Color3f(Color.LIGHT_GRAY.getColorComponents(null));

        m.setDiffuseColor(colourStep);
        appStep.setMaterial(m);

        // The root BranchGroup for the stair construction
        rootBG = new BranchGroup();
        // We need to be able to detach/attach geometry (children write and extend)
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        // The BranchGroup that generates the actual steps in the stair
        detachBG = new BranchGroup();
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);
        rootBG.addChild(detachBG);

        // Dimensions of the box (stair)
        width	= 1f;		// x
        height	= 2.4f;		// y
        dimensionsPO.y = height; // y
        depth	= 2.0f;		// z

        // Step information
        stairNumSteps	= 10;		// no of steps to generate
        stepHeight		= 0.03f;		// each steps height ( m )
    } // end of preBuild()

    /*
     * Rebuilds the stair geometry from the current parameters.
     * The steps are made of box shapes.
     */
    private void build(){
        // Initialize the generator if the father has not done it
        if (rootBG == null) preBuild();

        // Calculate values related to steps
        stepDepth 		= getDepth()/stairNumSteps;
        stepDistance	= getHeight()/stairNumSteps;

        // A step can not be higher than the distance between two steps.
        if (stepHeight > stepDistance) stepHeight = stepDistance;

        // The old step branch must leave the live rootBG before a new one is added. This relies on
        // ALLOW_DETACH being set on it.
        detachBG.detach();

        // stair geometry
        makeStair();

        // Set new values to geometry
        insertParams();
        // Add structure to rootBG
        rootBG.addChild(detachBG);
        setCompensationPosition(new Vector3f(0f,getHeight()*0.5f,0f));
    } // end of build()


    // <<------------------ GEOMETRY CREATION METHODS -------------------->>

    /** Creates the geometry of a stair.
     * Each step is a box shape, and every step is attached to the
     * transform group of the previous one.
     */
    private void makeStair() {
        // First step
        detachBG = new BranchGroup();
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);
        stepTG	= new TransformGroup[stairNumSteps];

        // generate the sub-branches of the stair
        for (int i=0; i < stepTG.length; i++) {
            stepTG[i] = new TransformGroup();
            // Attach the first step in detachBG, all other attach to
            // previous TG
            if (i==0) detachBG.addChild(stepTG[i]);
            else stepTG[i-1].addChild(stepTG[i]);
            // Box takes half extents, so each step measures width by stepHeight by stepDepth.
            stepTG[i].addChild(new Box(
                    getWidth()*0.5f,	stepHeight*0.5f,	stepDepth*0.5f,
                    Box.GENERATE_NORMALS,	appStep));
        } // end of make stair initialization
    }


    /** Updates the step translations and the colour of the steps.
     */
    private void insertParams() {
        // TGs with transformation data
        for (int i=0; i < stepTG.length; i++) {
            // The first step is placed against the bottom-back corner of the bounding box, with
            // its top one stepDistance above the bottom. Example: 0.24 - 0.015 - 1.2 = -0.975 in y
            // and 0.1 - 1.0 = -0.9 in z. Each later step moves one riser up and one tread along
            // its parent, so ten steps reach the top at 1.2.
            if (i == 0) vector3f.set(	0f,
                    stepDistance-stepHeight*0.5f-getHeight()*0.5f,
                    stepDepth*0.5f-getDepth()*0.5f);
            else vector3f.set(	0f, stepDistance, stepDepth);

            transform3D.setIdentity();
            transform3D.setTranslation(vector3f);
            stepTG[i].setTransform(transform3D);
        } // end of loop i
        // All boxes share appStep, so this one Material recolours every step.
        appStep.getMaterial().setDiffuseColor(colourStep);
    } // end of insertParams()


    public boolean isWidthResizable() {return true;}

    public boolean isHeightResizable() {return true;}

    public boolean isDepthResizable() {return true;}

}
