/*
 * Wraps the root branch group, named-object table and light array produced by a COLLADA load and
 * returns them through the Java 3D Scene interface. Every other Scene query returns null rather
 * than an empty array, so callers must null-check backgrounds, behaviors, fog, sounds, FOVs, view
 * groups and description.
 */
package no.zenriro.hvrc.utils.j3d.collada;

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
 * A simple implementation of the Scene interface.
 */
public class ColladaScene implements Scene {
    private final BranchGroup rootBG;
    private final Hashtable namedObjects;
    private final Light[] lights;

    /**
     * Stores the three references as given without copying, so later changes to the table or array
     * show through the getters.
     */
    public ColladaScene(BranchGroup rootBG, Hashtable namedObjects, Light[] lights) {
        this.rootBG = rootBG;
        this.namedObjects = namedObjects;
        this.lights = lights;
    }

    @Override
    public Background[] getBackgroundNodes() {
        return null;
    }

    @Override
    public Behavior[] getBehaviorNodes() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Fog[] getFogNodes() {
        return null;
    }

    @Override
    public float[] getHorizontalFOVs() {
        return null;
    }

    @Override
    public Light[] getLightNodes() {
        // Returns the array handed to the constructor.
        return lights;
    }

    @Override
    public Hashtable getNamedObjects() {
        return namedObjects;
    }

    @Override
    public BranchGroup getSceneGroup() {
        return rootBG;
    }

    @Override
    public Sound[] getSoundNodes() {
        return null;
    }

    @Override
    public TransformGroup[] getViewGroups() {
        return null;
    }
}
