package no.zenriro.hvrc.lodtool.xml;

/**
 * <code>LODToolProjectElement</code> holds a list of descriptions of a
 * specific node element in an XML DOM document.
 * <p>
 * The node element holds an attribute list, file names, a distance value
 * and an include value.
 */

public class LODToolProjectElement {
	
	/**
	 * Stays null when built with the three-argument constructor, until setAttributeList is called.
	 */
	LODToolAttributeList attributeList;
	/**
	 * Index 0 holds the file name and index 1 the original file name, "" when none. Constructors
	 * and setFile store the caller's array itself, so later changes to it show here.
	 */
	String file[] = new String[2];
	float distance;
	boolean include;
	
	/**
	 * Creates a <code>LODToolProjectElement</code> object.
	 * <p>
	 * This constructor sets a distance value, an include value, and a string
	 * array with two element names. 
	 *
	 * @param distance	distance                                             
	 * @param include	include
	 * @param file		the string array
	 */

	public LODToolProjectElement(float distance, boolean include, String file[]){
		// Parameter order differs from the four-argument constructor, where the file array comes
		// second.
		this.distance = distance;
		this.include = include;
		this.file = file;
	}
	
	/**
	 * Creates a <code>LODToolProjectElement</code> object.
	 * @param al the attribute list
	 * @param file the string array
	 * @param dis the distance value
	 * @param inc the include value
	 */
	
	public LODToolProjectElement(LODToolAttributeList al, String file[], float dis, boolean inc){
		attributeList = al;
		this.file = file;
		distance = dis;
		include = inc;
	}
	
	/**
	 * Sets the attribute list.
	 *
	 * @param al the attribute list
	 */
	
	public void setAttributeList(LODToolAttributeList al){
		attributeList = al;
	}
	
	/**
	 * Sets a string array.
	 *
	 * @param file the array of strings
	 */
	
	public void setFile(String file[]){
		this.file = file;
	}
	
	/**
	 * Sets the distnace value.
	 *
	 * @param dis the distance value
	 */
	
	public void setDistance(float dis){
		distance = dis;
	}
	
	/**
	 * Sets the include value.
	 *
	 * @param inc the include value
	 */
	
	public void setInclude(boolean inc){
		include = inc;
	}
	
	/**
	 * Gets the attribute list.
	 *
	 * @return LODToolAttributeList attribute list
	 */
	
	public LODToolAttributeList getAttributeList(){
		return attributeList;
	}
	
	/**
	 * Gets the string array.
	 *
	 * @return String[] the array of strings
	 */
	
	public String[] getFile(){
		// The stored array itself is returned, so changes by the caller alter this element.
		return file;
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
}
