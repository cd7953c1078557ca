/*
 * Empty abstract type extended by the box, cylinder, sphere and mesh shapes.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

public abstract class URDFShapeElement {

}
