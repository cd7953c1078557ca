/*
 * Builds a straight flight of identical box steps as a Java 3D scene graph and rebuilds it
 * whenever the step count, step height or colour changes. preBuild lazily creates the scene graph,
 * the shared material and the default parameters the first time getObject, a setter or build needs
 * them. Setters therefore run preBuild before assigning their own value, because preBuild resets
 * the defaults. build derives each step's depth and rise from the object's depth and height. It
 * then swaps in a fresh detachable branch under rootBG holding a chain of nested transforms, one
 * per step, each linking to a single shared box.
 */
package no.zenriro.hvrc.create.util.parametric.architectural;

import java.awt.Color;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Creates a straight stair.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SE_BAD_FIELD",justification = "Legacy class, not serialized anymore")
@Deprecated
public class StairStraight extends ParametricObject
{
    // Scene graph objects
    private BranchGroup rootBG;
    private BranchGroup detachBG;
    /**
     * Chained rather than siblings: each element is a child of the previous one, so the
     * translations set in insertParams add up from step to step.
     */
    private TransformGroup[] stepTG;
    private SharedGroup stepSG;
    private Box stepGeom;
    private Appearance appStep;

    // Variables
    private Color3f colourStep;
    private Transform3D transform3D;
    private Vector3f vector3f;
    private float width;
    private float height;
    private float depth;
    private int stairNumSteps;
    private float stepHeight;

    private float stepDepth;
    private float stepDistance;

    private String path = "no/zenriro/hvrc/create/util/parametric/architectural/architectural";

    /**
     * Constructor.
     */
    public StairStraight()
    {
        setCategory(ResourceBundle.getBundle(path).getString("Architectural"));
        setModelName(ResourceBundle.getBundle(path).getString("Stair_straight"));
        setUpdateMode(UPDATE_AUTOMATIC);
    }

    /**
     * Returns the object.
     *
     * @return the root branch group of the stair.
     */
    @Override
    public Object getObject()
    {
        // Built on first request; later calls return the same root, whose contents build replaces
        // in place.
        if (rootBG == null)
        {
            preBuild();
            build();
        }

        return rootBG;
    }

    /**
     * Returns the number of steps on the stair.
     *
     * @return the stairNumSteps to get.
     */
    public int getNumSteps()
    {
        return stairNumSteps;
    }

    /**
     * Sets the number of steps on the stair.
     *
     * @param stairNumSteps the stairNumSteps to set.
     */
    public void setNumSteps(int stairNumSteps)
    {
        // If stairNumSteps is too big or too small, do not perform any action.
        if ((stairNumSteps <= 0) || (stairNumSteps >= 200))
        {
            return;
        }

        // preBuild must run before the assignment below, since it resets stairNumSteps to its
        // default of 10.
        if (rootBG == null)
        {
            preBuild();
        }

        this.stairNumSteps = stairNumSteps;
        build();
    }

    /**
     * Returns the step height.
     *
     * @return the stepHeight to get.
     */
    public float getStepHeight()
    {
        return stepHeight;
    }

    /**
     * Sets the step height.
     *
     * @param stepHeight the stepHeight to set.
     */
    public void setStepHeight(float stepHeight)
    {
        // Written as a negated comparison so that zero, negative values and NaN are all ignored.
        if (!(stepHeight > 0))
        {
            return;
        }
        if (rootBG == null)
        {
            preBuild();
        }
        this.stepHeight = stepHeight;
        build();
    }

    /**
     * Returns the colour.
     *
     * @return the colour to get.
     */
    @Override
    public Color3f getColour()
    {
        return colourStep;
    }

    /**
     * Sets the colour.
     *
     * @param colour the colour to set.
     */
    @Override
    public void setColour(Color3f colour)
    {
        if (colour == null)
        {
            return;
        }
        if (rootBG == null)
        {
            preBuild();
        }
        // Copies the components into the existing colourStep, which preBuild creates; insertParams
        // then pushes it into the material during build.
        colourStep.set(colour);
        build();
    }

    /**
     * Updates the object.
     */
    @Override
    public void update()
    {
        build();
    }

    /**
     * Sets up the object and the parameters to default variables.
     */
    private void preBuild()
    {
        // Initiate variables
        transform3D = new Transform3D();
        vector3f = new Vector3f();

        // Default appearance
        appStep = new Appearance();
        Material material = new Material();
        colourStep = new Color3f(Color.LIGHT_GRAY.getColorComponents(null));
        material.setDiffuseColor(colourStep);
        appStep.setMaterial(material);

        // Draw scene graph objects
        rootBG = new BranchGroup();
        // These capabilities let build remove and add the detachable child after the root has
        // become live.
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        detachBG = new BranchGroup();
        // Needed for the detach call in build; each replacement branch made by makeStair sets it
        // again.
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);
        rootBG.addChild(detachBG);

        // Default parameters
        this.width = 1.0f;
        this.height = 2.4f;
        this.dimensionsPO.y = this.height;
        this.depth = 2.0f;
        this.stairNumSteps = 10;
        this.stepHeight = 0.03f;
    }

    /**
     * Sets the object to size and the parameters to the defined values.
     */
    private void build()
    {
        if (this.rootBG == null)
        {
            this.preBuild();
        }

        // If getDepth() returns 2.0 and getHeight() 2.4 with 10 steps, each step is 0.2 deep and
        // rises 0.24, so the default 0.03 thickness is kept.
        this.stepDepth = this.getDepth() / this.stairNumSteps;
        this.stepDistance = this.getHeight() / this.stairNumSteps;

        // Caps the box thickness at the rise so that consecutive boxes, spaced one rise apart, do
        // not overlap vertically.
        if (this.stepHeight > this.stepDistance)
        {
            this.stepHeight = this.stepDistance;
        }

        // makeStair replaces the detachBG reference, so the old branch must be detached first; the
        // new one is attached only after its transforms and colour are set.
        this.detachBG.detach();
        this.makeStair();
        this.insertParams();
        this.rootBG.addChild(this.detachBG);

        // Passes half the current height upward; insertParams centres the steps themselves about
        // the origin.
        this.setCompensationPosition(
                 new Vector3f(
                 0.0f,
                 this.getHeight() * 0.5f,
                 0.0f));
    }

    private void makeStair()
    {
        this.detachBG = new BranchGroup();
        this.detachBG.setCapability(BranchGroup.ALLOW_DETACH);
        this.stepSG = new SharedGroup();
        // Box takes half-extents, so each step is getWidth() wide, stepHeight thick and stepDepth
        // deep; it is placed once in the shared group and every step refers to it through a Link.
        this.stepGeom = new Box(
                 this.getWidth() * 0.5f,
                 this.stepHeight * 0.5f,
                 this.stepDepth * 0.5f,
                 Box.GENERATE_NORMALS, this.appStep);
        this.stepSG.addChild(this.stepGeom);

        this.stepTG = new TransformGroup[this.stairNumSteps];
        for (int i = 0; i < this.stepTG.length; i++)
        {
            this.stepTG[i] = new TransformGroup();
            if (i == 0)
            {
                this.detachBG.addChild(this.stepTG[i]);
            } else
            {
                this.stepTG[i - 1].addChild(this.stepTG[i]);
            }
            this.stepTG[i].addChild(new Link(this.stepSG));
        }
    }

    /**
     * Inserts the current values to the componentry.
     */
    private void insertParams()
    {
        for (int i = 0; i < this.stepTG.length; i++)
        {
            if (i == 0)
            {
                // The first step is placed absolutely: its top sits one rise above -height/2 and
                // it is centred half a step depth in from -depth/2. With the example values its
                // centre is y = 0.24 - 0.015 - 1.2 = -0.975 and z = 0.1 - 1.0 = -0.9.
                this.vector3f.set(
                         0,
                         this.stepDistance - (this.stepHeight * 0.5f)
                         - (this.getHeight() * 0.5f),
                         (this.stepDepth * 0.5f)
                         - (this.getDepth() * 0.5f));
            } else
            {
                // Later steps are relative to their parent, so each moves one rise up and one
                // depth forward; the top of step n lands at n times the rise minus half the
                // height, reaching +height/2 on the last step.
                this.vector3f.set(0, this.stepDistance, this.stepDepth);
            }
            // Clears whatever the reused transform3D still holds before the new translation is
            // written.
            this.transform3D.setIdentity();
            this.transform3D.setTranslation(this.vector3f);
            this.stepTG[i].setTransform(this.transform3D);
        }
        // Applied on every build so that a colour set through setColour reaches the shared
        // material.
        this.appStep.getMaterial().setDiffuseColor(this.colourStep);
    }

    @Override
    public boolean isWidthResizable()
    {
        return true;
    }

    @Override
    public boolean isHeightResizable()
    {
        return true;
    }

    @Override
    public boolean isDepthResizable()
    {
        return true;
    }

    public static void main(String[] args)
    {
        // Opens the stair in the parametric object viewer for standalone inspection.
        ParametricObjectViewer.view(StairStraight.class);
    }
}
