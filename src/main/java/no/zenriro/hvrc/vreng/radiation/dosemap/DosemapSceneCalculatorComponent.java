/*
 * Gathers every world component that implements DosemapComponentInterface and merges their
 * animations into one DosemapScene. The factory then turns that scene into a calculator at time
 * zero. The component list is refreshed only inside calculateLastChangeToRequiredData and starts
 * empty, so that method must run before regenerateCalculator for the scene to hold anything. The
 * reported unit is taken from the last animation seen.
 */
package no.zenriro.hvrc.vreng.radiation.dosemap;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapScene;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapSceneCalculatorFactoryImpl;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

/**
 * DosemapSceneCalculatorComponent combines the dosemaps of all dosemap components in the world into one calculator
 *
 * @see no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation
 */
public class DosemapSceneCalculatorComponent extends CalculatorFactoryComponent {
    /**
     * Holds only objects found through DosemapComponentInterface, which keeps the casts in
     * regenerateCalculator valid.
     */
    private final List<SimulationComponent> dosemapComponents = new ArrayList<>();
    private final DosemapSceneCalculatorFactoryImpl factory = new DosemapSceneCalculatorFactoryImpl();
    private Unit unit = Unit.fromString("mSv/h");

    @Override
    public RadiationCalculator regenerateCalculator() {
        // With no components the scene is empty and the unit keeps its previous value.
        List<DosemapAnimation> animations = new ArrayList<>();
        for (SimulationComponent c : dosemapComponents) {
            DosemapComponentInterface dci = (DosemapComponentInterface)c;
            DosemapAnimation da = dci.getDosemapAnimation();
            animations.add(da);
            unit = da.getUnit(); // Use the last unit seen as the default unit.
        }

        DosemapScene scene = new DosemapScene(animations.toArray(new DosemapAnimation[animations.size()]));
        return factory.getDosemapSceneCalculator(scene, 0);
    }

    @Override
    public long calculateLastChangeToRequiredData() {
        // Starting at zero means an empty component list reports zero.
        long lastChange = 0;
        World world = getWorld();
        // The attachment check runs on the previous list, before it is refreshed. If any earlier
        // component is no longer attached, a fresh world counter value is returned instead of the
        // maximum over the components.
        boolean updateComponentCaches = !VREngineUtil.isComponentsAttachedToWorld(dosemapComponents, world);
        repopulateDosemapComponents(world);
        if (updateComponentCaches) {
            lastChange = getWorld().getChangeCounter().increase();
        } else {
            for (SimulationComponent c : dosemapComponents) {
                lastChange = Math.max(lastChange, c.getTransform().getLastChangeToPath());
                lastChange = Math.max(lastChange, c.getLastChange());
            }
        }
        return lastChange;
    }

    private void repopulateDosemapComponents(World world) {
        dosemapComponents.clear();
        for (DosemapComponentInterface dci : world.getComponents(DosemapComponentInterface.class)) {
            dosemapComponents.add((SimulationComponent) dci);
        }
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public List<SimulationComponent> getDependantComponents() {
        // Returns a copy, so callers cannot alter the internal list.
        return new ArrayList<>(dosemapComponents);
    }

    @Override
    public RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc keyframedRadiationCalc) {
        // Works from the keyframed calculator's dependant components rather than the cached list.
        // It clones each dosemap component for the given time and skips all others, and it leaves
        // the unit unchanged.
        List<DosemapAnimation> animations = new ArrayList<>();
        for (SimulationComponent c : keyframedRadiationCalc.dependantComponents) {
            if (c instanceof DosemapComponentInterface) {
                DosemapComponentInterface dosemapComponentInterface =
                        (DosemapComponentInterface) keyframedRadiationCalc.createObjectWithClone(c, time);
                DosemapAnimation da = dosemapComponentInterface.getDosemapAnimation();
                animations.add(da);
            }
        }

        DosemapScene scene = new DosemapScene(animations.toArray(new DosemapAnimation[animations.size()]));
        return factory.getDosemapSceneCalculator(scene, 0);
    }
}
