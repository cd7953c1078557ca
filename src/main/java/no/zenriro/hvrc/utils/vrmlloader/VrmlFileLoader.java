package no.zenriro.hvrc.utils.vrmlloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.utils.picking.PickTool;

/**
 * Loads one VRML97 file with the VRML97 loader and keeps the result: the scene, its branch group,
 * named objects, description and triangle count. A failed load leaves the scene null and the
 * reason in getMessage().
 */
public class VrmlFileLoader {
    private static final String RELATIVE_BASE = "org.jdesktop.j3d.loaders.vrml97.inline.relativebase";

    /**
     * Whether URLs inside an inlined file resolve against that file. A static setting: it applies
     * to every VrmlFileLoader made afterwards.
     */
    private static boolean relativeInlineBase = false;

    private VrmlScene scene;
    private String message;

    /**
     * @param url               the file
     * @param setNodeProperties when true the loaded graph gets the capabilities of
     *                          {@link #setNodePropertiesParser(Group)}
     */
    public VrmlFileLoader(URL url, boolean setNodeProperties) {
        if (url == null) {
            message = "No VRML file given";
            return;
        }
        load(url, setNodeProperties);
    }

    /**
     * @param fileName          a file name, or a URL
     * @param setNodeProperties when true the loaded graph gets the capabilities of
     *                          {@link #setNodePropertiesParser(Group)}
     */
    public VrmlFileLoader(String fileName, boolean setNodeProperties) {
        URL url;
        try {
            url = fileName.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(fileName) : new File(fileName).toURI().toURL();
        } catch (MalformedURLException e) {
            message = "Not a file name or URL: " + fileName;
            return;
        }
        load(url, setNodeProperties);
    }

    public static void enableRelativeInlineBase(boolean enable) {
        relativeInlineBase = enable;
    }

    private void load(URL url, boolean setNodeProperties) {
        // The loader reads its settings when it is made; the JVM-wide property is put back after.
        String previous = System.getProperty(RELATIVE_BASE);
        System.setProperty(RELATIVE_BASE, Boolean.toString(relativeInlineBase));
        VrmlLoader loader = new VrmlLoader();
        if (previous == null)
            System.clearProperty(RELATIVE_BASE);
        else
            System.setProperty(RELATIVE_BASE, previous);
        try {
            scene = (VrmlScene) loader.load(url);
            if (setNodeProperties)
                setNodePropertiesParser(scene.getSceneGroup());
        } catch (FileNotFoundException e) {
            message = "File not found: " + url;
        } catch (RuntimeException e) {
            message = "Could not load " + url + ": " + e.getMessage();
        }
    }

    /**
     * Gives every node below root (not root itself) what viewing and editing need: bounds and
     * world transform reading, children reading and writing, detaching, transform writing,
     * picking with full intersection, and appearance and geometry access. A Link leads into its
     * SharedGroup.
     */
    public static void setNodePropertiesParser(Group root) {
        for (int i = 0; i < root.numChildren(); i++) {
            Node node = root.getChild(i);
            if (node instanceof Group)
                setNodePropertiesParser((Group) node);
            else if (node instanceof Link && ((Link) node).getSharedGroup() != null)
                setNodePropertiesParser(((Link) node).getSharedGroup());
            node.setCapability(Node.ALLOW_BOUNDS_READ);
            node.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
            if (node instanceof Group) {
                node.setCapability(Group.ALLOW_CHILDREN_READ);
                node.setCapability(Group.ALLOW_CHILDREN_WRITE);
                node.setCapability(Group.ALLOW_CHILDREN_EXTEND);
            }
            if (node instanceof BranchGroup)
                node.setCapability(BranchGroup.ALLOW_DETACH);
            if (node instanceof TransformGroup) {
                node.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
                node.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            }
            if (node instanceof Shape3D) {
                // Geometry shared with a live clone got its picking bits before it went live
                Geometry geometry = ((Shape3D) node).getGeometry();
                if (geometry == null || !(geometry.isLive() || geometry.isCompiled()))
                    PickTool.setCapabilities(node, PickTool.INTERSECT_FULL);
                node.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
                node.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                node.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                node.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            }
            if (node instanceof Link)
                node.setCapability(Link.ALLOW_SHARED_GROUP_READ);
        }
    }

    /** The scene group, or null when loading failed. */
    public BranchGroup getBranchGroup() {
        return scene == null ? null : scene.getSceneGroup();
    }

    /** The loaded scene, or null when loading failed. */
    public Scene getSceneObject() {
        return scene;
    }

    /** DEF name to Java 3D object; empty when loading failed. */
    public Hashtable getNamedObjects() {
        return scene == null ? new Hashtable() : scene.getNamedObjects();
    }

    public int getNumberOfTriangles() {
        return scene == null ? 0 : scene.getNumTris();
    }

    /** The WorldInfo title and info of the file, or null. */
    public String getDescription() {
        return scene == null ? null : scene.getDescription();
    }

    /** Why loading failed, or null. */
    public String getMessage() {
        return message;
    }
}
