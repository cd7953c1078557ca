/*
 * Renders a CSG tree, held in the csgNode property, through one of two visualisations that share a
 * single grey Appearance. Only the selected visualisation's graph hangs under bg. A change to the
 * triangulation type swaps which graph is attached. Node and quality changes rebuild the selected
 * visualisation from a deep clone of the tree, and transparency edits the shared
 * TransparencyAttributes. Each update tick copies the world transform into the tree's root when
 * the transform path stamp has advanced. It then fires "ScenegraphContentChanged" when the
 * visualisation reports a change. The content group is added to the object's transform on attach
 * and removed before detach.
 */
package no.zenriro.hvrc.vreng.csg;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.csg.CsgI18N;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.csg.j3d.BspCsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.GridCsgVisualisation;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.radiation.BoxShield;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

@I18N
public class CsgComponent extends SimulationComponent
{
	public enum TriangulationType
	{
		BSP, MARCHING_CUBE;

		@Override
		public String toString()
		{
			// The shown label is looked up in CsgI18N by the constant's name, such as "BSP" or
			// "MARCHING_CUBE".
			return CsgI18N.get(name());
		}
	}

	protected static final String DEFAULT_DEFINITION = "<csg/>";

	public final Property<CsgNode> csgNode = addObjectProperty("CsgNode", new CsgOperation());
	public final Property<TriangulationType> triangulationType = addObjectProperty("TriangulationType",
			CsgComponent.TriangulationType.BSP);
	public final Property<CsgVisualisation.Quality> quality = addObjectProperty("Quality",
			CsgVisualisation.Quality.MEDIUM);
	/**
	 * A value of 0 or below means opaque; anything above 0 switches the shared attributes to
	 * blended mode with that value.
	 */
	public final Property<Float> transparency = addObjectProperty("Transparency", 0.0f);
	/**
	 * Both visualisations get this same instance, so transparency changes apply to whichever one
	 * is shown.
	 */
	private final Appearance appearance = BoxShield.colorApp(new Color3f(0.5f, 0.5f, 0.5f));
	private final TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
	private final CsgVisualisation bspVisualisation = new BspCsgVisualisation(appearance);
	private final CsgVisualisation gridVisualisation = new GridCsgVisualisation(appearance, true);
	private final BranchGroup bg = SGUtils.createBranchGroup();
	private final ContentGroup content = new ContentGroup(this, bg);
	/**
	 * Starts at -1, so any non-negative stamp from the transform counts as newer on the first
	 * update.
	 */
	private long lastChangeToPath = -1;

	public CsgComponent()
	{
		// With the default BSP type, the BSP visualisation's graph is attached first.
		bg.addChild(getSelectedVisualisation().getBG());

		// Java 3D only lets live attributes change value or mode when these capability bits were
		// set beforehand.
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		appearance.setTransparencyAttributes(transparencyAttributes);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		if (event.getSource() == csgNode || event.getSource() == quality)
		{
			updateModel();
		}
		else if (event.getSource() == transparency)
		{
			float value = transparency.get();
			// For example, 0.0 gives NONE, while 0.3 sets the value to 0.3 and then selects
			// BLENDED.
			if (value <= 0)
				transparencyAttributes.setTransparencyMode(TransparencyAttributes.NONE);
			else
			{
				transparencyAttributes.setTransparency(value);
				transparencyAttributes.setTransparencyMode(TransparencyAttributes.BLENDED);
			}
		}
		else if (event.getSource() == triangulationType)
		{
			// Clearing first keeps exactly one visualisation's graph under bg.
			bg.removeAllChildren();

			// updateModel only feeds the selected visualisation, so the newly chosen one is
			// refreshed from the current tree before it is attached.
			getSelectedVisualisation().set(csgNode.get().createDeepClone(), quality.get());
			bg.addChild(getSelectedVisualisation().getBG());
		}
	}

	private CsgVisualisation getSelectedVisualisation()
	{
		// Any type other than BSP, which here means MARCHING_CUBE, maps to the grid visualisation.
		return triangulationType.get() == TriangulationType.BSP ? bspVisualisation : gridVisualisation;
	}

	public void updateModel()
	{
		// The visualisation gets the result of createDeepClone, not the node held in the property.
		getSelectedVisualisation().set(csgNode.get().createDeepClone(), quality.get());
	}

	@EventMethod(runInEditor = true)
	public void update(float deltaTime)
	{
		// Comparing stamps limits the world-transform copy to ticks where the transform path
		// actually changed.
		if (getTransform().getLastChangeToPath() > lastChangeToPath)
		{
			lastChangeToPath = getTransform().getLastChangeToPath();
			csgNode.get().rootLocalToWorld.set(getTransform().getWorldTransform());
		}

		if (getSelectedVisualisation().update())
			notifyPropertyChanged(
					new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void attachedToWorld()
	{
		super.attachedToWorld();
		getSimulationObject().getTransform().addContent(content);
		notifyPropertyChanged(
				new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld()
	{
		super.willBeDetachedFromWorld();
		getSimulationObject().getTransform().removeContent(content);
		notifyPropertyChanged(
				new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	/**
	 * Returns the node held in the property itself, not a clone.
	 */
	public CsgNode getEditorNode()
	{
		return csgNode.get();
	}
}
