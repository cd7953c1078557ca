/* Stand-in for the VRML97 loader's TouchSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A VRML97 TouchSensor; its events are set by the code that picks for it. */
public class TouchSensor extends Node {
}
