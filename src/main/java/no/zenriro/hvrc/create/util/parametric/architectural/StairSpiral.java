package no.zenriro.hvrc.create.util.parametric.architectural;

import java.awt.Color;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.architectural.util.StairSpiralAdvanced;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * StairSpiral is a spiral stairs shape. Parameters:
 * 
 *<ul>
 *<li>numSteps - number of steps in the single section of the stairs (1 to 199).
 *<li>numStepsFlat - number of flat steps in the single section of the stairs.
 *<li>numSteps360 - number of steps for a full 360 degree turn. It has to be positive.
 *<li>stepHeight - float. This parameter defines the height of the step. It has to be positive.
 *</ul>
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Legacy class, not serialized anymore")
@Deprecated
public class StairSpiral extends ParametricObject {

  private StairSpiralAdvanced stair;
  // these appearances are shared with stair part
  private Appearance appTrunk;
  private Appearance appStep;
  private Color3f colourTrunk;
  private Color3f colourStep;
  /**
   * One-element arrays because StairSpiralAdvanced takes per-section values and only one section
   * is used.
   */
  private int numSteps[];
  private int numStepsFlat[];
  private int numSteps360;
  private float stepHeight;
  private float width;
  private float height;
  private String path = "no/zenriro/hvrc/create/util/parametric/architectural/architectural";

  /**
   * Creates a new instance of StairSpiral
   */
  public StairSpiral() {
    this.setCategory(ResourceBundle.getBundle(path).getString("Architectural"));
    this.setModelName(ResourceBundle.getBundle(path).getString("Stair_spiral"));
    // stair is still null during construction, so this always runs preBuild and build.
    if (stair == null || stair.getRootBG() == null) {
      preBuild();
      build();
    }
  }

  @Override
  public Object getObject() {
    // Rebuilds from defaults if the stair or its root is missing.
    if (stair == null || stair.getRootBG() == null) {
      preBuild();
      build();
    }
    return stair.getRootBG();
  }

  /**
   * Returns the numSteps of the stair spiral
   * 
   * @return numSteps
   */
  public int getNumSteps() {
    return numSteps[0];
  }

  /**
   * Sets the numSteps of the spiral.
   * 
   * @param numSteps
   */
  public void setNumSteps(int numSteps) {
    // Accepts 1 to 199. Other values are ignored silently.
    if (numSteps > 0 && numSteps < 200) {
      this.numSteps[0] = numSteps;
      this.build();
    }
  }

  /**
   * Returns the numStepsFlat of the stair spiral.
   * 
   * @return numStepsFlat
   */
  public int getNumStepsFlat() {
    return numStepsFlat[0];
  }

  /**
   * Sets the numStepsFlat of the spiral. Only the first (single section) value is set.
   * 
   * @param numStepsFlat
   */
  public void setNumStepsFlat(int numStepsFlat) {
    if (numStepsFlat >= 0) {
      this.numStepsFlat[0] = numStepsFlat;
      this.build();
    }
  }

  /**
   * Returns the numSteps360 of the stair spiral.
   * 
   * @return numSteps360
   */
  public int getNumSteps360() {
    return numSteps360;
  }

  /**
   * Sets the numSteps360 of the spiral.
   * 
   * @param numSteps360
   */
  public void setNumSteps360(int numSteps360) {
    if (numSteps360 > 0) {
      this.numSteps360 = numSteps360;
      this.build();
    }
  }

  /**
   * Returns the stepHeight of the stair spiral.
   * 
   * @return stepHeight
   */
  public float getStepHeight() {
    return stepHeight;
  }

  /**
   * Sets the stepHeight of the spiral.
   * 
   * @param stepHeight
   */
  public void setStepHeight(float stepHeight) {
    if (stepHeight > 0) {
      this.stepHeight = stepHeight;
      this.build();
    }
  }

  @Override
  public void setHeight(float height) {
    if (height > 0) {
      super.setHeight(height);
      this.build();
    }

  }

  // due to spiral symetrical parameters only one-dimension scaling is allowed
  @Override
  public void setWidth(float width) {
    // Depth follows width to keep the spiral footprint square; setDepth routes here too.
    if (width > 0) {
      super.setDepth(width);
      super.setWidth(width);
      this.build();
    }

  }

  @Override
  public void setDepth(float depth) {
    if (depth > 0) {
      this.setWidth(depth);
    }
  }

  @Override
  public void setDimensions(Tuple3f dimensions) {
    // Changes the caller's tuple. It takes absolute values, then uses the smaller of x and z for
    // both. Example: (3, 2.4, 2) becomes (2, 2.4, 2).
    dimensions.absolute();
    dimensions.x = Math.min(dimensions.x, dimensions.z);
    dimensions.z = dimensions.x;
    super.setDimensions(dimensions);
    this.build();
  }

  /**
   * Returns the colour of the stair spiral trunk.
   * 
   * @return colourTrunk
   */
  public Color3f getColourTrunk() {
    return colourTrunk;
  }

  /**
   * Sets the colour of the spiral trunk appearance.
   * 
   * @param colour
   */
  public void setColourTrunk(Color3f colour) {
    if (colour != null) {
      // Copied into the existing colour object, which build reapplies to the trunk material.
      colourTrunk.set(colour);
      this.build();
    }
  }

  /**
   * Returns the colour of the stair spiral steps.
   * 
   * @return colour
   */
  @Override
  public Color3f getColour() {
    return colourStep;
  }

  /**
   * Sets the colour of the spiral's step appearance.
   * 
   * @param colour
   */
  @Override
  public void setColour(Color3f colour) {
    if (colour != null) {
      colourStep.set(colour);
      this.build();
    }
  }

  // geometry is rebuilt in build()
  @Override
  public void update() {
  }

  private void preBuild() {
    // single section arrays
    numSteps = new int[1];
    numStepsFlat = new int[1];
    numSteps[0] = 25;
    numStepsFlat[0] = 3;
    numSteps360 = 15;
    // default step height 30mm
    stepHeight = 0.03f;
    height = 2.4f;
    // Sets the inherited height directly so build sees 2.4.
    dimensionsPO.y = 2.4f;
    width = 2f;
    dimensionsPO.x = width;
    dimensionsPO.z = width;

    stair = new StairSpiralAdvanced();
    // 1 section
    stair.setSectionsNum(1);
    // Full height ratio; steps are 0.1 of the stair width.
    stair.setStairHeightRatio(1.0f);
    stair.setStairWidthRatio(0.1f);
    appTrunk = new Appearance();
    Material mat = new Material();
    mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
    colourTrunk = new Color3f(Color.DARK_GRAY.getColorComponents(null));
    mat.setDiffuseColor(colourTrunk);
    appTrunk.setMaterial(mat);
    appStep = new Appearance();
    mat = new Material();
    mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
    colourStep = new Color3f(Color.LIGHT_GRAY.getColorComponents(null));
    mat.setDiffuseColor(colourStep);
    appStep.setMaterial(mat);
    // disable face culling so the bottom surface of the steps is painted too
    PolygonAttributes polyAttributes = new PolygonAttributes();
    polyAttributes.setCullFace(PolygonAttributes.CULL_NONE);
    appStep.setPolygonAttributes(polyAttributes);
  }

  private void build() {
    // If the stair is gone, preBuild resets every parameter to its defaults before the values
    // below are applied.
    if (stair == null || stair.getRootBG() == null) {
      preBuild();
    }
    appTrunk.getMaterial().setDiffuseColor(colourTrunk);
    appStep.getMaterial().setDiffuseColor(colourStep);
    stair.setAppearance(appTrunk, appStep);
    stair.setSectionNumSteps(numSteps);
    stair.setSectionNumStepsFlat(numStepsFlat);
    stair.setStairHeight(getHeight());
    stair.setStairWidth(getWidth());
    stair.setStairNumSteps360(numSteps360);
    stair.setStepHeight(stepHeight);
    stair.rebuild();
    // modify default parameters to adjusted values
    numStepsFlat = stair.getSectionNumStepsFlat();
    stepHeight = stair.getStepHeight();
    this.setCompensationPosition(new Vector3f(0f, getHeight() * 0.5f, 0f));
  }

  @Override
  public boolean isWidthResizable() {
    return true;
  }

  @Override
  public boolean isHeightResizable() {
    return true;
  }

  @Override
  public boolean isDepthResizable() {
    // Depth always mirrors width, so it is not offered as a separate resize.
    return false;
  }

  /**
   * Opens the viewer GUI allowing the user to inspect the class behaviour.
   */
  public static void main(String[] argv) {
    ParametricObjectViewer.view(StairSpiral.class);
  }
}
