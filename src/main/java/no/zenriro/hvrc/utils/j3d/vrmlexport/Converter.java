/*
 * Presents a Swing window that converts a model file, read through PluggableLoader, into a VRML97
 * file written by VrmlTools. Each Convert press loads the input, may flatten its scene graph,
 * saves it, then reloads the saved file so the two Viewer panes can be compared. Both panes share
 * one ExamineBehavior that drives dummyTG, whose transform is copied to each pane's view platform,
 * so mouse navigation in either pane moves both cameras together. The in and out paths are stored
 * in user Preferences when the window closes and restored at startup.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Hashtable;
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
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

public class Converter
{
	private final JFrame frame           = new JFrame("Model Converter");
	private final JTextField inTxt       = new JTextField("in.dae");
	private final JTextField outTxt      = new JTextField("out.wrl");
	/**
	 * The filter's extension list is read from PluggableLoader when the Converter is constructed,
	 * so loaders must be registered before that point.
	 */
	private final JButton inBtn          = createChooseButton("...", inTxt,  PluggableLoader.getSupportedExtensions().toArray(new String[0]));
	private final JButton outBtn         = createChooseButton("...", outTxt, "wrl");
	private final JCheckBox optimiseChk  = new JCheckBox("Optimise", false);
	/**
	 * Convert is the only action that loads, saves and previews; choosing files with the "..."
	 * buttons only changes the text fields.
	 */
	private final JButton convertBtn     = new JButton(new AbstractAction("Convert") { public void actionPerformed(ActionEvent e) { Converter.this.convert();  } } );
	private final JButton helpBtn        = new JButton(new AbstractAction("Help") {
		public void actionPerformed(ActionEvent e) {
			StringBuilder sb = new StringBuilder("<html>");
			sb.append("<i>in</i> is the file you want to convert<br>");
			sb.append("<i>out</i> is where to save the converted file. Textures are put in the same folder as this file<br>");
			sb.append("<i>Optimise</i> combines geometries that uses the same material<br>");
			sb.append("<i>Help</i> displays this message<br>");
			sb.append("<i>Convert</i> performs the convertion. You must press this button after selecting files!<br>");
			sb.append("The upper 3D pane shows a preview of the input file<br>");
			sb.append("The lower 3D pane shows a preview out the output file.<br>");
			sb.append("If the preview panes do not look the same then there was a problem converting the model.");			
			JOptionPane.showMessageDialog(frame, new JLabel(sb.toString()));
		}
	} );
	
	/**
	 * The upper pane shows the loaded input and the lower pane shows the reloaded output.
	 */
	private final Viewer viewer1 = new Viewer();
	private final Viewer viewer2 = new Viewer();

	/**
	 * This transform is never shown in a scene; it only holds the camera pose that examine edits,
	 * and that pose is then copied to both views.
	 */
	private final TransformGroup dummyTG = SGUtils.createTransformGroup();
	/**
	 * Field initialisers run in textual order, so this line must stay after viewer1 and dummyTG or
	 * it would receive nulls.
	 */
	private final ExamineBehavior examine = new ExamineBehavior(viewer1.c, dummyTG);
	
	/**
	 * Loaders are added before the Converter is built so that the input button's filter lists
	 * their extensions.
	 */
	public static void main(String[] args) {
		// Add loaders
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader",					null, "obj");
		PluggableLoader.addLoader("org.jogamp.java3d.loaders.lw3d.Lw3dLoader",						null, "lwo");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader",				null, "dae");
		PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.ply.PlyLoader",					null, "ply");
		
		new Converter();
	}
	
	/**
	 * When true, closing the window ends the JVM; otherwise the closing handler only stores the
	 * paths.
	 */
	private boolean standalone = true;
	public void setStandalone(boolean standalone) { this.standalone = standalone; }
	/**
	 * This returns whatever the out field currently holds, whether or not a conversion has been
	 * run.
	 */
	public String getOutputFile() { return outTxt.getText(); }
	public void setVisible(boolean v) { frame.setVisible(v); }
	
	public Converter() {
		// mouse handling
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e)     { update(e); }
			public void mouseClicked(MouseEvent e)     { click(e); }
			public void mouseDragged(MouseEvent e)     { update(e); }
			public void mouseReleased(MouseEvent e)    { update(e); }
			public void mouseWheelMoved(MouseWheelEvent e) { update(e); }
			// examine updates dummyTG from the event, and copying that result into both view
			// transforms keeps the two panes in step.
			private void update(MouseEvent e) {
				examine.processMouseEvent(e);
				viewer1.getViewTG().setTransform(SGUtils.getTransform(dummyTG));
				viewer2.getViewTG().setTransform(SGUtils.getTransform(dummyTG));
			}
		};

		// One listener serves both canvases, so dragging in the lower pane also moves the camera
		// of the upper one.
		viewer1.c.addMouseListener(mouse);
		viewer1.c.addMouseMotionListener(mouse);
		viewer1.c.addMouseWheelListener(mouse);
		viewer2.c.addMouseListener(mouse);
		viewer2.c.addMouseMotionListener(mouse);
		viewer2.c.addMouseWheelListener(mouse);

		// Load settings and add listeners
		Preferences p = Preferences.userNodeForPackage(Converter.class);
		String in = p.get("in", null);
		String out = p.get("out", null);
		// Both keys must be stored; otherwise the default names in.dae and out.wrl are kept.
		if (in!=null && out!=null) {
			inTxt.setText(in);
			outTxt.setText(out);
		}
		
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				Preferences p = Preferences.userNodeForPackage(Converter.class);
		        p.put("in",  inTxt.getText());
		        p.put("out", outTxt.getText());
		        if (standalone) System.exit(0);}
		});
		
		// Setup the frame/window
		frame.setBounds(0, 0, 640, 800);
		frame.setLayout(new MigLayout());
		
		frame.add(new JLabel("in"));
		// The large pushx weight lets the path fields take nearly all spare width, leaving the
		// buttons at their preferred size.
		frame.add(inTxt, "pushx 20000, growx");
		frame.add(inBtn, "wrap");
		
		frame.add(new JLabel("out"));
		frame.add(outTxt, "pushx 20000, growx");
		frame.add(outBtn, "wrap");
		
		// skip 1 leaves the label column empty, and split 3 places the checkbox, Help and Convert
		// in the same cell.
		frame.add(optimiseChk, "skip 1, split 3, pushx, growx");
		frame.add(helpBtn,     "");
		frame.add(convertBtn,  "wrap");
		
		frame.add(viewer1.getCanvas3D(), "span 3, grow, push, wrap");
		frame.add(viewer2.getCanvas3D(), "span 3, grow, push, wrap");

		frame.setVisible(true);
	}
	
	/** Invoked when the user presses the convert button. */
	private void convert() {
		try {
			Scene scene = PluggableLoader.load(new File(inTxt.getText()).toURI().toURL());
			Hashtable<String, Object> named = scene.getNamedObjects();
			BranchGroup bg = scene.getSceneGroup();

			if (optimiseChk.isSelected()) {
				// Once the graph is flattened the named table is emptied, so the writer receives
				// no names taken from the loaded scene.
				Combiner.flatten(bg);
				named.clear();				
				System.out.println("optimised " + bg.numChildren());
			}

			// Saving happens before viewer1.update, because update may add indoor lights to bg and
			// attaches bg to a live root; in this order those lights stay out of the file.
			save(named, bg, new File(outTxt.getText()));
			viewer1.update(scene);

			// Load the converted model and show it in the lower visualisation widget
			Scene outScene = PluggableLoader.load(new File(outTxt.getText()).toURI().toURL());
			viewer2.update(outScene);
			
			// A failed load comes back as a PluggableLoader.Error scene, not as an exception, so
			// both results are checked after the panes are updated.
			if (scene instanceof PluggableLoader.Error || outScene instanceof PluggableLoader.Error) {
				String msg  = scene.getDescription() + "\n" + outScene.getDescription();
				JOptionPane.showMessageDialog(frame, "Failed to convert model.\n\n" + msg);	
			}
		} catch (MalformedURLException | IllegalStateException e1) {
			JOptionPane.showMessageDialog(frame, "Conversion failed:\n" + e1.getMessage());
		}			
	}
	
	/** Invoked when the user clicks on one of the shapes in the 3D views. */
	private void click(MouseEvent e) {
		// Any click not coming from viewer1's canvas is treated as belonging to viewer2.
		Viewer v = e.getSource()==viewer1.c?viewer1:viewer2;
		click(e, v);
	}
	
	/** Invoked when the user clicks on one of the shapes in the 3D views. */
	private void click(MouseEvent e, Viewer v) {
		// Before the first conversion a pane has no scene, so there is nothing to pick or name.
		if (v.scene == null) return;
		
		PickCanvas pick = new PickCanvas(v.c, v.root);
		pick.setMode(PickInfo.PICK_GEOMETRY);
		pick.setFlags(PickInfo.NODE);
		pick.setShapeLocation(e);
		PickInfo info = pick.pickClosest();

		// The parent chain is printed up to the top; nodes without a name in this map print as
		// null.
		Map<Node, String> names = TextureWriterUser.getObjectNames(v.scene.getNamedObjects());

		if (info != null) {
			Node node = info.getNode();
			System.out.println("Click " + node);
			while (node!=null) {
				System.out.println("  " + names.get(node));
				node = node.getParent();
			}
		}
	}
	
	/** Create the "..." button */
	private JButton createChooseButton(String label, final JTextField txt, final String... supportedExtensions) {
		return new JButton(new AbstractAction(label) {
			public void actionPerformed(ActionEvent e) {
				// implement FileFilter
				FileFilter filter = new FileFilter() {
					public boolean accept(File file) {
						if (file == null) return false;
						// Directories are accepted so the chooser can still navigate into folders.
						if (file.isDirectory()) return true;
						String ext = FileUtils.getExtension(file);
						for (String s : supportedExtensions)
							if (ext.equalsIgnoreCase(s))
								return true;
						return false;
					}
					public String getDescription() { 
						// With extensions obj and dae the description is "Models (obj, dae)"; with
						// only wrl it is "Models (wrl)".
						boolean first = true;
						StringBuilder sb = new StringBuilder("Models (");
						for (String s : supportedExtensions) {
							if (!first) sb.append(", ");
							first = false;
							sb.append(s); 
						}
						sb.append(")");
						return sb.toString();
					}
				};
				
				File cur = new File(txt.getText());
				// For a bare name such as in.dae the parent is null.
				File dir = cur.getParentFile();
				
				File selected = null;
				// An identity test on the field decides between an open dialog (input) and a save
				// dialog (output).
				if (txt == inTxt)
					selected = FileFactory.getSourceFile(frame, "", dir, cur, filter);
				else
					selected = FileFactory.getTargetFile(frame, "", dir, cur, filter);
				if (selected != null)
					txt.setText(selected.toString()); 
			}
		});
	}
	
	/** Save the scene to file */
	private void save(Hashtable<String, Object> simpleNamed, BranchGroup bg, File outVrml) {
		// Any failure is printed and passed on to the caller, since the output file may then be missing or incomplete.
		try {
			VrmlTools user = new VrmlTools(new TextureWriterUser(outVrml.getParentFile(), simpleNamed), false, false, true);
			String vrml = user.toVRML97(bg);
			PrintWriter outStream = new PrintWriter(outVrml, "UTF-8");
			outStream.write(vrml);
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping the cause in IllegalStateException lets convert report it in a dialog.
			throw new IllegalStateException("Failed to save " + outVrml + ":\n" + e, e);
		}
	}
	
	/**
	 * Each Viewer owns its canvas, universe and a root group whose single child is replaced on
	 * each update.
	 */
	class Viewer {
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		Canvas3D c = new Canvas3D(config);
		SimpleUniverse universe = new SimpleUniverse(c);
		BranchGroup root = SGUtils.createBranchGroup();
		Scene scene;
		
		Viewer() {
			// The near and far clip planes span a ratio of 1e6, from 0.01 to 10000.
			c.getView().setFrontClipDistance(1.E-2f);
			c.getView().setBackClipDistance(1.E4);

			universe.addBranchGraph(root);
			BranchGroup sky = SGUtils.wrapInBrancGroup(SGUtils.createBackground(0.5f, 0.5f, 0.6f));
			universe.addBranchGraph(sky);
			TransformGroup vtg = getViewTG();
			Light l = SGUtils.createDirectionalLight(new Vec3(.3f, .3f, .3f), new Vec3(0f, 0f, -1f));
			// The light hangs under the view transform, so it moves with the camera and always
			// shines along the view direction.
			vtg.addChild(SGUtils.wrapInBrancGroup(l));
		}
		
		void update(Scene scene) {
			this.scene = scene;
			
			BranchGroup bg = scene.getSceneGroup();
			Node[] kids = SGUtils.getNodesByType(bg, Light.class);
			// Indoor lights are added only when the model has none of its own.
			if (kids.length == 0) bg.addChild(SGUtils.createIndoorLights());

			// Find model bbox and adjust viewer so all of the model is visible
			BBox sceneBB = new BBox(bg.getBounds());
			// The camera distance is the bounding-box diagonal plus 0.1; a 1×1×1 box gives about
			// 1.73 + 0.1 = 1.83, and an empty or point-sized model still gets a non-zero distance.
			examine.distance = sceneBB.getSize().length() + .1F;
			// The camera is placed at the box centre, turned by fixed Euler angles, then moved
			// back along its own z axis so the whole box is in view.
			getViewTG().setTransform(new Mat4()
					.translate(sceneBB.getCenter())
					.rotateEuler(-.7F, -.2F, .0F)
					.translate(0.0, 0.0, examine.distance));
			// Syncing dummyTG means the next mouse drag continues from this new pose rather than
			// jumping back to the old one.
			dummyTG.setTransform(SGUtils.getTransform(getViewTG()));
			
			// update scene
			root.removeAllChildren();
			BranchGroup model = bg;
			// Java 3D only lets a BranchGroup be removed from a live graph with ALLOW_DETACH, and
			// the capability must be set before the group goes live, which is why it comes before
			// addChild.
			model.setCapability(BranchGroup.ALLOW_DETACH);
			root.addChild(model);
		}
		
		TransformGroup getViewTG()		{ return universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0); }
		JPanel getCanvas3D() {
			JPanel canvasPanel = new JPanel(new BorderLayout());
			// The 1×1 minimum size lets the layout shrink the panel even though the heavyweight
			// canvas inside it would otherwise hold its size.
			canvasPanel.setMinimumSize(new Dimension(1, 1));
			canvasPanel.add(c, BorderLayout.CENTER);
			return canvasPanel;
		}
		
	}
}
