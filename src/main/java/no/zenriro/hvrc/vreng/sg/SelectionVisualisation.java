/*
 * Draws a selection highlight for a simulation object: a wireframe, a bounding box and a cone
 * built from the content under the object's transform, each one optional. update rebuilds the
 * geometry and swaps it into a persistent Object3D that is added to and removed from the transform
 * on attach and detach. A hasChanged flag records stale geometry, so rebuilds wait while the
 * highlight is hidden. The component listens to its simulation object for
 * ScenegraphContentChanged, such as a Model reload or rescale.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.j3d.SelectionGeometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.vecmath.Color3f;

public class SelectionVisualisation extends SimulationComponent implements PropertyChangeListener {
	public final Property<Boolean> visible = addObjectProperty("Visible", true);
	public final Property<Boolean> useWireframeVis = addObjectProperty("UseWireframeVis", true);
	public final Property<Boolean> useBBoxVis = addObjectProperty("UseBBoxVis", false);
	public final Property<Color> color = addObjectProperty("Color", new Color(58,216,216));
	/**
	 * One ColoringAttributes object is shared by every rebuilt wireframe and box, so a colour
	 * change takes effect without a rebuild.
	 */
	ColoringAttributes colorAttr = new ColoringAttributes(new Color3f(color.get().getColorComponents(null)), ColoringAttributes.SHADE_FLAT);
	public final Property<Boolean> useConeVis = addObjectProperty("SelectionConeVis", false);
	
	private boolean hasChanged = true;
	private final Object3D content = new Object3D();

	public SelectionVisualisation() {
		outTargets.clear();
		setShowInEditor(false);
		content.setName("SelectionVisualisation");
		// Java3D only allows setColor on a live ColoringAttributes when this capability is set.
		colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE); // allows color to be changed live
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() == visible) {
			// Rebuilds only when the highlight goes from hidden to shown while stale. update
			// itself toggles visible, and this check keeps that toggling from starting another
			// rebuild.
			if (hasChanged && (e.getOldValue() == Boolean.FALSE) && visible.get()) {
				// only update when visible
				update();
			}
			content.setVisible(visible.get());
		}
		else if (e.getSource() == useWireframeVis || e.getSource() == useBBoxVis || e.getSource() == useConeVis) {
			// Mode or content changes mark the geometry stale and rebuild at once only if it is
			// shown.
			hasChanged = true;
			if (visible.get())
				update();
		}
		else if (e.getSource() == color) {
			colorAttr.setColor(new Color3f(color.get().getColorComponents(null)));
		} else if ("ScenegraphContentChanged".equals(e.getPropertyName())) {
			hasChanged = true;
			if (visible.get()) {
				update();
			}
		}
	}

	@Override
	protected void attachedToWorld() {
		// Builds the geometry before the content is added to the transform, so it becomes visible
		// already filled.
		update();
		getSimulationObject().getTransform().addContent(content);
		// A weak listener, so the simulation object does not keep this component alive.
		getSimulationObject().addWeakPropertyListener(this);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().removePropertyListener(this);
		getSimulationObject().getTransform().removeContent(content);
	}

	public void update() {
		// Before attachment there is no world and no content to outline.
		if (getWorld() == null) {
			return;
		}
		Progress progress = getProgress();
		Object progressId = progress.start(SGI18N.get("Generate_selection"));
		try {
			boolean wasVisible = visible.get();
			// Hides the old highlight during the rebuild. Setting visible false sends an event
			// with old value true, so no nested rebuild starts.
			visible.set(false);
	
			// Line mode with negative polygon offsets draws the edges slightly nearer the viewer,
			// so they show over the surfaces they trace.
			PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_BACK, -1f, false, -1f);
	
			Appearance a = new Appearance();
			a.setPolygonAttributes(pa);
			a.setColoringAttributes(colorAttr);
			a.setLineAttributes(new LineAttributes());
			
			Group baseGroup = getTransform().getContentParent();
	
			BranchGroup content = new BranchGroup();
			// Not pickable, so clicks go to the real geometry and not to the highlight.
			content.setPickable(false);
			// Detach capability lets the group be taken out of the live graph when the next
			// rebuild replaces it.
			content.setCapability(BranchGroup.ALLOW_DETACH);
			if (useWireframeVis.get()) {
				content.addChild(SelectionGeometry.createWireframe(baseGroup, a));
			}
			if (useBBoxVis.get()) {
				content.addChild(SelectionGeometry.createBox(baseGroup, a));
			}
			// The cone uses its own filled red appearance and does not follow the colour property.
			if (useConeVis.get()) {
				Appearance apprnc = new Appearance();
				ColoringAttributes c = new ColoringAttributes(1.0f, 0.0f, 0.0f, ColoringAttributes.SHADE_GOURAUD);
				apprnc.setColoringAttributes(c);
				PolygonAttributes p = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0f);
				apprnc.setPolygonAttributes(p);
				content.addChild(SelectionGeometry.createCone(baseGroup, apprnc));
			}
	
			content.setUserData("selection");
			this.content.replaceContent(content);
			// Cleared before visible is restored, so the hidden-to-shown event that follows sees
			// fresh geometry and does not rebuild again.
			hasChanged = false;
			
			visible.set(wasVisible);
		}
		finally {
			progress.stop(progressId);
		}
	}

}
