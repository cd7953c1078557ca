/*
 * Wraps a Java3D model loaded from a project file as a simulation component, hanging it under the
 * owner's transform through the chain rootBG, scaleTG, modelObject. Setting the path, root DEF or
 * split DEFs calls reload, which asks the scene graph system's ModelLoader to copy part of a
 * cached template Model into this one through clonePart. clonePart picks the subtree named by the
 * root DEF, clones it, rebuilds the name maps for the copy, and cuts out every split subtree.
 * Scale changes and reloads clear the cached mesh and fire ScenegraphContentChanged so listeners
 * can rebuild.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.GraphCloner;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Monochrome;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Transparency;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Encapsulates a Java3D scene graph. See methods <i>setRelativePath</i>,
 * <i>setRootDef</i>, <i>setSplitNodeDefs</i>.
 * 
 */
@I18N
public class Model extends SimulationComponent {

	/**
	 * Holds the coords and indices arrays that getGeometry takes from GeometryExtractor.
	 */
	public static class IndexedTriangleMesh {
		public int indices[];
		public float coords[];
	}

	public final Property<RelativePath> relativePath = addMethod("RelativePath");
	private final Monochrome grayscale = new Monochrome();
	private final Transparency transparencyUtil = new Transparency();
	public final Property<Float> transparency = addMethod("Transparency", transparencyUtil);
	public final Property<Boolean> monochrome = addMethod("Monochrome", grayscale);
	/**
	 * Scale is a plain stored value; propertyChange turns each change into the scaleTG transform.
	 */
	public final Property<Float> scale = addObjectProperty("Scale", 1f);
	public final Property<String> rootDefProp = addMethod("RootDef");
	public final Property<String> splitNodeDefsProp = addMethod("SplitNodeDefs");

	/** Model to use instead of loading model object from file */
	Model template = null;

	private RelativePath relPath = new RelativePath("", FileType.MODEL);
	private String rootDef = "";
	/**
	 * Stays null until the first load succeeds or clear runs; attachedToWorld uses null to mean
	 * nothing has been loaded yet.
	 */
	private Node modelObject; // Java3D composite scene graph
	/**
	 * DEF names of subtrees that clonePart removes from this model; setSplitNodeDefs keeps them
	 * trimmed and non-empty.
	 */
	ArrayList<String> splitNodeDefs = new ArrayList<String>();

	public final BranchGroup rootBG;
	private final TransformGroup scaleTG;

	/**
	 * Inverse maps over the same DEF names; clonePart and clear always replace or empty both
	 * together.
	 */
	public HashMap<String, Node> namedObjects = new HashMap<String, Node>();
	public HashMap<Node, String> objectNames = new HashMap<Node, String>();

	/**
	 * A null value marks the cached mesh as stale; getGeometry rebuilds it on the next call.
	 */
	private IndexedTriangleMesh extractedMesh;

	public Model() {
		transparency.clamp(0f, 1f);
		scaleTG = SGUtils.createTransformGroup();
		rootBG = new ContentGroup(this, scaleTG);
	}

	/**
	 * Builds a template from a parsed scene; ModelLoader caches it and clones parts of it into the
	 * real models.
	 */
	public Model(Scene modelScene) {
		this();

		modelObject = modelScene.getSceneGroup();
		// Makes every transform in the loaded tree writable; Java3D's cloneTree keeps capability
		// bits, so clones can also be moved at run time.
		TransformGroup[] transformGroups = SGUtils.getNodesByType(modelObject, TransformGroup.class);
		for (TransformGroup tg : transformGroups) {
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		}
		Transparency.prepareAppearances(modelObject);

		// Only entries whose value is a Node are kept, and each one fills both maps.
		Hashtable<String, Object> namedObjects2 = modelScene.getNamedObjects();
		if (namedObjects2 != null) {
			for (java.lang.Object key : namedObjects2.keySet()) {
				if (namedObjects2.get(key) instanceof Node) {
					namedObjects.put((String) key, (Node) namedObjects2.get(key));
					objectNames.put((Node) namedObjects2.get(key), (String) key);
				}
			}
		}
		
		scaleTG.addChild(modelObject);
		
		// A template is its own template, so clonePart passes it on unchanged to every clone.
		template = this;
	}

	/*-----------------------------------------------------------*\
	 * PROPERTIES AND PARENT RELATIONS
	\*-----------------------------------------------------------*/

	@Override
	protected void propertyChange(final PropertyChangeEvent e) {
		if (e.getSource() == scale) {
			extractedMesh = null;
			// The whole model is scaled uniformly, for example Scale 2 doubles every axis.
			scaleTG.setTransform(Mat4.fromScale(scale.get()));
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
	}

	/**
	 * Specify the name and location of the model file to load. When this RelativePath is set
	 * the current model object is destroyed, and a new model loaded.
	 */
	public void setRelativePath(RelativePath relativePath) {
		this.relPath = relativePath;
		// A wrong file type only prints a warning; the path is still stored and the reload still
		// runs.
		if(relativePath.getFileType() != FileType.MODEL) {
			System.err.println(getClass().getSimpleName() + " trying to set relative path that is not a Model: " + relativePath);
		}
		reload();
	}

	/**
	 * Return the path set by a previous call to <i>setRelativePath()</i>.
	 * 
	 * @return a relative path, never null.
	 */
	public RelativePath getRelativePath() {
		return relPath;
	}

	/**
	 * Set the DEF name of the node to use as the top-most node of this sub-tree. When this
	 * string is set the current model object is destroyed, and a new sub-tree is created.
	 * An empty string cause the scene root node to become the root node.
	 */
	public void setRootDef(String def) {
		// The comparison uses the trimmed text, so " door " after "door" does not reload.
		if (!rootDef.equals(def.trim())) {
			rootDef = def.trim();
			reload();
		}
	}

	/**
	 * Return the name set by a previous call to <i>setRootDef()</i>.
	 */
	public String getRootDef() {
		return rootDef;
	}

	/**
	 * Set the DEF name of the node that should be separated from the tree during model
	 * loading and managed by a separate model object.
	 */
	public void setSplitNodeDefs(String def) {
		// For example, "  door lid " becomes ["door","lid"], and getSplitNodeDefs then returns
		// "door lid". Only single spaces separate names.
		if (!def.trim().equals(getSplitNodeDefs())) {
			splitNodeDefs.clear();
			String[] defs = def.split(" ");
			for (String d : defs) {
				if (!d.trim().isEmpty()) {
					splitNodeDefs.add(d.trim());
				}
			}
			reload();
		}
	}

	public String getSplitNodeDefs() {
		StringBuilder buf = new StringBuilder();
		for (String def : splitNodeDefs) {
			buf.append(def).append(" ");
		}
		return buf.toString().trim();
	}

	public boolean isSplitNodeDef(String def) {
		return splitNodeDefs.contains(def);
	}
	/*-----------------------------------------------------------*\
	 * MODEL LOADING
	\*-----------------------------------------------------------*/

	protected void reload() {
		Progress progress = getProgress();
		// With no Progress, nothing loads; attachedToWorld tries again while modelObject is still
		// null.
		if (progress == null)
			return;

		Object progressId = progress.start(SGI18N.get("Loading") + " " + relPath.getName());
		try {
			ModelLoader modelLoader = getSystem(SceneGraphSystem.class).getModelLoader();
			// The loader calls clonePart on a template to fill this model, or calls clear if
			// loading fails.
			modelLoader.reload(this);
			extractedMesh = null;
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
		}
		finally {
			progress.stop(progressId);
		}
	}

	/*-----------------------------------------------------------*\
	 * ADD AND REMOVE FROM SIMULATION
	\*-----------------------------------------------------------*/

	@Override
	protected void attachedToWorld() {
		// Loads on first attach, so a model configured before it has a world gets its content
		// here.
		if (modelObject == null)
			reload();
		getSimulationObject().getTransform().addContent(rootBG);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().getTransform().removeContent(rootBG);
	}

	/*-----------------------------------------------------------*\
	 * BEHAVIOR AND UTILITY FUNCTIONS
	\*-----------------------------------------------------------*/

	public Node getModelObject() {
		return modelObject;
	}

	/**
	 * Walks every node under modelObject and compares by identity.
	 */
	public boolean contains(Node node) {
		Node[] arr = SGUtils.getNodesByType(modelObject, Node.class);
		for (Node n : arr) {
			if (n == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the node for the first name found, or null if none is known.
	 */
	public Node getNamedNode(String... names) {
		for (String name : names) {
			Node node = namedObjects.get(name);
			if (node != null)
				return node;
		}
		return null;
	}

	
	/**
	 * Splits the model at this node so a sub-tree of the model can be managed by a
	 * separate model object.
	 */
	public Model split(String def) {
		// The new model points at the same file, uses def as its root and copies the scale. Its
		// own setters may reload it.
		Model newModel = new Model();
		newModel.setRelativePath(this.getRelativePath());
		newModel.setRootDef(def);
		newModel.scale.set(scale.get());

		// Split DEFs of this model that lie under def, as SGUtils.isDescendant decides on the
		// template's nodes, move to the new model. After clear there is no template, so nothing
		// moves.
		if (template != null) {
			Node node = template.namedObjects.get(def);
			for (Iterator<String> it = splitNodeDefs.iterator(); it.hasNext();) {
				String d = it.next();
				if (SGUtils.isDescendant(node, template.namedObjects.get(d))) {
					it.remove();
					newModel.splitNodeDefs.add(d);
				}
			}
		}

		// After this reload, the def subtree no longer appears in this model.
		splitNodeDefs.add(def);
		reload();

		return newModel;
	}

	/**
	 * Runs on a template. It fills newModel with a clone of the template subtree named by
	 * newModel's root DEF, or of the whole tree when that DEF is empty or unknown.
	 */
	public void clonePart(Model newModel) {
		// Always points clones at the source template, never at another clone.
		newModel.template = (this.template != null) ? this.template : this;
		
		Node root = modelObject;
		if (newModel.getRootDef() != null && !newModel.getRootDef().isEmpty()) {
			Node root2 = namedObjects.get(newModel.getRootDef());
			if (root2 != null) {
				root = root2;
			}
			else {
				System.err.println(relPath + " clonePart rootDef not found: |" + newModel.getRootDef() + "|");
			}
		}
		// These nodes are collected before cloning; later code pairs them with the clone's nodes
		// by index.
		Node[] orig = SGUtils.getNodesByType(root, Node.class);

		// Removes the previous content from the live graph before its reference is replaced.
		SGUtils.detachLive(newModel.modelObject);
		newModel.modelObject = root.cloneTree(false);
		// Rebinds the transparency and monochrome utilities to the new tree.
		newModel.initClone();
		
		Node[] copy = SGUtils.getNodesByType(newModel.modelObject, Node.class);
		// Pairing by index is only valid if both traversals list the same number of nodes in the
		// same order.
		if (orig.length != copy.length)
			throw new RuntimeException("cloneTree did not make an exact clone!");
		
		newModel.namedObjects = new HashMap<String, Node>();
		newModel.objectNames = new HashMap<Node, String>();
		for (int i = 0; i < orig.length; i++) {
			Node originalNode = orig[i];
			Node clonedNode = copy[i];
			String name = objectNames.get(originalNode);
			if (name != null) {
				newModel.objectNames.put(clonedNode, name);
				newModel.namedObjects.put(name, clonedNode);
			}
		}

		// Cuts each split subtree out of the clone, then drops all names inside it so lookups
		// cannot return detached nodes.
		for (String splitDef : newModel.splitNodeDefs) {
			Node splitNode = newModel.namedObjects.get(splitDef);
			if (splitNode != null) {
				if (splitNode.getParent() != null) {
					Group parent = (Group) splitNode.getParent();
					parent.removeChild(splitNode);
				}
			}
			else {
				System.err.println(getClass().getSimpleName() + ".clonePart failed to find node with name " + splitDef);
			}
			for (Node node : SGUtils.getNodesByType(splitNode, Node.class)) {
				String name = newModel.objectNames.get(node);
				if (name != null) {
					newModel.objectNames.remove(node);
					newModel.namedObjects.remove(name);
				}
			}
		}

		// Index 0 puts the content first under scaleTG, matching where clear inserts.
		SGUtils.insertChildLive(newModel.scaleTG, newModel.modelObject, 0);

		// A TransformGroup root gets an identity transform, so the subtree loses the placement it
		// had inside the full file.
		if (newModel.rootDef != null && newModel.modelObject instanceof TransformGroup) {
			((TransformGroup) newModel.modelObject).setTransform(new Mat4());
		}
	}
	
	/**
	 * Replaces the content with an empty group and forgets all names; ModelLoader calls this on
	 * every failure.
	 */
	public void clear() {
		template = null;
		
		SGUtils.detachLive(this.modelObject);
		modelObject = SGUtils.createBranchGroup();
		
		SGUtils.insertChildLive(scaleTG, modelObject, 0);

		namedObjects.clear();
		objectNames.clear();
	}

	private void initClone() {
		transparencyUtil.setNode(modelObject);
		grayscale.setNode(modelObject);
	}

	/**
	 * Geometry is taken from rootBG in local space, so it includes the scale transform.
	 */
	public IndexedTriangleMesh getGeometry() {
		if (extractedMesh == null) {
			GeometryExtractor extractor = GeometryExtractor.extractInLocalSpace(rootBG);
			extractedMesh = new IndexedTriangleMesh();
			extractedMesh.coords = extractor.getCoords();
			extractedMesh.indices = extractor.getIndices();
		}
		return extractedMesh;
	}
	
	public Node cloneGeometry(GraphCloner.ShapeCloner cloner) {
		return GraphCloner.cloneShapes(rootBG, cloner);
	}
	
	public Model getTemplate() {
		return template;
	}

}
