/*
 * Walks a source folder tree and turns each .wrl file into an item folder under a destination
 * root. Each file is first adjusted by VRMLFileAdjust into a temporary folder, then loaded into
 * the shared ModelInformation singleton, whose getters supply the icon and metadata. The generator
 * then writes the model copy, its textures, a jpg snapshot, an empty tag file and an attribute
 * file. createItemsForWRL must be the entry point because it sets tmpwrlfolderpath, which both
 * createItemForWRL and createItemFolder read.
 */
package no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;

/**
 * ModelbankGenerator is used to recursively create the modelbank transfer folder.
 */
public class ModelbankGenerator {

    /**
     * Process-wide singleton, so all generators share one loaded model and metadata must be read
     * right after each load.
     */
    private ModelInformation modelinfo;
    /**
     * Rotation in degrees handed to VRMLFileAdjust for every file; 0 when built with the
     * no-argument constructor.
     */
    private final int yrot;
    /**
     * Set by createItemsForWRL to "<destination>/tmp"; its textures subfolder is emptied into each
     * item in turn.
     */
    private String tmpwrlfolderpath;
    private boolean verbose = false;

    public ModelbankGenerator() {
        this(0);
    }

    public ModelbankGenerator(int yrot) {
        super();
        this.yrot = yrot;
        setupModelInformation();
    }

    private void createItemForWRL(File wrlfile, String destpath, String owner) {
        try {
            if (verbose) {
                System.out.println("Adjusting center and rotating " + yrot + " degrees");
            }

            // A null result skips the file without any message; otherwise the adjusted copy is
            // loaded, described, copied into its item folder and then deleted.
            File adjustedwrlfile = VRMLFileAdjust.adjustwrlfile(wrlfile, yrot, this.tmpwrlfolderpath);
            if (adjustedwrlfile != null) {
                modelinfo.loadModel(adjustedwrlfile);
                WRLFileInfo info = createWRLFileInfo();
                createItemFolder(info, destpath, adjustedwrlfile, owner);
                adjustedwrlfile.delete();
            }

        } catch (FileNotFoundException ex) {
            // Errors are logged and only this file is skipped, so the recursive walk goes on with
            // the next entry.
            Logger.getLogger(ModelbankGenerator.class.getName()).log(Level.SEVERE, null, ex);
            if (verbose) {
                System.out.println("Error loading model: " + wrlfile.toString());
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(ModelbankGenerator.class.getName()).log(Level.SEVERE, null, ex);
            if (verbose) {
                System.out.println("Error loading model: " + wrlfile.toString());
            }
        }

    }

    /**
     * Every getter reads the singleton's current model, so this must follow loadModel for the same
     * file. The name is the adjusted file's name without its last extension, and filesize and
     * polygons come back as text such as "2048 bytes" and "N triangles".
     */
    private WRLFileInfo createWRLFileInfo() {
        WRLFileInfo info = new WRLFileInfo();
        info.image = modelinfo.getIconImage();
        info.boundingbox = modelinfo.getBoundingBox();
        info.datemodified = modelinfo.getDateModified();
        info.dimensions = modelinfo.getDimensions();
        info.filesize = modelinfo.getFileSize();
        info.objectname = modelinfo.getModelName();
        info.polygons = modelinfo.getPolygonCount();
        return info;
    }

    private void setupModelInformation() {
        System.setProperty("j3d.rend", "jogl");
        this.modelinfo = ModelInformation.getInstance();
    }

    /**
     * Two models whose adjusted files share a base name map to the same item folder and overwrite
     * each other's files. Any IOException stops the remaining steps for this item.
     */
    private void createItemFolder(WRLFileInfo info, String destrootfolderpath, 
            File wrlfile, String owner) {
        try {
            // Layout for destination "out" and name "chair": out/chair/CREATE_ITEM_TAG,
            // out/chair/1/CREATE_ITEM_ATTRIBUTES, and out/chair/1/chair/ holding chair.wrl,
            // chair.jpg and textures/.
            String itemfolderpath = destrootfolderpath + "/" + info.objectname + "/1";
            String itemmodelpath = destrootfolderpath + "/" + info.objectname + "/1/" + info.objectname;
            File itemmodelpathfile = new File(itemmodelpath);
            itemmodelpathfile.mkdirs();

            //Create create tag
            String createtagpath = destrootfolderpath + "/" + info.objectname + "/CREATE_ITEM_TAG";
            // Opening a PrintWriter on a path creates or truncates the file, so the tag ends up as
            // an empty marker file.
            PrintWriter printwriter = new PrintWriter(createtagpath);
            printwriter.print("");
            printwriter.close();


            String modelfilepath = itemmodelpath + "/" + info.objectname + ".wrl";
            if (verbose) {
                System.out.println("Out: " + modelfilepath);
            }
            File modelfile = new File(modelfilepath);
            copyFile(wrlfile, modelfile);

            //Move adjusted textures to new directory
            String modeltexturespath = itemmodelpath + "/textures";
            File modeltexturespathfile = new File(modeltexturespath);
            modeltexturespathfile.mkdirs();

            //Move textures out of the temporary textures folder
            File tmpwrltexturespath = new File(this.tmpwrlfolderpath + "/textures");
            // Every plain file in the temporary textures folder is taken to belong to the current
            // model. Deleting each one after copying leaves the folder empty for the next model.
            for (File texturefile : tmpwrltexturespath.listFiles()) {
                if (texturefile.isFile()) {
                    File newtexturefile = new File(modeltexturespath + "/" + texturefile.getName());
                    copyFile(texturefile, newtexturefile);
                    texturefile.delete();
                }
            }
            //Delete temporary textures folder
            tmpwrltexturespath.delete();

            String snapshotpath = itemmodelpath + "/" + info.objectname + ".jpg";
            // Uses the icon that getIconImage rendered off-screen for this model.
            ImageUtil.saveImage(info.image, snapshotpath, "jpg");

            String attributepath = itemfolderpath + "/CREATE_ITEM_ATTRIBUTES";

            createItemAttributeFile(info, attributepath, owner);

        } catch (IOException ex) {
            Logger.getLogger(ModelbankGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Copies the whole source from offset 0; opening the output stream truncates an existing
     * destination first. The finally block closes both channels even when the transfer fails.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Writes one tag per value, each value on its own line between its tags, with fixed defaults
     * first and then the values generated for this model.
     */
    private void createItemAttributeFile(WRLFileInfo info, String path, String owner) throws FileNotFoundException {
        PrintWriter printwriter = new PrintWriter(path);

        StringBuffer buffer = new StringBuffer();

        //Add defaults
        buffer.append("<Comments>\n\n</Comments>\n"
                + "<price>\n\n</price>\n"
                + "<type>\nnormal\n</type>\n"
                + "<version>\n1\n</version>\n"
                + "<manufacturer>\n\n</manufacturer>\n"
                + "<manufacturermodelnr>\n\n</manufacturermodelnr>\n"
                + "<original>\nfalse\n</original>\n");

        //Generated values
        buffer.append("<boundingbox>\n").append(info.boundingbox).append("\n</boundingbox>\n");
        // dateadded takes the file's modification date as well, so both date tags hold the same
        // value.
        buffer.append("<dateadded>\n").append(info.datemodified).append("\n</dateadded>\n");
        buffer.append("<datemodified>\n").append(info.datemodified).append("\n</datemodified>\n");
        // dimensions holds width x depth x height from the bounding box, for example
        // "2.0x1.0x0.5".
        buffer.append("<dimension>\n").append(info.dimensions).append("\n</dimension>\n");
        buffer.append("<filesize>\n").append(info.filesize).append("\n</filesize>\n");
        buffer.append("<objectname>\n").append(info.objectname).append("\n</objectname>\n");
        buffer.append("<polygon>\n").append(info.polygons).append("\n</polygon>\n");
        buffer.append("<owner>\n").append(owner).append("\n</owner>\n");

        printwriter.print(buffer);
        printwriter.close();

    }

    /**
     * Finds model files in locations under warpath and creates modelbank
     * items for them in the thatpath folder.
     * @param warpath source folder searched for wrl files
     * @param thatpath destination folder for the created items
     * @param owner owner written to the item attributes
     */
    public void createItemsForWRL(String warpath, String thatpath, 
            String owner) {
        //Create tmp folder for later use
        this.tmpwrlfolderpath = thatpath + "/tmp";
        File tmpwrlfolder = new File(this.tmpwrlfolderpath);
        // The temporary folder is created once under the destination and shared by every file in
        // the run.
        tmpwrlfolder.mkdirs();

        recursiveCreateItemsForWRL(warpath, thatpath, owner);

        //Delete the temporary folder used for textures.
        tmpwrlfolder.delete();
    }

    /**
     * Recursively creates items for all wrl files under warpath.
     * @param warpath
     * @param thatpath
     * @param owner
     */
    private void recursiveCreateItemsForWRL(String warpath, String thatpath, String owner) {
        File warfolder = new File(warpath);

        // Files and folders are visited in the order listFiles returns them, going depth-first
        // into subfolders; all items are written flat under the same destination root.
        for (File foldercontent : warfolder.listFiles()) {
            if (foldercontent.isFile()) {
                //Only creates indexes for wrl files
                if (foldercontent.getName().toLowerCase().endsWith(".wrl")) {
                    if (verbose) {
                        System.out.println("In:" + foldercontent.toString());
                    }

                    createItemForWRL(foldercontent, thatpath, owner);

                }
            } else if (foldercontent.isDirectory()) {
                recursiveCreateItemsForWRL(foldercontent.getPath(), thatpath, owner);
            }
        }
    }

    /**
     * ModelbankGenerator main method. Convenient for transfering models
     */
    public static void main(String[] args) {
        // Expects source, destination, owner and rotation in args[0..3]; all four must be present,
        // with an empty string meaning no rotation, and a non-integer value makes parseInt throw.
        int r = 0;
        if (!args[3].equals("")) {
            r = Integer.parseInt(args[3]);
        }
        ModelbankGenerator modelbankgenerator = new ModelbankGenerator(r);
        modelbankgenerator.verbose = true;
        modelbankgenerator.createItemsForWRL(args[0], args[1], args[2]);
        // Ends the JVM explicitly, whatever threads the Java3D universe started.
        System.exit(0);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Holds one model's values in the text form ModelInformation returns them in, with empty
     * strings where a value is unavailable.
     */
    class WRLFileInfo {

        BufferedImage image;
        String boundingbox;
        String datemodified;
        String dimensions;
        String filesize;
        String objectname;
        String polygons;
    }
}
