package no.zenriro.hvrc.lodtool.vrml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * This class represent a list of LOD inline's. It has a Vector object to 
 * hold all the inlines that represents the different levels in the LOD.
 * 
 */
public class LODInlineList {

	/**
	 * Holds the LOD levels in insertion order, which is also the order of the VRML level list,
	 * nearest level first.
	 */
	private Vector inlineList;	

	public LODInlineList() {
		inlineList = new Vector();
	}

	public void addElement(LODInline inline) {
		inlineList.addElement(inline);
	}

	public LODInline elementAt(int i) {
		return (LODInline) inlineList.elementAt(i);
	}

	public int size() {
		return inlineList.size();
	}

	public LODInline lastElement() {
		return (LODInline) inlineList.lastElement();
	}

	public String toString()
	{
	   return inlineList.toString();
     }
	
	/**
	 * Generates the VRML string
	 * 
	 * @return a String with the representation of the VRML file of these LOD
	 *         inlines.
	 */
	protected String generateVRML() {
		// Entries in range and level are written in list order. A URL inline at index 0 adds no
		// range value, so the usual list (URL first) gives one range value fewer than levels. For
		// example, ranges 0, 4, 8, 12, 16, 20 give "range [ 4.0 8.0 12.0 16.0 20.0 ]" with six
		// levels.
		String vrml = "";
		vrml += "#VRML V2.0 utf8\n\n";
		vrml += "LOD {\n";
		vrml += "\trange [ ";
		for (int i = 0; i < inlineList.size(); i++) {
			LODInline inline = elementAt(i);
			if (inline instanceof LODInlineURL) {
				if (i != 0) {
					vrml += elementAt(i).getRange() + " ";
				}
			} else
				vrml += inline.getRange() + " ";
		}
		vrml += "]\n";

		vrml += "\t\tlevel [\n";

		for (int i = 0; i < size(); i++) {
			LODInline inline = elementAt(i);
			if (inline instanceof LODInlineURL) {
				vrml += "\t\t\tInline {\n";
				vrml += "\t\t\t\turl \""
						+ ((LODInlineURL) inline).getURL() + "\"\n";
				vrml += "\t\t\t}\n";
			}
			else if (inline instanceof LODInlineBox) {
				vrml += "\t\t\tShape {\n";
				vrml += "\t\t\t\tappearance Appearance {\n";
				vrml += "\t\t\t\t\tmaterial Material {\n";
				vrml += "\t\t\t\t\t\tdiffuseColor 0.5 0.5 0.5\n";
				vrml += "\t\t\t\t\t}\n";
				vrml += "\t\t\t\t}\n";
				vrml += "\t\t\t\tgeometry Box {size "
						+ ((LODInlineBox) inline).getWidth() + " "
						+ ((LODInlineBox) inline).getHeight() + " "
						+ ((LODInlineBox) inline).getDepth() + "}\n";
				vrml += "\t\t\t}\n";
			}				
			else
				vrml += "\t\t\tGroup { children [ ] }\n";
		}
		
		vrml += "\t\t]\n";
		vrml += "}";
		return vrml;
	}
	
	/**
	 * Writes the generated VRML into a text file
	 * 
	 * @param file
	 *            File to where the VRML will be written
	 */
	public void write(File file) throws IOException
	{
		String vrml = generateVRML();
		
		// FileWriter without append replaces any existing file content.
		try (BufferedWriter writer = new BufferedWriter(
                new FileWriter(file))) {
			writer.write(vrml);
			writer.flush();
		}
	}
	

}
