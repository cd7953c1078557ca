package no.zenriro.hvrc.utils.j3d.obj;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * An ObjScene is the Scene object returned by the ObjLoader.
 * This class currently only contains data that can be retrieved directly
 * from the loaded obj file.
 */
public class ObjScene implements Scene {

    private final Light[] lights;


    private final BranchGroup rootBG;

    /**
     * A data structure containing mappings from named objects in
     * the parsed Obj file to a Java3d Node.
     * The purpose of this field is to hold the mappings found
     * in the .obj file, while serving the format dependent purpose
     * required by Java3d in the load method, returning a Scene
     * instance.
     */
    private final Hashtable namedObjects;

    /**
     * Stores the given references as they are. ObjLoader passes an empty lights array.
     */
    public ObjScene(BranchGroup rootBG, Hashtable namedObjects, Light[] lights) {
        this.rootBG = rootBG;
        this.namedObjects = namedObjects;
        this.lights = lights;
    }

    /**
     * These getters return null rather than empty arrays, so callers must check for null before
     * iterating.
     */
    public Background[] getBackgroundNodes() {
        return null;
    }
    public Behavior[] getBehaviorNodes() {
        return null;
    }
    public java.lang.String getDescription() {
        return null;
    }
    public Fog[] getFogNodes() {
        return null;
    }
    public float[] getHorizontalFOVs() {
        return null;
    }

    public Light[] getLightNodes() {
        return lights;
    }
    /**
     * Keys are OBJ object or group names. Each maps to the last Shape3D built under that name.
     */
    public Hashtable getNamedObjects() {
        return namedObjects;
    }
    public BranchGroup getSceneGroup() {
        return rootBG;
    }
    public Sound[] getSoundNodes() {
        return null;
    }
    public TransformGroup[] getViewGroups() {
        return null;
    }

}
