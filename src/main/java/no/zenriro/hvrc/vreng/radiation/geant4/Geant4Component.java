package no.zenriro.hvrc.vreng.radiation.geant4;

import java.io.File;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapBBox;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapGrid;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.rad.calc.dosemap.DosemapSnapshot;
import no.zenriro.hvrc.rad.calc.geant4.Geant4Importer;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;

import org.jogamp.vecmath.Point3i;

/**
 * Geant4Component is a Vreng component which is responsible to invoke Geant4 with parameters specified in Vred
 *
 */
public class Geant4Component extends SimulationComponent {
    public final Property<File> geant4Executable = addObjectProperty("Geant4Executable", new File("F:\\geant4\\B1-build\\exampleB1.exe"));
    public final Property<File> geant4InputFile = addObjectProperty("Geant4InputFile", new File("F:\\geant4\\B1\\scene.txt"));
    public final Property<File> geant4OutputFile = addObjectProperty("Geant4OutputFile", new File("F:\\geant4\\dosemaps\\hits.txt"));
    public final Property<Long> eventCount = addObjectProperty("EventCount", 100000L);
    public final Property<File> dosemapFile = addObjectProperty("DosemapFile", new File("F:\\geant4\\dosemaps\\dosemap.xml"));

    private boolean lastRunFailed;

    /**
     * Exports the scene data into a txt File and runs Geant with it, to calculate dosemaps
     */
    @EventMethod(runInEditor = true)
    public void execute() {
        // Only the editor can export the scene; in any other application this does nothing.
        Application application = getWorld().getApplication();
        if (application instanceof Editor) {
            // Export geometry and source to txt File
            Geant4GeometryTextExporter mapping = Geant4GeometryTextExporter.export((Editor) application, geant4InputFile.get(), eventCount.get());

            // Run Geant4
            run();
            if (lastRunFailed) {
                return;
            }

            // Create a new hrp dosemap animation from Geant4 Output data
            Geant4Importer geant4Importer = new Geant4Importer(geant4OutputFile.get().getAbsolutePath());

            // Importer results are keyed by the names the exporter assigned, such as "detector1".
            // Detectors absent from the output keep their earlier dose rate.
            for (Map.Entry<String, Geant4Detector> e : mapping.detectorMap.entrySet()) {
                Double dose = geant4Importer.doses.get(e.getKey());
                if (dose != null) {
                    e.getValue().doseRate.set((float) dose.doubleValue());
                }
            }

            for (Map.Entry<String, VisualisationGridBase> e : mapping.gridMap.entrySet()) {
                float[] doses = geant4Importer.doseGrids.get(e.getKey());
                if (doses != null) {
                    // The grid's current bounds and cell counts are reused, so the doses line up
                    // with the grid only if it has not changed since the export just above.
                    RadiationGrid g = e.getValue().get();
                    DosemapBBox box = new DosemapBBox(g.getLower(), g.getUpper());
                    Point3i cellCounts = g.getCellCounts();
                    DosemapGrid grid = new DosemapGrid(box, cellCounts);
                    DosemapAnimation animation = new DosemapAnimation()
                            .withAddedSnapshot(new DosemapSnapshot(grid, doses, 0));

                    String out = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + DosemapIO.write(animation).toString();
                    // With more than one grid, each grid's dosemap goes to its own file beside the
                    // dosemap file, named after the grid, such as grid2_dosemap.xml.
                    File file = mapping.gridMap.size() > 1 ? new File(dosemapFile.get().getParentFile(), e.getKey() + "_" + dosemapFile.get().getName()) : dosemapFile.get();
                    McnpExporter.saveToFile(out, file);
                }
            }
        }
    }

    /**
     * Runs Geant by invoking a call in a new process with the set parameters
     */
    public void run() {
        // Blocks until Geant4 exits. Failures are printed rather than thrown, and recorded so that
        // execute does not import the output file.
        lastRunFailed = false;
        try {
            System.out.println("run " + this.geant4Executable.get().getAbsolutePath());
            Process proc = Runtime.getRuntime().exec(new String[] { this.geant4Executable.get().getAbsolutePath(),
                    this.geant4InputFile.get().getAbsolutePath(),
                    this.geant4OutputFile.get().getAbsolutePath() });

            // Output is read before waitFor, because a process that fills its output pipe can
            // otherwise block.
            McnpExporter.writeProcessOutputToSystemOut(proc);
            System.out.println(proc.waitFor());
        } catch (Exception e) {
            lastRunFailed = true;
            e.printStackTrace();
        }
    }
}
