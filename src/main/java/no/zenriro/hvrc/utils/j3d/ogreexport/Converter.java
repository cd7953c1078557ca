/*
 * Provides a Swing window that loads a model through PluggableLoader, optionally simplifies it,
 * saves it in a format chosen by the output file extension, and reloads the saved file so input
 * and output can be compared side by side. Two Viewer panes share one camera: mouse events from
 * either canvas drive a single ExamineBehavior that writes dummyTG, and that transform is then
 * copied into both views. convert runs the pipeline on a second load of the input so the upper
 * pane keeps the unmodified model, while the static save is also called by BatchConverter.
 * initPluggableLoaders has to run before a Converter is built, since the input chooser reads the
 * supported extensions once, in the constructor.
 */
package no.zenriro.hvrc.utils.j3d.ogreexport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Monochrome;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ScenePostProcessor;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.collada.ColladaExporter;
import no.zenriro.hvrc.utils.j3d.collada.GeometrySplitter;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;
import no.zenriro.hvrc.utils.j3d.ifcjson.IfcJsonExporter;
import no.zenriro.hvrc.utils.j3d.obj.ObjExporter;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;

/**
 * Converts models from one format to another.
 */
public class Converter
{

	/** Main frame in converter GUI */
	private final JFrame frame;

	/** File to be converted */
	private final JTextField inTxt;

	/** Converted file */
	private final JTextField outTxt;

	/** User can pick in-file */
	private final JButton inBtn;

	/** User can pick out-file */
	private final JButton outBtn;

	/** Combine all geometry to minimize the number of nodes */
	private final JCheckBox combineChk;

	/** Preserve namign when combining nodes */
	private final JCheckBox preserverNamesChk;

	/** Remove redundant nodes */
	private final JCheckBox removeRedundantChk;

	/** Split all geometry into meshes with 64k vertices max */
	private final JCheckBox splitChk;

	/** Turn all geometry to monochrome */
	private final JCheckBox monochromeChk;

	/** Take two image textures and reference the same file if the images are equal */
	private final JCheckBox reuseTexturesChk;

	/** Indent format in output file */
	private final JCheckBox indentChk;

	/** Convert model */
	private final JButton convertBtn;

	/** Show help window */
	private final JButton helpBtn;

	/*
	 * -----------------------------------------------------------------------
	 * Examine panes
	 * -----------------------------------------------------------------------
	 */

	/** Show input file */
	private final Viewer viewer1;

	/** Show output file */
	private final Viewer viewer2;

	/** Behavior allowing the user to move the viewer around the object */
	private final ExamineBehavior examine;

	/**
	 * Node holding the view matrix. Took out value from the ExamineBehavior and put
	 * it here to share the same value between the two viewers
	 */
	private final TransformGroup dummyTG;

	/**
	 * When true, closing the window ends the JVM; an embedding application sets it to false
	 * through setStandalone so closing only saves the preferences.
	 */
	private boolean standalone = true;

	public static void main(String args[])
	{
		initPluggableLoaders();
		new Converter();
	}

	/**
	 * Each loader is registered by class name against one file extension; the extra post-processor
	 * strips redundant lights from every scene loaded afterwards, including the reload of the
	 * saved output in convert.
	 */
	public static void initPluggableLoaders()
	{
		PluggableLoader.addLoader("org.jogamp.java3d.loaders.objectfile.ObjectFile",
				null, "obj");
		PluggableLoader.addLoader("org.jogamp.java3d.loaders.lw3d.Lw3dLoader", null, "lwo");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader", null,
				"scene");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ply.PlyLoader", null, "ply");

		// The list is fetched, extended and set back, so processors already registered stay in
		// place and run ahead of this one.
		List<ScenePostProcessor> list = PluggableLoader.getScenePostProcessors();
		list.add(new ScenePostProcessor()
		{
			public Scene process(Scene scene)
			{
				RedundancyRemover.removeRedundantLights(scene.getSceneGroup());
				return scene;
			}
		});
		PluggableLoader.setScenePostProcessors(list);
	}

	public Converter()
	{
		frame = new JFrame("Model Converter");

		// Defaults only; they are replaced below by the last paths saved in the preferences.
		inTxt = new JTextField("in.dae");
		outTxt = new JTextField("out.scene");

		viewer1 = new Viewer();
		viewer2 = new Viewer();

		dummyTG = SGUtils.createTransformGroup();
		// The behavior is bound to the first canvas, but the listener below feeds it events from
		// both canvases, so dragging in either pane moves the shared camera.
		examine = new ExamineBehavior(viewer1.canvas, dummyTG);

		MouseAdapter listener = new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				update(event);
			}

			public void mouseClicked(MouseEvent event)
			{
				Converter.this.click(event);
			}

			public void mouseDragged(MouseEvent event)
			{
				update(event);
			}

			public void mouseReleased(MouseEvent event)
			{
				update(event);
			}

			public void mouseWheelMoved(MouseWheelEvent event)
			{
				update(event);
			}

			// ExamineBehavior writes its result into dummyTG; copying that transform into each
			// view platform keeps both panes looking from the same place.
			private void update(MouseEvent event)
			{
				examine.processMouseEvent(event);
				viewer1.getViewTG().setTransform(SGUtils.getTransform(dummyTG));
				viewer2.getViewTG().setTransform(SGUtils.getTransform(dummyTG));
			}
		};
		viewer1.canvas.addMouseListener(listener);
		viewer1.canvas.addMouseMotionListener(listener);
		viewer1.canvas.addMouseWheelListener(listener);
		viewer2.canvas.addMouseListener(listener);
		viewer2.canvas.addMouseMotionListener(listener);
		viewer2.canvas.addMouseWheelListener(listener);

		Preferences prefs = Preferences.userNodeForPackage(Converter.class);
		String in = prefs.get("in", null);
		String out = prefs.get("out", null);
		// Saved paths are restored only as a pair, so a store holding just one of them leaves both
		// defaults.
		if (in != null && out != null)
		{
			inTxt.setText(in);
			outTxt.setText(out);
		}

		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Paths are stored on close whether or not the JVM then exits, so the next session
				// reopens with the same files.
				Preferences prefs = Preferences.userNodeForPackage(Converter.class);
				prefs.put("in", inTxt.getText());
				prefs.put("out", outTxt.getText());
				if (standalone)
				{
					System.exit(0);
				}
			}
		});

		// The input chooser filters on the extensions registered at this moment; loaders added
		// later will not appear in it.
		inBtn = createChooseButton("...", inTxt,
				PluggableLoader.getSupportedExtensions()
						.toArray(new String[]{}));
		// Output choices cover only the scene, dae and wrl formats, though save also writes obj
		// and json when such a name is typed.
		outBtn = createChooseButton("...", outTxt, "dae", "wrl", "scene");
		combineChk = new JCheckBox("Combine Geometry", false);
		preserverNamesChk = new JCheckBox("Preserver Names", false);
		removeRedundantChk = new JCheckBox("Remove redundant", true);
		splitChk = new JCheckBox("Split", true);
		monochromeChk = new JCheckBox("Monochrome", false);
		reuseTexturesChk = new JCheckBox("Reuse Textures", false);
		indentChk = new JCheckBox("Indent", true);

		convertBtn = new JButton(new AbstractAction("Convert")
		{
			public void actionPerformed(ActionEvent event)
			{
				convert();
			}
		});
		helpBtn = new JButton(new AbstractAction("Help")
		{
			public void actionPerformed(ActionEvent event)
			{
				StringBuilder sb = new StringBuilder("<html>");
				sb.append("<i>in</i> is the file you want to convert<br>");
				sb.append(
						"<i>out</i> is where to save the converted file. Textures are put in the same folder as this file<br>");
				sb.append(
						"<i>Combine Geometry</i> combines geometry of the same type and with the same appearence<br>");
				sb.append("<i>Preserver Names</i> preserves named objects when combining<br>");
				sb.append(
						"<i>Split</i> splits geometries so they have maximum 64k vertices<br>");
				sb.append(
						"<i>Monochrome</i> makes the converted geometry black and white<br>");
				sb.append(
						"<i>Reuse Textures</i> will make identical textures point to the same texture<br>");
				sb.append("<i>Help</i> displays this message<br>");
				sb.append(
						"<i>Convert</i> performs the convertion. You must press this button after selecting files!<br>");
				sb.append(
						"The upper 3D pane shows a preview of the input file<br>");
				sb.append(
						"The lower 3D pane shows a preview out the output file.<br>");
				sb.append(
						"If the preview panes do not look the same then there was a problem converting the model.");

				JOptionPane.showMessageDialog(frame, new JLabel(sb.toString()));
			}
		});

		// The "wrap" after indentChk ends the first row, so the options show as four boxes over
		// three.
		JPanel bottomPane = new JPanel(new MigLayout("insets 0 0 0 0"));
		bottomPane.add(combineChk);
		bottomPane.add(preserverNamesChk);
		bottomPane.add(removeRedundantChk);
		bottomPane.add(indentChk, "wrap");
		bottomPane.add(splitChk);
		bottomPane.add(monochromeChk);
		bottomPane.add(reuseTexturesChk);

		frame.setBounds(0, 0, 640, 800);
		frame.setLayout(new MigLayout());
		frame.add(new JLabel("in"));
		frame.add(inTxt, "pushx, growx");
		frame.add(inBtn, "wrap");
		frame.add(new JLabel("out"));
		frame.add(outTxt, "pushx, growx");
		frame.add(outBtn, "wrap");
		frame.add(bottomPane, "skip 1, wrap");
		frame.add(helpBtn, "skip 1, split 2");
		frame.add(convertBtn, "wrap");

		JPanel examinePane = new JPanel(new GridLayout(2, 1, 0, 5));
		examinePane.add(viewer1.getCanvas3D());
		examinePane.add(viewer2.getCanvas3D());
		// The canvases get the full width of the three layout columns and take all remaining
		// vertical space.
		frame.add(examinePane, "span 3, grow, pushy, wrap");

		frame.setVisible(true);
	}

	public void setStandalone(boolean standalone)
	{
		this.standalone = standalone;
	}

	public String getOutputFile()
	{
		return outTxt.getText();
	}

	public void setVisible(boolean b)
	{
		frame.setVisible(b);
	}

	/**
	 * Reads both path fields at call time, so editing a field takes effect on the next Convert
	 * without reopening any chooser.
	 */
	private void convert()
	{
		try
		{
			// This copy is only previewed: apart from light removal it stays as loaded, which lets
			// the upper pane show the original model.
			Scene scene1 = PluggableLoader.load(new File(inTxt.getText()).toURI().toURL());
			System.out.println("original node count: "
					+ SGUtils.getNodesByType(scene1.getSceneGroup(), Node.class).length);
			RedundancyRemover.removeRedundantLights(scene1.getSceneGroup());
			viewer1.update(scene1);

			// A fresh second load gives the pipeline its own graph, so mutating it cannot change
			// what the upper pane shows.
			Scene scene2 = PluggableLoader.load(new File(inTxt.getText()).toURI().toURL());
			System.out.println(("\nlight 1"));
			printLights(scene2);
			Hashtable<String, Object> namedObjects = scene2.getNamedObjects();
			BranchGroup root = scene2.getSceneGroup();
			String summary = "";
			if (combineChk.isSelected())
			{
				if (preserverNamesChk.isSelected())
				{
					int before = SGUtils.getNodesByType(root, Shape3D.class).length;
					// The combined graph is a new root; reassigning it makes the redundancy pass,
					// split, monochrome and save work on the result rather than the old graph.
					root = Combiner.flattenPreserverNames(root, namedObjects);
					int after = SGUtils.getNodesByType(root, Shape3D.class).length;
					summary += "FlattenPreservedNames reduced shape count from " + before
							+ " to " + after + "\n";
				}
				else
				{
					// The return value is not used here; root keeps pointing at the same group,
					// which flatten changes in place.
					Combiner.flatten(root);
				}
			}
			if (removeRedundantChk.isSelected())
			{
				int before = SGUtils.getNodesByType(root, Node.class).length;

				// Named objects are handed over as a set so the remover can keep those nodes while
				// pruning the rest.
				RedundancyRemover.removeRedundantNodes(root,
						new HashSet<>(namedObjects.values()));
				int after = SGUtils.getNodesByType(root, Node.class).length;
				summary += "RemoveRedundantNodes reduced node count from " + before
						+ " to " + after + "\n";
			}
			if (splitChk.isSelected())
			{
				// Both limits are 0xFFFF (65535), the 64k vertex cap described in the help text.
				GeometrySplitter.split(root, 0xFFFF, 0xFFFF);
			}
			if (monochromeChk.isSelected())
			{
				Monochrome mc = new Monochrome();
				mc.setNode(root);
				mc.setMonochrome(true);
			}

			System.out.println("save " + getMemUsed());
			System.out.println(
					"final node count: " + SGUtils.getNodesByType(root, Node.class).length);
			try
			{
				// A failed save is reported to the user and the output file is not reloaded.
				save(namedObjects, root, new File(outTxt.getText()),
						reuseTexturesChk.isSelected(), indentChk.isSelected());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Conversion failed:\n" + e.getMessage());
				return;
			}

			System.out.println("update scene 1. " + getMemUsed());
			System.out.println(("\nlights2"));
			printLights(scene2);
			System.out.println("load");
			// The lower pane shows the file as read back from disk, not the in-memory graph, so
			// any loss in the writer or reader shows up as a visible difference.
			Scene scene3 = PluggableLoader.load(new File(outTxt.getText()).toURI().toURL());
			System.out.println(("\nlights3"));
			printLights(scene3);
			viewer2.update(scene3);

			// Either load failing, the input's second load or the reload of the output, reports
			// both scene descriptions in one dialog.
			if (scene2 instanceof PluggableLoader.Error
					|| scene3 instanceof PluggableLoader.Error)
			{
				String errorMessage = scene2.getDescription() + "\n"
						+ scene3.getDescription();
				JOptionPane.showMessageDialog(frame,
						"Failed to convert model.\n\n" + errorMessage);
			}

			System.out.println(summary);

		}
		catch (MalformedURLException e)
		{
			JOptionPane.showMessageDialog(frame, "Conversion failed:\n" + e.getMessage());
		}

	}

	/**
	 * Prints every light under the scene root, adding the direction for directional lights, so the
	 * light set can be followed before saving, after saving and after reloading.
	 */
	private void printLights(Scene scene)
	{
		Light[] lights = SGUtils.getNodesByType(scene.getSceneGroup(), Light.class);
		for (Light light : lights)
		{
			String description = "";
			if (light instanceof DirectionalLight)
			{
				DirectionalLight dl = (DirectionalLight) light;
				Vec3 direction = new Vec3();
				dl.getDirection(direction);
				description += " " + direction;
			}
			Color3f color = new Color3f();
			light.getColor(color);
			System.out.println("light: " + light + " " + color + description);
		}
	}

	private long getMemUsed()
	{
		// Heap in use right now: allocated total minus the free part, so it changes with garbage
		// collection and is only a rough figure.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * Click event to inspect properties of the clicked node
	 */
	private void click(MouseEvent event)
	{
		// Any source other than the first canvas is treated as the second viewer.
		Viewer viewer = event.getSource() == viewer1.canvas ? viewer1 : viewer2;
		click(event, viewer);
	}

	/**
	 * Click event to inspect properties of the clicked node
	 */
	private void click(MouseEvent event, Viewer viewer)
	{
		// Nothing has been loaded into this pane yet, so there is nothing to pick or name.
		if (viewer.scene == null)
		{
			return;
		}
		// Picking runs against the viewer's own root, which holds only the current model and not
		// the background branch.
		PickCanvas canvas = new PickCanvas(viewer.canvas, viewer.root);
		canvas.setMode(PickInfo.PICK_GEOMETRY);
		canvas.setFlags(PickInfo.NODE);
		canvas.setShapeLocation(event);
		PickInfo pickInfo = canvas.pickClosest();

		Map<Node, String> names = TextureWriterUser
				.getObjectNames(viewer.scene.getNamedObjects());
		System.out.println(names);

		// Counts how many nodes in the graph have a name in the map, a quick sign of whether names
		// survived the conversion.
		int namesFound = 0;
		for (Node node : SGUtils.getNodesByType(viewer.scene.getSceneGroup(), Node.class))
		{
			if (names.get(node) != null)
			{
				namesFound++;
			}
		}
		System.out.println("namesFound: " + namesFound);
		System.out.println(names.values());

		if (pickInfo != null)
		{
			Node node = pickInfo.getNode();
			System.out.println("Click " + node);
			// Walks from the picked node up to the top of the graph, printing each ancestor's
			// name, or null where it has none.
			while (node != null)
			{
				System.out.println("  " + names.get(node));
				node = node.getParent();
			}
		}
	}

	/**
	 * Button used to choose input and output file
	 */
	private JButton createChooseButton(String title, final JTextField field,
			final String... supportedExtensions)
	{
		return new JButton(new AbstractAction(title)
		{
			public void actionPerformed(ActionEvent e)
			{
				FileFilter filt = new FileFilter()
				{
					public boolean accept(File f)
					{
						// Directories are always accepted so the user can browse into folders;
						// files pass only on a case-insensitive extension match.
						if (f == null)
						{
							return false;
						}
						if (f.isDirectory())
						{
							return true;
						}
						String ext = FileUtils.getExtension(f);
						for (String supportedExtension : supportedExtensions)
						{
							if (ext.equalsIgnoreCase(supportedExtension))
							{
								return true;
							}
						}
						return false;
					}

					public String getDescription()
					{
						// Builds a label such as "Models (dae, wrl, scene)" from the varargs in
						// the order given.
						StringBuilder sb = new StringBuilder("Models (");
						boolean first = true;
						for (String supportedExtension : supportedExtensions)
						{
							if (!first)
							{
								sb.append(", ");
							}
							first = false;
							sb.append(supportedExtension);
						}
						sb.append(")");
						return sb.toString();
					}
				};
				File selectedFile = new File(field.getText());
				// The current field text seeds the dialog; a bare name like "in.dae" has no
				// parent, so dir is null there.
				File dir = selectedFile.getParentFile();
				File file;
				// The field is compared by identity: the input field opens a source (open)
				// chooser, any other field a target (save) chooser.
				if (field == inTxt)
				{
					file = FileFactory.getSourceFile(frame, "", dir, selectedFile, filt);
				}
				else
				{
					file = FileFactory.getTargetFile(frame, "", dir, selectedFile, filt);
				}
				// A cancelled dialog gives null and leaves the field as it was.
				if (file != null)
				{
					field.setText(file.toString());
				}
			}
		});
	}

	/**
	 * Keeps indented output on by default for callers that pass only the texture flag.
	 */
	public static void save(Hashtable<String, Object> namedObjects, BranchGroup sceneGroup,
			File outFile, boolean reuseTextures) throws Exception
	{
		save(namedObjects, sceneGroup, outFile, reuseTextures, true);
	}

	/**
	 * Save scene graph to a file whose format is chosen by the file extension.
	 */
	public static void save(Map<String, Object> namedObjects, BranchGroup sceneGroup,
			File outFile, boolean reuseTextures, boolean indent) throws Exception
	{
		// The absolute path is taken first so a bare name like "out.scene" still has a parent
		// folder, the working directory, to hold textures.
		File textureDir = outFile.getAbsoluteFile().getParentFile();
		TextureWriterUser textureWriterUser = new TextureWriterUser(textureDir,
				namedObjects, reuseTextures);
		// The extension is compared without case, so "OUT.DAE" takes the COLLADA branch.
		if ("scene".equalsIgnoreCase(FileUtils.getExtension(outFile)))
		{
			boolean exportLightsAsModels = true;
			textureDir.mkdirs();
			OgreExporter exporter = new OgreExporter(sceneGroup, textureWriterUser,
					exportLightsAsModels);
			OgreExporter.write(exporter, textureDir, outFile.getName());
		}
		else if ("dae".equalsIgnoreCase(FileUtils.getExtension(outFile)))
		{
			boolean exportLightsAsModels = true;
			textureDir.mkdirs();

			ColladaExporter.Builder builder = new ColladaExporter.Builder().setUser(textureWriterUser)
					.setGenerateNormals(exportLightsAsModels);

			ColladaExporter exporter = builder.build(sceneGroup);
			ColladaExporter.write(exporter, textureDir, outFile.getName(), indent);

		}
		else if ("obj".equalsIgnoreCase(FileUtils.getExtension(outFile)))
		{
			// The obj and json branches create no folders, so the target directory has to exist
			// already for them.
			ObjExporter.export(sceneGroup, outFile, textureWriterUser);
		}

		else if ("json".equalsIgnoreCase(FileUtils.getExtension(outFile)))
		{
			IfcJsonExporter.export(sceneGroup, outFile, textureWriterUser);
		}

		else
		{
			textureDir.mkdirs();
			boolean copyColor = false;
			boolean combineGeometry = false;
			boolean writeTextures = true;
			VrmlTools tools = new VrmlTools(textureWriterUser, copyColor, combineGeometry,
					writeTextures);
			tools.indent = indent;
			// try-with-resources closes the writer even when the VRML export throws, and the
			// exception still reaches the caller.
			try (
					PrintWriter printWriter = new PrintWriter(
							outFile, StandardCharsets.UTF_8.name()))
			{
				tools.toVRML97(sceneGroup, null, null, printWriter);
			}
		}
	}

	/**
	 * Used to present scene in a Java3D view
	 */
	class Viewer
	{
		/**
		 * Chosen once at construction and used for this viewer's canvas.
		 */
		GraphicsConfiguration config;

		Canvas3D canvas;

		SimpleUniverse universe;

		/**
		 * Live group that holds only the current model; update replaces its single child.
		 */
		BranchGroup root;

		/**
		 * Set by update; stays null until the first conversion, which makes clicks on the pane do
		 * nothing.
		 */
		Scene scene;

		Viewer()
		{
			config = SimpleUniverse.getPreferredConfiguration();
			canvas = new Canvas3D(config);
			universe = new SimpleUniverse(canvas);

			root = SGUtils.createBranchGroup();
			// Start values used until update fits the clip range to a loaded model.
			canvas.getView().setFrontClipDistance(0.01f);
			canvas.getView().setBackClipDistance(10000);
			universe.addBranchGraph(root);
			universe.addBranchGraph(SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.5f, 0.5f, 0.6f)));
		}

		void update(Scene scene)
		{
			this.scene = scene;
			BranchGroup model = scene.getSceneGroup();
			Light[] lights = SGUtils.getNodesByType(model, Light.class);
			// A model with no lights of its own gets indoor lights so it does not render black.
			if (lights.length == 0)
			{
				model.addChild(SGUtils.createIndoorLights());
			}

			BBox bbox = new BBox(model.getBounds());
			// Camera distance is the bounding box diagonal plus 0.1; a diagonal of 9.9 gives 10,
			// then a back clip of 20 and a front clip of 0.002.
			examine.distance = bbox.getSize().length() + 0.1f;
			getViewTG()
					.setTransform(new Mat4().translate(bbox.getCenter())
							.rotateEuler(-.7f, -.2f, 0)
							.translate(0.0, 0.0, examine.distance));
			// Copies the new view into dummyTG so the next drag in either pane starts from this
			// fitted position instead of jumping back to the old one.
			dummyTG.setTransform(SGUtils.getTransform(getViewTG()));
			canvas.getView().setBackClipDistance(2 * examine.distance);
			canvas.getView().setFrontClipDistance(canvas.getView().getBackClipDistance() / 10000);
			// Java3D lets a live group drop only children that allow detaching, so the capability
			// set just below is what lets the next update remove this model.
			root.removeAllChildren();
			model.setCapability(BranchGroup.ALLOW_DETACH);
			root.addChild(model);

		}

		TransformGroup getViewTG()
		{
			// Transform group 0 of the viewing platform carries the camera placement that update
			// and the mouse listener write into.
			return universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
		}

		JPanel getCanvas3D()
		{
			JPanel pane = new JPanel(new BorderLayout());
			// A 1 by 1 minimum lets the grid shrink the heavyweight canvas instead of holding the
			// window at the canvas size.
			pane.setMinimumSize(new Dimension(1, 1));
			pane.add(canvas, BorderLayout.CENTER);
			return pane;
		}
	}

}
