/* Stand-in for the VRML97 loader's DragSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** The VRML97 drag sensors: PlaneSensor, CylinderSensor and SphereSensor. */
public abstract class DragSensor extends Node {
}
