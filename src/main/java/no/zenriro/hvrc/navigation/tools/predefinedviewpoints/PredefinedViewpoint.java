package no.zenriro.hvrc.navigation.tools.predefinedviewpoints;

/**
 * Base for placing the camera so that an axis-aligned box is framed from one of six fixed
 * directions.
 */
public abstract class PredefinedViewpoint {

	/*
	 * Given min/max points viewpoints are set
	 * such that the given viewpoint visually fits all objects/shapes on screen.
	 */
	public abstract void goToPredefinedViewpoint(Viewpoint viewpoint, double min[], double max[]);
}
