package no.zenriro.hvrc.utils.j3d.urdf.robot.joint;

/**
 * Joint motion limits; lower and upper become the slider range for revolute and prismatic joints.
 */
public class URDFLimitElement {

  /**
   * Revolute: Radians Prismatic: Meters
   */
  public double lower;
  /**
   * Revolute: Radians Prismatic: Meters
   */
  public double upper;

  /**
   * Effort: Nm (Revolute), N (Prismatic)
   */
  public double effort;

  /**
   * Velocity: Rad/s (Revolute), M/s (Prismatic)
   */
  public double velocity;

  @Override
  public String toString() {
    return "URDFLimitElement{" + "lower=" + lower + ", upper=" + upper + ", effort=" + effort + ", velocity=" + velocity + '}';
  }

}
