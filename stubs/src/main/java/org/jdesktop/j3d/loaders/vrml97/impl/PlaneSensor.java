/* Stand-in for the VRML97 loader's PlaneSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A VRML97 PlaneSensor; its events are set by the code that drags it. */
public class PlaneSensor extends DragSensor {
}
