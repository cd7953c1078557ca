/*
 * Holds one project table row: a file, its origFile, a distance, a used flag, boundary box and
 * empty flags, and the values grid. Three columns (file name, distance, used) are read and written
 * by column index through getValueAt and setValueAt.
 */
package no.zenriro.hvrc.lodtool.util;

import java.io.File;

public class ProjectTableRow {
   private File file;
   private File origFile;
   private float distance;
   private boolean isUsed;
   private boolean isBoundaryBox;
   private boolean isEmpty;
   private Object[][] values;
   
	/**
	 * isBoundaryBox and isEmpty always start false; distance and isUsed are first zeroed, then
	 * taken from the parameters.
	 */
	public ProjectTableRow(File file, File origFile, Object[][]  values, float distance, boolean isUsed) {
		this.file = file;
		this.origFile = origFile;
		this.distance  = 0;
		this.isUsed  = false;
		this.isBoundaryBox = false;
		this.isEmpty = false;
		this.values = values;
        this.distance = distance;
        this.isUsed = isUsed;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setOrigFile(File origFile) {
		this.origFile = origFile;
	}

	public void setValues(Object[][]  values) {
		this.values = values;
	}

	public void setDistance(float  distance) {
		this.distance = distance;
	}
	
	public void setIsUsed(boolean  isUsed) {
		this.isUsed = isUsed;
	}
	
	public void setIsBoundaryBox(boolean isBoundaryBox) {
		this.isBoundaryBox = isBoundaryBox;
	}
	
	public void setIsEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	
	public boolean isBoundaryBox() {
		return isBoundaryBox;
	}
	
	public boolean isEmpty() {
		return isEmpty;
	}
	
	public boolean isUsed() {
		return isUsed;
	}
	
	public File getFile() {
		return file;
	}

	public File getOrigFile() {
		return origFile;
	}
	
	public float  getDistance() {
		return distance;
	}
	
	public Object[][]  getValues() {
		return values;
	}
	
    /**
     * Column 0 returns only the file name as a String, 1 a Float, 2 a Boolean; any other column
     * returns null.
     */
    public Object getValueAt(int column) {
    	 switch (column) {
            case 0:
                return file.getName();
            case 1:
				return new Float(distance);
            case 2:
                return new Boolean(isUsed);
         }
		 return null;
   }
	
    /**
     * Column 0 expects a File, not the String that getValueAt returns; 1 expects a Float and 2 a
     * Boolean, else a ClassCastException is thrown. Other columns are ignored.
     */
    public void setValueAt(Object value, int column) {
    	 
    	 switch (column) {
            case 0:
                file = (File)value;
                break;
            case 1:
				distance = ( (Float) value).floatValue();
                break;
            case 2:
            	isUsed = ( (Boolean) value).booleanValue();
            	break;
         } 
   }
   
	/**
	 * Must match the cases handled in getValueAt and setValueAt.
	 */
	public int getNumColumns() {
		return 3;
	}
}
