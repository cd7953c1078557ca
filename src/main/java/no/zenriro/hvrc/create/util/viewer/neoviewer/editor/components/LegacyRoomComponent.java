/*
 * Loads a legacy room model from a project-relative path into the scene graph under a fixed root
 * branch group. Loading uses a special set of scene post-processors and records the named nodes in
 * forward and reverse maps. When the URL or the load fails, it swaps in an empty group instead.
 * The root is added to the owner's transform on attach and removed before detach, and the first
 * attach triggers a load when nothing is loaded yet.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.LegacyCreateRoomLoader;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.ScenePostProcessor;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SGI18N;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.loaders.Scene;

public class LegacyRoomComponent extends SimulationComponent {
    /**
     * The legacy load runs these three processors in the order they are added.
     */
    private static final ArrayList<ScenePostProcessor> legacyScenePostProcessors;
    static {
        legacyScenePostProcessors = new ArrayList<>();
        legacyScenePostProcessors.add(new LegacyCreateRoomLoader.SetTransformAllowWrite());
        legacyScenePostProcessors.add(new LegacyCreateRoomLoader.SetAppearanceAllowWrite());
        legacyScenePostProcessors.add(new LegacyCreateRoomLoader.SetPolyAttrsDuplicateOnClone());
    }

    public final Property<RelativePath> relativePath = addMethod("RelativePath");
    
    /**
     * Placeholder path used until setRelativePath is called.
     */
    private RelativePath relPath = new RelativePath("", FileType.MODEL); // dummy
    /**
     * Stays the same node for the component's lifetime; each model is swapped in beneath it at
     * child index 0, so the owner's transform keeps one stable node.
     */
    private final BranchGroup rootBG;
    private Node modelObject;

    /**
     * Name-to-node map, rebuilt on each load alongside the reverse node-to-name map below.
     */
    public HashMap<String, Node> namedObjects = new HashMap<>();
    public HashMap<Node,String>  objectNames   = new HashMap<>();

    public LegacyRoomComponent() {
        rootBG = SGUtils.createBranchGroup();
    }
    
    public void setRelativePath(RelativePath relPath) {
        this.relPath = relPath;
        // A path that is not a model only produces a warning; it is still stored and loaded.
        if (relPath.getFileType() != FileType.MODEL) {
            System.err.println(getClass().getSimpleName() + " trying to set relative path that is not a Model: " + relPath);
        }
        reload();
    }
    
    public RelativePath getRelativePath() {
        return this.relPath;
    }

    protected synchronized void reload() {
        Progress progress = getProgress();
        // Without a progress reporter, it returns silently and loads nothing.
        if (progress == null) return;
        Object task = progress.start(SGI18N.get("Loading") + " " + relPath.getName());
        try {
            // Requires getWorld() and its project to be available; a null URL empties the model
            // instead of loading.
            URL url = getWorld().getProject().toURL(getRelativePath());
            if (url == null) {
                System.err.println(getClass().getSimpleName() + ".reload failed to get URL from " + getRelativePath());
                clear();
                return;
            }
            Scene scene = load(url);
            // An error scene from the loader also empties the model and returns; the finally block
            // still stops the progress task.
            if (scene instanceof PluggableLoader.Error error) {
                System.err.println(getClass().getSimpleName() + ".reload failed load " + url + ". because: " + error.getDescription());
                clear();
                return;
            }

            // The old model is detached and both maps are cleared before the new scene group and
            // its names go in.
            if (modelObject != null) SGUtils.detachLive(modelObject);
            namedObjects.clear();
            objectNames.clear();
            modelObject = scene.getSceneGroup();
            createNamedMaps(scene.getNamedObjects());
            SGUtils.insertChildLive(rootBG, modelObject, 0);
			notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        } finally {
            progress.stop(task);
        }
    }

    private Scene load(URL url) {
        List<ScenePostProcessor> originalScenePostProcessors = PluggableLoader.getScenePostProcessors();
        // Puts the legacy post-processors in place for this single load and sets the previous list
        // back after the load call returns.
        PluggableLoader.setScenePostProcessors(legacyScenePostProcessors);
        Scene scene = PluggableLoader.load(url);
        PluggableLoader.setScenePostProcessors(originalScenePostProcessors);
        return scene;
    }
    
    /**
     * Does nothing for a null table, and only Node values are kept; other named entries are
     * skipped.
     */
    private void createNamedMaps(Hashtable<String, Object> namedObjects) {
        if (namedObjects != null) {
            for (Map.Entry<String, Object> entry : namedObjects.entrySet()) {
                if (entry.getValue() instanceof Node) {
                    this.namedObjects.put(entry.getKey(), (Node)entry.getValue());
                    this.objectNames.put((Node)entry.getValue(), entry.getKey());
                }
            }
        }
    }
    
    /**
     * Replaces the model with a fresh empty branch group at index 0 and empties both name maps.
     */
    public void clear() {
        SGUtils.detachLive(modelObject);
        modelObject = SGUtils.createBranchGroup();
        SGUtils.insertChildLive(rootBG, modelObject, 0);
        namedObjects.clear();
        objectNames.clear();
    }
    
	@Override
	protected void attachedToWorld() {
		// Loads only when no model exists yet, so detaching and reattaching reuses the loaded
		// model.
		if (modelObject== null) reload();
        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}
	
	@Override
	protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
	}
	
    public BranchGroup getRootBG() {
        return this.rootBG;
    }
}
