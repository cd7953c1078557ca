package no.zenriro.hvrc.utils.table;

import java.awt.Component;

import javax.swing.JTable;

import org.jogamp.vecmath.Color3f;

/**
 * A renderer for org.jogamp.vecmath.Color3f objects ie colours stored as 3 floating
 * point numbers (red, green and blue intensities) in the range 0 to 1.
 * 
 */
public class Color3fRenderer extends ColorRenderer {
	
	/**
	 * isBordered is passed unchanged to ColorRenderer.
	 */
	public Color3fRenderer(boolean isBordered) {
		super(isBordered);
	}
	
    /**
     * Values that are not Color3f, including null, reach ColorRenderer unchanged.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {

    	// Convert the value to a Color so the value can be rendered as a Color
    	Object correctValue = value;
    	if (value instanceof Color3f) {
    		Color3f color = (Color3f) value;
    		correctValue = new java.awt.Color(color.x, color.y, color.z);	
    	}
    	return super.getTableCellRendererComponent(table, correctValue, isSelected,
    			hasFocus, row, column);
    }
}
