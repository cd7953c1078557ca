/*
 * Abstract grid component that draws its grid in the scene and keeps dependent visualisations
 * informed. Attaching or detaching adds or removes a RadiationGridVisualisation on the component's
 * transform. Either way, every Visualisation component is marked as changed, so its dirty check
 * sees the new grid state. Any property change redraws the grid from get() and the visualise flag.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.RadiationGridVisualisation;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

@I18N
public abstract class VisualisationGridBase extends SimulationComponent {
    public final Property<Boolean> visualise = addObjectProperty("Visualise", false);
    protected final RadiationGridVisualisation radiationGridVisualisation = new RadiationGridVisualisation();

    @Override
    protected void attachedToWorld() {
        getTransform().addContent(radiationGridVisualisation);
        for (Visualisation visualisation : getComponents(Visualisation.class)) {
            visualisation.markAsChanged();
        }
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getTransform().removeContent(radiationGridVisualisation);
        for (Visualisation visualisation : getComponents(Visualisation.class)) {
            visualisation.markAsChanged();
        }
    }

    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Property) {
            radiationGridVisualisation.update(get(), visualise.get());
            // Announces the scene graph change with empty old and new values.
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    abstract public RadiationGrid get();
}
