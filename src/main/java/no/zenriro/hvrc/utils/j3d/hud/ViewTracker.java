/*
 * Watches a Java 3D View and publishes a ViewData snapshot when it changes. Two triggers call the
 * same synchronized update: a behavior added under the given group that wakes after every frame,
 * and an AWT listener for canvas resize and show. update refreshes a ViewInfo and projects the
 * canvas corners into view-platform coordinates just beyond the front clip plane. It then informs
 * listeners only if the result differs from the last snapshot. Only canvas 0 of the view is used.
 */
package no.zenriro.hvrc.utils.j3d.hud;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ListenerList;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.universe.ViewInfo;
import org.jogamp.vecmath.Point3d;

public class ViewTracker {

	/**
	 * Listeners run on whichever thread calls update, the behavior scheduler or the AWT event
	 * thread, while this tracker's lock is held.
	 */
	public final ListenerList<Listener> listeners = new ListenerList<Listener>();

	private final View view;
	private final ViewInfo viewInfo;
	private ViewData data = new ViewData();
	private final BranchGroup hudBehaviorBG = SGUtils.wrapInBrancGroup(new HudBehavior());

	public ViewTracker(View view, Group group) {
		this.view = view;
		this.viewInfo = new ViewInfo(view);
		view.getCanvas3D(0).addComponentListener(new HudComponentListener());
		group.addChild(hudBehaviorBG);
		// Reads an initial snapshot so getViewData is usable before the first frame or resize.
		update();
	}

	public ViewData getViewData() {
		return data;
	}

	public Canvas3D getCanvas() {
		return view.getCanvas3D(0);
	}

	// called every frame and when the canvas is resized or shown
	private synchronized void update() {
		ViewData data = readData(view, getCanvas());
		if (!data.equals(this.data)) {
			this.data = data;
			informListeners(this.data);
		}
	}

	private ViewData readData(View v, Canvas3D canvas3d) {

		int w = canvas3d.getWidth();
		int h = canvas3d.getHeight();
		Vec3 ul = new Vec3();
		Vec3 lr = new Vec3();

		// With an empty canvas the corners stay at the origin and ViewInfo is not queried.
		if (w > 0 && h > 0) {
			updateViewInfo();

			ul = getViewPlatformPos(0, 0);
			lr = getViewPlatformPos(w, h);
			// calculate position in focal plane
			double front = v.getFrontClipDistance();
			double back = v.getBackClipDistance();
			// Corners nearer than the front clip plane are pushed out along their line through the
			// origin. Example: front 0.1, back 100 gives a target z of -(0.1 + 99.9/3000*0.1) =
			// -0.10333; a ul.z of -0.05 yields scale 2.0667, and lr is scaled by the same factor.
			if (-front < ul.z && ul.z != 0) {
				double scale = -(front + ((back - front) / 1000d / 3d) * front) / ul.z;
				ul.scale(scale);
				lr.scale(scale);
			}
		}
		ViewData viewData = new ViewData(
				v.getFieldOfView(),
				v.getFrontClipDistance(),
				v.getBackClipDistance(),
				v.getProjectionPolicy(),
				v.getScreenScale(),
				canvas3d.isShowing() ? canvas3d.getLocationOnScreen() : new Point(),
				canvas3d.getWidth(),
				canvas3d.getHeight(),
				ul,
				lr);
		return viewData;

	}

	/**
	 * ViewInfo caches view, head, canvas, screen and platform state; refreshing it first keeps the
	 * corner conversion from using stale geometry.
	 */
	private void updateViewInfo() {
		viewInfo.updateView();
		viewInfo.updateHead();
		viewInfo.updateCanvas(getCanvas());
		viewInfo.updateScreen(getCanvas().getScreen3D());
		viewInfo.updateViewPlatform();
	}

	public Vec3 getViewPlatformPos(int x, int y) {
		return getViewPlatformPos(viewInfo, getCanvas(), x, y);
	}


	public static Vec3 getViewPlatformPos(ViewInfo viewInfo, Canvas3D canvas3D, int x, int y) {
		if (canvas3D.getWidth() <= 0 || canvas3D.getHeight() <= 0) {
			return new Vec3();
		}

		Point3d p = new Point3d();
		viewInfo.getPixelLocationInImagePlate(canvas3D, x, y, p);
		// An undefined pixel location (NaN or infinite) yields the origin.
		if (MathUtils.containsNanOrInfinity(p)) {
			return new Vec3();
		}
		Mat4 viewPlatformFromImagePlate = new Mat4().translate(new Vec3(p));
		// ViewInfo fills this matrix; when it is finite it maps p into view-platform coordinates,
		// otherwise p is returned in image-plate coordinates.
		viewInfo.getImagePlateToViewPlatform(canvas3D, viewPlatformFromImagePlate, null);
		if (!viewPlatformFromImagePlate.containsNanOrInfinity()) {
			viewPlatformFromImagePlate.transform(p);
		}
		return new Vec3(p);
	}


	private synchronized void informListeners(ViewData data) {
		for (Listener listener : listeners) {
			listener.viewChanged(this, data);
		}
	}

	public static interface Listener {
		public void viewChanged(ViewTracker viewTracker, ViewData viewData);
	}

	class HudComponentListener extends ComponentAdapter {

		@Override
		public void componentResized(ComponentEvent e) {
			update();
		}

		@Override
		public void componentShown(ComponentEvent e) {
			update();
		}
	}

	class HudBehavior extends Behavior {

		/**
		 * Wakes after every frame; passive, so this behavior alone does not force continuous
		 * rendering.
		 */
		private WakeupCondition criteria = new WakeupOnElapsedFrames(0, true);

		HudBehavior() {
			// Infinite bounds keep the behavior scheduled wherever the view platform is.
			setSchedulingBounds(SGUtils.infiniteSphere);
		}


		public void initialize() {
			wakeupOn(criteria);
		}

		public void processStimulus(Iterator<WakeupCriterion> iterator) {
			update();
			// Java 3D wakeup conditions fire once, so the behavior must re-arm after each stimulus
			// or updates would stop.
			wakeupOn(criteria);
		}
	}
}
