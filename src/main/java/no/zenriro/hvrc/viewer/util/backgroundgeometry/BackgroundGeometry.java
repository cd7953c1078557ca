/*
 * Abstract base whose subclasses receive new background geometry through the listener callback.
 */
package no.zenriro.hvrc.viewer.util.backgroundgeometry;

abstract public class BackgroundGeometry implements BackgroundGeometryListener {}
