/*
 * Builds a spiral stair as a Java 3D scene graph: a central cylindrical trunk with LatheSector
 * steps arranged in consecutive sections around it. Callers set the section count, per-section
 * step and flat-step counts, dimensions, ratios and appearances through setters that only store
 * values. They then call rebuild, which checks the arrays, derives the rise and angle per step and
 * replaces the detachable branch under rootBG. Sections are nested transform groups, so each is
 * rotated and lifted relative to the one before. Within a section the climbing steps come first
 * and the trailing flat steps stay level.
 */
package no.zenriro.hvrc.create.util.parametric.architectural.util;

import no.zenriro.hvrc.create.util.parametric.complex.util.LatheSector;
import no.zenriro.hvrc.create.util.parametric.util.Mathtools;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Vector3f;

/**
 * Creates a spiral stair.
 */
public class StairSpiralAdvanced
{

    // Scene graph objects
    private BranchGroup rootBG;
    private BranchGroup detachBG;
    private Cylinder trunk;

    private TransformGroup[] sectionTG;
    /**
     * Rectangular: every row is sized to the largest section's step count, so shorter sections
     * leave trailing entries null.
     */
    private TransformGroup[][] stepTG;
    private Appearance appTrunk;
    private Appearance appStep;

    // Variables
    private Transform3D transform3D = new Transform3D();
    private Vector3f vector3f = new Vector3f();
    private int sectionsNum;
    private int[] sectionNumSteps;
    private int[] sectionNumStepsFlat;
    private int stairNumSteps360;
    private float stepHeight;
    private float stairHeight;
    private float stairWidth;
    private float stairHeightRatio;
    private float stairWidthRatio;
    private int stairNumSteps;
    private int stairNumStepsFlat;
    private int sectionNumStepsMaxPr;
    private float trunkDiameter;
    private float stepWidth;
    private float trunkUsage;
    private float stepDistance;
    private double stepRadians;
    private int[] sectionNumStepsNonFlat;

    /**
     * Constructor.
     */
    public StairSpiralAdvanced()
    {

        // The children capabilities let rebuild swap the detachable branch while the root is live;
        // ALLOW_DETACH lets the root itself be removed from a live scene.
        rootBG = new BranchGroup();
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        rootBG.setCapability(BranchGroup.ALLOW_DETACH);


        detachBG = new BranchGroup();
        detachBG.setCapability(BranchGroup.ALLOW_DETACH);

        // Default
        sectionNumSteps = new int[1];
        // With these one-element arrays and sectionsNum still 0, rebuild does nothing until
        // sectionsNum is set to 1 or both arrays are replaced with arrays of sectionsNum length.
        sectionNumStepsFlat = new int[1];
    }

    public int getSectionsNum()
    {
        return this.sectionsNum;
    }

    public void setSectionsNum(int sectionsNum)
    {
        this.sectionsNum = sectionsNum;
    }

    public int[] getSectionNumSteps()
    {
        // Returns a copy, so callers cannot alter the stored counts except through the setter.
        int[] numSteps = new int[this.sectionNumSteps.length];
        System.arraycopy(this.sectionNumSteps, 0, numSteps, 0, this.sectionNumSteps.length);
        return numSteps;
    }

    public void setSectionNumSteps(int[] sectionNumSteps)
    {
        // Reallocates only when the length changes; the values are copied either way, so the
        // caller's array is not kept.
        if (this.sectionNumSteps.length != sectionNumSteps.length)
        {
            this.sectionNumSteps = new int[sectionNumSteps.length];
        }
        System.arraycopy(sectionNumSteps, 0, this.sectionNumSteps, 0, sectionNumSteps.length);
    }

    public int[] getSectionNumStepsFlat()
    {
        int[] numSteps = new int[this.sectionNumStepsFlat.length];
        System.arraycopy(this.sectionNumStepsFlat, 0,
                 numSteps, 0, this.sectionNumStepsFlat.length);
        return numSteps;
    }

    public void setSectionNumStepsFlat(int[] sectionNumStepsFlat)
    {
        if (this.sectionNumStepsFlat.length != sectionNumStepsFlat.length)
        {
            this.sectionNumStepsFlat =
                     new int[sectionNumStepsFlat.length];
        }
        System.arraycopy(sectionNumStepsFlat, 0, this.sectionNumStepsFlat, 0,
                 sectionNumStepsFlat.length);
    }

    public int getStairNumSteps360()
    {
        return this.stairNumSteps360;
    }

    public void setStairNumSteps360(int stairNumSteps360)
    {
        this.stairNumSteps360 = stairNumSteps360;
    }

    public float getStepHeight()
    {
        return this.stepHeight;
    }

    public void setStepHeight(float stepHeight)
    {
        this.stepHeight = stepHeight;
    }

    public float getStairHeight()
    {
        return this.stairHeight;
    }

    public void setStairHeight(float stairHeight)
    {
        this.stairHeight = stairHeight;
    }

    public float getStairWidth()
    {
        return this.stairWidth;
    }

    public void setStairWidth(float stairWidth)
    {
        this.stairWidth = stairWidth;
    }

    public float getStairHeightRatio()
    {
        return this.stairHeightRatio;
    }

    public void setStairHeightRatio(float stairHeightRatio)
    {
        this.stairHeightRatio = stairHeightRatio;
    }

    public float getStairWidthRatio()
    {
        return this.stairWidthRatio;
    }

    public void setStairWidthRatio(float stairWidthRatio)
    {
        this.stairWidthRatio = stairWidthRatio;
    }

    public void setAppearance(Appearance appTrunk, Appearance appStep)
    {
        this.appTrunk = appTrunk;
        this.appStep = appStep;
    }

    public BranchGroup getRootBG()
    {
        return rootBG;
    }

    public void rebuild()
    {
        // Returning here happens before anything is detached, so a previously built stair stays as
        // it was.
        if ((this.sectionNumSteps.length != this.sectionsNum)
                 || (this.sectionNumStepsFlat.length != this.sectionsNum))
        {
            // Make sure that the array dimensions match. 
            return;
        }
        // Make sure that sectionNumSteps is larger than sectionNumStepsFlat. 
        for (int i = 0; i < this.sectionNumSteps.length; i++)
        {
            // For a section of 8 steps with 8 flat, the flat count becomes 7, leaving one climbing
            // step.
            if (this.sectionNumStepsFlat[i] >= this.sectionNumSteps[i])
            {
                this.sectionNumStepsFlat[i] = this.sectionNumSteps[i] - 1;
            }
        }

        this.stairNumSteps = Mathtools.arraySum(this.sectionNumSteps);
        this.stairNumStepsFlat = Mathtools.arraySum(this.sectionNumStepsFlat);
        this.sectionNumStepsMaxPr = Mathtools.arrayBiggestNumber(this.sectionNumSteps);
        this.trunkDiameter = this.stairWidth * this.stairWidthRatio;
        this.stepWidth = this.stairWidth * 0.5f;
        this.trunkUsage = this.stairHeight * this.stairHeightRatio;
        // Only non-flat steps rise. stairHeight 3 and ratio 0.8 give trunkUsage 2.4; sections {12,
        // 8} with {2, 0} flat give 18 rising steps, each rising 2.4 / 18 ≈ 0.133.
        this.stepDistance = this.trunkUsage / (this.stairNumSteps - this.stairNumStepsFlat);
        // One step covers this angle, so stairNumSteps360 steps make a full turn; 16 gives π/8, or
        // 22.5 degrees.
        this.stepRadians = (2.0d * Math.PI) / this.stairNumSteps360;
        this.sectionNumStepsNonFlat = new int[this.sectionsNum];
        this.sectionTG = new TransformGroup[this.sectionsNum];
        this.stepTG = new TransformGroup[this.sectionsNum][this.sectionNumStepsMaxPr];

        // Caps the step thickness at the rise so vertically adjacent steps do not overlap.
        if (this.stepHeight > this.stepDistance)
        {
            this.stepHeight = this.stepDistance;
        }

        // makeStair replaces the detachBG reference, so the old branch has to be detached first or
        // it would stay under rootBG.
        this.detachBG.detach();
        this.makeStair();

        // If either appearance is missing, both are replaced with fresh defaults, discarding one
        // that may have been set.
        if (this.appTrunk == null || this.appStep == null)
        {
            this.appTrunk = new Appearance();
            this.appStep = new Appearance();
        }

        this.insertParamsStair();

        this.rootBG.addChild(this.detachBG);
    }

    private void makeStair()
    {
        this.detachBG = new BranchGroup();
        this.detachBG.setCapability(BranchGroup.ALLOW_DETACH);

        for (int i = 0; i < this.sectionsNum; i++)
        {
            this.makeSection(i);
        }
    }

    private void makeSection(int s)
    {
        this.sectionNumStepsNonFlat[s] =
                 this.sectionNumSteps[s]
                 - this.sectionNumStepsFlat[s];

        // Section s is a child of section s - 1, so its rotation and lift are applied on top of
        // all earlier sections'.
        this.sectionTG[s] = new TransformGroup();
        if (s == 0)
        {
            this.detachBG.addChild(this.sectionTG[s]);
        } else
        {
            this.sectionTG[s - 1].addChild(this.sectionTG[s]);
        }

        for (int i = 0; i < this.sectionNumSteps[s]; i++)
        {
            // Unlike sections, steps are siblings under their section, so each step's transform is
            // relative to the section alone.
            this.stepTG[s][i] = new TransformGroup();
            this.sectionTG[s].addChild(this.stepTG[s][i]);
        }
    }

    private void insertParamsStair()
    {
        // Cylinder is centred on the origin along Y, so the trunk spans from -stairHeight/2 to
        // +stairHeight/2.
        this.trunk = new Cylinder(
                 this.trunkDiameter * 0.5f, // radius
                 this.stairHeight, 1, this.appTrunk);
        this.detachBG.addChild(this.trunk);

        for (int i = 0; i < this.sectionsNum; i++)
        {
            this.insertParamsSection(i);
        }
    }

    private void insertParamsSection(int s)
    {
        // Loads the new group's identity into the reused transform3D; section 0 writes only a
        // translation, so without this a rotation left from an earlier call would carry over.
        this.sectionTG[s].getTransform(this.transform3D);

        if (s == 0)
        {
            // Moves the first section down to the trunk's base, plus half a step height.
            this.vector3f.set(
                     0.0f,
                     -this.stepHeight * 0.5f - this.stairHeight * 0.5f,
                     0.0f);
        } else
        {
            // rotY replaces the rotation with the previous section's step count times stepRadians,
            // less a full turn. With 12 steps and 16 per turn that is -90 degrees, the same
            // heading as 270, one step past the previous section's last step at 247.5.
            double degreeRotation = (this.sectionNumSteps[s - 1]
                     - this.stairNumSteps360)
                     * this.stepRadians;

            this.transform3D.rotY(degreeRotation);

            // Lifts the section by the previous section's climb, so its first step, one rise
            // higher, continues the flight.
            this.vector3f.set(
                     0.0f,
                     (this.sectionNumStepsNonFlat[s - 1]) * this.stepDistance,
                     0.0f);
        }

        this.transform3D.setTranslation(this.vector3f);
        this.sectionTG[s].setTransform(this.transform3D);

        // Built once per section and cloned per step; cloneTree(false, true) gives each step its
        // own nodes while node components stay shared unless flagged for duplication.
        LatheSector stepShape =
                 new LatheSector(
                 this.stepWidth,
                 this.stepHeight,
                 (float) Math.toDegrees(this.stepRadians));
        stepShape.setAppearance(this.appStep);

        for (int i = 0; i < this.sectionNumSteps[s]; i++)
        {
            this.stepTG[s][i].addChild(stepShape.cloneTree(false, true));
            this.stepTG[s][i].getTransform(this.transform3D);
            this.transform3D.rotY(
                     this.stepRadians * i);

            // Climbing steps rise one stepDistance each; the flat steps after them all stay at the
            // section's top level, nonFlat × stepDistance, forming a landing.
            if (i < this.sectionNumStepsNonFlat[s])
            {
                float stepHeightDistance =
                         (i + 1) * this.stepDistance;
                this.vector3f.set(0.0f, stepHeightDistance, 0.0f);
            } else
            {
                this.vector3f.set(
                         0.0f,
                         this.sectionNumStepsNonFlat[s] * this.stepDistance,
                         0.0f);
            }
            this.transform3D.setTranslation(this.vector3f);

            this.stepTG[s][i].setTransform(this.transform3D);
        }
    }
}
