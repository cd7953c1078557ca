/*
 * Draws a CSG tree taken from a CsgNode property found on the owning simulation object, always
 * through a grid visualisation. Each update tick first looks for such a property. When its
 * last-change stamp is newer than the one seen, it adopts that node, sets its root transform and
 * rebuilds. The tick then copies the world transform on path changes and fires
 * "ScenegraphContentChanged" when the visualisation reports a change. Quality changes rebuild, and
 * appearance changes are pushed to the visualisation. Attach and detach add and remove the content
 * group.
 */
package no.zenriro.hvrc.vreng.csg;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.GridCsgVisualisation;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.Appearance;

// Description: A CSG model.
public class CsgModel extends SimulationComponent
{
	public final Property<CsgVisualisation.Quality> quality = addObjectProperty("Quality",
			CsgVisualisation.Quality.MEDIUM);
	public final Property<Appearance> appearance = addObjectProperty("Appearance",
			AppearanceType.createAppearanceInstance());

	/**
	 * Built with the appearance's initial value; later values reach it through setAppearance in
	 * propertyChange.
	 */
	private final CsgVisualisation csgVisualisation = new GridCsgVisualisation(appearance.get(), true);
	private final ContentGroup content = new ContentGroup(this, csgVisualisation.getBG());
	/**
	 * Replaced by whatever node updateCsgNodeUsingFirstSibling adopts.
	 */
	private CsgNode csgNode = PropertyOwnerFactory.create(CsgOperation.class);
	/**
	 * At -1, any non-negative property stamp is treated as new on the first tick.
	 */
	private long lastChangeToCsgNode = -1;
	private long lastChangeToPath = -1;

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		if (event.getSource() == quality)
			updateModel();
		else if (event.getSource() == appearance)
			csgVisualisation.setAppearance(appearance.get());
	}

	public void updateModel()
	{
		csgVisualisation.set(csgNode.createDeepClone(), quality.get());
	}

	@EventMethod(runInEditor = true)
	public void update(float deltaTime)
	{
		// Runs before the transform check so that a newly adopted node is already in place when
		// that check runs.
		updateCsgNodeUsingFirstSibling();

		if (getTransform().getLastChangeToPath() > lastChangeToPath)
		{
			lastChangeToPath = getTransform().getLastChangeToPath();
			csgNode.rootLocalToWorld.set(getTransform().getWorldTransform());
		}

		if (csgVisualisation.update())
			notifyPropertyChanged(
					new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	private void updateCsgNodeUsingFirstSibling()
	{
		Object parent = null;
		// The search may yield a null property. The instanceof test also skips a value that is
		// null or not a CsgNode.
		Property property = getSimulationObject().search(null, CsgNode.class).property();
		if (property != null && property.get() instanceof CsgNode
				&& property.getLastChange() > lastChangeToCsgNode)
		{
			lastChangeToCsgNode = property.getLastChange();
			csgNode = (CsgNode) property.get();
			// Set here because the path stamp may not have moved, so the check in update would not
			// copy it onto the new node.
			csgNode.rootLocalToWorld.set(getTransform().getWorldTransform());
			updateModel();
		}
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
}
