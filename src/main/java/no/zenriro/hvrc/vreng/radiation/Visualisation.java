/*
 * Base component for one visualisation technique. Its callable computes results from grid and
 * calculator parameters. regenerateCalculatorIfNeeded keeps the visualisation's own calculator in
 * step with an optional factory component. To decide, it compares world change counter values for
 * the factory and its data with the time of the last regeneration.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.Callable;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

/**
 * A display and definition of a visualisation technique or parameters. Works together with
 * {@link CalculatorFactoryComponent} and a grid {@link VisualisationGridBase}.
 */
public class Visualisation extends SimulationComponent {
    public final Property<Boolean> visible = addObjectProperty("Visible", true);
    public final Property<CalculatorFactoryComponent> factoryComponent = addObjectProperty("FactoryComponent", CalculatorFactoryComponent.class);
    public final Property<RadiationCalculator> calculator = addObjectProperty("RadiationCalculator", RadiationCalculator.class);
    /**
     * Counter value when the calculator was last regenerated or cleared.
     */
    public long lastTimeCalculatorChanged = 0;
    public long lastChangeToCalculatorData = 0;

    {
        // The calculator is derived state: read-only, not serialized and hidden from the editor,
        // so only forceSet changes it.
        calculator.setReadOnly(true);
        calculator.serialize = false;
        calculator.showInEditor = false;
    }


    public Callable<RadiationSystem.VisualisationTask> createCallable(GeometryParameters parameters, PollableProgressTree progress) {
        return null;
    }

    public void regenerateCalculatorIfNeeded() {
        World world = getWorld();
        CalculatorFactoryComponent factory = factoryComponent.get();
        // Nothing happens without a world, since the world's counter supplies the stamp.
        if (world != null) {
            if (factory != null) {
                lastChangeToCalculatorData = Math.max(
                        VREngineUtil.getLastChangeToProperties(factoryComponent),
                        factory.calculateLastChangeToRequiredData());
                // Regenerates only when the factory property or its required data changed after
                // the last regeneration.
                if (lastChangeToCalculatorData > lastTimeCalculatorChanged) {
                    calculator.forceSet(factory.regenerateCalculator());
                    lastTimeCalculatorChanged = world.getChangeCounter().get();
                }
            } else {
                long lastFactoryChange = factoryComponent.getLastChange();
                // With no factory, the calculator is cleared once, after the factory property
                // itself changed.
                if (lastFactoryChange > lastTimeCalculatorChanged) {
                    calculator.forceSet(null);
                    lastTimeCalculatorChanged = world.getChangeCounter().get();
                }
            }
        }
    }

}
