/*
 * Declares a simulation component with three editable properties: a slideshow model, a description
 * text, and a length that starts at 1.
 */
package no.zenriro.hvrc.vreng.slideshow;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class StepComponent extends SimulationComponent {

    public final Property<SlideshowModel> slideshowModel = addObjectProperty("SlideshowModel", new SlideshowModel());
    public final Property<String>         description = addObjectProperty("Description", "");
    public final Property<Integer>        length = addObjectProperty("Length", 1);

}
