/*
 * Shows a dimension widget sized to the bounding box of the object's transform content. It stays
 * current by listening for ScenegraphContentChanged events from the simulation object. The
 * listener is registered weakly on attach; the field's strong reference keeps it alive as long as
 * the component. Detach removes both the listener and the widget.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * Bounding box for items, in order to get their relative size
 * 
 *
 */
@I18N
public class Dimensions extends SimulationComponent {

	private final no.zenriro.hvrc.utils.dimensions.Dimensions dimensions;
	private final Widget3D widget;

	private final PropertyChangeListener contentListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("ScenegraphContentChanged".equals(evt.getPropertyName())) {
				updateBoundingBox();
			}
		}
	};
	
	public Dimensions() {
		dimensions = new no.zenriro.hvrc.utils.dimensions.Dimensions();
		widget = new Widget3D(dimensions);
		
		// Neither part is pickable, so picks hit the model instead of its measurement overlay.
		widget.setPickable(false);
		dimensions.setPickable(false);
	}

	private void updateBoundingBox() {
		// Does nothing when the object has no Transform component.
		Transform transform = getComponent(Transform.class);
		if (transform != null) {
			
			// Detaching before measuring keeps the widget out of its own bounding box; it is added
			// back as content afterwards.
			widget.detach();
			dimensions.update(BoundingBoxHelper.getBoundingBox(transform.getContentParent()));			
			transform.addContent(widget);
		}
	}
	
	@Override
	protected void attachedToWorld() {
		getSimulationObject().addWeakPropertyListener(contentListener);
		updateBoundingBox();
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().removePropertyListener(contentListener);
		getSimulationObject().getTransform().removeContent(widget);
	}
}
