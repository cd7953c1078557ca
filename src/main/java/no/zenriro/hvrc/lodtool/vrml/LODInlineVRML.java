package no.zenriro.hvrc.lodtool.vrml;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LODInlineVRML {

	/**
	 * This is static but set only by the constructor. The static generateVRML and main need an
	 * instance to be created first, or inlineList is null.
	 */
	private static LODInlineList inlineList;	
	
	LODInlineURL inline_1 = new LODInlineURL(0f, "cbust.wrl");
	LODInlineURL inline_2 = new LODInlineURL(4f, "cbust.chiseled.wrl");
	LODInlineURL inline_3 = new LODInlineURL(8f, "cbust.chiseled.chiseled.wrl");
	LODInlineURL inline_4 = new LODInlineURL(12f, "cbust.chiseled.chiseled.chiseled.wrl");
	LODInlineBox inline_5 = new LODInlineBox(16f, 2f, 2f, 2f);
	LODInline inline_6 = new LODInline(20f);

	public LODInlineVRML() {
		inlineList = new LODInlineList();
		inlineList.addElement(inline_1);
		inlineList.addElement(inline_2);
		inlineList.addElement(inline_3);
		inlineList.addElement(inline_4);
		inlineList.addElement(inline_5);
		inlineList.addElement(inline_6);
	}


	/**
	 * Generates the VRML string for the static inline list
	 * 
	 * @return a String with the VRML representation of the LOD inlines
	 */
	public static String generateVRML() {
		String vrml = "";
		vrml += "#VRML V2.0 utf8\n\n";

		vrml += "LOD {\n";
		vrml += "\trange [ ";
		for (int i = 0; i < inlineList.size();
		i++) {
			LODInline inline = inlineList.elementAt(i);
			
			if (inline instanceof LODInlineURL) {
				if (i != 0)
					vrml += inlineList.elementAt(i).getRange() + " ";
			} else
				vrml += inline.getRange() + " ";
		}
		vrml += "]\n";

		vrml += "\t\tlevel [\n";

		for (int i = 0; i < inlineList.size();
		i++) {
			LODInline inline = inlineList.elementAt(i);

			if (inline instanceof LODInlineURL) {
				vrml += "\t\t\tInline {\n";
				vrml += "\t\t\t\turl \""
						+ ((LODInlineURL) inline).getURL()
						+ "\"\n";
				vrml += "\t\t\t}\n";
			}
			else if (inline instanceof LODInlineBox) {
				vrml += "\t\t\tShape {\n";
				vrml += "\t\t\t\tgeometry\n";
				vrml += "\t\t\t\t\tBox {size "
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
	 * Creates a new filename by inserting "_lod" before the extension of the
	 * given filename
	 * @param vrml_filename
	 * @return
	 */
	public static String generateFilename(String vrml_filename) {
		String filename = "";
		
		// New filename
		int point_index = vrml_filename.lastIndexOf('.');
		String sub1 = vrml_filename.substring(0,point_index);
		String sub2 = vrml_filename.substring(point_index);
		filename = sub1 + "_lod" + sub2;
		
		return filename;
	}	
	
	/**
	 * Writes a text string into a text file
	 * 
	 * @param vrml
	 *            Text with VRML content
	 * @param url
	 *            Filename to where the VRML will be written
	 */
	public static void write(String vrml, String url) {
		try (BufferedWriter wrtr = new BufferedWriter(
                    new FileWriter(url))) {
			wrtr.write(vrml);
			wrtr.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		//Create the inlines
		new LODInlineVRML();
		
		// Generate the filename
		String filename = generateFilename(((LODInlineURL) inlineList.elementAt(0))
				.getURL());
		System.out.print(filename);

		// Generate the VRML-LOD-Inline string
		String vrml = LODInlineVRML.generateVRML();

		// Write generated string to a file
		LODInlineVRML.write(vrml, filename);		
	}

}
