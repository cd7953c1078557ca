package no.zenriro.hvrc.lodtool.xml;

import java.util.Vector;

/**
 * <code>LODToolProjectList</code> holds the original filename at index 0,
 * followed by the project elements.
 */

public class LODToolProjectList {
	
	/**
	 * Index 0 holds the original filename String; project elements follow from index 1.
	 */
	Vector list;
    
	/**
	 * Creates a <code>LODToolProjectList</code> object
	 */
	
	public LODToolProjectList() {
		list = new Vector();
	}
	
	/**
	 * Adds an original filename.
	 *
	 * @param origFile The filename
	 */
	
	public void addOrigFile(String origFile){
		list.addElement(origFile);
	}
	
	/**
	 * Adds a project element.
	 *
	 * @param projectElement Project element
	 */
	
	public void addProjectElement(LODToolProjectElement projectElement){
		list.addElement(projectElement);
	}
	
	/**
	 * Gets the original filename.
	 *
	 * @return String The filename 
	 */
	
	public String getOrigFile(){
		// Vector.elementAt throws ArrayIndexOutOfBoundsException if nothing has been added.
		return (String) list.elementAt(0);
	}
	
	/**
	 * Gets a project element at a given index.
	 *
	 * @param i Index
	 * @return LODToolProjectElement Project element, or null for index 0
	 */
	
	public LODToolProjectElement getProjectElementInList(int i){
		// Index 0 holds the filename String, not a project element, so null is returned instead of
		// casting it. Valid elements are 1 to size() - 1.
		if(i != 0){
			return (LODToolProjectElement) list.elementAt(i);
		}else{
			return null;
		}
	}
	
	/**
	 * Gets the number of entries in this list, the original filename included.
	 *
	 * @return int Number of entries 
	 */
	
	public int size(){
		return list.size();
	}
	
}
