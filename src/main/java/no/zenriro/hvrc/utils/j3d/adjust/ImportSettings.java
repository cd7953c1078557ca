/*
 * Holds the boolean switches for post-processing an imported scene, and process applies the
 * enabled ones as a fixed pipeline over a NamedNodes root. The order is: convert named non-group
 * nodes to TransformGroups, flatten geometry (optionally keeping names), remove redundant nodes,
 * split geometries, add dummy texture coordinates, and shuffle triangle order. showImportDialog
 * edits the switches in a modal dialog.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.ui.PropertyOwnerPanel;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.collada.GeometrySplitter;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.MeshMeta;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;
import no.zenriro.hvrc.utils.j3d.extract.Vertex;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.UIUtils;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;

@I18N
public class ImportSettings extends DefaultPropertyOwner {
    public final Property<Boolean> convertNamedNodesToTransform = addObjectProperty("ConvertNamedNodesToTransform", false);
    public final Property<Boolean> combineGeometry = addObjectProperty("CombineGeometry", true);
    public final Property<Boolean> preserveNames = addObjectProperty("PreserveNames", true);
    public final Property<Boolean> removeRedundant = addObjectProperty("RemoveRedundant", true);
    public final Property<Boolean> split = addObjectProperty("Split", true);
    public final Property<Boolean> generateDummyTexCoords = addObjectProperty("AddDummyTexCoords", false);
    /**
     * Shuffles only the drawing order of triangles within each triangle geometry; vertex data
     * stays the same.
     */
    public final Property<Boolean> randomizeTriangles = addObjectProperty("RandomizeTriangles", false);

    /**
     * Opens the dialog on its own. The modal setVisible blocks until the dialog closes, and
     * System.exit then ends the process, which Swing's event thread would otherwise keep alive.
     */
    public static void main(String[] args) {
        ImportSettings importSettings = new ImportSettings();
        showImportDialog(null, importSettings);
        System.exit(0);
    }

    public NamedNodes process(NamedNodes content) {
        NamedNodes namedNodes = content;
        Map<String, Object> namedObjects = content.namedObjects;

        // Convert non-transform named nodes to transform nodes
        if (convertNamedNodesToTransform.get())
            namedObjects = SGUtils.convertNamedNodesToTransformGroups(namedObjects, node -> !(node instanceof TransformGroup) && !(node instanceof Switch));
        // A fresh NamedNodes is used so that the later rootBG reassignment does not touch the
        // caller's object. The scene graph nodes themselves are still changed in place.
        namedNodes = new NamedNodes(namedNodes.rootBG, namedObjects);

        if (combineGeometry.get()) {
            // With names preserved, flattening returns a new root that replaces rootBG; otherwise
            // the existing tree is flattened in place.
            if (preserveNames.get())
                namedNodes.rootBG = Combiner.flattenPreserverNames(namedNodes.rootBG, namedNodes.namedObjects);
            else
                Combiner.flatten(namedNodes.rootBG);
        }

        if (removeRedundant.get()) {
            // The named nodes are handed over as a set, so a node listed under two names appears
            // only once.
            RedundancyRemover.removeRedundantNodes(namedNodes.rootBG, new HashSet<>(namedNodes.namedObjects.values()));
        }

        if (split.get()) {
            // Both limits are 65535, the largest unsigned 16-bit value.
            GeometrySplitter.split(namedNodes.rootBG, 65535, 65535);
        }

        if (generateDummyTexCoords.get()) {
            // Each GeometryArray without 2D texture coordinates is rebuilt as an indexed array
            // with one texture set, with (0, 0) at every vertex. Arrays that already have texture
            // coordinates are skipped.
            for (Shape3D shape : SGUtils.getNodesByType(namedNodes.rootBG, Shape3D.class)) {
                for (Geometry geometry : SGUtils.getGeometries(shape)) {
                    if (geometry instanceof GeometryArray) {
                        GeometryArray ga = (GeometryArray) geometry;

                        // we only consider geometries with no texture coordinates yet
                        if ((ga.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0)
                            continue;

                        // Removing the old array and adding the rebuilt one afterwards swaps it
                        // within the shape.
                        shape.removeGeometry(ga);
                        DataArrays dataArrays = Extractor.extract(ga);
                        DataConverter dataConverter = new DataConverter(dataArrays);
                        Mesh mesh = dataConverter.mesh;

                        // ORs in the texture flag so that the mesh's other format bits, such as
                        // normals or colors, are kept.
                        int vertexFormat = mesh.meta.vertexFormat | GeometryArray.TEXTURE_COORDINATE_2;

                        Mesh newMesh = new Mesh(new MeshMeta(mesh.meta.type, vertexFormat, 1, new int[] { 0 }));
                        // The indexes are copied unchanged, and each vertex copy is mapped to its
                        // original's index, so the triangles stay exactly the same.
                        newMesh.indexes.addAll(mesh.indexes);
                        for (Vertex vertex : mesh.compactedVertexes) {
                            Integer index = mesh.vertexIndexMap.get(vertex);
                            Vertex vertexCopy = new Vertex(vertex);
                            vertexCopy.texCoords = new float[][] { {0, 0 } };
                            newMesh.compactedVertexes.add(vertexCopy);
                            newMesh.vertexIndexMap.put(vertexCopy, index);
                        }

                        shape.addGeometry(newMesh.createIndexedGeometryArray());
                    }
                }
            }
        }

        if (randomizeTriangles.get()) {
            for (Shape3D shape : SGUtils.getNodesByType(namedNodes.rootBG, Shape3D.class)) {
                for (Geometry geometry : SGUtils.getGeometries(shape)) {
                    if (geometry instanceof GeometryArray) {
                        GeometryArray ga = (GeometryArray) geometry;
                        DataArrays dataArrays = Extractor.extract(ga);
                        DataConverter dataConverter = new DataConverter(dataArrays);
                        Mesh mesh = dataConverter.mesh;
                        // Every geometry is extracted, but only TRIANGLE meshes are replaced;
                        // other primitive types stay in the shape as they were.
                        if (mesh.meta.type == PrimitiveType.TRIANGLE) {
                            shape.removeGeometry(ga);
                            Mesh newMesh = new Mesh(mesh.meta);

                            List<Integer> triIndexes = new ArrayList<>();
                            // One entry per whole triangle: 12 indexes give triangles 0 to 3, and
                            // integer division drops any trailing partial triangle.
                            for (int i = 0; i <  mesh.indexes.size()/3; i++)
                                triIndexes.add(i);
                            Collections.shuffle(triIndexes);

                            for (Integer triIndex : triIndexes) {
                                // The three corners of each shuffled triangle are added in their
                                // original order, so the winding, and with it the facing, is
                                // unchanged.
                                newMesh.add(mesh.compactedVertexes.get(mesh.indexes.get(triIndex * 3)));
                                newMesh.add(mesh.compactedVertexes.get(mesh.indexes.get(triIndex * 3 + 1)));
                                newMesh.add(mesh.compactedVertexes.get(mesh.indexes.get(triIndex * 3 + 2)));
                            }

                            shape.addGeometry(newMesh.createIndexedGeometryArray());
                        }
                    }
                }
            }
        }

        // Its rootBG differs from the input's when flattening with preserved names replaced it.
        return namedNodes;
    }

    /**
     * The OK button only hides the dialog and applies nothing itself; the settings hold whatever
     * the PropertyOwnerPanel left in them.
     */
    public static void showImportDialog(Frame frame, ImportSettings importSettings) {
        JDialog importDialog = new JDialog(frame, AdjustI18N.get("Import_Settings_Dialog_Title"), true);
        importDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        UIUtils.hideDialogOnEsc(importDialog);
        importDialog.setLayout(new MigLayout("fill, insets 0 0 0 0", "", ""));
        importDialog.add(new PropertyOwnerPanel(importSettings), "grow, push, wrap");
        importDialog.add(new JButton(new LambdaAction("OK", e -> importDialog.setVisible(false))), "center, wrap");
        importDialog.pack();
        importDialog.setLocationRelativeTo(frame);
        importDialog.setVisible(true);
    }
}
