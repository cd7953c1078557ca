/*
 * Builds a Java 3D scene graph for a spiral stair: a central cylinder trunk plus sections of
 * wedge-shaped steps, all driven by the values given to the setters. Calling rebuild returns
 * without change if either step array's length differs from sectionsNum. Otherwise it derives the
 * step spacing and step angle, detaches the previous stair branch, and creates a fresh branch of
 * nested section and step transform groups. It then fills that branch with geometry and transforms
 * and attaches it under the persistent root. Sections are chained, so each one inherits the
 * rotation and rise of the sections before it.
 */
package no.zenriro.hvrc.vreng.parametric.util;

import no.zenriro.hvrc.create.util.parametric.complex.util.LatheSector;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Vector3f;

/**
 * <p>Title: StairSpiralAdvanced</p>
 *
 * <p>This class models a spiral stair based on parameter input.</p>
 */
public class StairSpiralAdvanced{
    private BranchGroup rootBG;
    /**
     * Holds all the stair geometry so it can be swapped out as one unit; makeStair replaces it on
     * every rebuild.
     */
    private BranchGroup detachBG;

    private Cylinder trunk;
    private TransformGroup[] sectionTG;
    /**
     * Indexed [section][step], with the second dimension sized to the largest section, so shorter
     * sections leave their trailing slots null.
     */
    private TransformGroup[][] stepTG;

    private Appearance appTrunk;
    private Appearance appStep;

    /**
     * Scratch objects reused by every insertParamsSection call, so their contents never carry
     * meaning between calls.
     */
    private Transform3D transform3D = new Transform3D();
    private Vector3f vector3f = new Vector3f();

    // Input parameters:

    private int sectionsNum;
    private int[] sectionNumSteps;
    /**
     * Per section, how many of its last steps stay level as a landing; rebuild clamps each entry
     * below that section's step count.
     */
    private int[] sectionNumStepsFlat;
    /**
     * Number of steps in one full turn, which sets the angle of each step.
     */
    private int stairNumSteps360;
    private float stepHeight;
    private float stairHeight;
    private float stairWidth;
    /**
     * Fraction of stairHeight that the rising steps climb in total.
     */
    private float stairHeightRatio;
    /**
     * Fraction of stairWidth used as the trunk diameter.
     */
    private float stairWidthRatio;

    // Derived constants:

    private int stairNumSteps;
    private int stairNumStepsFlat;

    private int sectionNumStepsMaxPr;

    // Derived parameters:

    private float trunkDiameter;
    private float stepWidth;
    private float trunkUsage;
    private float stepDistance;

    // Private variables:

    private float trunkBottom;
    private double stepRadians;

    private int[] sectionNumStepsNonFlat;


    /**
     * <p>Constructor for the spiral stair.</p>
     */
    public StairSpiralAdvanced()
    {
        rootBG = new BranchGroup();
        // These capabilities let rebuild add a new child branch after the root is live.
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        detachBG = new BranchGroup();
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);

        // One-element starting arrays let the setters compare lengths without a null check.
        sectionNumSteps = new int[1];
        sectionNumStepsFlat = new int[1];
    }

    public int getSectionsNum()
    {
        return(sectionsNum);
    }

    public void setSectionsNum(int sectionsNum)
    {this.sectionsNum = sectionsNum;}

    public int[] getSectionNumSteps()
    {
        // Returns the internal array itself, so changes made by the caller reach the stair.
        return(sectionNumSteps);
    }

    public void setSectionNumSteps(int[] steps)
    {
        // The array is reused when the lengths match, and copying means later edits to the
        // caller's array have no effect.
        if(sectionNumSteps.length != steps.length)
            sectionNumSteps = new int[steps.length];
        System.arraycopy(steps, 0, sectionNumSteps, 0, steps.length);
    }

    public int[] getSectionNumStepsFlat()
    {
        return(sectionNumStepsFlat);
    }

    public void setSectionNumStepsFlat(int[] steps)
    {
        if(sectionNumStepsFlat.length != steps.length)
            sectionNumStepsFlat = new int[steps.length];
        System.arraycopy(steps, 0, sectionNumStepsFlat, 0, steps.length);
    }

    public int getStairNumSteps360()
    {
        return(stairNumSteps360);
    }

    public void setStairNumSteps360(int stairNumSteps360)
    {this.stairNumSteps360 = stairNumSteps360;}

    public float getStepHeight()
    {
        return(stepHeight);
    }

    public void setStepHeight(float stepHeight)
    {this.stepHeight = stepHeight;}

    public float getStairHeight()
    {
        return(stairHeight);
    }

    public void setStairHeight(float stairHeight)
    {this.stairHeight = stairHeight;}

    public float getStairWidth()
    {
        return(stairWidth);
    }

    public void setStairWidth(float stairWidth)
    {this.stairWidth = stairWidth;}

    public float getStairHeightRatio()
    {
        return(stairHeightRatio);
    }

    public void setStairHeightRatio(float stairHeightRatio)
    {this.stairHeightRatio = stairHeightRatio;}

    public float getStairWidthRatio()
    {
        return(stairWidthRatio);
    }

    public void setStairWidthRatio(float stairWidthRatio)
    {this.stairWidthRatio = stairWidthRatio;}

    /**
     * <p>Establish appearances based on user input.</p>
     * @param appTrunk an <code>Appearance</code> value representing
     * the appearance of the trunk
     * @param appStep an <code>Appearance</code> value representing
     * the appearance of individual stairs
     */
    public void setAppearance(Appearance appTrunk, Appearance appStep)
    {
        this.appTrunk = appTrunk;
        this.appStep = appStep;
    }

    public BranchGroup getRootBG()
    {
        return(rootBG);
    }

    /**
     * <p>Execute parametric rebuild of a stair.</p>
     */
    public void rebuild()
    {

        // test whether section arrays match sections number:

        if((sectionNumSteps.length != sectionsNum) ||
           (sectionNumStepsFlat.length != sectionsNum))
            return;

        // ensure that flat steps always less than normal ones:

        for (int i = 0; i < sectionNumSteps.length; i++)
        {
            // For example, a section with 4 steps and 4 flat steps gets 3 flat steps, so every
            // section keeps at least one rising step.
            if (sectionNumStepsFlat[i] >= sectionNumSteps[i])
                sectionNumStepsFlat[i] = sectionNumSteps[i] - 1;
        }

        // derive other stair constants:

        stairNumSteps = Mathtools.arraySum(sectionNumSteps);
        stairNumStepsFlat = Mathtools.arraySum(sectionNumStepsFlat);
        sectionNumStepsMaxPr = Mathtools.arrayBiggestNumber(sectionNumSteps);

        // derive other stair parameters:

        trunkDiameter = stairWidth*stairWidthRatio;
        stepWidth = stairWidth*0.5f;

        trunkUsage = stairHeight*stairHeightRatio;
        // The climb is spread over rising steps only: with a height of 3, a ratio of 0.8, and 14
        // steps of which 2 are flat, the distance is 2.4/12 = 0.2.
        stepDistance = trunkUsage/(stairNumSteps - stairNumStepsFlat);

        // For example, 16 steps per turn gives π/8 rad, or 22.5°, per step.
        stepRadians = (2*Math.PI)/stairNumSteps360;

        // create derived arrays:

        sectionNumStepsNonFlat = new int[sectionsNum];
        sectionTG = new TransformGroup[sectionsNum];
        stepTG = new TransformGroup[sectionsNum][sectionNumStepsMaxPr];

        // ensure that step height never exceeds step distance:

        if (stepHeight > stepDistance)
            stepHeight = stepDistance;

        // Must come before makeStair replaces the field; otherwise the old branch could no longer
        // be reached and would stay under rootBG.
        detachBG.detach();

        makeStair();

        // force default appearances, if user-defined null:

        if ((appTrunk == null) || (appStep == null))
        {
            // If either appearance is null, both are replaced, discarding a supplied one, and the
            // defaults persist for later rebuilds.
            appTrunk = new Appearance();
            appStep = new Appearance();
        }

        insertParamsStair();

        // Attaching last means the branch goes live only after all its children and transforms are
        // set.
        rootBG.addChild(detachBG);
    }

    private void makeStair()
    {

        detachBG = new BranchGroup();
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);

        for (int i = 0; i < sectionsNum; i++)
            makeSection(i);
    }


    private void makeSection(int i)
    {
        sectionNumStepsNonFlat[i] = sectionNumSteps[i] - sectionNumStepsFlat[i];

        sectionTG[i] = new TransformGroup();

        // Nesting each section under the previous one makes its transform compose with those of
        // all earlier sections.
        if (i == 0 )
            detachBG.addChild(sectionTG[i]);
        else
            sectionTG[i-1].addChild(sectionTG[i]);

        // populate with children (steps):

        for (int j = 0; j < sectionNumSteps[i]; j++)
        {
            stepTG[i][j] = new TransformGroup();
            sectionTG[i].addChild(stepTG[i][j]);
        }
    }

    private void insertParamsStair()
    {
        // The cylinder is centred on the origin and spans ±stairHeight/2, which the first
        // section's downward shift accounts for.
        trunk = new Cylinder(trunkDiameter*0.5f, stairHeight, Cylinder.GENERATE_NORMALS, appTrunk);
        detachBG.addChild(trunk);

        // apply transforms to sections/step transform groups:

        for (int i = 0; i < sectionsNum; i++)
            insertParamsSection(i);
    }


    private void insertParamsSection(int i)
    {
        // A newly created group holds the identity, so for section 0 the scratch transform starts
        // as the identity.
        sectionTG[i].getTransform(transform3D);

        // transform any sections beyond first:

        if (i == 0 )
        {
            // Moves the stair origin to the trunk bottom, less half a step height; the first step
            // then rises one stepDistance from there.
            vector3f.set(0.0f, -stepHeight*0.5f - stairHeight*0.5f, 0.0f);
        }
        else
        {
            // Equals the previous section's turn minus one full turn, e.g. 12 steps at 16 per turn
            // gives (12-16)·π/8 = -π/2, the same direction as 3π/2.
            double TGRotRadians = (sectionNumSteps[i-1] - stairNumSteps360)*stepRadians;
            // rotY overwrites the whole matrix, clearing the translation read back by
            // getTransform.
            transform3D.rotY(TGRotRadians);
            // Rises by the height the previous section climbed; its flat steps add nothing.
            vector3f.set(0.0f, sectionNumStepsNonFlat[i-1]*stepDistance, 0.0f);
        }

        transform3D.setTranslation(vector3f);
        sectionTG[i].setTransform(transform3D);

        // transform all steps:

        for (int j=0; j < sectionNumSteps[i]; j++)
            {
                // Each step gets its own sector, half the stair width wide and spanning one step
                // angle converted to degrees.
                LatheSector ls = new LatheSector(stepWidth, stepHeight, (float) (Math.toDegrees(stepRadians)));
                ls.setAppearance(appStep);
                stepTG[i][j].addChild(ls);

    stepTG[i][j].getTransform(transform3D);
    transform3D.rotY(stepRadians * j);

    // For example, with 5 steps of which 2 are flat, j = 0, 1, 2 sit at d, 2d, 3d and j = 3, 4
    // stay at 3d; the next section starts 3d higher.
    if (j < sectionNumStepsNonFlat[i])
                {
    float height = (j + 1) * stepDistance;
                    vector3f.set(0.0f, height, 0.0f);
    } else {
                    vector3f.set(0.0f, sectionNumStepsNonFlat[i] * stepDistance, 0.0f);
    }

    transform3D.setTranslation(vector3f);
                stepTG[i][j].setTransform(transform3D);
            }
    }

}
