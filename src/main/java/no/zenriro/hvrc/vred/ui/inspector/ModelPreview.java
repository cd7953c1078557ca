/*
 * Shows a 3D preview of a VRML model inside a Swing panel. The constructor builds a universe with
 * a fixed camera, three directional lights, a background, a placeholder cube and a hidden image
 * plane that carries a click-to-preview caption. set(url) clears the model and shows the image
 * plane with a thumbnail read from a jpg URL derived from the model URL. The first mouse click
 * after each set calls reload, which loads the model on its own thread, centres it at the origin
 * and hides the image plane. The Animation behavior moves the camera every frame, gently swaying
 * in front of the image plane while it is visible and orbiting the model once it is hidden.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Text2DModel;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.parametric.ImageSurface;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.java3d.utils.universe.ConfigContainer;
import org.jogamp.java3d.utils.universe.ConfiguredUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class ModelPreview extends JPanel {
	private ConfiguredUniverse universe;
	/**
	 * Live scene branch for the model. It starts with the colour cube, is emptied by set and is
	 * filled by the loader thread.
	 */
	private BranchGroup       root;
	private ImageSurface      imageSurface = new ImageSurface();
	private Object3D          imageObj;

	private URL               url;
	/**
	 * Guards reload so that only one load runs per set call. set clears it and reload sets it
	 * before its thread starts.
	 */
	private boolean           isLoaded     = false;
	private BufferedImage     image        = null;

	public ModelPreview() {
		URL url = getClass().getResource("/no/zenriro/hvrc/viewerextensions/viewer/j3d/config/single-screen-config.txt");
		ConfigContainer config = new ConfigContainer(url);
		universe = new ConfiguredUniverse(config);

		Transform3D t3d = new Transform3D();
		// lookAt gives a view matrix for an eye at (2,5,15) looking at the origin. Inverting it
		// gives the viewing platform's placement. Animation overwrites this transform on every
		// frame.
		t3d.lookAt(new Point3d(2, 5, 15), new Point3d(), new Vector3d(0, 1, 0));
		t3d.invert();
		universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0).setTransform(t3d);
		View view = universe.getViewer().getView();
		// Back/front clip ratio is 1000/0.1 = 10000, which keeps both near and distant geometry
		// visible.
		view.setBackClipDistance(1000);
		view.setFrontClipDistance(0.1);
		view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		
		// add lights
		DirectionalLight light1 = new DirectionalLight(new Color3f(1, 1, 1),
				new Vec3( 1, -1, -1));
		light1.setInfluencingBounds(SGUtils.infiniteSphere);
		
		DirectionalLight light2 = new DirectionalLight(new Color3f(0.5f, 0.5f, 0.5f),
				new Vec3(-1, -1, -1));
		light2.setInfluencingBounds(SGUtils.infiniteSphere);
		
		DirectionalLight light3 = new DirectionalLight(new Color3f(0.5f, 0.5f, 0.5f),
				new Vec3( 0,  1,  1));
		light3.setInfluencingBounds(SGUtils.infiniteSphere);
		
		Background background = new Background(new Color3f(new Color(176, 196, 222).getColorComponents(null)));
		background.setApplicationBounds(SGUtils.infiniteSphere);

		// Holds the scene parts that are never removed: the background, the camera animation
		// behavior and the lights.
		BranchGroup retainedBG = new BranchGroup();
		retainedBG.addChild(background);
		retainedBG.addChild(new Animation());
		retainedBG.addChild(light1);
		retainedBG.addChild(light2);
		retainedBG.addChild(light3);
		
		root = new BranchGroup();
		// Both capabilities are needed because set and the loader thread remove and add children
		// after root has gone live.
		root.setCapability(BranchGroup .ALLOW_CHILDREN_EXTEND);
		root.setCapability(BranchGroup .ALLOW_CHILDREN_WRITE);
		
		// Placeholder shown until the first set call removes it.
		root.addChild(SGUtils.wrapInBrancGroup(new Node[] { new ColorCube() }));

		imageObj = new Object3D(imageSurface);
		// Rotated 90 degrees about x and kept hidden until set shows it with a thumbnail.
		imageObj.setLocalEuler(new Vec3(90, 0, 0));
		imageObj.setVisible(false);
		
		Font f = new Font("Arial", Font.BOLD, 22);

		Object3D titleObj = new Object3D(new Text2DModel(
				VREditorI18N.get("Click_to_Preview"), 0.3f, f));
		titleObj.setLocalEuler(new Vec3(-90, 0, 0));
		// The caption is a child of imageObj, so it is shown and hidden together with the image
		// plane.
		titleObj.setLocalTranslation(new Vec3(0, 0, 0.85f));
		imageObj.addContent(titleObj);

		universe.addBranchGraph(root);
		universe.addBranchGraph(retainedBG);
		universe.addBranchGraph(imageObj);

		setLayout(new BorderLayout());
		add(universe.getCanvas(), BorderLayout.CENTER);
		
		// A click on the canvas starts the model load. Later clicks do nothing until set is called
		// again.
		universe.getCanvas().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				reload();
			}
		});
	}

	@Override
	public Dimension getMinimumSize() {
		// Reports a 1x1 size so that the canvas never pushes the surrounding layout to grow. The
		// parent layout decides the real size.
		return new Dimension(1, 1);
	}
	
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(1, 1);
	}

	/**
	 * url must not be null, because toExternalForm is called on it. Any earlier model and the
	 * placeholder cube are removed, and isLoaded is reset so the next click loads this URL.
	 */
	public void set(URL url) {
		this.url = url;
		root.removeAllChildren();
		isLoaded = false;
		String u = url.toExternalForm();
		try {
			// The thumbnail URL is FileUtils.toNewExtension(u, "jpg"). Any failure, such as a
			// missing file or a malformed URL, is printed and leaves the surface without an image.
			image = ImageIO.read(new URL(FileUtils.toNewExtension(u, "jpg")));
			imageSurface.setImage(image);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			imageSurface.setImage(null);
		}
		// Shown even when no thumbnail was read, so the caption still invites a click.
		imageObj.setVisible(true);
	}

	private void reload() {
		if (isLoaded) {
			return;
		}
		// Set before the thread starts, so rapid repeated clicks cannot start a second loader.
		isLoaded = true;

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Runs off the event thread, so a slow or failing load does not block the UI.
					// Every exception, including a null url when set was never called, is printed.
					// After a failure the image plane stays visible and isLoaded stays true.
					root.removeAllChildren();
					// These system properties are set before the loader is created.
					System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
					System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
					System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
					System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "true");
					VrmlLoader loader = new VrmlLoader();

					String u = url.toString();
					loader.setBaseUrl(new URL(url.toString().substring(0, u.lastIndexOf("/")+1)));
					BranchGroup bg = loader.load(url).getSceneGroup();

					// Center the loaded model at the origin
					BoundingSphere boundingSphere = new BoundingSphere(bg.getBounds());
					// Translates by the negated centre of the bounding sphere. For example, a
					// centre of (1,2,0) gives translate(-1,-2,0), putting the model at the origin
					// the camera orbits.
					Mat4 m = new Mat4().translate(SGUtils.getCenter(boundingSphere).negate_());
					
					TransformGroup tg = new TransformGroup(m);
					tg.addChild(bg);
					// Java 3D only accepts BranchGroup children on a live group, so the transform
					// is wrapped first.
					root.addChild(SGUtils.wrapInBrancGroup(new Node[] { tg }));
					// Hiding the plane switches Animation from swaying in front of the image to
					// orbiting the model.
					imageObj.setVisible(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Camera driver that wakes on every frame. startTime is taken when the behavior is
	 * constructed, and time t in seconds is measured from it.
	 */
	private class Animation extends Behavior {
		private long startTime = System.currentTimeMillis();

		public Animation() {
			setSchedulingBounds(SGUtils.infiniteSphere);
		}

		@Override
		public void initialize() {
			wakeupOn(new WakeupOnElapsedFrames(0));
		}

		@Override
		public void processStimulus(Iterator<WakeupCriterion> wakeups) {
			try {
				// Throttles each frame by about 15 ms. An interrupt only shortens that pause.
				Thread.sleep(15);
			} catch (InterruptedException e) { }

			TransformGroup tg =
					universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);

			// The distance is fitted to whichever subgraph is on show, the image plane or the
			// model root, so the camera frames it.
			float distance = (float)SGUtils.getFitToViewDistance(
					(imageObj.isVisible() ? imageObj : root),
					universe.getViewer().getView());

			double t = (System.currentTimeMillis() - startTime)/1000.0;
			if (imageObj.isVisible()) {
				// Small bounded sway. For example, at t = π, x = 0.2·sin(π/2) = 0.2 and y =
				// 0.4·sin(0.3π) ≈ 0.32, so the angles stay within ±0.2 and ±0.4 of the base.
				double x = 0.2*Math.sin(t*0.5);
				double y = 0.4*Math.sin(t*0.3);
				tg.setTransform(new Mat4().setEuler(
						new Vec3(-0.2f+x, y, 0.0)).translate(0, 0, distance));
			} else {
				// The second Euler angle equals t and grows without bound, which gives a
				// continuous orbit around the centred model.
				tg.setTransform(new Mat4().setEuler(
						new Vec3(-0.4f, t, 0.0)).translate(0, 0, distance));
			}

			// Re-arms the wakeup. Without it the behavior would stop after this frame.
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	}
}
