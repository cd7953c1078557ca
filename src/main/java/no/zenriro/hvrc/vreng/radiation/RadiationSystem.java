/*
 * Owns the world's radiation calculator and drives radiation visualisation once per update. Each
 * update refreshes the active colour ramp, rebuilds the grid-to-visualisation map, lets each
 * visualisation and then the system regenerate calculators whose inputs changed, advances the
 * threaded visualisation work and recolours dirty RadiationSkin components. Change detection
 * compares last-change stamps with lastTimeCalculatorChanged and lastTimeColorRampChanged.
 * ThreadedRadiationVisualisation reaches back into this system through the User callback built in
 * the constructor.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.PropertyType;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.ColorRampBuilder;
import no.zenriro.hvrc.rad.vis.ColorRampConfigurator;
import no.zenriro.hvrc.rad.vis.ColorRampConfiguratorType;
import no.zenriro.hvrc.rad.vis.colormap.ColorMap;
import no.zenriro.hvrc.rad.vis.colormap.ColorMapType;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

@I18N
public class RadiationSystem extends SimulationSystem {

    /**
     * Shared by all instances; keeps two processors free, e.g. 8 available processors give 6
     * threads, and never drops below one thread.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 2));

    /**
     * call does the work and returns the task itself, and show applies its result;
     * ScalarFieldVisualisation builds a branch group in call and swaps it in in show.
     */
    public interface VisualisationTask extends Callable<VisualisationTask> {

        void show();
    }

    public final Property<CalculatorFactoryComponent> factoryComponent = addObjectProperty("FactoryComponent", CalculatorFactoryComponent.class);
    public final Property<Unit> unit = addObjectProperty("Unit", Unit.mSvh);
    public final Property<ColorRampSupplier> colorRampSupplier = addObjectProperty("ColorRampSupplier", ColorRampSupplier.class);
    /**
     * Traffic-light ramp used when there is no supplier or the supplier gives no ramp.
     */
    private final ColorRamp defaultColorRamp;
    public final Property<ColorRamp> colorRamp = addObjectProperty("ColorRamp", ColorRamp.class);
    public final Property<Boolean> updateVisualisationsAutomatically = addObjectProperty("UpdateVisualisationsAutomatically", true);
    public final Property<Float> calculationProgress = addObjectProperty("CalculationProgress", 1.f);
    public long lastTimeCalculatorChanged = 0;
    public long lastChangeToCalculatorData = 0;

    /**
     * Rebuilt from scratch in every update and read by the threaded visualisation through
     * getVisualisationsForGrid.
     */
    private final Map<VisualisationGridBase, List<Visualisation>> visualisationsPerGrid = new HashMap<VisualisationGridBase, List<Visualisation>>();

    public long lastTimeColorRampChanged = 0;

    public static final RadiationCalculator DUMMY_CALCULATOR;

    static {
        PropertyType.register(ColorRampConfigurator.class, new ColorRampConfiguratorType());
        PropertyType.register(ColorMap.class, new ColorMapType());
        //Hack to set default calculator to not null
        DUMMY_CALCULATOR = new RadiationCalculator() {
            @Override
            public float[] getRadiation(final float[] coords) {
                // One zero dose per xyz triple, e.g. 6 coordinates give a two-element array of 0s,
                // so callers get a result before a real calculator exists.
                return new float[coords.length / 3];
            }
        };
    }

    public final Property<RadiationCalculator> calculator = addObjectProperty("RadiationCalculator", DUMMY_CALCULATOR);

    public RadiationSystem() {
        defaultColorRamp = ColorRampBuilder.createTrafficLights().get();
        // Ramp, unit and calculator are all set by the system itself, so they are hidden or
        // read-only and not serialized.
        colorRamp.set(defaultColorRamp);
        colorRamp.showInEditor = false;
        colorRamp.serialize = false;

        unit.setReadOnly(true);
        unit.serialize = false;

        calculator.setReadOnly(true);
        calculator.serialize = false;
        calculator.showInEditor = false;

        threadedRadiationVisualisation = new ThreadedRadiationVisualisation(calculationProgress, updateVisualisationsAutomatically,
                new ThreadedRadiationVisualisation.User() {

                    @Override
                    public World getWorld() {
                        return RadiationSystem.this.getWorld();
                    }

                    @Override
                    public RadiationCalculator getCalculator() {
                        return RadiationSystem.this.getCalculator();
                    }

                    @Override
                    public Scene getScene() {
                        // Only a point-kernel factory exposes a Scene; any other factory, or none,
                        // gives null.
                        CalculatorFactoryComponent factory = factoryComponent.get();
                        return factory instanceof PointKernelComponentInterface
                                ? ((PointKernelComponentInterface) factory).getScene() : null;
                    }

                    @Override
                    public ColorRamp createColorRamp() {
                        return RadiationSystem.this.createColorRamp();
                    }

                    @Override
                    public long getLastTimeCalculatorChanged() {
                        return lastTimeCalculatorChanged;
                    }

                    @Override
                    public List<Visualisation> getVisualisationsForGrid(VisualisationGridBase grid) {
                        // Null for a grid that was not present at the last update.
                        return visualisationsPerGrid.get(grid);
                    }

                });
    }

    @Override
    public void update(final float tpf) {
        // Runs before regenerateCalculatorIfNeeded, whose change test includes the colorRamp and
        // colorRampSupplier stamps.
        updateColorRamp();

        visualisationsPerGrid.clear();
        for (final VisualisationGridBase grid : getWorld().getComponents(VisualisationGridBase.class)) {
            final List<Visualisation> visualisations = grid.getComponents(Visualisation.class);
            visualisationsPerGrid.put(grid, visualisations);
            for (final Visualisation visualisation : visualisations) {
                visualisation.regenerateCalculatorIfNeeded();
            }
        }
        regenerateCalculatorIfNeeded();
        threadedRadiationVisualisation.updateThreadedVisualisations();
        // Last, so skins compare against the lastTimeCalculatorChanged set in this same update.
        updateRadiationSkins();
    }

    private void updateColorRamp() {
        ColorRampSupplier crs = colorRampSupplier.get();
        // Takes the newer of the supplier's own stamp and the property's stamp, so both editing
        // the supplier and replacing it trigger a refresh.
        final long maxColorRampChangeTime = Math.max(crs != null ? crs.getLastChange() : 0,
                colorRampSupplier.getLastChange());
        if (maxColorRampChangeTime > lastTimeColorRampChanged) {
            lastTimeColorRampChanged = maxColorRampChangeTime;
            final ColorRamp cr = crs == null ? defaultColorRamp : crs.getColorRamp();
            // A null supplier and a supplier returning null both fall back to the default ramp.
            colorRamp.set(cr == null ? defaultColorRamp : cr);
        }
    }

    private void regenerateCalculatorIfNeeded() {
        final World world = getWorld();
        final CalculatorFactoryComponent factory = factoryComponent.get();
        if (world != null) {
            if (factory != null) {
                // Any input change triggers a rebuild: if the factory changed at 40, the
                // properties at 35 and the required data at 38, the data stamp is 40, and with
                // lastTimeCalculatorChanged at 30 a new calculator is made and the stamp becomes
                // the current counter value.
                final long factoryAndUnitPropertyChangeTime = VREngineUtil.getLastChangeToProperties(
                        factoryComponent, unit, colorRampSupplier, colorRamp);
                lastChangeToCalculatorData = Math.max(factory.getLastChange(),
                        Math.max(factoryAndUnitPropertyChangeTime, factory.calculateLastChangeToRequiredData()));
                if (lastChangeToCalculatorData > lastTimeCalculatorChanged) {
                    // Calculator not generated yet, or recreation is needed.
                    RadiationCalculator generateCalculator = factory.regenerateCalculator();
                    calculator.forceSet(generateCalculator);
                    unit.forceSet(factory.getUnit());
                    lastTimeCalculatorChanged = world.getChangeCounter().get();
                }
            } else if (factoryComponent.getLastChange() > lastTimeCalculatorChanged) {
                // Dummy calculator needed.
                calculator.forceSet(DUMMY_CALCULATOR);
                lastTimeCalculatorChanged = world.getChangeCounter().get();
            }
        }
    }

    public RadiationCalculator getCalculator() {
        return calculator.get();
    }

    public ColorRamp createColorRamp() {
        return colorRamp.get();
    }

    public ThreadedRadiationVisualisation threadedRadiationVisualisation;

    public void updateVisualisations() {
        // Only raises a flag; the threaded visualisation acts on it in a later update.
        threadedRadiationVisualisation.visualisationUpdateRequested = true;
    }

    public void cancelCurrentVisualisationCalculation() {
        threadedRadiationVisualisation.visualisationUpdateRequested = false;
        // Also tells the running updater, if any, to stop; with no updater only the pending
        // request is cleared.
        ThreadedRadiationVisualisation.VisualisationUpdater upd = threadedRadiationVisualisation.updater;
        if (upd != null) {
            upd.cancel.set(true);
        }
    }

    private void updateRadiationSkins() {
        final Iterable<RadiationSkin> skins = getWorld().getComponents(RadiationSkin.class);
        for (final RadiationSkin rs : skins) {
            if (isSkinDirty(rs)) {
                rs.updateColors();
            }
        }
    }

    private boolean isSkinDirty(final RadiationSkin rs) {
        // Dirty when the skin or the calculator changed at or after the last recolour; e.g. a skin
        // stamped 10 with a calculator changed at 12 is recoloured, and equal values also count as
        // dirty.
        return rs.lastUpdateChangeIdx <= rs.getLastChange()
                || rs.lastUpdateChangeIdx <= lastTimeCalculatorChanged;
    }

    /**
     * Links the immutable sources and shields of a calculated scene back to the components they
     * came from; the LinkedHashMaps keep insertion order.
     */
    public static class SceneToComponentMapping {

        public ImmutableScene scene;
        public final LinkedHashMap<ImmutableSource, IsotopeSource> sourceComponentMap;
        public final LinkedHashMap<ImmutableShield, Shield> shieldComponentMap;

        public SceneToComponentMapping(final ImmutableScene scene) {
            this.scene = scene;
            sourceComponentMap = new LinkedHashMap<ImmutableSource, IsotopeSource>();
            shieldComponentMap = new LinkedHashMap<ImmutableShield, Shield>();
        }

        public SceneToComponentMapping(final ImmutableScene scene,
                final LinkedHashMap<ImmutableSource, IsotopeSource> sourceComponentMap,
                final LinkedHashMap<ImmutableShield, Shield> shieldComponentMap) {
            this.scene = scene;
            this.sourceComponentMap = sourceComponentMap;
            this.shieldComponentMap = shieldComponentMap;
        }
    }
}
