/* Stand-in for the VRML97 loader's CylinderSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A VRML97 CylinderSensor; its events are set by the code that drags it. */
public class CylinderSensor extends DragSensor {
}
