package no.zenriro.hvrc.create.util.manikin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import no.zenriro.hvrc.create.core.net.URLUtils;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.vrmlloader.VrmlFileLoader;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * A manikin scene graph.
 * <p>
 * This structure contains the scene-graph for a 3D manikin, and the scene-graph
 * parts that are used to animate it. It is <b>not</b> an immutable scene graph
 * for a mannequin.
 * <p>
 * 
 * This structure consists of several parts.
 * <ul>
 * <li> The 3D scene-graph for the manikin, placed in a <code>Scene</code>
 * frame.
 * <li> The <code>namedObjects</code> map, indexing a subset of the parts
 * of the manikin scene-graph.
 * <li>The <code>objectNames</code> map, doing a reverse-lookup of
 * <code>namedObjects</code>
 * <li>The <code>root</code> scene-graph branch-group. This branch group is
 * the root node of the scene-graph for this manikin.
 * <li>The <code>geometryURL</code> VrmlFloder String that points to the
 * loadable files.
 * </ul>
 * 
 * 
 */
public class ManikinSG {

	/**
	 * The Scene instance loaded from a VrmlFile. This instance together with the
	 * corresponding transform facilities can be inserted into a java3d
	 * scene-graph. It has live internals and state, meaning once it is inserted
	 * into a scene-graph it will animate as described in the VrmlFile it was
	 * loaded from.
	 */
	public Scene scene;

	/**
	 * URL to VrmlFloder for a VRML-framework that defines this manikin.
	 * <code>null</code> if not loaded from a file.
	 */
	public String geometryURL;

	/** The root node of the 3D CreateManikin .Note! The actual part of the 3D
	 *  scene-graph that should be added to the scene-graph tree must be extracted 
	 *  from the scene. This part consist of something called the PARTS node. */
	private BranchGroup root;

	/**
	 * A HashMap of named sub-trees of the manikin scene-graph. The key of a name
	 * in this HashMap is the String-name of the node, i.e. [TAG]. Note that
	 * there are several objects with [TAG]-name which are inline-nodes. The
	 * sub-tree of a node contains the complete scene-graph contained within the
	 * [TAG]-tag.
	 * <p>
	 * The HashMap is used for convinience. Determine what kind of object, Node or
	 * Transform, which is needed and pick the required object from the map using
	 * the [TAG]-name. Alternatively loop through all cloneSGs in an array and
	 * check if they are of the given type.
	 */
	public HashMap<String, Node> namedObjects;

	/**
	 * Reverse lookup table for <code>namedObjects</code>. Given a node in
	 * the manikin scene-graph, the name of this node can be fetched from this
	 * map.
	 * <p>
	 * This map is used for quickly determine the [TAG]-name of a node,
	 * contained within an inline manikin-file. The determined name can then be
	 * compared with a [TAG]-name that we are looking for.
	 */
	public HashMap<Node, String> objectNames;

	/**
	 * Hidden constructor method.
	 */
	private ManikinSG() {
		namedObjects = new HashMap<String, Node>();
		objectNames = new HashMap<Node, String>();
	}

	/**
	 * Creates a new ManikinScene structure and loads its geometry from the
	 * given URL.
	 * 
	 * @param geometryURL
	 *          A VrmlFloder URL to load
	 */
	public ManikinSG(String geometryURL) {
		// If loading fails, scene and root stay null; cloneSG then returns null.
		this();
		this.geometryURL = geometryURL;
		loadGeometry();
	}

	/**
	 * Creates a new ManikinScene structure. The ManikinSG structure is
	 * constructed using the provided arguments.
	 * <p>
	 * 
	 * 
	 * @param scene
	 * @param geometryURL
	 */
	public ManikinSG(Scene scene, String geometryURL) {
		this();
		this.geometryURL = geometryURL;
		this.scene = scene;
		storeNamedObjects();
		this.root = this.scene.getSceneGroup();
	}

	/**
	 * Creates a cloned ManikinSG structure. Cloning of the actual scene-graph is
	 * done assuming that all values are to be copied, i.e. forceDupliactes = true
	 * for call to <code>cloneTree</code>.
	 */
	public ManikinSG cloneSG() {
		return cloneSG(true);
	}

	/**
	 * Creates a cloned ManikinSG structure. Cloning of the actual scene-graph is
	 * done using the forceDuplicates parameter.
	 */
	public ManikinSG cloneSG(boolean forceDuplicates) {
		// Nothing was loaded, so there is nothing to clone.
		if (this.root == null)
			return null;
		final ManikinSG clone = new ManikinSG();

		clone.geometryURL = this.geometryURL;

		// Dangling references are not allowed in the copied tree.
		clone.root = (BranchGroup) this.root.cloneTree(forceDuplicates, false);

		// Now map named subsets of cloned tree and clone-scene.
		Node[] srcNodes = SGUtils.getNodesByType(this.root, Node.class);
		Node[] dupNodes = SGUtils.getNodesByType(clone.root, Node.class);

		if (srcNodes.length != dupNodes.length)
			throw new RuntimeException("cloneTree did not make an exact cloneSG!");
		clone.namedObjects = new HashMap<String, Node>();
		clone.objectNames = new HashMap<Node, String>();
		for (int i = 0; i < srcNodes.length; ++i) {
			Node src = srcNodes[i];
			Node dup = dupNodes[i];
			// Only nodes that have a name are carried over to the clone's maps. Unnamed nodes are
			// skipped.
			String srcName = objectNames.get(src);
			if (srcName != null) {
				clone.objectNames.put(dup, srcName);
				clone.namedObjects.put(srcName, dup);
			}
		}

		// We create a clone of a Scene here. This cloned scene will contain parts
		// of the current scene and be limited to it. It can not be used to
		// reconstruct the original scene or the other way around.
		clone.scene = new Scene() {
			public BranchGroup getSceneGroup() {
				return clone.root;
			}

			public TransformGroup[] getViewGroups() {
				return new TransformGroup[0];
			}

			public float[] getHorizontalFOVs() {
				return new float[0];
			}

			public Light[] getLightNodes() {
				return new Light[0];
			}

			public Hashtable getNamedObjects() {
				// A new Hashtable is built on every call, so changes to it do not reach
				// clone.namedObjects.
				return new Hashtable(clone.namedObjects);
			}

			public Background[] getBackgroundNodes() {
				return new Background[0];
			}

			public Fog[] getFogNodes() {
				return new Fog[0];
			}

			public Behavior[] getBehaviorNodes() {
				return new Behavior[0];
			}

			public Sound[] getSoundNodes() {
				return new Sound[0];
			}

			public String getDescription() {
				return null;
			}
		};
		return clone;
	}

	/**
	 * Extracts the scene-graph ROOT of the manikin. This scene-graph ROOT contains
	 * a TransportGroup and a BranchGroup node. This structure is added to the
	 * LinkSpace when loaded. Note that only a subtree of the returned
	 * branch-group should be added to the scene-graph.
	 * <p>
	 * 
	 * @return a BranchGroup ROOT for a complete VRML2.0-scene-graph containing
	 *         transform information
	 */
	public BranchGroup getRootBG() {
		return root;
	}

	/**
	 * Use this method to extract a shared node from the cloned scene.
	 * <p>
	 * If you rely on a subtree-structure that holds the same parts throughout
	 * cloned versions of the same file you can not use a Scene to extract the
	 * manikin parts. If this is the case you will have to provide some identifier
	 * for the part you are interested in extracting.
	 * <p>
	 * Since a Creatured mankin file conforms to a standard we will use the
	 * [TAG]-name of the part we are interested in.
	 * <p>
	 * Returns the node of the first given name that is present, or
	 * <code>null</code> if none is.
	 * 
	 */
	public Node getNamedNode(String... names) {
		// Names are tried in the given order. Passing no names returns null.
		for (String name : names) {
			Node n = namedObjects.get(name);
			if (n != null)
				return n;
		}
		return null;
	}

	/**
	 * Loads the scene and root branch group from <code>geometryURL</code>.
	 * <p>
	 * 
	 * @return true if loading was successful
	 */
	private boolean loadGeometry() {

		try {
			URL url = URLUtils.createURL(this.geometryURL);
			// A null URL leaves scene and root null.
			if (url == null)
				return false;

			VrmlFileLoader mLoader = new VrmlFileLoader(url, true);

			this.scene = mLoader.getSceneObject();
			storeNamedObjects();
			this.root = mLoader.getBranchGroup();
			// This runs after storeNamedObjects, so the name maps hold the nodes as they were
			// before this replacement.
			SGUtils.replaceSharedGroupsWithClones(this.root);

		} catch(MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		// The constructor ignores this result. Failure shows only as a null scene or root.
		if (this.scene != null && this.root != null)
			return true;
		else
			return false;
	}

	/**
	 * For convinience fill a map with named objects from the scene's named
	 * objects. We need this since we extract a consistent sub-set of scene
	 * objects.
	 * <p>
	 *
	 */
	private void storeNamedObjects() {
		// Keys are cast to String. Entries whose value is not a Node are skipped. If one node has
		// two names, objectNames keeps whichever name is iterated last.
		Hashtable objects = scene.getNamedObjects();
		if (objects != null) {
			Iterator objIt = objects.keySet().iterator();
			while (objIt.hasNext()) {
				Object ob = objIt.next();
				if (objects.get(ob) instanceof Node) {
					namedObjects.put((String) ob, (Node) objects.get(ob));
					objectNames.put((Node) objects.get(ob), (String) ob);
				}
			}

		}
	}

}
