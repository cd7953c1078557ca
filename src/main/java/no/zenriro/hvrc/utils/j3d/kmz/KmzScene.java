/*
 * Holds a loaded scene's root BranchGroup, named-object table and lights exactly as given to the
 * constructor. Every other Scene query returns null, so callers must check for null before using
 * backgrounds, behaviors, fog, sounds, view groups, field-of-view values or the description.
 */
package no.zenriro.hvrc.utils.j3d.kmz;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class KmzScene implements Scene {
	private final BranchGroup rootBG;
	private final Hashtable namedObjects;
	private final Light[] lights;

	/**
	 * Stores the references as passed, and the getters return these same objects.
	 */
	public KmzScene(BranchGroup rootBG, Hashtable namedObjects, Light[] lights) {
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
