package no.zenriro.hvrc.vreng.parametric;

import java.awt.Color;
import java.util.ResourceBundle;

import no.zenriro.hvrc.vreng.parametric.util.StairSpiralAdvanced;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Generate a SpiralStair and for setting it's attributes.<br>
 *
 * Used external class <code>StairSpiralAdvanced</code> for variable geometry changes.<br>
 *
 * @see no.zenriro.hvrc.vreng.parametric.util.StairSpiralAdvanced
 *
 */
public class StairSpiral extends CREATEParametricObject
{
  private StairSpiralAdvanced stair;

  private Appearance appTrunk, appStep;

  private Color3f colourTrunk;

  private Color3f colourStep;

  /**
   * These are single-element arrays because the stair takes per-section arrays and is built with
   * one section.
   */
  private int[] numSteps;
  private int[] numStepsFlat;

  private int numSteps360;

  private float stepHeight;
  private float width;
  private float height;

  private String path = "no/zenriro/hvrc/vreng/parametric/architectural";


  /** Construct a StairSpiral */
  public StairSpiral()
  {
    super();

    ResourceBundle resourceBundle = ResourceBundle.getBundle(path);
    setCategory(resourceBundle.getString("Architectural"));
    setModelName(resourceBundle.getString("Stair_spiral"));

    // Builds eagerly so the getters have values right away.
    if (stair == null || stair.getRootBG() == null) {
      preBuild();
      build();
    }
  }

  /**
   * Rebuilds on demand if the stair or its root is missing.
   */
  protected Node getObject()
  {
    if (stair == null || stair.getRootBG() == null) {
      preBuild();
      build();
    }

    return stair.getRootBG();
  }

  /**
   * Get the number of steps.
   *
   * @return the number of steps
   */
  public int getNumSteps()
  {
    return numSteps[0];
  }

  /**
   * Set the number of steps.
   *
   * @param numSteps the number of steps
   */
  public void setNumSteps(int numSteps)
  {
    // Accepts 1 to 199 steps. Other values are ignored.
    if (numSteps > 0 && numSteps < 200) {
      this.numSteps[0] = numSteps;
      build();
    }
  }

  /**
   * Get the number of flat steps.
   *
   * @return the number of flat steps
   */
  public int getNumStepsFlat()
  {
    return numStepsFlat[0];
  }

  /**
   * Set the number of flat steps.
   *
   * @param numStepsFlat the number of flat steps
   */
  public void setNumStepsFlat(int numStepsFlat)
  {
    // Zero flat steps is allowed, and negative values are ignored.
    if (numStepsFlat >= 0) {
      this.numStepsFlat[0] = numStepsFlat;
      build();
    }
  }

  /**
   * Get the 360 degree step number.
   *
   * @return the number of steps to complete an circle.
   */
  public int getNumSteps360()
  {
    return numSteps360;
  }

  /**
   * Set the 360 degree step number.
   *
   * @param numSteps360 the number of steps to complete an circle
   */
  public void setNumSteps360(int numSteps360)
  {
    if (numSteps360 > 0) {
      this.numSteps360 = numSteps360;
      build();
    }
  }

  /**
   * Get step height.
   *
   * @return step height
   */
  public float getStepHeight()
  {
    return stepHeight;
  }

  /**
   * Set step height.
   *
   * @param stepHeight step height
   */
  public void setStepHeight(float stepHeight)
  {
    if (stepHeight > 0){
      this.stepHeight = stepHeight;
      build();
    }
  }

  /**
   * Set stair height dimension.
   *
   * @param height stair height
   */
  public void setHeight(float height)
  {
    if (height > 0){
      super.setHeight(height);
      build();
    }
  }

   /**
   * Set stair width and depth.
   *
   * @param width stair width and depth
   */
  public void setWidth(float width)
  {
    // The footprint is square, so width and depth are always set together.
    if (width > 0){
      super.setDepth(width);
      super.setWidth(width);
      build();
    }
  }

   /**
   * Set stair width and depth.
   *
   * @param depth stair width and depth
   */
  public void setDepth(float depth)
  {
    if (depth > 0){
      setWidth(depth);
    }
  }

  /**
   * Set a dimension of the StairSpiral.
   *
   * @param dim dimension of the Stair
   */
  public void setDimensions(Tuple3f dim)
  {
    // Changes the caller's tuple: makes it absolute, then sets x and z to their minimum. For
    // example, (3, 2.4, -2) becomes (2, 2.4, 2).
    dim.absolute();
    dim.x = Math.min(dim.x,dim.z);
    dim.z = dim.x;
    super.setDimensions(dim);
    build();
  }

  /**
   * Get colour of trunk.
   *
   * @return rgb colour of the trunk.
   */
  public Color3f getColourTrunk()
  {
    return colourTrunk;
  }

  /**
   * Set colour of trunk.
   *
   * @param colour rgb colour of the trunk
   */
  public void setColourTrunk(Color3f colour)
  {
    if (colour != null){
      colourTrunk.set(colour);
      build();
    }
  }

   /**
   * Get colour of steps.
   *
   * @return rgb colour of the steps.
   */
  public Color3f getColour()
  {
    return colourStep;
  }

  /**
   * Set colour of steps.
   *
   * @param colour rgb colour of the steps
   */
  public void setColour(Color3f colour)
  {
    if (colour != null) {
      colourStep.set(colour);
      build();
    }
  }

  /**
   * Each setter rebuilds the geometry, so periodic updates have nothing to do.
   */
  public void update()
  {
  }



  private void preBuild()
  {
    numSteps = new int[1];
    numStepsFlat = new int[1];
    numSteps[0] = 25;
    numStepsFlat[0] = 3;
    numSteps360 = 15;
    stepHeight = 0.03f;

    height = 2.4f;
    // The default height goes straight into the stored dimensions, which is what getHeight()
    // reads.
    dimensionsPO.y = height;
    width = 2.0f;
    dimensionsPO.x = width;
    dimensionsPO.z = width;

    // init trunk
    stair = new StairSpiralAdvanced();
    stair.setSectionsNum(1);
    stair.setStairHeightRatio(1.0f); //whole height
    stair.setStairWidthRatio(0.1f);

    appTrunk = new Appearance();
    Material mTrunk = new Material();
    // Lets build() recolour the materials after they become live.
    mTrunk.setCapability(Material.ALLOW_COMPONENT_WRITE);
    colourTrunk = new Color3f(Color.DARK_GRAY.getColorComponents(null));
    mTrunk.setDiffuseColor(colourTrunk);
    appTrunk.setMaterial(mTrunk);

    // init steps
    appStep = new Appearance();
    Material mStep = new Material();
    mStep.setCapability(Material.ALLOW_COMPONENT_WRITE);
    colourStep = new Color3f(Color.LIGHT_GRAY.getColorComponents(null));
    mStep.setDiffuseColor(colourStep);
    appStep.setMaterial(mStep);

    PolygonAttributes pa = new PolygonAttributes();
    // Steps stay visible from below.
    pa.setCullFace(PolygonAttributes.CULL_NONE);
    appStep.setPolygonAttributes(pa);
  }


  private void build()
  {
    if (stair == null || stair.getRootBG() == null) preBuild();

    appTrunk.getMaterial().setDiffuseColor(colourTrunk);
    appStep.getMaterial().setDiffuseColor(colourStep);

    //STAIR
    stair.setAppearance(appTrunk, appStep);
    stair.setSectionNumSteps(numSteps);
    stair.setSectionNumStepsFlat(numStepsFlat);
    stair.setStairHeight(this.getHeight());
    stair.setStairWidth(this.getWidth());
    stair.setStairNumSteps360(numSteps360);
    stair.setStepHeight(stepHeight);
    stair.rebuild();


    // Read back after rebuild so the getters report what the stair holds.
    numStepsFlat = stair.getSectionNumStepsFlat();
    stepHeight = stair.getStepHeight();

    // Raises the stair by half its height. With the default 2.4 that is 1.2.
    setCompensationPosition(new Vector3f(0, getHeight() * 0.5f, 0));
  }

  public boolean isWidthResizable()
  {
    return true;
  }
  public boolean isHeightResizable()
  {
    return true;
  }
  /**
   * Depth always follows width, so only width is offered for resizing.
   */
  public boolean isDepthResizable()
  {
    return false;
  }

}
