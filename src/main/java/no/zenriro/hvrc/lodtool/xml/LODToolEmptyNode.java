package no.zenriro.hvrc.lodtool.xml;

/**
 * <code>LODToolEmptyNode</code> represents an empty node configuration.
 * <p>
 * The configuration holds a distance value and an include value.
 */

public class LODToolEmptyNode {
	
	/** The distance value */
	float distance;
	
	/** Include configuration */
	boolean include;

	/**
	 * Creates a <code>LODToolEmptyNode</code> object.
	 */

	public LODToolEmptyNode() {
	}
	
	/**
	 * Creates a <code>LODToolEmptyNode</code> object.
	 * <p>
	 * This constructor sets a distance value and an include value for
	 * the node.
	 *
	 * @param	distance the distance
	 * @param	include the include
	 */
	public LODToolEmptyNode(float distance, boolean include){
		// Values are kept as given, with no range check. addEmptyNode writes them as the distance
		// and include attributes of an empty element.
		this.distance = distance;
		this.include = include;
	}
	
	/**
	 * Gets the distance value.
	 *
	 * @return float distance
	 */
	
	public float getDistance(){
		return distance;
	}
	
	/**
	 * Gets the include value.
	 *
	 * @return boolean include
	 */
	
	public boolean getInclude(){
		return include;
	}
	
	
	/**
	 * Sets the distance value.
	 *
	 * @param distance the distance value
	 */

	public void setDistance(float distance){
		// No range check; String.valueOf writes the value as given.
		this.distance = distance;
	}
	
	/**
	 * Sets the include value.
	 *
	 * @param include the include value
	 */

	public void setInclude(boolean include){
		this.include = include;
	}
}
