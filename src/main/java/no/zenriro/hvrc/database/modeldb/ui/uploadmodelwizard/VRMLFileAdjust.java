/*
 * Loads a model file, reshapes it through SceneAdjust with the given format and writes the result
 * as VRML97 text into the output folder under the input's file name. Textures go to a "textures"
 * subfolder of that folder. Returns the written file, or null when loading yields an error scene
 * or the export produces empty text.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SceneAdjust;
import no.zenriro.hvrc.utils.j3d.vrmlexport.TextureWriterUser;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class VRMLFileAdjust {

    public static File adjustwrlfile(File vrmlfile, int format, String outfolderpath) throws FileNotFoundException, MalformedURLException {
        Scene scene = PluggableLoader.load(vrmlfile.toURI().toURL());
        if (scene instanceof PluggableLoader.Error) {
            return null;
        }
        TransformGroup newtransformgroup = SceneAdjust.adjustScene(scene, format);
        // Created before export; the texture writer is given the output folder and the relative
        // folder name "textures", so both must agree.
        File textureOutfolder = new File(outfolderpath + "/textures");
        textureOutfolder.mkdirs();
        TextureWriterUser textureUser = new TextureWriterUser(new File(outfolderpath), scene.getNamedObjects(), "textures");
        VrmlTools vrmlTools = new VrmlTools(textureUser, false, false, true);
        String vrmlfilestring = vrmlTools.toVRML97(newtransformgroup);
        File file = null;
        // Empty export text writes nothing and returns null; an existing file with the same name
        // in the output folder is overwritten.
        if (!vrmlfilestring.equals("")) {
            file = new File(outfolderpath + "/" + vrmlfile.getName());
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            pw.write(vrmlfilestring);
            pw.close();
        }
        return file;
    }
}
