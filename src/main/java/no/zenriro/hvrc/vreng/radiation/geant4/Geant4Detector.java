/*
 * Stores the dose rate reported for a detector and the cross-section used when exporting it.
 * calculateCrossSection estimates that cross-section from the Shield on the same object and writes
 * it back, or does nothing when there is no Shield.
 */
package no.zenriro.hvrc.vreng.radiation.geant4;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.geant4.CrossSection;
import no.zenriro.hvrc.rad.calc.intersect.Intersectable;
import no.zenriro.hvrc.rad.dosim.scene.WrappedShields;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.radiation.Shield;

public class Geant4Detector extends SimulationComponent {
    public final Property<Float> doseRate = addObjectProperty("DoseRate", 0f);
    public final Property<Double> crossSectionCm2 = addObjectProperty("CrossSectionCm2", 0.0);
    public final Property<Double> minHitCount = addObjectProperty("MinHitCount", 0.0);
    public final Property<Double> maxRayCount = addObjectProperty("MaxRayCount", 0.0);

    @EventMethod(runInEditor = true)
    public void calculateCrossSection() {
        Shield shield = getShield();
        if (shield != null) {
            Intersectable intersectable = WrappedShields.toIntersectable(shield.createShield(), 0);
            // Math::random supplies the random numbers, so repeated runs can give slightly
            // different cross-sections. minHitCount and maxRayCount are passed through to the
            // estimator.
            double crossSection = CrossSection.calculateCrossSection(intersectable, minHitCount.get(), maxRayCount.get(), Math::random);
            this.crossSectionCm2.set(crossSection);
        }
    }

    public Shield getShield() {
        return getSimulationObject().getComponent(Shield.class);
    }
}
