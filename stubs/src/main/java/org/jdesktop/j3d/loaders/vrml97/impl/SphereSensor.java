/* Stand-in for the VRML97 loader's SphereSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A VRML97 SphereSensor; its events are set by the code that drags it. */
public class SphereSensor extends DragSensor {
}
