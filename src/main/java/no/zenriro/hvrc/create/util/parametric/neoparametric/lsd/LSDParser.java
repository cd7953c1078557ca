/*
 * Reads large screen display shape data into LSDWindow objects and attaches them to objects of a
 * NeoWorld. In a configuration file, each line names a world object, an image file and a shapes
 * data file. loadLSDConfiguration feeds each non-comment line to parseConfigurationLine, which
 * finds the object's LSDComponent and hands the result of parse to a ProcSeeLSD display. load lets
 * a user pick an image and a shapes file directly and returns the parsed window.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.procsee.ProcSeeLSD;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.util.MathUtils;

public class LSDParser {

	public static void loadLSDConfiguration(JFrame frame, NeoWorld world) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select Large Screen Display Configuration");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new FileNameExtensionFilter("LSD Configuration", "lsdconf");
		fileChooser.setFileFilter(filter);

		int returnValue = fileChooser.showOpenDialog(frame);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File lsdFile = fileChooser.getSelectedFile();
			if (lsdFile != null) {
				loadLSDConfiguration(lsdFile, world);
			} else {
				JOptionPane.showMessageDialog(frame,
					"Cannot load LSD Configuration null.",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Objects are fetched once and shared by every line. Lines starting with "#" are skipped, and
	 * all others are applied in file order. An IOException stops reading quietly unless
	 * CREATEVersion.DEBUG is set, and lines already applied stay applied.
	 */
	public static void loadLSDConfiguration(File lsdConfigurationFile, NeoWorld world) {

		List<? extends NeoObject> objects = world.getAllObjects();
		try (Stream<String> stream = Files.lines(lsdConfigurationFile.toPath())) {
			stream.filter(s -> !s.startsWith("#")).forEachOrdered(s -> parseConfigurationLine(s, objects));
		} catch (IOException ex) {
			if (CREATEVersion.DEBUG) {
				System.err.format("IOException: %s%n", ex);
			}
		}
	}

	/**
	 * Expects "objectName;imagePath;dataPath", e.g. "Pump1;img/p1.png;img/p1.shapes". Fields past
	 * the third are ignored, and lines with fewer fields do nothing. Fields are not trimmed one by
	 * one, so spaces around ';' stay in the name or path.
	 */
	public static void parseConfigurationLine(String line, List<? extends NeoObject> objects) {
		String[] words = line.trim().split(";"); //the field delimiter used is ';'
		if (words.length >= 3) {
			String objectName = words[0];
			String imagePath = words[1];
			String dataPath = words[2];
			//check that object exists
			Optional<? extends NeoObject> optional = objects.stream().filter((o) -> o.getSimulationObject().getName().equalsIgnoreCase(objectName)).findFirst();
			//check that files exists
			File imageFile = new File(imagePath);
			File dataFile = new File(dataPath);

			//if object exists, apply LSD display & data
			if (optional.isPresent() && imageFile.exists() && dataFile.exists()) {
				// Reached only when some object's simulation name equals the first field ignoring
				// case (the first such object wins) and both files exist. An object without an
				// LSDComponent is skipped.
				LSDComponent lsd = optional.get().getComponent(LSDComponent.class);
				if (lsd != null)
				{
					// Empty shapes are dropped here. The window is parsed before the display type
					// is checked, and only a ProcSeeLSD display receives it.
					LSDWindow window = parse(imageFile, dataFile, true);
					LSDDisplay lsdDisplay = lsd.lsdDisplay.get();
					if (lsdDisplay instanceof ProcSeeLSD) {
						((ProcSeeLSD) lsdDisplay).setProcSeeWindow(window);
					}
				}
			}
		}
	}

	public static LSDWindow parse(File imageFile, File dataFile) {
		return parse(imageFile, dataFile, false);
	}

	/**
	 * Reads the data file as US-ASCII. A one-token line names a picture, a line of six or more
	 * tokens is a shape "name minTextHeight left top right bottom tags...", and other lines are
	 * ignored. Only IOException is caught, so a non-numeric field throws NumberFormatException to
	 * the caller. After an IOException, the pictures built so far are still returned.
	 */
	public static LSDWindow parse(File imageFile, File dataFile, boolean removeEmptyShapes) {
		String imagePath = imageFile.toURI().toASCIIString().replace("\\", "/");

		List<LSDPicture> pictures = new ArrayList<>();
		LSDPicture lastPicture = null;
		Charset charset = Charset.forName("US-ASCII");
		try (BufferedReader reader = Files.newBufferedReader(dataFile.toPath(), charset)) {
			String line = null;

			//local stacks for pictures and shapes
			Stack<String> pictureNames = new Stack<>();
			Stack<LSDShape> shapes = new Stack<>();

			while ((line = reader.readLine()) != null) {
				// Splitting on each single whitespace character makes repeated or leading spaces
				// yield empty tokens, which count toward the lengths tested below.
				String[] words = line.split("\\s");
				if (words.length == 1 && !line.trim().isEmpty()) { //picture
					pictureNames.push(words[0]);
				} else if (words.length >= 6) {
					//read the tags field values
					StringBuilder tagsBuilder = new StringBuilder();
					for (int i = 6; i < words.length; i++) {
						tagsBuilder.append(words[i]).append(" ");  //the field delimiter used is space - so append all tags
					}
					
					//guard against negative min text height values & garbage bounding box values
					LSDShape shape = new LSDShape(words[0],
							Math.max(Float.parseFloat(words[1]), 0f),
							MathUtils.clamp(Float.parseFloat(words[2]), 0f, 1f),
							MathUtils.clamp(Float.parseFloat(words[3]), 0f, 1f),
							MathUtils.clamp(Float.parseFloat(words[4]), 0f, 1f),
							MathUtils.clamp(Float.parseFloat(words[5]), 0f, 1f),
							tagsBuilder.toString().trim());
					// An all-zero box, e.g. "S 0 0 0 0 0", is logged and dropped only when
					// removeEmptyShapes is set.
					if (removeEmptyShapes && shape.bbox.isEmpty()) {
						System.out.println("IGNORING EMPTY SHAPE: " + shape);
					} else {
						shapes.push(shape);
					}
				}

				// A blank line with no pending picture name leaves the shapes stacked for the next
				// picture. Popping reverses file order, so shapes A, B, C become C, B, A.
				if (line.trim().isEmpty() && !pictureNames.empty()) { //pictures are delimited by empty line
					//create new LSDPicture
					List<LSDShape> pictureShapes = new ArrayList<>();
					while (!shapes.empty()) {
						pictureShapes.add(shapes.pop());
					}
					lastPicture = new LSDPicture("", pictureNames.pop());
					lastPicture.setShapes(pictureShapes);
					pictures.add(lastPicture);
				}
			}
			// Pending names are closed newest first, and the first one popped takes all remaining
			// shapes. E.g. names P1, P2 and shapes S1, S2 with no blank line give P2 = [S2, S1]
			// and P1 = [].
			while (!pictureNames.isEmpty()) //pictures not closed by an empty line
			{
				//create new LSDPicture
				List<LSDShape> pictureShapes = new ArrayList<>();
				while (!shapes.empty()) {
					pictureShapes.add(shapes.pop());
				}
				lastPicture = new LSDPicture("", pictureNames.pop());
				lastPicture.setShapes(pictureShapes);
				pictures.add(lastPicture);
			}
		} catch (IOException ex) {
			System.err.format("IOException: %s%n", ex);
		}

		return new LSDWindow(pictures, imagePath);
	}

	/**
	 * Returns null when the dialog is cancelled or the pick is not one .png plus one .shapes file.
	 * The error dialog shows only when the count isn't two, so two files with the same extension
	 * return null silently. Empty shapes are kept.
	 */
	public static LSDWindow load(JFrame frame) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select Large Screen Display Data");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);
		FileFilter filter = new FileNameExtensionFilter("LSD Data files", "png", "shapes");

		fileChooser.setFileFilter(filter);

		int returnValue = fileChooser.showOpenDialog(frame);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File[] files = fileChooser.getSelectedFiles();
			if (files.length == 2) {
				File imageFile = null;
				File shapesFile = null;
				for (File file : files) {
					System.out.println("file = " + file);
					System.out.println("extension is: " + FileUtils.getExtension(file));
					if (FileUtils.getExtension(file).equalsIgnoreCase("png")) {
						imageFile = file;
					}
					if (FileUtils.getExtension(file).equalsIgnoreCase("shapes")) {
						shapesFile = file;
					}
					if (imageFile != null && shapesFile != null) {
						LSDWindow window = parse(imageFile, shapesFile);
						System.out.println("window.imagePath = " + window.imagePath);
						System.out.println("window num pictures = " + window.getPictures().size());
						System.out.println("window total num shapes = " + window.getShapes().size());
						return window;
					}
				}
			} else {
				JOptionPane.showMessageDialog(frame,
					"Must select exactly one image file (.png) and one data file (.shape).",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		return null;
	}
}
