/*
 * Abstract base for components that supply radiation calculators: one rebuilt from current data
 * and one generated for a given time with keyframed decay. Each also reports the result unit, a
 * change stamp of its input data and the components that provide that input.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;

public abstract class CalculatorFactoryComponent extends SimulationComponent
{
    public abstract RadiationCalculator regenerateCalculator();
    public abstract long calculateLastChangeToRequiredData();
    public abstract Unit getUnit();

    /**
     * Components that are part of the input for this component.
     */
    public abstract List<? extends SimulationComponent> getDependantComponents();

    public abstract RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc decay);
}
