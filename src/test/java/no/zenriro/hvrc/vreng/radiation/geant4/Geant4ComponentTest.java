/*
 * Runs a Geant4 component in a world that has a radiation system and two one-cell grids, using a
 * shell script as the executable; the script writes one dose line per grid to its output. The
 * world reports a proxy editor as its application. The test checks that each grid's dose lands in
 * its own dosemap file named after that grid.
 */
package no.zenriro.hvrc.vreng.radiation.geant4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.zenriro.hvrc.rad.calc.dosemap.DosemapIO;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.project.Archive;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.UniformVisualisationGrid;

/** A Geant4 run from the editor, with a script in place of the Geant4 program. */
class Geant4ComponentTest {

    @Test
    void eachGridKeepsItsOwnDosemap(@TempDir Path dir) throws Exception {
        // A one-element array lets the world, which is built first, return the editor made after
        // it.
        Editor[] editor = new Editor[1];
        List<SimulationSystem> systems = new ArrayList<>();
        systems.add(new RadiationSystem());
        World world = new World(new Project(null, null, new ArrayList<Archive>()), systems, false) {
            @Override
            public Application getApplication() {
                return editor[0];
            }
        };
        // The proxy answers getWorld with the world and returns null for every other call.
        editor[0] = (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(), new Class[] { Editor.class },
                (proxy, method, args) -> method.getName().equals("getWorld") ? world : null);
        for (int i = 0; i < 2; i++) {
            SimulationObject grid = SimulationObject.create(UniformVisualisationGrid.class);
            grid.getComponent(UniformVisualisationGrid.class).cellCounts.set(new Point3i(1, 1, 1));
            world.addSimulationObjects(grid);
        }
        SimulationObject object = SimulationObject.create(Geant4Component.class);
        world.addSimulationObjects(object);
        Geant4Component geant4 = object.getComponent(Geant4Component.class);

        // The script answers as Geant4 does: one dose for each of the two grids.
        Path script = dir.resolve("geant4.sh");
        // Writes one GRID_DOSE line per grid, with values 1.5 and 2.5, to the file given as the
        // script's second argument.
        Files.writeString(script, "#!/bin/sh\nprintf ':GRID_DOSE grid1 1 1.5\\n:GRID_DOSE grid2 1 2.5\\n' > \"$2\"\n");
        script.toFile().setExecutable(true);
        geant4.geant4Executable.set(script.toFile());
        geant4.geant4InputFile.set(dir.resolve("scene.txt").toFile());
        geant4.geant4OutputFile.set(dir.resolve("hits.txt").toFile());
        // The per-grid files checked below sit beside this file, with the grid name put in front
        // of its file name.
        geant4.dosemapFile.set(dir.resolve("dosemap.xml").toFile());
        geant4.execute();

        assertEquals(1.5f, dose(dir.resolve("grid1_dosemap.xml").toFile()));
        assertEquals(2.5f, dose(dir.resolve("grid2_dosemap.xml").toFile()));
    }

    /**
     * Reads the first value of the first snapshot, which is the single cell of a one-cell grid.
     */
    private static float dose(File file) throws Exception {
        return DosemapIO.read(new FileInputStream(file)).getSnapshots().get(0).getData()[0];
    }
}
