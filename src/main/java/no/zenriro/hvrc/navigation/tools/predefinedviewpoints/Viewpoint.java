/*
 * The six axis-aligned directions from which a scene can be viewed.
 */
package no.zenriro.hvrc.navigation.tools.predefinedviewpoints;

public enum Viewpoint {
	TOP, BOTTOM, FRONT, BACK, LEFT, RIGHT
}
