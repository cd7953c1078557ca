/*
 * Builds MCNP input from the world's radiation scene, runs MCNP locally or through a REST
 * executor, and turns the resulting mesh tally into a dose-map animation saved at DosemapPath. The
 * loaded animation is held in dosemapAnimation, which reloadDosemap replaces when the component
 * attaches or when DosemapPath changes, and every calculator handed out is that animation's
 * snapshot at time zero. Editor event methods drive the steps: exportToMcnp writes the input,
 * runMcnp starts it, convertMeshtalToDosemap parses the newest meshtal output, and
 * exportRunAndConvert chains all three. exportRunAndConvertMultisource does the whole job through
 * MultiSource and also writes results back into Detector components. Shields on objects that carry
 * a Detector are passed to MCNP as detector cells rather than as shielding.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyChoice;
import no.zenriro.hvrc.property.PropertyChoices;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapBBox;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapGrid;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapSnapshot;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.dosim.pointkernel1.PointKernel1DatabaseOptimised;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.rad.mcnp.LocalMcnpExecutor;
import no.zenriro.hvrc.rad.mcnp.McnpAnalyser;
import no.zenriro.hvrc.rad.mcnp.McnpExecutor;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;
import no.zenriro.hvrc.rad.mcnp.McnpMeshtalParser;
import no.zenriro.hvrc.rad.mcnp.MultiSource;
import no.zenriro.hvrc.rad.mcnp.http.RestServerMcnpExecutor;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.UniformGrid;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.utils.util.ThreadUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.PointKernelComponentInterface;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.Shield;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;
import no.zenriro.hvrc.vreng.radiation.dosemap.DosemapCalculatorFactory;

import org.jogamp.vecmath.Point3i;

public class McnpCalculatorFactory extends CalculatorFactoryComponent {

    /**
     * This is either the input file itself or a directory, and for a directory the input is a file
     * named inp inside it.
     */
    public final Property<File> mcnpInputFile = addObjectProperty("McnpInputFile", new File(""));
    public final Property<Boolean> deleteExistingOutputFiles = addObjectProperty("DeleteExistingOutputFiles", true);
    /**
     * Appended as the ctme time cutoff on every export.
     */
    public final Property<Float> computerTimeCutoffMinutes = addObjectProperty("ComputerTimeCutoffMinutes", 30.0f);
    /**
     * Written as nps only when it is above zero, so zero or a negative value leaves out the nps
     * entry.
     */
    public final Property<Float> historyCutoff = addObjectProperty("HistoryCutoff", 1000000000.0f);
    public final Property<RelativePath> dosemapPath = addObjectProperty("DosemapPath", new RelativePath("", FileType.UNKNOWN));
    /**
     * Stores the index of a Quantity chosen from the list built in the constructor, and
     * getQuantity uses it as a position in the database's quantity array.
     */
    public final Property<Integer> quantity = addObjectProperty("Quantity", 4);
    /**
     * This is the target unit for converted dose maps, and the default m/h is one of the 15
     * prefix/suffix labels the constructor offers.
     */
    public final Property<String> unitScale = addObjectProperty("UnitScale", "m/h");
    /**
     * Extra space added around the scene's bounding box when the MCNP geometry is built.
     */
    public final Property<Vec3> margin = addObjectProperty("Margin", new Vec3(0.1, 0.1, 0.1));

    public final Property<Boolean> useMcnpRestServerForCalculations = addObjectProperty("UseMcnpRestServerForCalculations", false);
    public final Property<String> restServerUrl = addObjectProperty("RestServerUrl", "http://203.0.113.10:12349/calculateMcnp");

    /**
     * This is never null, because it starts as an empty animation and reloadDosemap falls back to
     * an empty one on any failure.
     */
    private DosemapAnimation dosemapAnimation = new DosemapAnimation();
    /**
     * Exposes the loaded dose map through the generic CalculatorFactory interface. It ignores the
     * scene, always returns the time-zero calculator, reports no isotopes or shielding materials,
     * and keeps a fixed mSv/h unit whatever UnitScale says.
     */
    CalculatorFactory calculatorFactory = new CalculatorFactory() {
        Unit unit = Unit.fromString("mSv/h");

        @Override
        public RadiationCalculator getCalculator(Scene scene) {
            return dosemapAnimation.getCalculatorAtTime(0);
        }

        @Override
        public List<String> getSupportedIsotopes() {
            return new ArrayList<String>();
        }

        @Override
        public List<String> getSupportedShieldingMaterials() {
            return new ArrayList<String>();
        }

        @Override
        public Unit getUnit() {
            return unit;
        }
    };

    /**
     * Holds the scene of the last export with detector shields removed, which
     * convertMeshtalToDosemap uses for the particle count and rebuilds from the world if it is
     * still null.
     */
    private Scene lastScene;
    private PointKernel1DatabaseOptimised database = new PointKernel1DatabaseOptimised(true);

    public McnpCalculatorFactory() {
        // Null entries in the database's quantity array are skipped, so only real quantities are
        // offered, with labels of the form sign (unit).
        List<PropertyChoice> choices = new ArrayList<PropertyChoice>();
        for (Quantity q : database.getQuantities()) {
            if (q != null) {
                choices.add(new PropertyChoice(q.sign + " (" + q.unit.getSymbol() + ")", q.index));
            }
        }
        quantity.setChoices(new PropertyChoices(choices));

        // These combine below into 15 labels: an empty prefix yields just y, h or s, and any other
        // prefix yields prefix/suffix, so m with h gives m/h.
        String[] prefix = new String[]{"", "mu", "m", "n", "p"};
        String[] suffix = new String[]{"y", "h", "s"};

        List<PropertyChoice> unitChoices = new ArrayList<PropertyChoice>();
        for (String p : prefix) {
            for (String s : suffix) {
                unitChoices.add(new PropertyChoice(p.isEmpty() ? s : p + "/" + s));
            }
        }
        unitScale.setChoices(new PropertyChoices(unitChoices).sortOnName());
    }

    public Quantity getQuantity() {
        // This relies on each Quantity's index being equal to its position in this array, because
        // the choices store q.index.
        return database.getQuantities()[quantity.get()];
    }

    public CalculatorFactory getCalculatorFactory() {
        return calculatorFactory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a change to DosemapPath triggers a reload, and other property edits keep the loaded
        // animation.
        if (evt.getSource() == dosemapPath) {
            reloadDosemap();
        }
    }

    private void reloadDosemap() {
        // Every failure path leaves this null, and the null then becomes an empty animation below.
        // The failure paths are no world, no stream, and an exception while reading or closing.
        DosemapAnimation loadedData = null;
        try {
            World world = getWorld();
            if (world != null) {
                try (InputStream stream = world.getProject().toStream(dosemapPath.get())) {
                    if (stream != null) {
                        loadedData = DosemapIO.read(stream);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dosemapAnimation = (loadedData != null ? loadedData : new DosemapAnimation());
        // Marks this component as changed after each reload, whether the load succeeded or not.
        super.markAsChanged();
    }

    @Override
    protected void attachedToWorld() {
        reloadDosemap();
    }

    @EventMethod(runInEditor = true)
    public void setGridToMatchDosemap() {
        // Uses the grid of the time-zero snapshot, and every VisualisationGridBase in the world is
        // fitted to that grid.
        DosemapGrid dosemap = dosemapAnimation.getSnapShotAtTime(0).getGrid();

        for (VisualisationGridBase grid : getWorld().getComponents(VisualisationGridBase.class)) {
            DosemapCalculatorFactory.setVisualisationGridToMatchDosemap(dosemap, grid);
        }

        Vec3 lower = dosemap.getLower();
        Vec3 upper = dosemap.getUpper();
        // This is the midpoint of the dose-map box, so lower (0,0,0) and upper (4,2,6) give
        // (2,1,3), and this object is moved there.
        Vec3 pos = new Vec3().interpolate_(lower, upper, 0.5f);
        getTransform().setWorldTransform(new Mat4().translate(pos));
    }

    @EventMethod(runInEditor = true)
    public void setRangeLimit() {
        // Scans every snapshot for the overall data range and only prints it, so with no snapshots
        // it prints Float.MAX_VALUE and -Float.MAX_VALUE.
        ArrayList<DosemapSnapshot> snapshots = new ArrayList<>(dosemapAnimation.getSnapshots());
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        for (DosemapSnapshot s : snapshots) {
            float[] data = s.getData();
            min = Math.min(min, ArrayUtils.min(data));
            max = Math.max(max, ArrayUtils.max(data));
        }
        System.out.println("data min max " + min + " " + max);
    }

    @EventMethod(runInEditor = true)
    public void exportToMcnp() {
        World world = getWorld();
        if (world == null) {
            return;
        }

        // Export objects seen with the viewer to mcnp
        RadiationSystem.SceneToComponentMapping map = PointKernelComponentInterface.worldToScene(world, null);
        // The scene is kept for the particle count in convertMeshtalToDosemap, and it is replaced
        // below by a version without detector shields.
        lastScene = map.scene;
        // The grid bounds are merged into this box, so the MCNP geometry covers the whole mesh
        // tally as well as the scene.
        BBox bbox = McnpExporter.calculateBBoxMeter(lastScene, margin.get());

        UniformGrid grid = getUniformGrid(getWorld());
        bbox.combine(new BBox(grid.getLower(), grid.getUpper()));

        List<ImmutableShield> shields = new ArrayList<>();
        List<ImmutableShield> detectorShields = new ArrayList<>();
        // Shields whose object carries a Detector are handed separately to the exporter, and all
        // other shields stay as shielding in the rebuilt scene.
        for (Map.Entry<ImmutableShield, Shield> entry : map.shieldComponentMap.entrySet()) {
            if (entry.getValue().getComponent(Detector.class) != null) {
                detectorShields.add(entry.getKey());
            } else {
                shields.add(entry.getKey());
            }
        }

        List sources = lastScene.getSources();
        // Only the first source, if there is one, is looked up for the printout below.
        IsotopeSource s = sources.isEmpty() ? null : map.sourceComponentMap.get(sources.get(0));
        System.out.println("ccccccccccccccccc " + s);
        lastScene = new ImmutableScene(sources, shields);
        McnpExporter exporter = new McnpExporter(lastScene, bbox, RadIsotopeDatabase::getIsotope, getQuantity(), detectorShields.toArray(new ImmutableShield[0]));
        exporter.appendCtme(computerTimeCutoffMinutes.get());
        float nps = historyCutoff.get();
        if (nps > 0) {
            exporter.appendNps(nps);
        }
        // The mesh tally uses the same grid that getUniformGrid returned and the chosen quantity.
        exporter.exportFMesh(grid.getLower(), grid.getUpper(), grid.getCellCounts(), getQuantity());
        System.out.println(exporter.toString());

        File file = mcnpInputFile.get();
        // A directory target gets a file named inp inside it, and any other path is written as
        // given.
        if (file.exists() && file.isDirectory()) {
            file = new File(file, "inp");
        }

        McnpExporter.saveToFile(exporter.toString(), file);
    }

    /**
     * Returns the bounds and cell counts of the world's VisualisationGridBase, or, when there is
     * none, a cube from -1 to 1 with 10 cells per axis.
     */
    public static UniformGrid getUniformGrid(World world) {
        Vec3 defaultLower = new Vec3(-1, -1, -1);
        Vec3 defaultUpper = new Vec3(1, 1, 1);
        Point3i defaultCellCount = new Point3i(10, 10, 10);
        VisualisationGridBase gridComponent = world.getComponent(VisualisationGridBase.class);

        Vec3 lower;
        Vec3 upper;
        Point3i cellCounts;
        if (gridComponent != null) {
            RadiationGrid grid = gridComponent.get();
            cellCounts = grid.getCellCounts();
            Vec3 size = grid.getCellSize3();

            lower = grid.getLower();
            // The upper corner is lower plus cell size times cell count on each axis, so lower
            // (0,0,0), cell size 0.5 and 10 cells give (5,5,5).
            upper = new Vec3(size).scale(cellCounts.x, cellCounts.y, cellCounts.z).add_(lower);
        } else {
            lower = defaultLower;
            upper = defaultUpper;
            cellCounts = defaultCellCount;
        }

        return new UniformGrid(lower, upper, cellCounts);
    }

    @EventMethod(runInEditor = true)
    public void runMcnp() {
        // Nothing runs unless the input file exists, so exportToMcnp must have written it first.
        File file = getInpFile();
        if (file.exists()) {
            if (deleteExistingOutputFiles.get()) {
                McnpExporter.deleteOutputFiles(file);
            }

            // MCNP runs on a daemon thread so this editor call returns at once and the thread
            // cannot keep the JVM alive, and the process output is then copied to standard output.
            Thread thread = new Thread(() -> {
                Process result = McnpExporter.run(file);
                McnpExporter.writeProcessOutputToSystemOut(result);
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    @EventMethod(runInEditor = true)
    public void convertMeshtalToDosemap() {
        File dir = getInpFile().getParentFile();
        // Takes the newest file matching meshta in the input file's directory, so the latest run
        // there is the one converted.
        File meshtalFile = McnpAnalyser.getNewestFile(dir, "meshta");
        String ascii = McnpAnalyser.getAsciiFrom(meshtalFile);
        if (ascii != null) {
            try {
                // Falls back to a scene built from the world when no export has run since this
                // component was created.
                if (lastScene == null) {
                    lastScene = PointKernelComponentInterface.worldToScene(getWorld()).scene;
                }
                int count = McnpExporter.getParticleCount(lastScene, RadIsotopeDatabase::getIsotope);
                // Converts from the selected quantity's own unit to UnitScale, and the factor is
                // passed to the parser together with the particle count.
                float convertionFactor = getQuantity().unit.getConvertionFactor(Unit.fromString(unitScale.get()));
                saveDosemapAnimation(McnpMeshtalParser.toDosemapAnimation(ascii, count, convertionFactor));
            } catch (RuntimeException e) {
                e.printStackTrace();
                System.out.println("Failed to convert meshtal");
            }
        } else {
            System.err.println("meshtal file do not exist");
        }
    }

    /**
     * Writes the animation as XML with an explicit declaration to the project file at DosemapPath.
     * It does not update dosemapAnimation, which only reloadDosemap replaces.
     */
    private void saveDosemapAnimation(DosemapAnimation dosemap) {
        RelativePath relativePath = dosemapPath.get();
        File dosemapFile = getWorld().getProject().toFile(relativePath);
        // When the project yields no file for DosemapPath, nothing is written.
        if (dosemapFile != null) {
            McnpExporter.saveToFile("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + DosemapIO.write(dosemap).toString(), dosemapFile);
            System.out.println("xxxxxxxxxx " + DosemapIO.write(dosemap).toString());
        } else {
            System.err.println("Dosemap is not a file on disk");
        }
    }

    private File getInpFile() {
        File inputFile = mcnpInputFile.get();
        // Uses the same directory rule as exportToMcnp, so both methods resolve to the same input
        // path.
        return (inputFile.isDirectory() ? new File(inputFile, "inp") : inputFile);
    }

    @EventMethod(runInEditor = true)
    public void exportRunAndConvert() {
        // The export runs on the calling thread and finishes before the input file is checked.
        exportToMcnp();
        File file = getInpFile();
        if (file.exists()) {
            if (deleteExistingOutputFiles.get()) {
                McnpExporter.deleteOutputFiles(file);
            }
            Thread thread = new Thread(() -> {
                Process result = McnpExporter.run(file);
                McnpExporter.writeProcessOutputToSystemOut(result);
                // Waits one second after the MCNP output has been copied before searching for the
                // newest meshtal file.
                ThreadUtils.sleep(1000);
                convertMeshtalToDosemap();
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    @EventMethod(runInEditor = true)
    public void exportRunAndConvertMultisource() {
        World world = getWorld();
        if (world == null) {
            return;
        }

        // Export objects seen with the viewer to mcnp
        RadiationSystem.SceneToComponentMapping map = PointKernelComponentInterface.worldToScene(world, null);
        lastScene = map.scene;
        BBox bbox = McnpExporter.calculateBBoxMeter(lastScene, margin.get());

        // Adjust bbox to fit grid
        UniformGrid grid = getUniformGrid(getWorld());
        bbox.combine(new BBox(grid.getLower(), grid.getUpper()));

        // Prepare shielding
        List<ImmutableShield> shields = new ArrayList<>();
        List<ImmutableShield> detectorShields = new ArrayList<>();
        List<Detector> detectors = new ArrayList<>();
        // Detectors are collected in the same loop as their shields, so detectors.get(i) belongs
        // to detectorShields[i], and the values written back below are matched to detectors by
        // position.
        for (Map.Entry<ImmutableShield, Shield> entry : map.shieldComponentMap.entrySet()) {
            Detector detector = entry.getValue().getComponent(Detector.class);
            if (detector != null) {
                detectorShields.add(entry.getKey());
                detectors.add(detector);
            } else {
                shields.add(entry.getKey());
            }
        }
        List sources = lastScene.getSources();
        lastScene = new ImmutableScene(sources, shields);

        // Decide where to run
        File inp = mcnpInputFile.get();
        // This step needs a working directory, so an existing input file is replaced by its parent
        // directory, and the path is created if it is missing.
        if (inp.exists() && inp.isFile()) {
            inp = inp.getParentFile();
        }
        inp.mkdirs();
        // Runs locally unless UseMcnpRestServerForCalculations is set, in which case the executor
        // is sent to RestServerUrl.
        McnpExecutor executer = new LocalMcnpExecutor();
        if (useMcnpRestServerForCalculations.get()) {
            executer = new RestServerMcnpExecutor(restServerUrl.get());
        }

        // Run
        DosemapGrid g = new DosemapGrid(new DosemapBBox(grid.getLower(), grid.getUpper()), grid.getCellCounts());
        // Runs synchronously on the calling thread, and the callback adds the time cutoff and the
        // optional history cutoff to the generated MCNP input and prints it.
        MultiSource.Output result = MultiSource.calculate(inp, executer, lastScene, bbox,
                RadIsotopeDatabase::getIsotope, getQuantity(),
                Unit.fromString(unitScale.get()),
                mcnp -> {
                    mcnp.appendCtme(computerTimeCutoffMinutes.get());
                    float nps = historyCutoff.get();
                    if (nps > 0) {
                        mcnp.appendNps(nps);
                    }
                    System.out.println(mcnp.out.toString());
                }, null, g, detectorShields.toArray(new ImmutableShield[0]));

        System.out.println("aaaaaaaaaa " + inp + " " + bbox);

        // Save dosemap
        if (result.merged != null) {
            saveDosemapAnimation(result.merged);
        } else {
            System.out.println("No dosemap calculated");
        }

        // Set detector values
        if (result.mcResult.length == detectors.size()) {
            for (int i = 0; i < detectors.size(); ++i) {
                Detector detector = detectors.get(i);
                detector.doseRate.set(result.mcResult[i]);
                detector.checksPassed.set(result.mcStatisticalChecksPassed[i]);
            }
        } else {
            System.err.println(getClass().getSimpleName() + " ERROR: number of results do not match detectour count " + result.mcResult.length + " != " + detectors.size());
        }
    }

    /**
     * The time is ignored, and like generateCalculator this returns the time-zero calculator.
     */
    @Override
    public RadiationCalculator regenerateCalculator() {
        return dosemapAnimation.getCalculatorAtTime(0);
    }

    /**
     * Only this component's own change time counts, because getDependantComponents reports no
     * dependencies.
     */
    @Override
    public long calculateLastChangeToRequiredData() {
        return getLastChange();
    }

    @Override
    public Unit getUnit() {
        return calculatorFactory.getUnit();
    }

    @Override
    public List<SimulationComponent> getDependantComponents() {
        return new ArrayList<>();
    }

    /**
     * The time and keyframedRadiationCalc are unused, so keyframed playback always sees the first
     * snapshot.
     */
    @Override
    public RadiationCalculator generateCalculator(float time, KeyframedRadiationCalc keyframedRadiationCalc) {
        return dosemapAnimation.getCalculatorAtTime(0);
    }
}
