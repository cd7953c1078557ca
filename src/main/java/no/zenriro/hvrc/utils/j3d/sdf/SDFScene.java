/*
 * Holds the result of one readSDF call: the root BranchGroup and the table from model names to
 * their TransformGroups. Only getSceneGroup and getNamedObjects carry data. Every other Scene
 * getter returns null, so callers must check views, FOVs, lights, backgrounds, fog, behaviours,
 * sounds and description for null.
 */
package no.zenriro.hvrc.utils.j3d.sdf;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class SDFScene implements Scene {

    private final BranchGroup rootBG;
    /**
     * Keys are model names and values their groups; nested reads keep names from included files in
     * their own scene.
     */
    private final Hashtable namedObjects;

    public SDFScene(BranchGroup rootBG, Hashtable namedObjects) {
        this.rootBG = rootBG;
        this.namedObjects = namedObjects;
    }

    @Override
    public BranchGroup getSceneGroup() {
        return rootBG;
    }

    @Override
    public TransformGroup[] getViewGroups() {
        return null;
    }

    @Override
    public float[] getHorizontalFOVs() {
        return null;
    }

    @Override
    public Light[] getLightNodes() {
        return null;
    }

    @Override
    public Hashtable getNamedObjects() {
        return namedObjects;
    }

    @Override
    public Background[] getBackgroundNodes() {
        return null;
    }

    @Override
    public Fog[] getFogNodes() {
        return null;
    }

    @Override
    public Behavior[] getBehaviorNodes() {
        return null;
    }

    @Override
    public Sound[] getSoundNodes() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
