/*
 * Builds a minimal live Java 3D scene: a universe and locale, a canvas from Canvas3DFactory, a
 * SimpleView whose platform hangs under viewTG, a background branch, fog tied to that background,
 * and a compiled root group that callers read through getRootBG. The constructor runs these steps
 * in a fixed order because fog needs the background branch and capabilities must be set before
 * compile and attach. The static updateClipPlanes and updateFog helpers work on any View and
 * J3DFog, so the clip distances and the fog range are computed in one place and always move
 * together.
 */
package no.zenriro.hvrc.create.util.viewer;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.viewer.background.ColorSelector;
import no.zenriro.hvrc.create.util.viewer.fog.j3d.J3DFog;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.distancefieldtext.DistanceFieldText;
import no.zenriro.hvrc.utils.j3d.sort.TransparencyComparator;
import no.zenriro.hvrc.utils.vrmlloader.VrmlFileLoader;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencySortMap;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class SimpleCreateViewer {

    private static final Logger log = Logger.getLogger(SimpleCreateViewer.class.getName());
	
	public static final double DEFAULT_FRONT_CLIP = 0.1;
	public static final double DEFAULT_BACK_CLIP = 25;
	/**
	 * A negative value means the ratio has not been read yet; it is static, so once parsed it is
	 * shared by every viewer for the rest of the process.
	 */
	private static double clipPlaneRatio = -1;

	private final Locale locale;
	private final View view;
	private final Canvas3D canvas3D;
	private final BranchGroup viewBG;
	private final TransformGroup viewTG;
	private final SimpleView simpleView;
	private final BranchGroup rootBG;
	private Background backgroundNode;
	private BranchGroup backgroundBG;
	private J3DFog fogNode;

	public SimpleCreateViewer() {
		super();
		log.log(Level.FINE, "pre-init: j3d.implicitAntialiasing = {0}", System.getProperty("j3d.implicitAntialiasing"));
		VrmlFileLoader.enableRelativeInlineBase(true);

		VirtualUniverse universe = new VirtualUniverse();
		this.locale = new Locale(universe);

		// The canvas is double buffered and asks for stereo and antialiasing according to the
		// system properties read by Canvas3DFactory.
		this.canvas3D = Canvas3DFactory.createCanvas3D();

		setCapabilities(canvas3D);

		viewTG = SGUtils.createTransformGroup();

		this.simpleView = new SimpleView(canvas3D, viewTG);
		// With VIRTUAL_EYE, the clip distances are measured from the eye in virtual world units,
		// so DEFAULT_BACK_CLIP and the fog distances are scene units.
		simpleView.getView().setFrontClipPolicy(View.VIRTUAL_EYE);
		simpleView.getView().setBackClipPolicy(View.VIRTUAL_EYE);

		this.view = simpleView.getView();

		view.setSceneAntialiasingEnable(true);
		view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

		// Catching NoClassDefFoundError lets the viewer still start when this TransparencySortMap
		// API is absent; geometry sorting then runs without the custom comparator.
		try {
			TransparencySortMap.setComparator(simpleView.getView(), new TransparencyComparator());
		} catch (NoClassDefFoundError e) {
            log.log(Level.WARNING, "Failed to set TransparencyComparator. Probably running old Java3D version.");
		}

		Mat4 mat = new Mat4().rotateEuler(-0.4f, 0, 0).translate(0, 0, 20);
		simpleView.getViewTransformGroup().setTransform(mat);

		viewBG = SGUtils.wrapInBrancGroup(viewTG);
		locale.addBranchGraph(viewBG);

		BranchGroup tmpBG = new BranchGroup();
		locale.addBranchGraph(tmpBG);
		rootBG = SGUtils.createBranchGroup();
		// Capability bits cannot be set on a compiled or live node, so this must come before
		// compile and addBranchGraph below.
		rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		// Order matters: addSceneFog passes backgroundBG to J3DFog, which is still null until
		// addSceneBackground has run.
		addSceneBackground();
		addSceneFog();
		
		// Compiling before attaching lets Java 3D optimise the group; later changes are limited to
		// what its capabilities allow.
		rootBG.compile();

		locale.addBranchGraph(rootBG);
		
		log.log(Level.FINE, "post-init: j3d.implicitAntialiasing = {0}", System.getProperty("j3d.implicitAntialiasing"));
		log.log(Level.FINE, "post-init: canvas3D.sceneAntialiasingAvailable = {0}", canvas3D.queryProperties().get("sceneAntialiasingAvailable"));
		log.log(Level.FINE, "post-init: canvas3D.sceneAntialiasingNumPasses = {0}", canvas3D.queryProperties().get("sceneAntialiasingNumPasses"));
		log.log(Level.FINE, "post-init: canvas3D.getSceneAntialiasingAvailable() = {0}", canvas3D.getSceneAntialiasingAvailable());
		log.log(Level.FINE, "post-init: view.sceneAntialiasingEnabled = {0}", view.getSceneAntialiasingEnable());
	}

	/**
	 * The infinite bounding sphere makes the background apply wherever the view platform is. The
	 * color comes from the user preferences as AWT color components.
	 */
	private void addSceneBackground() {
		backgroundNode = new Background(new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)));
		backgroundNode.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
		backgroundNode.setCapability(Background.ALLOW_COLOR_READ);
		backgroundNode.setCapability(Background.ALLOW_COLOR_WRITE);
		backgroundNode.setCapability(Background.ALLOW_IMAGE_READ);
		backgroundNode.setCapability(Background.ALLOW_IMAGE_WRITE);
		backgroundBG = SGUtils.wrapInBrancGroup(backgroundNode);
		locale.addBranchGraph(backgroundBG);
	}

	/**
	 * The fog shares the background color, so distant geometry fades into it; its range of 20 to
	 * 25 ends at DEFAULT_BACK_CLIP, the same range updateFog gives for a back clip of 25.
	 */
	private void addSceneFog() {
		fogNode = new J3DFog(this.backgroundBG);
		fogNode.setFog(new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)), 20, 25);
		fogNode.setFogState(true);
	}

	/**
	 * The background branch is detached, recolored and reattached, then the fog takes the new
	 * color with a range based on the current back clip distance.
	 */
	public void setBackgroundColor(Color3f backgroundColor) {
		backgroundBG.detach();
		backgroundNode.setColor(backgroundColor);
		locale.addBranchGraph(backgroundBG);
		updateFog(fogNode, backgroundColor, view.getBackClipDistance());
	}
	
	public void updateClipPlanes(BoundingBox bounds) {
		updateClipPlanes(view, bounds, fogNode);
	}

	/**
	 * Static so that any view and fog pair can use it; fog may be null, and then only the clip
	 * distances change.
	 */
	public static void updateClipPlanes(View view, BoundingBox bounds, J3DFog fog) {
		final BoundingSphere bs = new BoundingSphere(bounds);
		if (UserPreferences.getPrefs().getBooleanProperty("create.useCustomClipPlane")) {
			double frontClip = UserPreferences.getPrefs().getDoubleProperty("create.nearClipPlane");
			// Written as !(x > 0) so that NaN is rejected as well as zero and negative values.
			if (!(frontClip > 0.0)) {
				frontClip = DEFAULT_FRONT_CLIP;
			}
			double backClip = UserPreferences.getPrefs().getDoubleProperty("create.farClipPlane");
			// A far plane not beyond the near plane is replaced: near 30 and far 10 give back 55
			// (30 + 25), while near 1 and far 1 give back 25.
			if (!(backClip > frontClip)) {
				if (DEFAULT_BACK_CLIP > frontClip) {
					backClip = DEFAULT_BACK_CLIP;
				} else {
					backClip = frontClip + DEFAULT_BACK_CLIP;
				}
			}
			view.setFrontClipDistance(frontClip);
			view.setBackClipDistance(backClip);
		} else {
			// only adapt the clip planes to the bounds when the scene is large enough
			if (bs.getRadius() * 4 > DEFAULT_BACK_CLIP) {
				// the ratio is read from the preferences once and then cached
				if (clipPlaneRatio < 0) {
					clipPlaneRatio = Math.abs(Double
										  .parseDouble(UserPreferences.getPrefs().getProperty("create.clipPlaneRatio")));
				}
				// back clip is a multiple of the bounding sphere radius, front clip follows from the ratio
				double backClip = bs.getRadius() * 6;
				view.setFrontClipDistance(backClip / clipPlaneRatio);

				view.setBackClipDistance(backClip);
			} else {
				view.setFrontClipDistance(DEFAULT_FRONT_CLIP);
				view.setBackClipDistance(DEFAULT_BACK_CLIP);
			}
		}
		if (fog != null) {
			updateFog(fog, new Color3f(ColorSelector.getBackgroundColor(UserPreferences.getPrefs()).getColorComponents(null)), view.getBackClipDistance());
		}
		
		log.log(Level.FINE, "FrontClipDistance = {0}, BackClipDistance = {1}", new Object[]{view.getFrontClipDistance(), view.getBackClipDistance()});
	}

	/**
	 * Fog starts at 80% of the back clip distance and ends at it; for a back clip of 60 that is 48
	 * to 60.
	 */
	public static void updateFog(J3DFog fog, Color3f backgroundColor, double backClipDistance) {
		fog.setFog(backgroundColor, backClipDistance - 0.2 * backClipDistance, backClipDistance);
	}

	public Locale getLocale() {
		return locale;
	}

	public Canvas3D getCanvas3D() {
		return canvas3D;
	}

	public TransformGroup getViewTG() {
		return viewTG;
	}

	public View getView() {
		return view;
	}

	public BranchGroup getRootBG() {
		return rootBG;
	}

	// prepares the canvas for distance field text rendering
	private void setCapabilities(Canvas3D canvas3D) {
		DistanceFieldText.configure(canvas3D);
	}
}
