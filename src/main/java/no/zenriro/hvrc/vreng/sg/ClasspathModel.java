/*
 * Loads a VRML scene from a classpath resource into a persistent BranchGroup, which stays under
 * the object's transform while the object is in the world. Any property change reloads it. The old
 * children are removed whether or not loading succeeded, so a bad or missing path leaves the group
 * empty.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.net.URL;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;
import org.jogamp.java3d.BranchGroup;

/**
 * Loads a named VRML model from the classpath
 * 
 *
 */


@I18N
public class ClasspathModel extends SimulationComponent {

	public final Property<String> classPath = addObjectProperty("Classpath", "");
	private final BranchGroup rootBG;

	public ClasspathModel() {
		classPath.showInEditor = false;
		setShowInEditor(false);
		
		// These capabilities allow children to be replaced and the group to be detached after it
		// is live.
		rootBG = new BranchGroup();
		rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		rootBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		rootBG.setCapability(BranchGroup.ALLOW_DETACH);
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		
		BranchGroup loadedBG = null;
		
		try {
			// A path without a leading slash resolves relative to this class's package; a missing
			// resource gives null and nothing is loaded.
			URL resourceURL = getClass().getResource(classPath.get());

			if (resourceURL != null) {

				// These are JVM-wide system properties, so they also apply to any other VRML
				// loading in the process.
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.modulate", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.mipmap", "true");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.nonpowtwo", "false");
				System.setProperty("org.jdesktop.j3d.loaders.vrml97.inline.relativebase", "true");
				
				loadedBG = new VrmlLoader().load(resourceURL).getSceneGroup();
				// Detach capability lets removeAllChildren take the loaded group out of the live
				// graph on a later reload.
				loadedBG.setCapability(BranchGroup.ALLOW_DETACH);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		rootBG.removeAllChildren();
		if (loadedBG != null) {
			rootBG.addChild(loadedBG);
		}
	}

	@Override
	protected void attachedToWorld() {
		getSimulationObject().getTransform().addContent(rootBG);
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}
}
