package no.zenriro.hvrc.lodtool.util;

import com.trapezium.chisel.ChiselDescriptor;
import com.trapezium.chisel.ChiselSet;
import com.trapezium.chisel.Optimizer;
import com.trapezium.chisel.OptionHolder;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import no.zenriro.hvrc.lodtool.xml.LODToolAttribute;
import no.zenriro.hvrc.lodtool.xml.LODToolAttributeList;

public class LODToolUtil {

	/** 
	* generate the lodtool attribute list from the values in the table
	*/
	public static LODToolAttributeList generateAttributeList(ChiselSet chiselSet, Object[][] values) {
		LODToolAttributeList lodToolAttributeList = new LODToolAttributeList();
		String name, value;
		for (int i = 0; i < values.length; i++) {
			if ( ((Boolean) values[i][0]).booleanValue()) {
				ChiselDescriptor chiseld = chiselSet.getEntry(i);
				name = chiseld.getShortDescription();
				value = "";
				lodToolAttributeList.addAttribute( new LODToolAttribute(name, value ) );
				OptionHolder lodO = chiseld.getOptionHolder();
				int nOptions=0;
				if (lodO!=null) nOptions = lodO.getNumberOptions();
				for (int j=1; j<=nOptions; j++) {
					name = lodO.getOptionLabel(j-1);
					value="";
					Object optionValue = values[i][j];
					// Values other than Integer or Boolean are written as an empty string.
					if (optionValue instanceof Integer)
						value = "" + ( (Integer) optionValue ).intValue();
					else if (optionValue instanceof Boolean)
						value = "" + ( (Boolean) optionValue ).booleanValue();
					lodToolAttributeList.addAttribute( new LODToolAttribute(name, value ) );
				}
			}
		}
		return lodToolAttributeList;
	}
	
	/** 
	* generate the values from the attribute list
	*/
	public static Object[][] generateValues(ChiselSet chiselSet, LODToolAttributeList lodToolAttributeList) {
		int numChisels = chiselSet.getNumberChisels();
		Object[][] values = new Object[numChisels][];
		for (int i = 0; i < numChisels; i++) {
			ChiselDescriptor chiseld = chiselSet.getEntry(i);
			OptionHolder lodO = chiseld.getOptionHolder();
			int nOptions=0;
			if (lodO!=null) nOptions = lodO.getNumberOptions();
			values[i] = new Object[nOptions+1];
			// Chisels start unchecked; only those named in the attribute list get checked below.
			values[i][0] = new Boolean(false);

			//set default values from the OptionHolder
			for (int j=1; j<=nOptions; j++) {
				Object optionValue;
				// An option class named "boolean" gets a Boolean default; every other class is
				// parsed as an Integer. A non-numeric default throws NumberFormatException.
				if ( (lodO.getOptionClass(j-1))
					.getName().equals("boolean") )
					optionValue = new Boolean( (String) lodO.getOptionValue(j-1) );
				else optionValue = new Integer( (String) lodO.getOptionValue(j-1) );
				values[i][j] = optionValue;
			}
		}
		int numAttributes = lodToolAttributeList.size();
		String name, value;
		int currentChisel = -1;

		// set when a short description is reached
		String cValue=null;
		OptionHolder lodO = null;
		Object optionValue = null;
		
		for (int i = 0; i < numAttributes; i++) {
			LODToolAttribute lodToolAttribute = lodToolAttributeList.getAttributeInList(i);
			name = lodToolAttribute.getName().trim();
			value = lodToolAttribute.getValue().trim();
			// Values are trimmed, so an option whose value is only blanks is also read as a chisel
			// name.
			if (value.equals("")) { //a shortDescription
				for (int j = 0; j < numChisels; j++) {
					ChiselDescriptor chiseld = chiselSet.getEntry(j);
					cValue = chiseld.getShortDescription();
					// An unknown name leaves currentChisel and lodO unchanged, so the options
					// after it are matched against the previous chisel.
					if (cValue.equals(name)) {
						currentChisel = j;
						lodO = chiseld.getOptionHolder();
						values[currentChisel][0] = new Boolean( true );
						break; //break inner for loop
					};
				}
			}
			else { //an option value
				// The rest of the list is skipped and everything read so far is kept.
				if (currentChisel == -1) return values; // option before any known chisel
				int nOptions = 0;
				if (lodO != null) nOptions = lodO.getNumberOptions();
				for (int j=0; j<nOptions; j++) {
					cValue = lodO.getOptionLabel(j);
					if (cValue.equals(name)) {
						// The stored default fixes the type. Unknown labels are ignored, and a
						// non-numeric value for an Integer option throws.
						if ( (values[currentChisel][j + 1]) instanceof Boolean) {
							values[currentChisel][j + 1] = new Boolean(value);
						}
						else if ( (values[currentChisel][j + 1]) instanceof Integer) {
							values[currentChisel][j + 1] = new Integer(value);
						}
						break; //break inner for loop
					}
				}
			}
		}
		return values;
	}

	/**
	 * Returns one entry per checked row, in row order. Each entry is the chisel's own OptionHolder
	 * with the table values written into it, not a copy.
	 */
	public static Optimizer[] getChisels(ChiselSet chiselSet, Object[][] values) {
		int currentChisel = 0;
		Boolean isChecked;
		int numChisels = 0;
		//Check number of chisels
		for (int i = 0; i < values.length; i++) {
			isChecked = (Boolean) values[i][0];
			if (isChecked.booleanValue()) numChisels++;
		}
		Optimizer[] chisels = new Optimizer[numChisels];
		for (int i = 0; i < numChisels; i++) {
			while (!( (Boolean) values[currentChisel][0]).booleanValue()) currentChisel++;
			ChiselDescriptor chiseld = chiselSet.getEntry(currentChisel);
			OptionHolder lodO = chiseld.getOptionHolder();
			int nOptions=0;
			if (lodO!=null) nOptions = lodO.getNumberOptions();
			for (int j=0; j<nOptions; j++) {
				lodO.setOptionValue(j, values[currentChisel][j+1]);
			}
			// A chisel with no OptionHolder gives a null entry.
			chisels[i]=(Optimizer) lodO;
			currentChisel++;
		}
		return chisels;
	} 

	/** 
	* generates a filename for LOD reduced model
	* @param filename original filename
	* @return filename with _lod appended before the extension
	*/
	public static String generateLODFilename(String filename) {
		// The name must contain a dot, or substring throws; "model.wrl" gives "model_lod.wrl".
		int pointP = 0;
		String basestr="";
		pointP = filename.lastIndexOf('.');
		basestr = filename.substring(0, pointP);
		String extstr = filename.substring(pointP);
		return basestr + "_lod" + extstr;
	}

	/** 
	* replaces an old extension with a new
	* @param filename filename
	* @param newExtension extension to replace old
	* @return filename with new extension
	*/
	public static String replaceExtension(String filename, String newExtension) {
		// "a.wrl" with "x3d" gives "a.x3d", and "a" gives "a.x3d".
		int pointP = filename.lastIndexOf('.');
		if (pointP==-1) return filename+"."+newExtension;
		else return filename.substring(0, pointP)+"."+newExtension;
	}

	/** 
	* Generates a filename <name>_<number><extention>
	* from the input filename <name><extention>
	* @param oldFile original file
	* @param appendixNumber number to append
	* @return filename with new appendix number
	*/
	public static String generateNewFile(File oldFile, int appendixNumber) {
		return generateNewFile(oldFile, appendixNumber, false);
	}

	/** 
	* Generates a filename <name>_<number><extention>
	* from the input filename <name><extention>
	* or <name>_<number1><extention> from <name>_<number2><extention>
	* @param oldFile original file
	* @param appendixNumber number to append
	* @param isChiselType keep an existing _<number> part of the name
	* @return filename with new appendix number
	*/
	public static String generateNewFile(File oldFile, int appendixNumber, boolean isChiselType) {
		if (oldFile != null) {
			String name = oldFile.getName();
			int lastUnderScoreP = name.lastIndexOf("_");
			int lastPointP = name.lastIndexOf(".");
			
			//generate a new filename imported file
			if (appendixNumber > 1 && !isChiselType && lastUnderScoreP != -1 && lastPointP != -1 
				&& lastUnderScoreP < lastPointP) {
				String filename = name.substring(0, lastUnderScoreP);
				String ext = name.substring(lastPointP);
				name = filename + ext;
			} 
			
			//generate a new filename for chiseled file
			//- Add default (.wrl) if no extension
			if (name.indexOf(".") == -1) {
				name = name + ".wrl";
			}
			// This splits at the first dot, so "a.b.wrl" with 2 gives "a_2.b.wrl".
			String basestr = name.substring(0, name.indexOf("."));
			String extension = name.substring(name.indexOf("."));
			return basestr + "_" + appendixNumber + extension;
		}
		else return "lodtool-is-great.wrl";
	}

	public static void copyFile(File inFile, File outFile) throws FileNotFoundException, IOException {
			// outFile is created, or truncated if it already exists.
			try (BufferedInputStream fin = new BufferedInputStream(new FileInputStream(inFile));
					BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outFile))) {
				byte[] buffer = new byte[3000];
				int len = fin.read(buffer);
				while (len != -1) {
						fout.write(buffer, 0, len);
						len = fin.read(buffer);
				}
				fout.flush();
			}
	}

	public static boolean areSameFile(File f1, File f2) {
		// Only the path text is compared, ignoring case, so "A.wrl" and "a.wrl" in one folder
		// count as the same file.
		return (f1.getAbsolutePath().equalsIgnoreCase(f2.getAbsolutePath()));
	}

	/** save as file dialog for MRJ and Windows.
	 * Asks before overwriting an existing file.
	 * @param frame parent frame
	 * @param defaultFile default file
	 * @param fileFilter extension filter on file
	 * @return the chosen file, or null if cancelled
	 */
	static public File getSaveAsFile(Frame frame, File defaultFile, ExtensionFileFilter fileFilter) {
		File newFile = null;
		int i = 0;
		// When mrj.version is set the AWT FileDialog is used; it gets only the default file's
		// name, not its folder.
		if (System.getProperty("mrj.version") != null) {
			FileDialog fd = new FileDialog(frame, "Save", FileDialog.SAVE);
			if (defaultFile != null) fd.setFile(defaultFile.getName());
			fd.show();
			String file = fd.getFile();
			String dir = fd.getDirectory();
			if (file != null) newFile = new File(dir + File.separator + file);
		}
		else {
			JFileChooser fileChooser = makeFileChooser(fileFilter);
			if (defaultFile != null) fileChooser.setSelectedFile(defaultFile);
			i = fileChooser.showSaveDialog(frame);
			if (i != JFileChooser.APPROVE_OPTION) return null;
			newFile = fileChooser.getSelectedFile();
		}

		// The overwrite check covers both dialog paths; answering anything but Yes returns null.
		if (newFile!=null && newFile.exists()) {
			i = JOptionPane.showConfirmDialog(
				frame, 
				newFile.getName() + " exists? Overwrite?",
				"File already exists",
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.WARNING_MESSAGE
			);
			if (i != JOptionPane.YES_OPTION) newFile = null;
		}
		return newFile;
	}
	
	/**
	* Opens a open file dialog.
	* @param component parent component
	* @param defaultFile default file
	* @param fileFilter extension filter on file
	* @return the new file given by the user
	*/
	static public File getOpenFile(Component component, File defaultFile, ExtensionFileFilter fileFilter) {
		File newFile = null;
		if (System.getProperty("mrj.version") != null) {
			// On this path the component must be a Frame, or the cast throws. An empty file name
			// counts as cancel.
			FileDialog fd = new FileDialog((Frame) component, "Open", FileDialog.LOAD);
			if (defaultFile != null) fd.setFile(defaultFile.getAbsolutePath());
			fd.show();
			String file = fd.getFile();
			String dir = fd.getDirectory();
			if (file != null && file.compareTo("") != 0) newFile = new File(dir + File.separator + file);
		}
		else {
			JFileChooser fileChooser = makeFileChooser(fileFilter);
			if (defaultFile != null) fileChooser.setSelectedFile(defaultFile);
			int i = fileChooser.showOpenDialog(component);
			if (i != JFileChooser.APPROVE_OPTION) return newFile;
			newFile = fileChooser.getSelectedFile();
		}
		return newFile;
	}

	/** make a file chooser
	 * @param fileFilter extension filter on file
	 */
	private static JFileChooser makeFileChooser(ExtensionFileFilter fileFilter) {
		// The chooser opens in the current working directory.
		JFileChooser fileChooser = new JFileChooser(".");
		if (fileFilter != null) fileChooser.setFileFilter(fileFilter);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		return fileChooser;
	}
	
}
