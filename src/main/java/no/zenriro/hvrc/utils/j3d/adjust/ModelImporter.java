/*
 * Loads a 3D model file through PluggableLoader, runs it through ImportSettings and
 * AdjustmentSettings, and writes the adjusted TransformGroup as a VRML97 text file in UTF-8. The
 * silent path goes loadScene, then importScene, then the private save, which also writes the
 * scene's view groups and object names. The dialog path builds a Viewer and links it to the
 * settings, shows AdjustmentDialog, and saves once setVisible returns. Each boolean entry point
 * catches any exception, prints it, shows a localized error message to the parent frame and
 * returns false instead of throwing.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class ModelImporter {

    public static boolean importSilentWithAdjustment(Frame parent, File inputFile, File outputFile, AdjustmentSettings options) {
        try {
            Scene scene = loadScene(inputFile);
            return importScene(parent, scene, outputFile, options);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, AdjustI18N.get("Failed_to_convert_model") + "\n" + e.getMessage());
            return false;
        }
    }

    public static boolean importScene(Frame parent, Scene scene, File outputFile, AdjustmentSettings options) {
        try {
            // Always uses a fresh default ImportSettings, unlike the importWithDialog overload
            // that takes one; NamedNodes copies the scene's named objects into a BiMap before
            // processing.
            NamedNodes namedNodes = new ImportSettings().process(new NamedNodes(scene));
            AdjustableModel model = new AdjustableModel(  namedNodes.rootBG, options);
            // The four-argument save is used so the output also carries the loaded scene's view
            // groups and named-object names, which the dialog path does not pass.
            save(model.tg, namedNodes.namedObjects,outputFile, scene); 
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, AdjustI18N.get("Failed_to_convert_model") + "\n" + e.getMessage());
            return false;
        }
    }

    /** Uses default import setting */
    public static boolean importWithDialog(Frame parent, File inputFile, File outputFile, AdjustmentSettings adjustmentSettings) {
        return importWithDialog(parent, inputFile, outputFile,adjustmentSettings, new ImportSettings());
    }
    
    /** Uses importSettings provided */
    public static boolean importWithDialog(Frame parent, File inputFile, File outputFile, AdjustmentSettings adjustmentSettings, ImportSettings importSettings) {
        try {
            Scene scene = loadScene(inputFile);
            NamedNodes namedNodes = importSettings.process(new NamedNodes(scene));
            AdjustableModel model = new AdjustableModel(  namedNodes.rootBG, adjustmentSettings);
            Viewer viewer = new Viewer(model.tg);
            // Any property change on the settings reapplies all of them to the model, animates the
            // camera to fit the new bounds, and refreshes the dimension display, so the preview
            // tracks the dialog live.
            adjustmentSettings.addPropertyChangeListener(e -> {
                model.adjust(adjustmentSettings);
                viewer.transitionToFitToView();
                viewer.updateDimensions();
            });
            AdjustmentDialog dialog = new AdjustmentDialog(parent, adjustmentSettings, viewer.viewerPanel);
            dialog.setResizable(false);
            dialog.setVisible(true);
            // Runs only after setVisible returns, so the file holds the model as last adjusted in
            // the dialog.
            save(model.tg,  namedNodes.namedObjects,outputFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, AdjustI18N.get("Failed_to_convert_model") + "\n" + e.getMessage());
            return false;
        }
    }

    public static Scene loadScene(File inputFile) throws Exception {
        Scene scene = PluggableLoader.load(inputFile.toURI().toURL());
        // PluggableLoader reports failure by returning an Error scene rather than throwing, so it
        // is turned into an exception here and the caller's catch shows its description.
        if (scene instanceof PluggableLoader.Error) {
            PluggableLoader.Error error = (PluggableLoader.Error) scene;
            throw new RuntimeException(error.getDescription(), error.getException());
        }
        return scene ;
    }

    public static void registerAllStableLoaders() {
        registerAllStableLoaders(PluggableLoader.INSTANCE);
    }

    public static void registerAllStableLoaders(PluggableLoader.Instance pluggableLoaderInstance) {
        // Each call maps a file extension to a loader class given by name; both gltf and glb go to
        // the same GlTFLoader class.
        pluggableLoaderInstance.addLoader("com.mnstarfire.loaders3d.Loader3DS", null, "3ds");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader", null, "dae");
        pluggableLoaderInstance.addLoader("org.jogamp.java3d.loaders.lw3d.Lw3dLoader", null, "lwo");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.obj.ObjLoader", null, "obj");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.ply.PlyLoader", null, "ply");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.ogreimport.OgreLoader", null, "scene");
        pluggableLoaderInstance.addLoader("org.jdesktop.j3d.loaders.vrml97.VrmlLoader", null, "wrl");
        pluggableLoaderInstance.addLoader("com.interactivemesh.j3d.interchange.ext3d.XModelLoader", null, "x3d");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.kmz.KmzLoader", null, "kmz");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, "gltf");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.gltf.GlTFLoader", null, "glb");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.urdf.URDFLoader", null, "urdf");
        pluggableLoaderInstance.addLoader("no.zenriro.hvrc.utils.j3d.stl.STLLoader", null, "stl");
    }

    public static void save(TransformGroup tg, Map<String, Object> map, File outputFile) throws IOException {
        // Textures are handed to TextureWriterUser with the output file's parent directory and the
        // named-object map, so they land beside the written VRML file.
        VrmlTools vrmlTools = new VrmlTools(new TextureWriterUser(outputFile.getParentFile(), map), false, false, true);
        String vrml = vrmlTools.toVRML97(tg);
        // PrintWriter creates the file or truncates an existing one before the VRML text is
        // written.
        PrintWriter out = new PrintWriter(outputFile, StandardCharsets.UTF_8.name());
        out.write(vrml);
        out.close();
    }

    private static void save(TransformGroup tg, Map<String, Object> namedObjects, File outputFile, Scene scene) throws IOException {
        VrmlTools vrmlTools = new VrmlTools(new TextureWriterUser(outputFile.getParentFile(), namedObjects), false,false , true);
        String vrml = vrmlTools.toVRML97(tg, scene.getViewGroups(), TextureWriterUser.getObjectNames(scene.getNamedObjects()));
        PrintWriter out = new PrintWriter(outputFile, StandardCharsets.UTF_8.name());
        out.write(vrml);
        out.close();
    }

}
