/*
 * Merges the radiation calculators of several other calculator-factory components into one
 * combined calculator. The Calculators count, clamped to 0–20, drives updatePublicFields. That
 * method grows or shrinks a list of dynamic slot properties named Calculator 1, Calculator 2 and
 * so on, each holding a factory reference. Every aggregate method goes through
 * getCalculatorFactoryComponents. It reads the slots under the same lock, skips values that are
 * not factories, and delegates to each factory in slot order.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.SetGet;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.combined.CombinedCalculator;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;

public class CombinedCalculatorComponent extends CalculatorFactoryComponent {
    public final Property<Array> factories;
    public final Property<Integer> count;
    /**
     * Slot properties in display order; the list also serves as the lock for resizing and reading
     * the slots.
     */
    private final List<Property> dynamicProps = new ArrayList<>();

    /**
     * Starts as mSv/h; regenerateCalculator overwrites it with each visited factory's unit, so the
     * last filled slot decides the value.
     */
    private Unit unit = Unit.fromString("mSv/h");

    public CombinedCalculatorComponent() {
        factories = addObjectProperty("Factories", new Array(new CalculatorFactoryComponent[0], CalculatorFactoryComponent.class));
        count = addObjectProperty("Calculators", 1);
        count.clamp(0, 20);
        // Creates the initial slot now, since later rebuilds only happen on a change event from
        // count.
        updatePublicFields();
    }

    @Override
    public RadiationCalculator regenerateCalculator() {
        // A HashSet, so calculators that compare equal appear once in the combined result.
        Set<RadiationCalculator> calculators = new HashSet<>();
        for (CalculatorFactoryComponent factory : getCalculatorFactoryComponents()) {
            calculators.add(factory.regenerateCalculator());
            unit = factory.getUnit();
        }
        return new CombinedCalculator(calculators);
    }

    @Override
    public long calculateLastChangeToRequiredData() {
        // Latest change time over all filled slots; with no filled slot the result stays 0.
        long result = 0;
        for (CalculatorFactoryComponent factory : getCalculatorFactoryComponents()) {
            result = Math.max(result, factory.calculateLastChangeToRequiredData());
        }
        return result;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public List<SimulationComponent> getDependantComponents() {
        List<SimulationComponent> result = new ArrayList<>();
        // Concatenates the dependants of each filled slot, keeping any that repeat across
        // factories.
        for (CalculatorFactoryComponent factory : getCalculatorFactoryComponents()) {
            result.addAll(factory.getDependantComponents());
        }
        return result;
    }

    @Override
    public RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc calc) {
        // Same merge as regenerateCalculator, for a given time and keyframed calc, but the unit is
        // not updated here.
        Set<RadiationCalculator> calculators = new HashSet<>();
        for (CalculatorFactoryComponent factory : getCalculatorFactoryComponents()) {
            calculators.add(factory.generateCalculator(time, calc));
        }
        return new CombinedCalculator(calculators);
    }

    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == count) {
            updatePublicFields();
        }
    }

    private void updatePublicFields() {
        synchronized (dynamicProps) {
            int newCount = count.get();
            // Checked before resizing so listeners hear only real count changes; going from 3 to 1
            // removes Calculator 3, then Calculator 2.
            boolean countChanged = dynamicProps.size() != newCount;
            while (dynamicProps.size() > newCount) {
                Property dynamicProp = dynamicProps.remove(dynamicProps.size() - 1);
                ownerImpl.publicFields.remove(dynamicProp);
            }
            while (dynamicProps.size() < newCount) {
                // Each new slot starts as null and is typed to hold a CalculatorFactoryComponent.
                SetGet setGet = new ObjectSetGet(CalculatorFactoryComponent.class, null);
                // Names are 1-based on the current size, so a slot trimmed and regrown gets its
                // old name back.
                String name = "Calculator " + (dynamicProps.size() + 1);
                Property dynamicProp = new Property(this, propertyListener, name, setGet);
                dynamicProps.add(dynamicProp);
                ownerImpl.publicFields.add(dynamicProp);
            }
            if (countChanged) {
                notifyPropertyListChanged();
            }
        }
    }

    private List<CalculatorFactoryComponent> getCalculatorFactoryComponents() {
        List<CalculatorFactoryComponent> result = new ArrayList<>();

        synchronized (dynamicProps) {
            for (Property property : dynamicProps) {
                Object o = property.get();
                // The instanceof test also rejects null, so empty slots are skipped rather than
                // failing.
                if (o instanceof CalculatorFactoryComponent) {
                    result.add((CalculatorFactoryComponent) o);
                }
            }
        }
        return result;
    }
}
