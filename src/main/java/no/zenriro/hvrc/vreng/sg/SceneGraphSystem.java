package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.MethodSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;

/**
 * <b>SceneGraphSystem</b> <br>
 * A <i>SceneGraphSystem</i> contains the shared scene graph for all SceneGraphComponents.
 */
@I18N
public class SceneGraphSystem extends SimulationSystem {

	public final Property<Double> fieldOfView = addObjectProperty("FieldOfView", 60.0d);
	public final Property<Double> frontClipDistance = addObjectProperty("FrontClipDistance", 0.1d);
	public final Property<Double> backClipDistance = addObjectProperty("BackClipDistance", 1000.0d);

	public final Property<Transform> viewParent = addObjectProperty("ViewParent", Transform.class);
	private BranchGroup rootBG;

	private List<Background> backgrounds = new ArrayList<Background>();
	private BranchGroup backgroundBG;
	public static final Color DEFAULT_BACKGROUND_COLOR = new Color(176, 196, 222);
	private Background defaultBackground = new Background(new Color3f(DEFAULT_BACKGROUND_COLOR.getColorComponents(null)));
	
	private TrainingViewer viewer = null;
	private ModelLoader modelLoader;

	public WeakTextureLoaderCache textureCache;
	public SimulationObject localManikin;

	/**
	 * SceneGraphSystem added to new World.
	 */
	@Override
	protected void setWorld(World world) {
		super.setWorld(world);
		localManikin = new SimulationObject();
		localManikin.addComponent(Transform.class);

		// Main SceneGraph
		rootBG = SGUtils.createBranchGroup();
		rootBG.setName("WorldRootBG");

		// Background Node
		defaultBackground.setApplicationBounds(SGUtils.infiniteSphere);
		backgroundBG = SGUtils.createBranchGroup();
		setBackground(defaultBackground);

		modelLoader = new ModelLoader(getWorld());
		textureCache = new WeakTextureLoaderCache(getWorld());
	}

	/*-----------------------------------------------------------*\
	 * ADD AND REMOVE FROM SIMULATION
	\*-----------------------------------------------------------*/

	@Override
	public void destroy() {
		// TODO: Dispose scene graph contents here.
		if (viewer != null) {
			// The viewing platform's parent is moved back under the navigation group before the
			// root is detached.
			viewer.getNavigationTG().moveTo(viewer.getViewingPlatformParent());
		}
		rootBG.detach();
	}

	@Override
	protected void ownerPropertyChange(final PropertyChangeEvent e) {
		if (e.getSource() == viewParent) {
			applyViewParent();
		}
		else if (e.getSource() == fieldOfView) {
			if (viewer != null)
				viewer.getView().setFieldOfView(Math.toRadians(fieldOfView.get()));
		}
	}

	private void applyViewParent() {
		if (viewer != null) {
			Transform manikinT = viewParent.get();
			// moveTo puts the viewing platform's parent under the group it is called on: with no
			// view parent under the world root, otherwise under that transform's children group.
			if (manikinT == null)
				getRootBG().moveTo(viewer.getViewingPlatformParent());
			else
				manikinT.getChildrenBG().moveTo(viewer.getViewingPlatformParent());
		}
	}

	public BranchGroup getRootBG() {
		return rootBG;
	}

	/**
	 * Attaches the scene graph to the given viewer and binds the view properties to it.
	 */
	public void setViewer(TrainingViewer viewer) {
		this.viewer = viewer;
		viewer.addGeometry(rootBG);
		switchSetGet(frontClipDistance, new MethodSetGet("FrontClipDistance", viewer.getView()));
		switchSetGet(backClipDistance, new MethodSetGet("BackClipDistance", viewer.getView()));
		applyViewParent();
		// The property is in degrees and the View takes radians, e.g. 60 becomes about 1.047.
		viewer.getView().setFieldOfView(Math.toRadians(fieldOfView.get()));
	}

	/**
	 * The value is read through the old SetGet, the binding is switched, and the value is written
	 * back. A value set before the viewer existed is thereby pushed into the View.
	 */
	private void switchSetGet(Property property, SetGet setGet) {
		Object value = property.get();
		property.setSetGet(setGet);
		property.set(value);
	}

	public TrainingViewer getViewer() {
		return viewer;
	}

	public ModelLoader getModelLoader() {
		return modelLoader;
	}

	public Model getModel(Node n) {
		for (Model scm : getWorld().getComponents(Model.class)) {
			if (scm.contains(n))
				return scm;
		}
		return null;
	}

	public void addBackground(Background bgd) {
		backgrounds.add(bgd);
		setBackground(bgd);
	}
	
	public void removeBackground(Background bgd) {
		backgrounds.remove(bgd);
		// After any removal the first remaining background is shown, or the default one if none
		// remain.
		setBackground(backgrounds.isEmpty() ? null : backgrounds.get(0));
	}

	public Background getBackground() {
		// Relies on setBackground always leaving exactly one child.
		return (Background) backgroundBG.getChild(0);
	}

	/**
	 * Detaching before editing the children keeps them off a live graph while they change. A null
	 * background falls back to the default one, so the group always holds exactly one child.
	 */
	private void setBackground(Background bgd) {
		backgroundBG.detach();
		backgroundBG.removeAllChildren();
		backgroundBG.addChild(bgd == null ? defaultBackground : bgd);
		rootBG.addChild(backgroundBG);
	}

	public void setBackgroundEnabled(boolean enabled) {
		// A live group is attached; a group that is not live is attached if it has a parent.
		boolean attached = backgroundBG.isLive() || backgroundBG.getParent() != null;
		if (enabled && !attached) {
			rootBG.addChild(backgroundBG);
		}
		else if (!enabled && attached) {
			backgroundBG.detach();
		}
	}

}
