package no.zenriro.hvrc.vreng.slideshow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.EditUtils;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.editor.EditTransformer;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

/**
 * Keeps slideshow models consistent on deletion by adding an edit that removes the deleted
 * components' properties from each model.
 */
public class SynchSlideshowTransformer implements EditTransformer {
    private final Supplier<World> worldSupplier;

    public SynchSlideshowTransformer(Supplier<World> worldSupplier){
        this.worldSupplier = worldSupplier;
    }


    /**
     * When an edit deletes a SimulationObject or Component, then:
     *   1. Get a list of deleted components
     *   2. Scan world for other SlideShowModels and remove props of deleted comps
     * @param edit
     * @return edit unchanged if nothing is deleted, otherwise an Edits instance consisting
     *         of the edit and the needed SlideshowModel edits
     */
    public Edit beforeEdit(Edit edit) {
        List<SimulationComponent> comps2del = EditUtils.getComponentsToDelete(edit);
        for(SimulationObject s : EditUtils.getObjectsToDelete(edit)){
            // Components of deleted objects count as deleted too, so their properties are removed
            // as well.
            comps2del.addAll(s.getComponents(SimulationComponent.class));
        }

        System.out.println("SynchSlideshow beforeEdit "+comps2del);

        if(comps2del.isEmpty())
            return edit;

        // for component C to be delete, for every SlideshowModel, rm props of C
        List<Property> props = getProperties(comps2del);

        // we have a number of SlideshowModels that must be updated in addition to the edit
        Edits edits = new Edits();
        // The compound takes the original edit's name and puts that edit first, followed by one
        // SlideshowEdit for each model that changes.
        edits.setPresentationName(edit.getPresentationName());
        edits.addEdit(edit);

        // Every property in the world whose value is a SlideshowModel.
        List<Property> slideshows = Search.search(worldSupplier.get().getAllSimulationObjects(), null, SlideshowModel.class).properties();
        for(Property p : slideshows) {
            Object val = p.get();
            if(val instanceof SlideshowModel){
                SlideshowModel m = (SlideshowModel) val;
                // Two copies are made: "from" keeps the current state for undo, and "to" receives
                // the reduced property set.
                SlideshowModel from = new SlideshowModel(m);
                SlideshowModel to   = new SlideshowModel(m);

                Set<Property> ps = to.getProperties();
                // A model that referenced none of the deleted properties gets no edit.
                if(ps.removeAll(props)) {
                    to.setProperties(ps);// should now be a subset
                    edits.addEdit(new SlideshowEditor.SlideshowEdit(m, from, to));
                }
            }
        }

        // Once anything is deleted the compound is returned, even when no model changed.
        return edits;
    }

    private List<Property> getProperties(List<SimulationComponent> comps){
        List<Property> props = new ArrayList<>();
        for (SimulationComponent c : comps){
            props.addAll(c.getProperties());
        }
        return props;
    }

    /**
     * After an edit
     * @param edit
     * @return always null; this transformer triggers no further edits
     */
    public Collection<Edit> afterEdit(Edit edit) {
        return null;
    }
}
