package no.zenriro.hvrc.vreng.j3d;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.utils.j3d.sort.TransparencyComparator;
import no.zenriro.hvrc.vreng.VREngineI18N;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencySortMap;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * Holds the universe, the scene graph root, the view and the pickers of the
 * 3D viewer.
 * <p>
 * 
 */
public class TrainingViewer extends DefaultPropertyOwner
{
	public enum ViewMode { 
		EDITOR, SIMULATION;

		public String toString(){
			return VREngineI18N.get(name());}
	};

	public final Property<ViewMode> viewMode = addMethod("ViewMode");

	private final Application application;
	private final SimpleUniverse universe;
	private final BranchGroup root; // The root of the scene graph containing all in the universe: view platform(s), environment. 
	private final TransformGroup editorTG;

	private final BranchGroup viewingPlatformExternal = SGUtils.createBranchGroup();
	private final BranchGroup viewingPlatformInternal = SGUtils.createBranchGroup();

	public final BranchGroup hudBG = SGUtils.createBranchGroup();;
	public final ViewTracker viewTracker;

	/**
	 * One shared instance with all fields null. Pickers return it on a miss, so callers test
	 * foundIntersection.
	 */
	public static final Pick EMPTY_PICK = new Pick(null, null, null, null);

	private final FastPicker picker;
	private final FastPicker hudPicker;

	static
	{
		// Use heavyweight popups and tooltips so they show above the 3D canvas.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
	}

	//==============================================
	// Behavior to run operations in loop
	//==============================================

	final List<RunnableWrapper> runnables = new ArrayList<RunnableWrapper>();

	/**
	 * Runs queued runnables on the Java3D behavior thread, waking every frame.
	 */
	private final Behavior dispatchBehavior = new Behavior()
	{
		public void initialize()
		{
			setSchedulingBounds(SGUtils.infiniteSphere);
			wakeupOn(new WakeupOnElapsedFrames(0));
		}

		public void processStimulus(Iterator<WakeupCriterion> t)
		{
			synchronized (runnables) {
				// The loop walks a copy, so a runnable may queue another one while it runs. Finished
				// entries are collected and removed after the loop.
				List<RunnableWrapper> l = new ArrayList<RunnableWrapper>();
				for (RunnableWrapper r : new ArrayList<RunnableWrapper>(runnables)) {
					// The check happens before the decrement, so a delay of n runs on the (n+1)th
					// frame. A delay of 0 or less runs on the next frame.
					if (r.framesLeft-- <= 0) {
						r.runnable.run();
						l.add(r);
					}
				}
				runnables.removeAll(l);
			}
			// The behavior has to re-arm itself after every stimulus, or it never wakes again.
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	};


	public TrainingViewer(Application application) {
		this(application, null);
	}

	/**
	 * @param app
	 *            the {@link Application} engine
	 * @param stgModelURL
	 *            URL passed on to create the universe
	 */
	public TrainingViewer(Application app, URL stgModelURL) {
		this.application = app;
		universe = SGUtils.createUniverse(stgModelURL);

		// Both clip distances are measured from the virtual eye. A 1000 / 0.1 ratio of 10000
		// limits depth-buffer precision.
		getView().setFrontClipPolicy(View.VIRTUAL_EYE);
		getView().setBackClipPolicy(View.VIRTUAL_EYE);
		getView().setBackClipDistance(1000);
		getView().setFrontClipDistance(0.1);
		getView().setFieldOfView(Math.toRadians(60.0));

		getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY); 
		try {
			TransparencySortMap.setComparator(getView(), new TransparencyComparator());
		} catch (NoClassDefFoundError e) {
			System.err.println("Failed to set TransparencyComparator. Probably running old Java3D version.");
		}

		// This is the initial editor camera pose: -0.4 rad (about 23 degrees) of Euler rotation
		// plus a translation of 20 along Z.
		editorTG = SGUtils.createTransformGroup(new Mat4().rotateEuler(-0.4f, 0, 0).translate(0, 0, 20)
				, viewingPlatformInternal);

		Background skyBackground = new Background(new Color3f(new Color(176, 196, 222).getColorComponents(null)));
		// Bounds at Double.MAX_VALUE keep the background active wherever the view is.
		skyBackground.setApplicationBounds(new BoundingSphere(new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE), Double.MAX_VALUE));

		root = SGUtils.wrapInBrancGroup(editorTG, skyBackground, dispatchBehavior);
		universe.addBranchGraph(root);
		viewingPlatformInternal.moveTo(universe.getViewingPlatform());

		// The main picker sees the whole root. The HUD picker sees only hudBG, which hangs under
		// the viewing platform branch so the HUD follows the view.
		picker = new FastPicker(this, getRoot());
		viewingPlatformInternal.addChild(hudBG);
		viewTracker = new ViewTracker(getView(), viewingPlatformInternal);
		hudPicker = new FastPicker(this, hudBG);
	}

	public void runInBehavior(Runnable r, int frameDelay)
	{
		synchronized (runnables) {
			runnables.add(new RunnableWrapper(r, frameDelay));
		}
	}

	public Application getApplication() {
		return application;
	}

	public void addGeometry(BranchGroup geomSG)
	{
		root.addChild(geomSG);
	}

	public BranchGroup getRoot() {
		return root;
	}

	public Canvas3D getCanvas3D() {
		return universe.getCanvas();
	}

	public View getView() {
		return universe.getViewer().getView();
	}

	public PhysicalBody getPhysicalBody() {
		View view3d = getView();
		return view3d.getPhysicalBody();
	}

	/**
	 * 
	 * @param eyeDistance
	 *            in the VW
	 */
	public void setStereoEyeSeparation(double eyeDistance)
	{
		PhysicalBody pb = getView().getPhysicalBody();
		// The eyes sit symmetrically on X. For example, 0.06 puts them at -0.03 and 0.03.
		pb.setLeftEyePosition(new Point3d(- eyeDistance / 2, 0, 0));
		pb.setRightEyePosition(new Point3d(eyeDistance / 2, 0, 0));
	}

	/**
	 * 
	 * @return the eye separation in the VW
	 */
	public double getStereoEyeSeparation()
	{
		PhysicalBody pb = getView().getPhysicalBody();
		Point3d leftPos = new Point3d();
		pb.getLeftEyePosition(leftPos);
		// Only the left eye is read, which relies on the symmetric placement above. A left x of
		// -0.03 gives 0.06.
		return Math.abs(leftPos.x * 2);
	}

	/**
	 * @see FastPicker#pick(int, int)
	 */
	public Pick pick(int x, int y)
	{
		return picker.pick(x, y);
	}

	/**
	 * @see FastPicker#pickExcept(int, int, SimulationObject...)
	 */
	public Pick pickExcept(int x, int y, SimulationObject... exclude)
	{
		return picker.pickExcept(x, y, exclude);
	}

	public Pick pickRay(Tuple3f start, Tuple3f dir, SimulationObject... exclude)
	{
		return picker.pickRay(start, dir, exclude);
	}

	/**
	 * @see FastPicker#pickNode(int, int)
	 */
	public Pick pickNode(int x, int y)
	{
		return picker.pickNode(x, y);
	}

	public Pick pickNodeExcept(int x, int y, Node ... exclude)
	{
		return picker.pickNodeExcept(x, y, exclude);
	}

	public TransformGroup getNavigationTG() {
		return editorTG;
	}

	protected void setViewMode(ViewMode mode) {
		if (mode == ViewMode.EDITOR) {
			editorTG.moveTo(viewingPlatformInternal);
		} else {
			viewingPlatformExternal.moveTo(viewingPlatformInternal);
		}
	}

	protected ViewMode getViewMode() {
		// The mode is read from where the platform currently hangs in the scene graph.
		return viewingPlatformInternal.getParent() == editorTG ? ViewMode.EDITOR : ViewMode.SIMULATION;
	}

	/**
	 * @return the first transform group of the viewing platform
	 */
	public TransformGroup getLegacyViewTG() {
		return universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(0);
	}

	/**
	 * @return BranchGroup viewingPlatformExternal
	 */
	public BranchGroup getViewingPlatformParent()
	{
		return viewingPlatformExternal;
	}

	/**
	 * @return viewingPlatform
	 */
	public ViewingPlatform getViewingPlatform() {
		return universe.getViewingPlatform();
	}

	public Pick pick(MouseEvent e)
	{
		return picker.pick(e.getX(), e.getY());
	}

	/**
	 * Look for the first HUD element that intersects the mouse click.
	 * 
	 * @see #pickObjectsAndHUD(MouseEvent)
	 */

	public Pick pickHUD(MouseEvent event)
	{
		return hudPicker.pickNode(event.getX(), event.getY());
	}

	/**
	 * Look for the first HUD element that intersects the mouse click. If no
	 * intersection is found, a new search is performed with the standard object
	 * picker.
	 */
	public Pick pickObjectsAndHUD(MouseEvent event)
	{
		// The HUD is tried first, so overlays take precedence over scene objects under the cursor.
		Pick pick = pickHUD(event);
		if (!pick.foundIntersection()) {
			pick = pick(event);
		}
		return pick;
	}

	/**
	 * Drop the object on the ground or on any intersected object below the object.
	 * This method does not change the transformation of the object.
	 * 
	 * @param comp
	 * @return position of the object after drop.
	 */
	public Vec3 drop(SimulationObject comp)
	{
		Transform tq = comp.getTransform();
		Group tg = tq.getContentParent();
		BBox bbw = new BBox(BoundingBoxHelper.getBoundingBox(tg));
		Mat4 wt = SGUtils.getWorldTransform(tg);
		// The ray starts at the world-space bottom centre of the bounds and points straight down.
		// The object itself is excluded so it cannot hit itself.
		Vec3 pt = wt.transformAsPoint(bbw.getLowerCenter());
		Vec3 dir = new Vec3(0, -1, 0);
		Pick pick = picker.pickRay(pt, dir, comp);

		float dy = 0;
		if (pick.foundIntersection()) {
			// For example, a bottom at y = 2 and a hit at y = 0.5 give dy = -1.5. With no hit, dy
			// stays 0 and the position is unchanged.
			dy = pick.getIntersectionWorld().y - pt.y;
		}
		return new Vec3(tq.getWorldTranslation()).add(0, dy, 0);
	}

	static class RunnableWrapper
	{
		/**
		 * The only constructor always overwrites this default.
		 */
		int framesLeft = 100;
		Runnable runnable;

		RunnableWrapper(Runnable r, int frames) {
			this.runnable = r;
			this.framesLeft = frames;
		}
	}
}
