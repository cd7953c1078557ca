package no.zenriro.hvrc.lodtool;

import com.trapezium.chisel.ChiselSet;

import java.io.File;
import java.util.Vector;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;

import no.zenriro.hvrc.lodtool.gui.ReducePanel;
import no.zenriro.hvrc.lodtool.util.LODToolUtil;
import no.zenriro.hvrc.lodtool.util.ProjectTableRow;
import no.zenriro.hvrc.lodtool.vrml.LODInline;
import no.zenriro.hvrc.lodtool.vrml.LODInlineBox;
import no.zenriro.hvrc.lodtool.vrml.LODInlineList;
import no.zenriro.hvrc.lodtool.vrml.LODInlineURL;
import no.zenriro.hvrc.lodtool.vrml.LODToolVRMLUtil;
import no.zenriro.hvrc.lodtool.xml.LODToolAttributeList;
import no.zenriro.hvrc.lodtool.xml.LODToolBoundingBox;
import no.zenriro.hvrc.lodtool.xml.LODToolDocument;
import no.zenriro.hvrc.lodtool.xml.LODToolEmptyNode;
import no.zenriro.hvrc.lodtool.xml.LODToolProjectElement;
import no.zenriro.hvrc.lodtool.xml.LODToolProjectList;
import no.zenriro.hvrc.lodtool.xml.LODToolXmlWriter;

/**
 * Command-line front end. It generates a reduced model for each level, writes an inline VRML file
 * that lists the levels by distance, and can save an XML config. All state is static, so there is
 * one run per process.
 */
public class CLLODTool {
	private static ChiselSet[] sets;
	private static Object[][] defaultReduceValues = null;
	private static ProjectTableRow[] fileRows;
	
	/**
	 * Holds one entry per row of fileRows: NOT_GENERATED, NOTEXISTS, GENERATED or
	 * FAILED_GENERATING.
	 */
	private static int[] currentState;
	private static int numLevels = 0;
	
	private static boolean saveCfg = false;
	
	private static final int NOT_GENERATED = 0;
	private static final int NOTEXISTS = 1;
	private static final int GENERATED = 2;
	private static final int FAILED_GENERATING = 3;
	
	/**
	 * Valid only once calcSides is true.
	 */
	private static float[] bbsides;
	private static boolean calcSides = false;
	
	public static void main(String[] args) {
		String name = ("Command line LODTool " + no.zenriro.hvrc.lodtool.LODTool.VERSION);
        String underscores = "";
        for (int i=0;i<name.length();i++)
        	underscores+="-";
        name += ("\n" + underscores);
		File infile = null, xmlfile = null;
		
		if (args.length == 0) {
			System.out.println("\n" + name);
			System.out.println("\nUsage:\n\tCLLODTool <file.{wrl|xml}> [-levels n] [-savecfg]\n\t  (you must specify the number of levels if there is\n\t  no config file present)");
			System.exit(0);
		}
		
		
		// -1 marks that no level count was given. A second -levels is not treated as an option, so
		// it falls to the file-name branch.
		numLevels = -1;
		saveCfg = false;
		
		System.out.println("\n" + name);
			
		// A -levels with no value after it, or with a non-integer value, throws here and exits
		// with status 1.
		try {
			for (int i=0;i<args.length;i++) {
				if (args[i].trim().equalsIgnoreCase("-levels") && numLevels == -1)
					numLevels = Integer.parseInt(args[++i]);
				else if (args[i].trim().equalsIgnoreCase("-savecfg"))
					saveCfg = true;
				else {
					// Only the first argument that is not an option becomes the input file.
					if (infile == null)
						infile = new File(args[i]);
				}
			}
		} catch (Exception e) {
			System.out.println("\nUsage:\n\tCLLODTool <file.{wrl|xml}> [-levels n] [-savecfg]\n\t  (you must specify the number of levels if there is\n\t  no config file present)");
			System.err.println("\n\n\nError! Invalid input!");
			System.exit(1);
		}
		
		if (infile == null) {
			System.out.println("\nUsage:\n\tCLLODTool <file.{wrl|xml}> [-levels n] [-savecfg]\n\t  (you must specify the number of levels if there is\n\t  no config file present)");
			System.err.println("\n\n\nPlease specify file name!");
			System.exit(1);
		}
		
		if (!infile.exists()) {
			System.err.println("\nThe file " + infile.getName() + " does not exist!");
			System.exit(1);
		}
		
		if (infile.getName().trim().toLowerCase().endsWith(".xml"))
			xmlfile = infile;
		else
			xmlfile = new File(infile.getParent(),LODToolUtil.replaceExtension(infile.getName(), "xml"));
		
		sets = ChiselSet.createChiselSets();
		
		defaultReduceValues = new ReducePanel(sets[4]).getCurrentValues();
		
		// An existing config takes priority over -levels and -savecfg. Any argument beyond the
		// file name is reported as ignored.
		if (xmlfile.exists()) {
			if (args.length != 1) {
				System.out.println("Ignoring parameters. Generating models from " + xmlfile.getName() + ".\n");
			}
			configGenerate(xmlfile); 
			
			System.out.println("\n\nGeneration finished.");
			System.exit(0);
		} else {
			// Without a config, -levels is required; zero and negative counts are rejected.
			if (numLevels < 1) {
				System.err.println("\nPlease specify the number of levels!");	
				System.exit(1);
			}
		}
		
		autoGenerate(infile);
		
		System.out.println("\n\nGeneration finished.");
		System.exit(0);
	}
	
	private static void autoGenerate(File file) {
		autoGenerate(file,true,true);
	}
	
	/**
	 * Row layout: index 0 is the source model, 1..numLevels are the generated levels, then the
	 * optional box row and empty row. For example, 3 levels with both flags give 6 rows.
	 */
	private static void autoGenerate(File file, boolean savebb, boolean saveempt) {
		int size = numLevels+1;
		if (savebb) size++;
		if (saveempt) size++;
		
		fileRows = new ProjectTableRow[size];
		
		// Row 0 must be set before getBoundingBoxSides, which loads fileRows[0].
		fileRows[0] = new ProjectTableRow(file,null,defaultReduceValues,0,true);
		
		float distance, volume = 0f;
		int level;
		int filenum = 0;
		File newFile;
		String newname, text, underscores;
		
		try {
			float[] bbdims = getBoundingBoxSides();
			volume = bbdims[0] * bbdims[1] * bbdims[2];
		} catch (Exception e) {
			System.err.println("Failed to calculate volume of model " + file.getName() + "!");
			System.exit(1);
		}
		
		// i and newlevel advance together, so level always equals i. Each level is reduced from
		// the previous level's file, not from the source model.
		for (int i=1,newlevel=1;i<=numLevels;i++,newlevel++)	 {			
			// the file number keeps counting across levels until an unused name is found
			do {
				filenum++;
				newname = LODToolUtil.generateNewFile(file,filenum);
				newFile = new File(file.getParent(),newname);
			} while (newFile.exists());
			
			level = newlevel;
			
			text = "Generating " + newFile.getName() + " for level " + level + "...";
			underscores = "";
	
			for (int j=0;j<text.length();j++)
				underscores += "-";
			
			text += ("\n" + underscores);
			System.out.println("\n" + text + "\n");
			
			// The engine runs on its own thread, but join keeps the levels sequential because the
			// next level reads this output.
			LODToolEngine engine = new LODToolEngine(fileRows[level-1].getFile(),newFile,LODToolUtil.getChisels(sets[4],defaultReduceValues));
			engine.start();
			try {
				engine.join();
			} catch (Exception e) {
				System.err.println("Failed to generate " + newFile.getName() + " from " + fileRows[level-1].getFile().getName() + "!");
				System.exit(1);
			}			
			Runtime.getRuntime().gc();
			
			// The last argument is the highest row index, so the box and empty rows are spaced on
			// the same scale as the levels.
			distance = LODToolVRMLUtil.getSuggestedDistance(volume,i,size-1);
			fileRows[i] = new ProjectTableRow(newFile,fileRows[i-1].getFile(),defaultReduceValues,distance,true);
			
			System.out.println("\n\n" + "Adding " + newFile.getName() + " at distance " + distance + "...\n");
		}
		
		int index = numLevels;
		
		if (savebb) {
			index++;
			distance = LODToolVRMLUtil.getSuggestedDistance(volume,index,size-1);			
			
			fileRows[index] = new ProjectTableRow(null,null,null,distance,true);
			fileRows[index].setIsBoundaryBox(true);
			
			System.out.println("\nAdding bounding box at distance " + distance + "...");
		}
		
		if (saveempt) {
			index++;
			distance = LODToolVRMLUtil.getSuggestedDistance(volume,index,size-1);			
			
			fileRows[index] = new ProjectTableRow(null,null,null,distance,true);
			fileRows[index].setIsEmpty(true);
			
			System.out.println("\nAdding empty node at distance " + distance + "...");
		}
		
		System.out.println("\nSaving inline VRML file...");
		
		try {
			saveInlineVrmlFile();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error while saving VRML file!");
			System.exit(1);
		}
		
		if (saveCfg) {
			// The config is named after the source model and placed in its folder.
			String xmlname = LODToolUtil.replaceExtension(fileRows[0].getFile().getName(),"xml");
			File xml = new File(fileRows[0].getFile().getParent(),xmlname);
			
			System.out.println("\nSaving configuration to " + xml.getName() + "...");
			
			try {
				saveConfigFile(xml);
			} catch (Exception e) {
				System.err.println("Error while saving configuration file!");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Reads the rows from the config, generates every derived model still missing, then rewrites
	 * the inline VRML file.
	 */
	private static void configGenerate(File file) {
		
		try {
			fileRows = readConfigFileInfo(file);
		} catch (Exception e) {
			System.err.println("Failed to read config file " + file.getName() + "!");
			System.exit(1);
		}
		
		// With only the source row there is nothing to derive. The process exits here, so no VRML
		// file is written.
		if (fileRows.length < 2) {
			System.out.println("Only one element specified in file. No need to generate.");
			System.exit(0);
		}
		
		if (!fileRows[0].getFile().exists()) {
			System.err.println("The original file " + fileRows[0].getFile().getName() + " does not exist!");
			System.exit(1);
		}
		
		// Box and empty rows need no file. Rows with no source are taken as they are on disk. All
		// other rows wait to be generated.
		currentState = new int[fileRows.length];
		for (int i=0;i<fileRows.length;i++) {
			if (fileRows[i].isBoundaryBox() || fileRows[i].isEmpty()) {
				currentState[i]=GENERATED;
				continue;
			}
			if (fileRows[i].getOrigFile() == null)
				currentState[i] = (fileRows[i].getFile().exists() ? GENERATED : NOTEXISTS);
			else
				currentState[i] = NOT_GENERATED;
		}
		
		for (int i=0;i<fileRows.length;i++)
			generateFileAtIndex(i);
		
		System.out.println("\nSaving inline VRML file...");
		
		try {
			saveInlineVrmlFile();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error while saving VRML file!");
			System.exit(1);
		}
		
		for (int i=0;i<currentState.length;i++) {
			if (currentState[i] != GENERATED) {
				System.out.println("There were errors during this generation.");
				return;
			}
		}
	}
	
	/**
	 * Only rows still NOT_GENERATED do any work, so each row is built at most once even when
	 * several rows share a source.
	 */
	private static void generateFileAtIndex(int index) {
		if (currentState[index] == GENERATED || currentState[index] == FAILED_GENERATING || currentState[index] == NOTEXISTS)
			return;
		
		File origFile = fileRows[index].getOrigFile();
		int indexOfFile = getIndexOfFile(origFile);
		
		// A source that is not listed in any row marks only this row as failed; the other rows
		// still run.
		if (indexOfFile == -1) {
			System.err.println("Couldn't find information about " + origFile.getName() + "!");
			currentState[index] = FAILED_GENERATING;
			return;
		}
		
		// the source model must be generated first
		generateFileAtIndex(indexOfFile);
		String text = "Generating " + fileRows[index].getFile().getName() + "...";
		String underscores = "";
		
		for (int i=0;i<text.length();i++)
			underscores += "-";
		
		System.out.println("\n" + text + "\n" + underscores + "\n");
		
		LODToolEngine engine = new LODToolEngine(fileRows[index].getOrigFile(),fileRows[index].getFile(),LODToolUtil.getChisels(sets[4],fileRows[index].getValues()));
		engine.start();
		try {
			engine.join();
		} catch (Exception e) {
			System.err.println("Error while generating " + fileRows[index].getFile().getName() + "!");
			currentState[index] = FAILED_GENERATING;
			return;
		}		
		
		Runtime.getRuntime().gc();
		// Success is judged by the output file existing afterwards, not by the engine.
		currentState[index] = (fileRows[index].getFile().exists() ? GENERATED : FAILED_GENERATING);
	}
	
	/**
	 * Returns the first row whose file matches, or -1.
	 */
	private static int getIndexOfFile(File file) {
		for (int i=0;i<fileRows.length;i++) {
			if (LODToolUtil.areSameFile(file, fileRows[i].getFile()))
				return i;
		}
		return -1;
	}
	
	/**
	 * Row 0 is the project's source model with default values. Elements from index 1 follow, then
	 * the optional box row and empty row last, the same layout autoGenerate builds.
	 */
	private static ProjectTableRow[] readConfigFileInfo(File file) throws Exception {
		Vector v = new Vector();
		LODToolDocument doc = new LODToolDocument(file.getAbsolutePath());
		LODToolProjectList list = doc.getProjectList();
		File origFile = new File(file.getParent(),list.getOrigFile());
		
		v.add(new ProjectTableRow(origFile,null,defaultReduceValues,0f,true));
		
		int size = list.size();
		for (int i=1;i<size;i++) {
			LODToolProjectElement elem = list.getProjectElementInList(i);
			
			String[] sfiles = elem.getFile();
			float distance = elem.getDistance();
			boolean use = elem.getInclude();
			
			// sfiles[0] is this row's own model and sfiles[1] the model it is reduced from, in the
			// order saveConfigFile writes them. An empty second name means the file is used as it
			// is.
			origFile = new File(file.getParent(),sfiles[0]);
			File optFile = sfiles[1].trim().equals("") ? null : new File(file.getParent(),sfiles[1]);
			Object[][] value = null;
			
			// A row with no source is never generated, so it keeps the default values.
			if (optFile == null)
				value = defaultReduceValues;
			else {
				LODToolAttributeList attrList = elem.getAttributeList();
				value = LODToolUtil.generateValues(sets[4],attrList);
			}
			
			v.add(new ProjectTableRow(origFile,optFile,value,distance,use));
		}
		
		LODToolBoundingBox lodbb = doc.getBoundingBox();
		if (lodbb != null) {
			ProjectTableRow ptr = new ProjectTableRow(null,null,null,lodbb.getDistance(),lodbb.getInclude());
			ptr.setIsBoundaryBox(true);
			v.add(ptr);
		}
		
		LODToolEmptyNode lodpn = doc.getEmptyNode();
		if (lodpn != null) {
			ProjectTableRow ptr = new ProjectTableRow(null,null,null,lodpn.getDistance(),lodpn.getInclude());
			ptr.setIsEmpty(true);
			v.add(ptr);
		}
		
		ProjectTableRow[] message = new ProjectTableRow[v.size()];
		for (int i=0;i<v.size();i++)
			message[i] = (ProjectTableRow)v.elementAt(i);

		return message;
	}
	
	/**
	 * Loads the original model once and caches its bounding box sides.
	 */
	private static float[] getBoundingBoxSides() throws Exception {
		float[] tempbbsides;
		
		if (!calcSides) {						
			BranchGroup bg = LODToolVRMLUtil.loadVRML(fileRows[0].getFile());
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(Group.ALLOW_CHILDREN_READ);
			
			LODToolVRMLUtil.setNodePropertiesParser(bg);
			BoundingBox bb = LODToolVRMLUtil.getBoundingBox(bg,new BoundingBox());
			calcSides = true;
			bbsides = LODToolVRMLUtil.getBoundingBoxSides(bb);
			tempbbsides = bbsides;
		}
		else {
			tempbbsides = bbsides;
		}
		
		return tempbbsides;
	}
	
	/**
	 * The output name is derived from the source model's name and placed in its folder. Unused
	 * rows are skipped, and the order follows fileRows.
	 */
	private static void saveInlineVrmlFile() throws Exception {
		File origfile = fileRows[0].getFile();
		String lodname = LODToolUtil.generateLODFilename(origfile.getName());
		File vrml = new File(origfile.getParent(),lodname);
		
		LODInlineList list = new LODInlineList();
		
		for (int i=0;i<fileRows.length;i++) {
			ProjectTableRow row = fileRows[i];
			if (!row.isUsed())
				continue;
			
			LODInline lodinline;
			
			if (row.isBoundaryBox()) {
				// The box always takes the source model's sides, whatever the row.
				float[] bbdims = getBoundingBoxSides();
				
				lodinline = new LODInlineBox(row.getDistance(), bbdims[0], bbdims[1], bbdims[2]);
			}
			else if (row.isEmpty()) {
				lodinline = new LODInline(row.getDistance());
			}
			else 
				lodinline = new LODInlineURL(row.getDistance(), row.getFile().getName());
			
			list.addElement(lodinline);
		}
		
		System.out.println("Writing to " + vrml.getName());
		list.write(vrml);
	}
	
	/**
	 * Row 0 is stored only as the document's source name; the other rows are saved in order.
	 */
	private static void saveConfigFile(File file) throws Exception {
		
		int size = fileRows.length;
		ChiselSet set = sets[4];
		
		LODToolDocument doc = new LODToolDocument("filename.xml",fileRows[0].getFile().getName());
		
		for (int i=1;i<size;i++) {
			ProjectTableRow row = fileRows[i];
			
			if (!row.isBoundaryBox() && !row.isEmpty()) {
				File origFile = row.getOrigFile();
				float distance = row.getDistance();
				boolean use = row.isUsed();
				LODToolAttributeList attr;
				
				// A row with no source saves an empty attribute list and an empty source name.
				// readConfigFileInfo reads these back as a row that needs no generation.
				if (origFile == null)
					attr = new LODToolAttributeList();
				else
					attr = LODToolUtil.generateAttributeList(set,row.getValues());
				
				String[] files = new String[2];
				files[0] = row.getFile().getName();
				files[1] = origFile == null ? "" : origFile.getName();
				
				LODToolProjectElement elem = new LODToolProjectElement(distance,use,files);
				doc.addAttributeList(attr,elem);
			} else if (row.isBoundaryBox()) {
				float[] bbdims = getBoundingBoxSides();
				
				doc.addBoundaryBox(new LODToolBoundingBox(bbdims[0], bbdims[1], bbdims[2], row.getDistance(), row.isUsed()));
			}
			else if (row.isEmpty()) {
				doc.addEmptyNode(new LODToolEmptyNode(row.getDistance(),row.isUsed()));
			}
		}
		
		LODToolXmlWriter writer = new LODToolXmlWriter();
		writer.writeXml(doc.getDocument(),file.getAbsolutePath());
	}
}
