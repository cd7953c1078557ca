/*
 * Writes a Geant4 text input file from the editor's world and returns maps from the generated
 * detector and grid names to their components, so results can be matched back to them. The
 * geometry box is symmetric about the origin and covers the scene and the uniform grid. Shields
 * without a Geant4Detector form the main geometry, and shields with one are written as named
 * detectors. Grid detectors, the source, optional conversion factors and the initialise and
 * beam-on commands follow in that order.
 */
package no.zenriro.hvrc.vreng.radiation.geant4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.rad.calc.geant4.Geant4Exporter;
import no.zenriro.hvrc.rad.calc.geant4.Geant4ShieldExporter;
import no.zenriro.hvrc.rad.calc.geant4.Geant4SourceExporter;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.dosim.pointkernel1.UsesPointKernel1Database;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.UniformGrid;
import no.zenriro.hvrc.utils.file.FileFactory;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ApplicationUtils;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.PointKernelComponentInterface;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;
import no.zenriro.hvrc.vreng.radiation.mcnp.McnpCalculatorFactory;

import org.jogamp.vecmath.Point3i;

public class Geant4GeometryTextExporter {
    public final Map<String, Geant4Detector> detectorMap = new HashMap<>();
    public final Map<String, VisualisationGridBase> gridMap = new HashMap<>();

    /**
     * Interactive variant: asks for a target file starting in the last export directory, exports
     * with 10000 events and shows any failure in a dialog.
     */
    public static void export(Editor editor) {
        Preferences prefs = Preferences.userNodeForPackage(Geant4GeometryTextExporter.class);
        File dir = ApplicationUtils.getExistingDirectoryFromPrefs(prefs, "export");

        FileNameExtensionFilter filter = new FileNameExtensionFilter("Txt", "txt");
        File file = FileFactory.getTargetFile(editor.getFrame(), VREditorI18N.get("Export Geant4 Geometry as Text"), dir, filter);
        if (file != null) {
            try {
                export(editor, file, 10000);
                // The directory is saved only after a successful export.
                prefs.put("export", file.getParent());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(editor.getFrame(), "Failed to save Geant4 Geometry " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    public static Geant4GeometryTextExporter export(Editor editor, File txtFile, long eventCount) {
        Geant4GeometryTextExporter mapping = new Geant4GeometryTextExporter();
        // Grid centre and size are multiplied by this factor, so an extent of 2.5 is written as
        // 2500.
        float trianglesPerM2 = 1000;
        // With a value of 1, every scaling by this variable leaves its values as they are.
        float notAbove1 = 1;
        RadiationSystem.SceneToComponentMapping sceneToComponentMapping = PointKernelComponentInterface.worldToScene(editor.getWorld(), null);
        ImmutableScene immutableScene = sceneToComponentMapping.scene;
        BBox sceneBBox = McnpExporter.calculateBBoxMeter(immutableScene, new Vec3(notAbove1, notAbove1, notAbove1));
        UniformGrid uniformGrid = McnpCalculatorFactory.getUniformGrid(editor.getWorld());
        sceneBBox.combine(new BBox(uniformGrid.getLower().scale_(notAbove1), uniformGrid.getUpper().scale_(notAbove1)));
        // The box is made symmetric: lower (-2,-1,0) and upper (3,1,5) give half size (3,1,5) and
        // a box from (-3,-1,-5) to (3,1,5).
        Vec3 lower = sceneBBox.getLower().absolute_();
        Vec3 upper = sceneBBox.getUpper().absolute_();
        Vec3 halfSize = new Vec3(Math.max(lower.x, upper.x), Math.max(lower.y, upper.y), Math.max(lower.z, upper.z));
        sceneBBox = new BBox(new Vec3(halfSize).scale_(-1), halfSize);

        System.out.println("Scene bbox " + sceneBBox);

        Geant4ShieldExporter geant4Exporter = new Geant4ShieldExporter();

        List<Shield> shields = immutableScene.getShields();
        List<Shield> mainShields = new ArrayList<>();
        for (Shield shield : shields) {
            // Shields whose component carries a Geant4Detector are kept out of the main geometry
            // and written later as detectors.
            if (sceneToComponentMapping.shieldComponentMap.get(shield).getComponent(Geant4Detector.class) == null) {
                mainShields.add(shield);
            }
        }
        // The world volume is filled with the material named air.
        geant4Exporter.export(sceneBBox, "air", mainShields);


        System.out.println(geant4Exporter.out);

        StringBuilder out = new StringBuilder(geant4Exporter.out.toString());

        // Add Detectors
        int detectorIndex = 1;
        // Only detectors that have a Shield get a name, so the numbering has no gaps. Detectors
        // without a Shield are left out of both the file and the map.
        for (Geant4Detector detector : editor.getWorld().getComponents(Geant4Detector.class)) {
            no.zenriro.hvrc.vreng.radiation.Shield vrengShield = detector.getShield();
            if (vrengShield != null) {
                String name = "detector" + (detectorIndex++);
                mapping.detectorMap.put(name, detector);
                Geant4ShieldExporter exporter = new Geant4ShieldExporter();
                exporter.exportDetector(name, vrengShield.createShield(), detector.crossSectionCm2.get());
                out.append(exporter.out.toString());
            }
        }

        int gridIndex = 1;
        // Every visualisation grid is written and numbered, starting at grid1.
        for (VisualisationGridBase grid : editor.getWorld().getComponents(VisualisationGridBase.class)) {
            String name = "grid" + (gridIndex++);
            mapping.gridMap.put(name, grid);
            RadiationGrid radiationGrid = grid.get();
            BBox bbox = new BBox(radiationGrid.getLower(), radiationGrid.getUpper());
            Vec3 center = bbox.getCenter().scale_(trianglesPerM2);
            Vec3 size = bbox.getSize().scale_(trianglesPerM2);
            Point3i cellCounts = radiationGrid.getCellCounts();
            // Write detector name and dimensions.
            out.append(":GRID_DETECTOR ")
                    .append(name).append(" ")
                    .append(center.x).append(" ").append(center.y).append(" ").append(center.z).append(" ")
                    .append(size.x).append(" ").append(size.y).append(" ").append(size.z).append(" ")
                    .append(cellCounts.x).append(" ").append(cellCounts.y).append(" ").append(cellCounts.z);
            out.append("\n");
        }

        // Add Source
        out.append(Geant4SourceExporter.export(immutableScene));

        // Conversion factors are added only when the radiation system's factory component is a
        // point-kernel component whose factory uses the point kernel database.
        CalculatorFactoryComponent component = editor.getWorld().getSystem(RadiationSystem.class).factoryComponent.get();
        if (component instanceof PointKernelComponentInterface) {
            PointKernelComponentInterface pointKernelComponentInterface = (PointKernelComponentInterface) component;
            Object calculatorFactory = pointKernelComponentInterface.getCalculatorFactory();
            if (calculatorFactory instanceof UsesPointKernel1Database) {
                UsesPointKernel1Database factory = (UsesPointKernel1Database) calculatorFactory;
                out.append(":CONVERSION_FACTORS ").append(Geant4Exporter.conversionFactorsToString(factory.getQuantity())).append("\n");
            }
        }

        // Initialisation and the beam-on command with the event count come last, after all
        // geometry, detectors and sources.
        out.append(":INITIALIZE\n");
        out.append(":BEAM_ON ").append(eventCount).append("\n");


        // Characters outside ASCII are written as '?'. Write errors are thrown as
        // UncheckedIOException.
        try (FileOutputStream fos = new FileOutputStream(txtFile)) {
            fos.write(out.toString().getBytes("ASCII"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The caller reads the detector and grid maps to assign the imported doses to components.
        return mapping;
    }
}
