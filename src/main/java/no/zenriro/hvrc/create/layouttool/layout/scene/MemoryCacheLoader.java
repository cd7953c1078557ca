/*
 * Loads 3D scenes by URL through PluggableLoader and keeps each loaded scene as a template, keyed
 * by its URI. Callers get a fresh clone of the template, so they do not share scene nodes with the
 * cache or with one another. A VRML scene that has sensors is returned exactly as loaded, without
 * being cached or cloned. Named objects are carried over to a clone by pairing each template node
 * with the clone node at the same position in two traversals of the same order. The constructor
 * adds a wireframe post processor to the loader's static list, so each new instance appends
 * another one.
 */
package no.zenriro.hvrc.create.layouttool.layout.scene;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ScenePostProcessor;
import no.zenriro.hvrc.utils.vrmlloader.VrmlFileLoader;
import no.zenriro.hvrc.utils.vrmlsensor.SensorBrowser;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

public class MemoryCacheLoader {
	private static final Logger log = Logger.getLogger(MemoryCacheLoader.class.getName());

	/**
	 * Entries are never removed, and error results are cached like any other scene.
	 */
	private HashMap<URI,Scene> templates = new HashMap<>();

	/**
	 * Registers the wireframe-enabling post processor with the pluggable loader.
	 */
	public MemoryCacheLoader() {
		List<ScenePostProcessor> postProcess = PluggableLoader.getScenePostProcessors();
		postProcess.add(new EnableProperties());
		PluggableLoader.setScenePostProcessors(postProcess);
	}

	public Scene load(URL url) {
		log.log(Level.FINE, "url = {0}", url);

		Scene sg = null;
		try {
			// If the URL cannot become a URI, the exception is logged and sg stays null, so load
			// returns null.
			sg = templates.get(url.toURI());
			if (sg == null) {
				log.log(Level.FINE, "No cache existing, need to create cache");
				sg = PluggableLoader.load(url);

				// A scene with sensors is neither cached nor cloned, so each call loads it again.
				if (containsSensors(sg)) {
					return sg;
				}

				// An error result is only logged here; it is still cached and cloned, so a failing
				// URL is not loaded again.
				if (sg instanceof PluggableLoader.Error) {
					PluggableLoader.Error e = (PluggableLoader.Error) sg;
					log.log(Level.SEVERE, "Error loading {0}, message: {1}\n{2}", new Object[]{url, e.getDescription(), e.getDescription()});
				}

				log.log(Level.FINER, "Caching scene");
				templates.put(url.toURI(), sg);
			}
		} catch (URISyntaxException ex) {
			log.log(Level.SEVERE, ex.toString(), ex);
		}

		// The cached template itself is never handed out, only clones of it.
		return sg == null ? null : cloneTemplate(sg);
	}

	private boolean containsSensors(Scene sg) {
		return sg instanceof VrmlScene && SensorBrowser.hasSensors((VrmlScene) sg);
	}

	private MyScene cloneTemplate(Scene template) {
		log.log(Level.FINER, "");
		Node root = template.getSceneGroup();
		Node[] srcNodes = SGUtils.getNodesByType(root, Node.class);

		// With forceDuplicate false, cloneTree shares node components with the template unless a
		// component asks to be duplicated.
		BranchGroup clonedRoot = (BranchGroup) root.cloneTree(false);
		VrmlFileLoader.setNodePropertiesParser(clonedRoot);
		Node[] clonedNodes = SGUtils.getNodesByType(clonedRoot, Node.class);
		// The pairing by index below depends on both traversals listing the same nodes in the same
		// order.
		if (srcNodes.length != clonedNodes.length) {
			log.log(Level.SEVERE, "Could not create an exact clone of template");
			if (CREATEVersion.DEBUG) {
				throw new RuntimeException("cloneTree did not make an exact clone!");
			}
		}

		// Turns the template's name-to-node table into node-to-name, keeping only entries whose
		// value is a Node; if two names point to the same node, the last one seen wins.
		HashMap<Node, String> nodeName = new HashMap<>();
		Hashtable src = template.getNamedObjects();
		if (src != null) {
			for (Object obj : src.entrySet()) {
				Map.Entry e = (Map.Entry) obj;
				if (e.getValue() instanceof Node) {
					Object key = e.getKey();
					nodeName.put((Node) src.get(key), (String) key);
				}
			}
		}

		HashMap<String, Node> clonedNamedObjects = new HashMap<>();
		// For example, if the template node at traversal position 5 is named "Door", the clone
		// node at position 5 is stored under "Door".
		for (int i = 0; i < srcNodes.length; i++) {
			Node orig = srcNodes[i];
			Node clone = clonedNodes[i];

			String name = nodeName.get(orig);
			if (name != null) {
				clonedNamedObjects.put(name, clone);
			}
		}

		return new MyScene(clonedRoot, clonedNamedObjects);
	}

	/**
	 * Enables wireframe support on all Shape3D nodes of a loaded scene.
	 */
	public static class EnableProperties implements ScenePostProcessor {

		public EnableProperties() {
		}

		@Override
		public Scene process(Scene scene) {
			// Changes the scene in place and returns the same scene object.
			ModelComponent.enableWireframe(SGUtils.getNodesByType(scene.getSceneGroup(), Shape3D.class));

			return scene;
		}
	}

	/**
	 * A minimal scene for clones that holds only the scene group and the named objects; every
	 * other getter returns null and the description is empty. The names are copied into a
	 * Hashtable, which does not accept null keys or values.
	 */
	private static class MyScene implements Scene {
		final BranchGroup sceneGroup;
		final Hashtable<String,Node> namedObjects = new Hashtable<>();

		MyScene(BranchGroup sceneGroup, HashMap<String, Node> namedObjects) {
			this.sceneGroup = sceneGroup;
			this.namedObjects.putAll(namedObjects);
		}

		@Override
		public BranchGroup getSceneGroup() {
			return sceneGroup;
		}

		public TransformGroup[] getViewGroups() {
			return null;
		}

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

		public Background[] getBackgroundNodes() {
			return null;
		}

		public Fog[] getFogNodes() {
			return null;
		}

		public Behavior[] getBehaviorNodes() {
			return null;
		}

		public Sound[] getSoundNodes() {
			return null;
		}

		public String getDescription() {
			return "";
		}

	}
}
