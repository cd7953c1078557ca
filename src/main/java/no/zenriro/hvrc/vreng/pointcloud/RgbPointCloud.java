/*
 * Loads a text point cloud, where each point has a position and 0–255 RGB colour, into a Java 3D
 * PointArray under the owning simulation object's transform. It can also export random samples of
 * scene mesh surfaces as a .pts file. Changes to the path or format properties, and attaching to a
 * world, run updateModel, which reads the file through the project and passes the points to
 * setPoints. setPoints swaps a new shape into pointArrayObject, which rootBG wraps once. Attach
 * and detach only add and remove rootBG, so reloading never touches the transform.
 */
package no.zenriro.hvrc.vreng.pointcloud;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.ui.PropertyOwnerPanel;
import no.zenriro.hvrc.rad.calc.model.Mesh;
import no.zenriro.hvrc.rad.dosim.split.RandomPointsOnMeshGenerator;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ptx.PtsToPtx;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.SelectionUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.Object3D;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

@I18N
public class RgbPointCloud extends SimulationComponent {

    /**
     * Shared by every Appearance that setPoints builds, so a point size change reaches the current
     * cloud without rebuilding the geometry.
     */
    private final PointAttributes pointAttributes;
    private final Object3D pointArrayObject;
    private final BranchGroup rootBG;

    public final Property<RelativePath> pointCloudPath;
    public final Property<String> format;
    public final Property<Float> pointSize;

    public RgbPointCloud() {
        pointAttributes = new PointAttributes();
        pointArrayObject = new Object3D(SGUtils.createBranchGroup());
        rootBG = SGUtils.wrapInBrancGroup(pointArrayObject);

        pointCloudPath = addObjectProperty("PointCloudPath", new RelativePath("", FileType.MODEL));
        format = addObjectProperty("Format", "XYZRGB");
        // Point size is tied to pointAttributes and kept between 1 and 256.
        pointSize = addMethod("PointSize", pointAttributes);
        pointSize.clamp(1f, 256f);

        // Java 3D allows the size to change after the attributes are live or compiled only if this
        // capability is set, and it must be set before that happens.
        pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Only the path and the format change what is read from the file; other properties, such
        // as point size, need no reload.
        if (evt.getSource() == pointCloudPath || evt.getSource() == format) {
            updateModel();
        }
    }

    @EventMethod
    public void updateModel() {
        final var world = getWorld();
        final var progress = getProgress();
        // Before attachment there is no world or progress reporter, so nothing loads;
        // attachedToWorld calls this method again once both exist.
        if (progress == null || world == null) return;
        Object token = progress.start(SGI18N.get("Loading") + " " + pointCloudPath.get().getName());
        // The project resolves the relative path to a stream, and try-with-resources closes both
        // readers even when parsing throws.
        try (var is = world.getProject().toStream(pointCloudPath.get());
             var br = new BufferedReader(new InputStreamReader(is))) {
            setPoints(PtsToPtx.readPoints(br, "[, ]", format.get()));
            br.close();
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progress.stop(token);
        }
    }

    private void setPoints(List<PtsToPtx.Point> l) {
        // An empty result keeps the previous shape and sends no notification.
        if (l.size() > 0) {
            var coords = new float [ l.size() * 3 ];
            var colors = new Color3f[ l.size() ];

            // Coordinates are interleaved, so point i fills coords[3i..3i+2]; the third point (i =
            // 2) lands in slots 6, 7 and 8. Colour bytes are scaled to 0–1, so r = 255 becomes 1.0
            // and r = 128 about 0.502.
            for (int i=0; i<l.size(); i++) {
                var p = l.get(i);
                coords[i * 3 + 0] = p.x;
                coords[i * 3 + 1] = p.y;
                coords[i * 3 + 2] = p.z;
                colors[i] = new Color3f( p.r / 255f, p.g / 255f, p.b / 255f );
            }

            var pointArray = new PointArray(
                    l.size(),
                    GeometryArray.COORDINATES | GeometryArray.COLOR_3 );
            pointArray.setCoordinates(0, coords);
            pointArray.setColors(0, colors);

            var appearance = new Appearance();
            appearance.setPointAttributes(pointAttributes);
            var shape = new Shape3D(pointArray, appearance);
            pointArrayObject.replaceContent(SGUtils.wrapInBrancGroup(shape));
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    @Override
    protected void attachedToWorld() {
        super.attachedToWorld();
        // Loads first, now that the world and progress reporter exist, so the cloud is filled
        // before rootBG goes live.
        updateModel();
        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @EventMethod
    public void meshToPoints() {
        // Export settings are shown in a non-modal OK/Cancel dialog; all the work happens in the
        // listener when a button sets the pane's value.
        var propertyOwner = new ExportProperties();
        var ownerPanel = new PropertyOwnerPanel(propertyOwner);

        final var world = getWorld();
        final var frame = world.getFrame();
        JOptionPane optionPane = new JOptionPane(ownerPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        optionPane.setComponentOrientation(JOptionPane.getRootFrame().getComponentOrientation());
        final JDialog propertyEditor = optionPane.createDialog(frame, "Mesh to Cloud");
        optionPane.addPropertyChangeListener("value", event -> {
        Object selectedValue = optionPane.getValue();
        // 0 is JOptionPane.OK_OPTION; any other value skips the export and only disposes the
        // dialog.
        if (selectedValue == Integer.valueOf(0)) {  // Ok selected
            try {
                // The chooser opens in the folder of the current cloud path, with its file name
                // preselected.
                File startFolder = new File(world.getProject().getProjectFolder(), pointCloudPath.get().getRelativePath());
                var fileChooser = new JFileChooser(startFolder);
                fileChooser.setSelectedFile(new File(startFolder, pointCloudPath.get().getName()));
                var filter = new FileNameExtensionFilter("Pts file", "pts");
                fileChooser.setFileFilter(filter);
                if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    File saveFile = fileChooser.getSelectedFile();
                    // A name with no dot gets .pts added; a name with any dot, such as cloud.txt,
                    // is kept as typed.
                    if (!saveFile.getName().contains(".")) {
                        saveFile = FileUtils.toNewExtension(saveFile, "pts");
                    }
                    List shapes = new ArrayList<>();

                    var allObjects = world.getAllSimulationObjects();

                    // The selection is used only inside the Editor application; anywhere else
                    // every simulation object is sampled.
                    if (propertyOwner.target.get() == ExportProperties.Target.SELECTION &&
                        world.getApplication() instanceof Editor editor) {
                        allObjects = SelectionUtils.getAllSimulationObjects(editor.getSelection());
                    }
                    for (var simulationObject : allObjects) {
                        // Hidden objects are skipped, and shapes whose name starts with
                        // SelectionVisualisation are filtered out so selection highlights are not
                        // sampled as geometry.
                        if (simulationObject.getTransform().visible.get())
                        shapes.addAll(SGUtils.getPathsToType(simulationObject.getTransform().getContentParent(), Shape3D.class,
                                node-> node.getName() == null || !node.getName().startsWith("SelectionVisualisation")));
                    }
                    GeometryExtractor extractor = GeometryExtractor.extractPathsInWorldSpace(shapes);
                    Mesh mesh = new Mesh(extractor.getCoords(), extractor.getIndices());

                    // The fixed seed makes the same scene and point count give the same points on
                    // every export.
                    var random = new Random(123);
                    var points = RandomPointsOnMeshGenerator.generateRandomPointsOnSurface(mesh, ()->random.nextFloat(), propertyOwner.pointCount.get());
                    // Every exported point carries the same fixed values 1, 255, 255, 255 after
                    // its coordinates.
                    var pointList = points.stream()
                            .map(p->new PtsToPtx.Point(p.x, p.y, p.z, 1, 255, 255, 255))
                            .collect(Collectors.toList());
                    PtsToPtx.writePts(pointList, saveFile.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(frame,
                        "Export failed: " + e.getLocalizedMessage());
            }
        }
        propertyEditor.dispose();
        });
        propertyEditor.setModal(false);
        propertyEditor.setVisible(true);
    }

    /**
     * Settings for meshToPoints: how many points to sample (default 10), and whether to sample all
     * objects or only the selection.
     */
    static class ExportProperties extends DefaultPropertyOwner {
        public final Property<Integer> pointCount = addObjectProperty("PointCount", 10);
        public final Property<Target> target = addObjectProperty("Target", Target.ALL);
        public enum Target { ALL, SELECTION }
    }
}
