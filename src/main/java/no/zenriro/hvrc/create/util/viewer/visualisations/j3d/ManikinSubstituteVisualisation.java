/*
 * A manikin visualisation that stands in for another object. Showing it hides the replaced object,
 * and hiding it shows that object again. destroy() makes the replaced object visible again before
 * the base cleanup runs.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;

public class ManikinSubstituteVisualisation extends ManikinVisualisation {

    private NeoObject neoObjToReplace;

    public ManikinSubstituteVisualisation(NeoObject neoObject, NeoObject neoObjToReplace) {
        super(neoObject);
        this.neoObjToReplace = neoObjToReplace;
    }

    @Override
    public void setVisible(boolean visible) {
        // The replaced object gets the opposite visibility before this manikin is toggled.
        neoObjToReplace.getSimulationObject().getTransform().visible.set(!visible);
        super.setVisible(visible);
    }

    @Override
    public void destroy() {
        neoObjToReplace.getSimulationObject().getTransform().visible.set(true);
        super.destroy();
    }

    /**
     * Returns the replaced object, not this manikin.
     */
    public NeoObject getSubstitute() {
        return neoObjToReplace;
    }

}
