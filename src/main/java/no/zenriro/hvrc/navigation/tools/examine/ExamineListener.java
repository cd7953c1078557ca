package no.zenriro.hvrc.navigation.tools.examine;

/**
 * Methods to control examine
 */
public interface ExamineListener {

	/**
	 * setExamineState - Turn on / off orbiting
	 *
	 * @param state true to turn on orbiting mode, false to turn it off
	 */
	public void setExamineState(boolean state);

	/**
	 * Sets the center to orbit about
	 * @param point : x, y, z of the center point 
	 */
	public void setExamineCenterPoint(double[] point);
}
