/*
 * Loads a dosemap animation from the project path held in DosemapPath when that path changes or
 * when the component is attached to a world. It caches the animation's unit and its first-snapshot
 * grid in atomic references. The cached grid drives a grid visualisation that hangs on the owning
 * object's transform and is shown or hidden by the Visualise property. Calculators come from the
 * animation mapped into the component's local frame, taking the calculator at time zero. For
 * keyframed runs the component is first cloned for the requested time. A static helper copies the
 * cached grid's extent and counts onto a visualisation grid component.
 */
package no.zenriro.hvrc.vreng.radiation.dosemap;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapBBox;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapGrid;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.rad.vis.RadiationGridVisualisation;
import no.zenriro.hvrc.rad.vis.UniformGrid;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.UniformVisualisationGrid;
import no.zenriro.hvrc.vreng.radiation.Visualisation;
import no.zenriro.hvrc.vreng.radiation.VisualisationGrid;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;

import org.jogamp.vecmath.Point3i;

/**
 * DosemapCalculatorFactory is a Vreng component which is responsible for reading and storing dosemaps
 *
 * @see RadiationCalculator
 */
public class DosemapCalculatorFactory extends CalculatorFactoryComponent implements DosemapComponentInterface {

    /**
     * Cached DosemapAnimation
     *
     * @see no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation
     */
    public final Property<DosemapAnimation> dosemapAnimation;

    /**
     * Unit of the physical property which was used to calculate the dosemap
     *
     * @see no.zenriro.hvrc.rad.calc.Unit
     */
    private AtomicReference<Unit> unitRef = new AtomicReference<>(Unit.fromString("mSv/h"));

    /**
     * Grid of the dosemap which only stores the gridRef but not the values per node as dosemapAnimation does
     */
    private AtomicReference<DosemapGrid> gridRef = new AtomicReference<>(new DosemapGrid(new DosemapBBox(new Vec3(), new Vec3(1, 1, 1)), new Point3i(1, 1, 1)));

    /**
     * Vreng geometric visualisation which visualises the loaded dosemap
     */
    private final RadiationGridVisualisation radiationGridVisualisation = new RadiationGridVisualisation();

    /**
     * DosemapCalculatorFactory constructor
     */
    public DosemapCalculatorFactory() {
        dosemapAnimation = addObjectProperty("DosemapAnimation", new DosemapAnimation());
        dosemapAnimation.showInEditor = false;
        dosemapAnimation.serialize = false;
    }

    /**
     * Java runs field initialisers before the constructor body, so DosemapPath and Visualise are
     * registered before the DosemapAnimation property even though they appear after the
     * constructor.
     */
    public final Property<RelativePath> dosemapPath = addObjectProperty("DosemapPath", new RelativePath("", FileType.UNKNOWN));
    public final Property<Boolean> visualise = addObjectProperty("Visualise", false);

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The event source is compared by identity with the two property objects, and changes from
        // any other source are ignored.
        if (e.getSource() == this.dosemapPath) {
            reloadDosemapAnimation();
        } else if (e.getSource() == this.visualise) {
            updateVisualisation();
        }
    }

    /**
     * Does nothing while the component has no world. If the project returns no stream, an empty
     * animation is stored while the unit and grid keep their earlier values. An exception while
     * opening or reading is printed, and the stored animation stays as it was.
     */
    private void reloadDosemapAnimation() {
        try {
            World world = getWorld();
            if (world != null) {
                DosemapAnimation dosemapAnimation = new DosemapAnimation();

                // Try-with-resources closes the stream before the new animation is stored.
                try (InputStream inputStream = world.getProject().toStream(dosemapPath.get())) {
                    if (inputStream != null) {
                        dosemapAnimation = DosemapIO.read(inputStream);
                        unitRef.set(dosemapAnimation.getUnit());
                        // Only the snapshot at time zero supplies the grid. Later snapshots are
                        // assumed to share it, both for the visualisation and for
                        // setVisualisationGridToMatchDosemap.
                        gridRef.set(dosemapAnimation.getSnapShotAtTime(0).getGrid());
                    }
                }
                this.dosemapAnimation.set(dosemapAnimation);
                // Runs after the grid reference is updated so the visualisation is rebuilt from
                // the new grid.
                updateVisualisation();
                markAsChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the visualisation from the cached grid alone, not from the animation. It therefore
     * works before any file is read, using the default one-element unit box.
     */
    private void updateVisualisation() {
        DosemapGrid dosemapGrid = gridRef.get();
        int[] elements = dosemapGrid.getElements();
        // Each count from getElements is reduced by one before it goes to UniformGrid; an axis
        // with 11 elements gives 10.
        Point3i elements3i = new Point3i(elements[0] - 1, elements[1] - 1, elements[2] - 1);
        UniformGrid grid = new UniformGrid(dosemapGrid.getLower(), dosemapGrid.getUpper(), elements3i);
        radiationGridVisualisation.update(grid, visualise.get());
    }

    @Override
    protected void attachedToWorld() {
        // Reloading happens here because reloadDosemapAnimation needs getWorld to be non-null,
        // which holds only once the component is attached.
        reloadDosemapAnimation();
        getSimulationObject().getTransform().addContent(radiationGridVisualisation);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        // Removes the grid visualisation from the scene graph and flags the object's Visualisation
        // components as changed, so they can react to this calculator going away.
        radiationGridVisualisation.detach();
        for (Visualisation visualisation : getComponents(Visualisation.class)) {
            visualisation.markAsChanged();
        }
    }

    @Override
    public DosemapAnimation getDosemapAnimation() {
        // Each call builds a new view of the cached animation, transformed by the inverse of the
        // current world transform, so moving the object moves the dosemap with it.
        return dosemapAnimation.get().withWorldToLocal(getTransform().getWorldTransform().invert_());
    }

    @Override
    public RadiationCalculator regenerateCalculator() {
        return getDosemapAnimation().getCalculatorAtTime(0);
    }

    @Override
    public long calculateLastChangeToRequiredData() {
        // The result changes when either this component or any transform on its path changes,
        // which matches the world transform used in getDosemapAnimation.
        return Math.max(getTransform().getLastChangeToPath(), getLastChange());
    }

    @Override
    public Unit getUnit() {
        return unitRef.get();
    }

    @Override
    public List<SimulationComponent> getDependantComponents() {
        return Collections.singletonList(this);
    }

    /**
     * Creates the calculator for the keyframed radiation calculation
     *
     * @param time Time to generate the calculator for
     * @param keyframedRadiationCalc Keyframed radiation calculator which contains the source of generating the calculator
     * @return a radiation calculator generated from the keyframed radiation calculator
     */
    
    @Override
    public RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc keyframedRadiationCalc) {
        // The keyframed calculator clones this component as it is at the given time. The cast
        // expects that clone to be a DosemapCalculatorFactory, and its animation is then read at
        // time zero, like regenerateCalculator.
        return ((DosemapCalculatorFactory) keyframedRadiationCalc.createObjectWithClone(this, time)).getDosemapAnimation().getCalculatorAtTime(0);
    }

    @EventMethod(runInEditor = true)
    public void setVisualisationGridToMatchDosemap() {
        // Uses the grid cached by the last successful read and a VisualisationGridBase found on
        // this component's object.
        setVisualisationGridToMatchDosemap(gridRef.get(), getComponent(VisualisationGridBase.class));
    }

    /**
     * Does nothing when either argument is null, and leaves untouched any grid that is neither a
     * UniformVisualisationGrid nor a VisualisationGrid. For example, lower (0,0,0) and upper
     * (4,4,4) give a size of about 3.99996 on each axis and a centre of (2,2,2).
     */
    public static void setVisualisationGridToMatchDosemap(DosemapGrid dosemapGrid, VisualisationGridBase visualisationGridBase) {
        if (dosemapGrid != null && visualisationGridBase != null) {
            Vec3 nodeSize = dosemapGrid.getLower();
            Vec3 upper = dosemapGrid.getUpper();
            Vec3 lower = dosemapGrid.getLower();
            Vec3 size = new Vec3().sub_(upper, nodeSize).scale_(0.99999f); // Slightly smaller than the full extent
            Vec3 center = new Vec3().add_(upper, lower).scale_(0.5f);

            if (visualisationGridBase instanceof UniformVisualisationGrid) {
                int[] elements = dosemapGrid.getElements();
                Point3i elements3i = new Point3i(elements[0] - 1, elements[1] - 1, elements[2] - 1);
                UniformVisualisationGrid grid = (UniformVisualisationGrid) visualisationGridBase;
                grid.size.set(size);
                grid.center.set(center);
                grid.cellCounts.set(elements3i);
            } else if (visualisationGridBase instanceof VisualisationGrid) {
                VisualisationGrid grid = (VisualisationGrid) visualisationGridBase;
                grid.size.set(size);
                grid.center.set(center);
                // The sample size is the x extent divided by the cells along x; a size of 10 with
                // 11 elements gives about 1.0.
                grid.sampleSize.set(size.x / (dosemapGrid.getElements()[0] - 1));
            }
        }
    }
}
