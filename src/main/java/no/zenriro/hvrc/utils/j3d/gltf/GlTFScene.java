/*
 * Wraps a loaded glTF scene as a Java 3D loader Scene: the constructor stores a root BranchGroup
 * and a table of named objects, and only getSceneGroup and getNamedObjects return them. Every
 * other Scene query (view groups, FOVs, lights, backgrounds, fog, behaviors, sounds, description)
 * returns null, so callers must null-check them.
 */
package no.zenriro.hvrc.utils.j3d.gltf;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class GlTFScene implements Scene {

	private final BranchGroup rootBG;
	private final Hashtable namedObjects;

	/**
	 * Both arguments are stored as given, with no null check, so getSceneGroup and getNamedObjects
	 * hand back the same objects.
	 */
	public GlTFScene(BranchGroup rootBG, Hashtable namedObjects) {
		this.rootBG = rootBG;
		this.namedObjects = namedObjects;
	}

	@Override
	public BranchGroup getSceneGroup() {
		return rootBG;
	}

	@Override
	public TransformGroup[] getViewGroups() {
		// TODO: implement viewpoint support...
		return null;
	}

	@Override
	public float[] getHorizontalFOVs() {
		// TODO: implement viewpoint support...
		return null;
	}

	@Override
	public Light[] getLightNodes() {
		// TODO: how do we access the lights described in our model?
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
		// TODO: create some suitable description 
		return null;
	}
}
